/*
 * Acts as a thread's uncaught-exception handler. It sends a short description of the crash to
 * analytics and, when a local path was given, writes the stack trace to a file there. It then logs
 * the exception, dumps the logs, and finally passes the exception to the handler that was the
 * default when this object was built.
 */
package org.aldevan.taro.exceptions;

import com.google.android.gms.analytics.StandardExceptionParser;

import org.aldevan.taro.application.Taro;
import org.aldevan.taro.application.logs.TaroLogsManager;
import org.syterio.taro.commons.application.logs.Logger;
import org.syterio.taro.commons.application.logs.TaroLoggerManager;

public class TaroExceptionHandler implements Thread.UncaughtExceptionHandler {
    private static final String TAG = TaroExceptionHandler.class.getSimpleName();

    private final String mLocalPath;
    private final Thread.UncaughtExceptionHandler mDefaultUEH;
    private final Logger mLogger;

    public TaroExceptionHandler(String localPath) {
        mLocalPath = localPath;
        mLogger = TaroLoggerManager.getLogger();
        // Read at construction, before this handler is installed, so the last step forwards to the
        // earlier default rather than back to this handler.
        mDefaultUEH = Thread.getDefaultUncaughtExceptionHandler();
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {

        Taro.getInstance().addExceptionToAnalytics(getExceptionDescription(e));

        // Stays empty when no local path was given, and that empty value is what the error line
        // logs.
        String stacktracePath = "";
        if (mLocalPath != null) {
            stacktracePath = Taro.getInstance()
                    .writeStackTraceToFile(e, mLocalPath);
        }

        mLogger.error(TAG, "Uncaught Exception, stacktracePath saved to sdcard, stacktracePath: {}", stacktracePath);
        mLogger.logException(TAG, e);

        TaroLogsManager.dumpLogs();

        // re-throw critical exception further to the os (important)
        mDefaultUEH.uncaughtException(t, e);
    }

    /**
     * A helper method to derive a descriptor/nature of the exception thrown.
     */
    private String getExceptionDescription(Throwable ex){
        StandardExceptionParser exceptionParser = new StandardExceptionParser(Taro.getInstance().getApplicationContext(), null);
        String exDescription =  exceptionParser.getDescription(null, ex);
        return exDescription;
    }
}
