/*
 * Sends every log line to logcat and, while on-device recording is enabled, also buffers it in a
 * concurrent queue that is flushed to the logs SQLite helper. The level methods fill {}
 * placeholders, log splits the text into 1000-character items, and logTaroLogItem queues them. The
 * queue is flushed when it grows past MAX_LOG_NUMBER, every 300 seconds by a scheduled task, and
 * before an item from a new day is queued. dumpLogs writes the database contents to files under a
 * device header and then prunes rows from before today, and a second scheduled task records memory
 * figures. Queuing and flushing synchronize on the instance.
 */
package org.aldevan.taro.application.logs;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.Debug;
import android.util.Log;

import com.google.common.base.Splitter;

import java.io.File;
import java.util.Date;
import java.util.List;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.aldevan.taro.application.Directory;
import org.aldevan.taro.application.Taro;
import org.aldevan.taro.databases.SQLhelpers.TaroLogsSQLiteHelper;
import org.aldevan.taro.databases.TaroDBOpenHelper;
import org.aldevan.taro.model.TaroLogItem;
import org.aldevan.taro.utilities.FileUtils;
import org.syterio.taro.commons.application.logs.Logger;
import org.joda.time.DateTime;

public class TaroLogger implements Logger {

    public static final String TARO_TAG = "TaroWorksLog";

    public static final int MAX_LOG_NUMBER = 1000;
    public static final int MAX_LOG_MESSAGE_SIZE = 1000;
    // Intervals are in seconds
    public static final int LOG_QUEUE_SAVE_PERIOD = 300;
    public static final int MEMORY_INFO_DUMP_PERIOD = 300;
    private static final String DEVICE_INFO = "DEVICE INFO: BOARD: " + Build.BOARD + "\nBRAND: " + Build.BRAND + "\nCPU_ABI: " + Build.CPU_ABI
            + "\nDEVICE: " + Build.DEVICE + "\nDISPLAY: " + Build.DISPLAY + "\nFINGERPRINT: " + Build.FINGERPRINT + "\nHOST: " + Build.HOST
            + "\nID: " + Build.ID + "\nMANUFACTURER: " + Build.MANUFACTURER + "\nMODEL: " + Build.MODEL + "\nPRODUCT: " + Build.PRODUCT + "\nTAGS: "
            + Build.TAGS + "\nTYPE: " + Build.TYPE + "\nUSER: " + Build.USER + "\nVERSION.SDK_INT: " + Build.VERSION.SDK_INT + "\nBuild.VERSION.RELEASE: "
            + Build.VERSION.RELEASE + "\nVERSION.CODENAME: " + Build.VERSION.CODENAME + "\nVERSION.INCREMENTAL: " + Build.VERSION.INCREMENTAL + "\n";
    /**
     * Static, so each constructed logger overwrites the directory that every instance reports;
     * clearLogs deletes files there.
     */
    private static String sTaroLogFilesDir;
    private ConcurrentLinkedQueue<TaroLogItem> mLogQueue;
    private TaroLogsSQLiteHelper mDbHelper;

    public TaroLogger() {
        setTaroLogFilesDir(Directory.getInstance().getLogsPath());
        mDbHelper = TaroDBOpenHelper.getInstance().getTaroLogsSQLiteHelper();

        mLogQueue = new ConcurrentLinkedQueue<TaroLogItem>();

        // Start the periodic tasks

        final ScheduledThreadPoolExecutor threadPoolExecutor = new ScheduledThreadPoolExecutor(2);
        // Both tasks first run one period (300 s) after construction and then every 300 s on the
        // two-thread pool.
        threadPoolExecutor.scheduleAtFixedRate(new SaveLogQueueTimerTask(), LOG_QUEUE_SAVE_PERIOD, LOG_QUEUE_SAVE_PERIOD, TimeUnit.SECONDS);
        threadPoolExecutor.scheduleAtFixedRate(new MemoryInfoDumpTimerTask(), MEMORY_INFO_DUMP_PERIOD, MEMORY_INFO_DUMP_PERIOD, TimeUnit.SECONDS);

    }

    public TaroLogger(final Context context) {
        this();
        // Use a helper bound to the given context instead of the shared one
        mDbHelper = new TaroLogsSQLiteHelper(context);
    }

    public static String getTaroLogFilesDir() {
        return sTaroLogFilesDir;
    }

    public static void setTaroLogFilesDir(final String taroLogFilesDir) {
        TaroLogger.sTaroLogFilesDir = taroLogFilesDir;
    }

    /**
     * Order matters: the queue is flushed first so the retrieved rows include every pending item,
     * and the prune runs last so nothing is removed before it is written out.
     */
    public void dumpLogs() {
        saveLogsToDatabase();

        final List<TaroLogItem> logs = mDbHelper.retrieveLogs(mDbHelper.getWritableDatabase());
        if (logs.size() > 0) {
            FileUtils.saveLogsToFiles(generateLogPrefix(), logs);
        }

        // Clear the database to create some space, keeping only today's logs
        final DateTime dt = new DateTime().secondOfDay().setCopy(0);
        clearLogsDatabase(dt.getMillis());
    }

    public List<TaroLogItem> retrieveLogs() {
        return mDbHelper.retrieveLogs(mDbHelper.getWritableDatabase());
    }

    public void clearLogs() {
        mLogQueue.clear();
        // One millisecond past now, so rows stamped at this very instant also match the strict
        // less-than filter.
        clearLogsDatabase(new Date().getTime() + 1);
        FileUtils.deleteAllFilesExceptDatabases(new File(getTaroLogFilesDir()));
    }

    /**
     * Each argument replaces the first remaining {} searched from the start of the buffer, and a
     * null argument becomes "null". Surplus arguments are dropped and unfilled placeholders stay,
     * so "a {} b {}" with (1) gives "a 1 b {}". A value whose own text contains {} is filled by
     * the next argument.
     */
    private StringBuilder formatMessage(final String pattern, final Object... args) {
        final StringBuilder sb = new StringBuilder(pattern);

        for (final Object arg : args) {
            final int pos = sb.indexOf("{}");

            if (-1 != pos) {
                sb.replace(pos, pos + 2, (null == arg) ? "null" : arg.toString());
            }
        }
        return sb;

    }

    @Override
    public void debug(final String tag, final String message, final Object... args) {
        logFormatted(tag, Log.DEBUG, message, args);
    }

    @Override
    public void info(final String tag, final String message, final Object... args) {
        logFormatted(tag, Log.INFO, message, args);
    }

    @Override
    public void warn(final String tag, final String message, final Object... args) {
        logFormatted(tag, Log.WARN, message, args);
    }

    @Override
    public void error(final String tag, final String message, final Object... args) {
        logFormatted(tag, Log.ERROR, message, args);
    }

    @Override
    public void logException(final String tag, final Throwable t) {
        log(tag, Log.ERROR, Log.getStackTraceString(t));
    }

    @Override
    @Deprecated
    public void logAction(final String tag, final String message) {
        log(tag, Log.DEBUG, message);
    }

    private void logFormatted(final String tag, final int level, final String message, final Object... args) {
        final String formattedMessage = formatMessage(message, args).toString();
        log(tag, level, formattedMessage);
    }

    private void log(final String tag, final int level, final String message) {
        final Thread currentThread = Thread.currentThread();
        // Keeps the thread name up to its first non-word character, plus the thread id; for
        // example "pool-1-thread-2" with id 57 becomes "pool-57".
        final StringBuilder thread = new StringBuilder(currentThread.getName().split("\\W")[0]).append("-").append(currentThread.getId());

        // Splits the text into 1000-character items; a 2500-character message becomes items of
        // 1000, 1000 and 500 characters that share the same thread and tag.
        for (final String chunk : Splitter.fixedLength(MAX_LOG_MESSAGE_SIZE).split(message)) {
            logTaroLogItem(new TaroLogItem(thread.toString(), tag, level, chunk));
        }
    }

    private void logTaroLogItem(final TaroLogItem logItem) {
        // Log the message right now
        logToLogCat(logItem);
        if (Taro.getInstance().isRecordingLogsOnDevice()) {

            // If the date changed since the first queued item, do a dump to make sure the dumped logs only contain logs from the same date
            synchronized (this) {
                // Compares the new item with the oldest queued item. dumpLogs flushes the queue
                // before the new day's item is added, so each dump holds one day. The lock is
                // reentrant, so dumpLogs calling saveLogsToDatabase inside this block does not
                // deadlock.
                if (mLogQueue.size() > 0 && logItem.getDaysSinceEpoch() != mLogQueue.peek().getDaysSinceEpoch()) {
                    dumpLogs();
                }
                mLogQueue.add(logItem);

                // Save the log items into the DB when we cross the bounds
                if (mLogQueue.size() > MAX_LOG_NUMBER) {
                    // Runs once the queue holds more than 1000 items, that is, when the 1001st is
                    // added.
                    saveLogsToDatabase();
                }
            }

        }
    }

    public void logToLogCat(final TaroLogItem logItem) {
        final String logMessage = logItem.toString();
        // All output uses TARO_TAG; levels outside VERBOSE to ERROR, such as Log.ASSERT, go to
        // Log.wtf.
        switch (logItem.getLevel()) {
            case Log.VERBOSE:
                Log.v(TARO_TAG, logMessage);
                break;
            case Log.DEBUG:
                Log.d(TARO_TAG, logMessage);
                break;
            case Log.INFO:
                Log.i(TARO_TAG, logMessage);
                break;
            case Log.WARN:
                Log.w(TARO_TAG, logMessage);
                break;
            case Log.ERROR:
                Log.e(TARO_TAG, logMessage);
                break;
            default:
                Log.wtf(TARO_TAG, logMessage);
                break;
        }
    }

    public void saveLogsToDatabase() {
        synchronized (this) {
            // Skips when the database is unavailable or nothing is queued; on a skip, the queue
            // keeps its items for the next attempt.
            if (mDbHelper.getWritableDatabase() != null && !mLogQueue.isEmpty()) {
                Log.d(TARO_TAG, "Saving logs to DB.");
                mDbHelper.insertLog(mDbHelper.getWritableDatabase(), mLogQueue);
                Log.d(TARO_TAG, "Saved logs to DB with success.");
                // Cleared only after insertLog returns; if it throws, the items stay queued.
                mLogQueue.clear();
            }
        }
    }

    private void clearLogsDatabase(final long olderThan) {
        if (mDbHelper.getWritableDatabase() != null) {
            mDbHelper.clearLogs(mDbHelper.getWritableDatabase(), "timestamp < ?", new String[]{String.valueOf(olderThan)});
        }
    }

    private String generateLogPrefix() {
        final StringBuilder stringBuilder = new StringBuilder(DEVICE_INFO);
        final Taro taro = Taro.getInstance();

        // Without an application instance, the header gets only an UNKNOWN density line and no
        // version block.
        if (taro != null) {
            stringBuilder.append("SCREEN DENSITY: ").append(taro.getResources().getDisplayMetrics().densityDpi).append("\n");
            stringBuilder.append("#######\n");
            stringBuilder.append("TARO VERSION: ").append(taro.getAppVersionCode()).append("\n");
            stringBuilder.append("#######\n");
        } else {
            stringBuilder.append("SCREEN DENSITY: UNKNOWN\n");
        }

        return stringBuilder.toString();
    }

    public String generateMemoryInfoLog() {
        // The Runtime values are bytes: maxMemory is printed as heap size, totalMemory as heap
        // usage and freeMemory as heap remaining.
        final StringBuilder messageBuilder = formatMessage("Heap size: {}, heap usage: {}, heap remaining: {}, native heap usage: {}",
                Runtime.getRuntime().maxMemory(), Runtime.getRuntime().totalMemory(), Runtime.getRuntime().freeMemory(),
                Debug.getNativeHeapAllocatedSize());

        final Taro taroApp = Taro.getInstance();
        if (taroApp != null) {
            final ActivityManager.MemoryInfo memoryInfo = taroApp.getMemoryInfo();
            messageBuilder.append(formatMessage(", memory available: {}, low memory: {}, low memory threshold: {}", memoryInfo.availMem,
                    memoryInfo.lowMemory, memoryInfo.threshold));
        }

        return messageBuilder.toString();
    }

    /**
     * Runs on the executor as a Runnable and flushes whatever is queued, whether or not recording
     * is still on.
     */
    private class SaveLogQueueTimerTask extends TimerTask {
        @Override
        public void run() {
            saveLogsToDatabase();
        }
    }

    private class MemoryInfoDumpTimerTask extends TimerTask {
        @Override
        public void run() {
            if (Taro.getInstance().isRecordingLogsOnDevice()) {
                debug("TaroMemoryInfo", generateMemoryInfoLog());
            }
        }
    }
}
