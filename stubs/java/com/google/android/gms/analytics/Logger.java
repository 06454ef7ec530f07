// Stand-in for Google Analytics' com.google.android.gms.analytics.Logger (the stand-in logs nothing).
package com.google.android.gms.analytics;

/**
 * The library's Logger also declares getLogLevel and per-level logging methods.
 */
public interface Logger {

    void setLogLevel(int level);

    class LogLevel {
        public static final int INFO = 1;
    }
}
