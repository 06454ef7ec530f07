/*
 * Reports and clears the app's log storage. Sizes are summed over the stacktraces and logs
 * directories plus the logs database file. A clear records its time in shared preferences, dumps
 * the logger's queue and database to files, then deletes files older than a week;
 * processLogAndStacktraceFiles is the scan that both sizes and selects them.
 */
package org.aldevan.taro.application.logs;

import android.content.SharedPreferences;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.aldevan.taro.application.Directory;
import org.aldevan.taro.application.Taro;
import org.aldevan.taro.databases.TaroDBOpenHelper;
import org.aldevan.taro.utilities.SizeFormatter;
import org.syterio.taro.commons.application.logs.Logger;
import org.syterio.taro.commons.application.logs.TaroLoggerManager;

public final class TaroLogsManager {
    private static final String TAG = TaroLogsManager.class.getSimpleName();
    /**
     * 1000·60·60·24·7 = 604,800,000 ms, one week, which fits in an int before widening to long.
     */
    private static final long INTERVAL = 1000 * 60 * 60 * 24 * 7;

    private TaroLogsManager() {
    }

    public static String getLogsSizeText() {
        final SizeFormatter sizeFormatter = new SizeFormatter(0);

        // An age limit of 0 counts every file modified before now; only the running total is used,
        // not the returned list.
        processLogAndStacktraceFiles(sizeFormatter, 0);

        final File logsDatabase = new File(TaroDBOpenHelper.getInstance().getTaroLogsSQLiteHelper().getWritableDatabase().getPath());
        sizeFormatter.add(logsDatabase.length());

        return sizeFormatter.toString();
    }

    public static String getLastClearDateText() {
        final SharedPreferences sharedPreferences = Taro.getInstance().getTaroSharedPreferences();
        String lastClearDateText = "";
        // Reads the millisecond timestamp that clearLogs stores as a decimal string; an empty
        // value gives an empty result.
        final String lastClearDate = sharedPreferences.getString("", "");

        if (lastClearDate.length() != 0) {
            long lastClearTimestamp = 0;
            try {
                lastClearTimestamp = Long.parseLong(lastClearDate);
            } catch (final NumberFormatException e) {
                TaroLoggerManager.getLogger().error(TAG, "Couldn't parse last clear date");
            }

            final DateFormat dateFormat = SimpleDateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT, Locale.getDefault());
            lastClearDateText = dateFormat.format(new Date(lastClearTimestamp));
        }

        return lastClearDateText;
    }

    public static void dumpLogs() {
        final Logger logger = TaroLoggerManager.getLogger();
        // Only a TaroLogger has a queue and database to dump; other Logger implementations are
        // left alone.
        if (logger instanceof TaroLogger) {
            final TaroLogger taroLogger = (TaroLogger) logger;
            taroLogger.dumpLogs();
        }
    }

    public static void clearLogs() {
        Taro.getInstance().setPreferenceString("", String.valueOf(System.currentTimeMillis()));
        // Dumping moves queued logs into files before the age-based delete runs; files written now
        // are less than a week old, so they survive.
        dumpLogs();

        for (final File file : processLogAndStacktraceFiles(null, INTERVAL)) {
            file.delete();
        }
    }

    private static List<File> processLogAndStacktraceFiles(final SizeFormatter sizeFormatter, final long olderThan) {
        final List<File> fileList = new ArrayList<File>();
        final List<File> directoryList = Arrays.asList(new File(Directory.getInstance().getStacktracesPath()),
                new File(Directory.getInstance().getLogsPath()));
        final long currentTime = System.currentTimeMillis();

        for (final File directory : directoryList) {
            if (directory.exists()) {
                final File[] files = directory.listFiles();
                if (files != null) {
                    for (final File file : files) {
                        // Strictly greater, so with olderThan 0 a file stamped at the current
                        // millisecond or later is excluded.
                        if ((currentTime - file.lastModified()) > olderThan) {
                            if (sizeFormatter != null) {
                                sizeFormatter.add(file.length());
                            }
                            fileList.add(file);
                        }
                    }
                }
            }
        }

        return fileList;
    }
}
