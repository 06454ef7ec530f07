/*
 * Models one error from the server or the app and settles how errors are ordered, merged and
 * translated. getErrorCodeAsInteger turns any code into a number, which compareTo and the derived
 * translation name build on. equals and hashCode follow compareTo over code, message, translation
 * and item, so sets and TreeMaps treat errors with these four equal as one. The static factories
 * build the app's own 800xx errors, and templateForError drops the item so related errors can be
 * grouped.
 */
package org.aldevan.taro.model.errors;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

import org.aldevan.taro.logic.errors.ErrorCodeResolver;

/**
 * A single error, sent by the server (Gson) or created by the app. The code is a String: a number
 * for the application's own errors, a name such as "NOT_FOUND" for the platform's errors.
 *
 * The translation is the name of a string resource holding the localised message; unless set, it
 * is "error_" followed by the numeric code. Errors built with the public constructors carry a
 * message already composed for display, so their translation is empty.
 */
public class Error implements Serializable, Comparable<Error> {

    /**
     * Fixes the serial form, so stored or passed errors stay readable as long as the fields keep
     * their names and types.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Numeric code of a code that is neither a number nor a known name.
     */
    private static final int UNKNOWN_ERROR_CODE = 90000;
    /**
     * For example, a created error with code 80002 gets "error_80002".
     */
    private static final String TRANSLATION_PREFIX = "error_";

    /**
     * These names are compared with the raw code exactly, case and spaces included, unlike the
     * trimmed parse in getErrorCodeAsInteger.
     */
    private static final String INVALID_SESSION_ID = "INVALID_SESSION_ID";
    private static final String NOT_FOUND = "NOT_FOUND";
    private static final String UNKNOWN_EXCEPTION = "UNKNOWN_EXCEPTION";
    private static final String FORBIDDEN = "FORBIDDEN";
    private static final String INSUFFICIENT_ACCESS_OR_READONLY = "INSUFFICIENT_ACCESS_OR_READONLY";
    private static final String APEX_ERROR = "APEX_ERROR";

    private String errorCode;

    /**
     * Gson fills this field from either an "errorMessage" or a "message" key in the JSON.
     */
    @SerializedName(value = "errorMessage", alternate = {"message"})
    private String errorMessage;

    /**
     * Takes part in equality and ordering, and is cleared by templateForError.
     */
    private String itemId;

    /**
     * Null makes the getter derive a name from the code, while the empty string set by the public
     * constructors is returned as it is.
     */
    private String errorMessageTranslation;

    /**
     * Leaves every field null, so the translation is derived from the code; Gson and create use
     * it.
     */
    private Error() {}

    public Error(int errorCode, String errorMessage, String itemId) {
        this(Integer.toString(errorCode), errorMessage, itemId);
    }

    public Error(String errorCode, String errorMessage, String itemId) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
        this.itemId = itemId;
        // Empty, not null, so getErrorMessageTranslation returns "" instead of a derived resource
        // name.
        this.errorMessageTranslation = "";
    }

    /**
     * Copies every field of the given error.
     */
    Error(Error error) {
        // Copies the translation as it is, null included, so the copy derives the same resource
        // name as its source.
        this.errorCode = error.errorCode;
        this.errorMessage = error.errorMessage;
        this.itemId = error.itemId;
        this.errorMessageTranslation = error.errorMessageTranslation;
    }

    /**
     * An error of the application whose translation follows its code.
     */
    static Error create(int errorCode, String errorMessage) {
        Error error = new Error();
        // The translation stays null, so it becomes "error_" plus this code.
        error.errorCode = Integer.toString(errorCode);
        error.errorMessage = errorMessage;
        return error;
    }

    public String getErrorCode() {
        return errorCode;
    }

    /**
     * Never null: a name is resolved through ApplicationConstants.ErrorCode, and anything else
     * gives the unknown error code.
     */
    public Integer getErrorCodeAsInteger() {
        Integer code = null;
        // A null code skips parsing and ends as 90000.
        if (errorCode != null) {
            try {
                // Trimmed first, so " 80004 " gives 80004. A number too large for int also throws
                // and goes to the resolver.
                code = Integer.valueOf(errorCode.trim());
            } catch (NumberFormatException e) {
                // A name such as "NOT_FOUND" is looked up; if the resolver gives null, the result
                // falls back to 90000 below.
                code = ErrorCodeResolver.getErrorCode(errorCode.trim());
            }
        }
        return code != null ? code : UNKNOWN_ERROR_CODE;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public String getErrorMessageTranslation() {
        // For example, code "80002" with no translation set gives "error_80002", and a name the
        // resolver does not know gives "error_90000".
        return errorMessageTranslation != null ? errorMessageTranslation : TRANSLATION_PREFIX + getErrorCodeAsInteger();
    }

    public String getItemId() {
        return itemId;
    }

    /**
     * The item takes part in equals, hashCode and compareTo, so it must not change while the error
     * is held in a set or used as a map key.
     */
    public void setItemId(String itemId) {
        this.itemId = itemId;
    }

    public boolean isInvalidSessionIdErrorCode() {
        return INVALID_SESSION_ID.equals(errorCode);
    }

    public boolean isNotFoundErrorCode() {
        return NOT_FOUND.equals(errorCode);
    }

    public boolean hasSFUnknownErrorCode() {
        return UNKNOWN_EXCEPTION.equals(errorCode);
    }

    public boolean isForbiddenErrorCode() {
        return FORBIDDEN.equals(errorCode);
    }

    public boolean isObjectFieldSecurityLevelErrorCode() {
        return INSUFFICIENT_ACCESS_OR_READONLY.equals(errorCode);
    }

    public boolean isApexErrorErrorCode() {
        return APEX_ERROR.equals(errorCode);
    }

    /**
     * A copy without the item id, so errors that differ only in their item are shown as one.
     */
    public static Error templateForError(Error error) {
        // The copy is always a plain Error, even for a subclass, and keeps code, message and
        // translation.
        Error template = new Error(error);
        template.itemId = null;
        return template;
    }

    /**
     * The create factories below give the app's own 800xx errors with derived translations; those
     * that need an item set it after create.
     */
    public static Error createTaroUnknownError() {
        return create(80001, "An unknown error occurred.");
    }

    public static Error createNoInternetConnectionError() {
        return create(80002, "No internet connection is available.");
    }

    public static Error createSalesForceUnexpectedException() {
        return create(80003, "The server sent an unexpected response.");
    }

    public static Error createTaroUnknownHostErrorWhileSyncing() {
        return create(80004, "The server could not be reached. Check the internet connection and try again.");
    }

    public static Error createTaroUnknownHostErrorWhileLoggingIn() {
        return create(80006, "The server could not be found. Check the server URL.");
    }

    public static Error createTaroSSLError() {
        return create(80007, "A secure connection to the server could not be made.");
    }

    public static Error createTaroIOError() {
        return create(80008, "The connection to the server failed.");
    }

    public static Error createTaroUrlVerificationError() {
        return create(80009, "The server did not answer. Check the server URL and the internet connection.");
    }

    public static Error createOAuth2RefreshTokenExpiredError() {
        return create(80010, "Your session has expired. Please log in again.");
    }

    public static Error createJobsUploadSuccessResponseWithNoBody() {
        return create(80011, "The server accepted the jobs but sent no result for them.");
    }

    public static Error createFormInstanceDecryptionError(String jobName) {
        // Built with the public constructor, so the translation is empty and the message naming
        // the job is the one shown.
        return new Error(80012, "The form of the job " + jobName + " could not be decrypted.", null);
    }

    public static Error createNullSubmissionIdError(String itemId) {
        // The item is set after create, so two such errors for different forms stay distinct in a
        // set.
        Error error = create(80013, "The server sent no submission id for the form.");
        error.itemId = itemId;
        return error;
    }

    public static Error createFormInstanceFileIsEmptyError() {
        return create(80014, "The form file of a completed job is empty.");
    }

    public static Error createFormIsMissingOnTheDeviceError() {
        return create(80015, "The form file of a completed job is missing on the device.");
    }

    public static Error createNullFormIdError(String jobId) {
        Error error = create(80016, "A collect data task of the job has no form.");
        error.itemId = jobId;
        return error;
    }

    /**
     * Orders by numeric code, then by the remaining fields, so that only errors with equal
     * templates compare as equal.
     */
    @Override
    public int compareTo(Error another) {
        // Compares resolved numbers first, so named codes sort by the number they resolve to.
        // Codes equal as numbers, such as "80004" and " 80004", fall through to the raw strings
        // below.
        int result = getErrorCodeAsInteger().compareTo(another.getErrorCodeAsInteger());
        if (result == 0) {
            result = compare(errorCode, another.errorCode);
        }
        if (result == 0) {
            result = compare(errorMessage, another.errorMessage);
        }
        if (result == 0) {
            result = compare(errorMessageTranslation, another.errorMessageTranslation);
        }
        if (result == 0) {
            // The item is compared last, so errors equal in all else sort next to each other,
            // ordered by item.
            result = compare(itemId, another.itemId);
        }
        return result;
    }

    /**
     * Null sorts before any string, and two nulls are equal.
     */
    private static int compare(String first, String second) {
        int result;
        if (first == null) {
            result = second == null ? 0 : -1;
        } else {
            result = second == null ? 1 : first.compareTo(second);
        }
        return result;
    }

    @Override
    public boolean equals(Object o) {
        boolean equal = this == o;
        // The class must match exactly, so a subclass never equals a plain Error, though
        // compareTo, which TreeMap uses, can still return 0 between them.
        if (!equal && o != null && getClass() == o.getClass()) {
            Error that = (Error) o;
            // Equality therefore means equal code string, message, translation and item.
            equal = compareTo(that) == 0;
        }
        return equal;
    }

    @Override
    public int hashCode() {
        // Uses the same four fields as compareTo, so errors that are equal have equal hashes.
        int result = errorCode != null ? errorCode.hashCode() : 0;
        result = 31 * result + (errorMessage != null ? errorMessage.hashCode() : 0);
        result = 31 * result + (errorMessageTranslation != null ? errorMessageTranslation.hashCode() : 0);
        result = 31 * result + (itemId != null ? itemId.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        // The translation is left out.
        return "Error{errorCode='" + errorCode + "', errorMessage='" + errorMessage + "', itemId='" + itemId + "'}";
    }
}
