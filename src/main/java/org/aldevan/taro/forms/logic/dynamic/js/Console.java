/*
 * Lets scripts write log lines through the app logger under a fixed tag; a null message is logged
 * as the text "null".
 */
package org.aldevan.taro.forms.logic.dynamic.js;

import org.syterio.taro.commons.application.logs.Logger;

public final class Console {

    public static final String TAG = "js/Console";
    private final Logger mLogger;

    public Console(Logger logger) {
        mLogger = logger;
    }

    public void log(String message) {
        mLogger.logAction(Console.TAG, message != null ? message : "null");
    }
}
