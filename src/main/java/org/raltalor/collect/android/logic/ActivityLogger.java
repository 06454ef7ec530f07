/*
 * Writes user actions to the shared application logger, tagged with this class's simple name.
 */
package org.raltalor.collect.android.logic;

import org.syterio.taro.commons.application.logs.TaroLoggerManager;

/**
 * Logs what the user does in a form instance.
 */
public class ActivityLogger {

    private static final String TAG = ActivityLogger.class.getSimpleName();

    public void logInstanceAction(Object context, String action, String detail) {
        // The message is the context's class name, a colon, then the action and detail; a null
        // context throws NullPointerException.
        TaroLoggerManager.getLogger().logAction(TAG, context.getClass().getName() + ": " + action + " " + detail);
    }
}
