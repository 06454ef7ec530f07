/*
 * Groups compile-time constants in nested holder classes that cannot be instantiated.
 */
package org.aldevan.taro.utilities;

/**
 * Constants of the application.
 */
public final class ApplicationConstants {

    /**
     * The private constructors here and in ErrorCode allow no instances.
     */
    private ApplicationConstants() {}

    /**
     * Numeric codes of the platform's textual error codes; each field is named after the code it
     * stands for (see ErrorCodeResolver).
     */
    public static final class ErrorCode {

        private ErrorCode() {}

        /**
         * These are compile-time constants, so code that compares against them has the values
         * copied in when it is compiled.
         */
        public static final int INVALID_SESSION_ID = 90001;
        public static final int NOT_FOUND = 90002;
        public static final int UNKNOWN_EXCEPTION = 90003;
        public static final int FORBIDDEN = 90004;
        public static final int INSUFFICIENT_ACCESS_OR_READONLY = 90005;
        public static final int APEX_ERROR = 90006;
    }
}
