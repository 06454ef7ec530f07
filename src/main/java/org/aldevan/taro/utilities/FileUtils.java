/*
 * File helpers layered on the shared collect FileUtils: recursive deletes, extension, existence
 * and size checks, plain text writes, stack trace dumps and encrypted per-day log files. Dump and
 * log names come from generateFileName, which joins a root directory, the app's internal date
 * format and a suffix. saveLogsToFiles walks the log items in order and opens a fresh file through
 * createPrintWriterForTimeStamp each time the day since epoch changes.
 */
package org.aldevan.taro.utilities;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;
import java.util.Date;
import java.util.List;

import org.aldevan.taro.application.Taro;
import org.aldevan.taro.application.logs.TaroLogger;
import org.aldevan.taro.model.TaroLogItem;
import org.syterio.taro.commons.application.logs.TaroLoggerManager;
import org.syterio.taro.commons.security.Security;

public final class FileUtils extends org.raltalor.collect.android.utilities.FileUtils {

	private final static String TAG = FileUtils.class.getSimpleName();

	public static final String DATABASE_FILE_SUFFIX = ".db";
	public static final String LOG_SUFFIX = "_log_dump.txt";
	private static final String STACKTRACE_SUFFIX = "_stacktrace.txt";
	
	/**
	 * Hide default constructor as this is a helper class
	 */
	private FileUtils() {
	}
	
	
	/**
	 * Delete all files except database files.
	 * @param directory
	 * 
	 */
	public static void deleteAllFilesExceptDatabases(File directory) {
		// Subdirectories are emptied first by recursion; directories themselves are kept, as is
		// every file ending in ".db" anywhere in the tree.
		if (directory.exists()) {
			File[] files = directory.listFiles();
			for (File file : files) {
				if (file.isDirectory()) {

					deleteAllFilesExceptDatabases(file);
				}
				if (!file.getName().endsWith(DATABASE_FILE_SUFFIX) && !file.isDirectory() ) {					
					file.delete();
				}
			}
		}
	}
	
	public static boolean checkIfHasJpegExtension(String path)
	{
		// Case-sensitive suffix checks with no dot, so "photo.JPG" fails while a name merely
		// ending in "jpg" passes.
		return path.endsWith("jpg") || path.endsWith("jpeg");
	}

	public static boolean checkIfHasGifExtension(String path)
	{
		return path.endsWith("gif");
	}

	public static boolean checkIfHasPngExtension(String path)
	{
		return path.endsWith("png");
	}

	public static boolean checkIfHasDbExtension(String path)
	{
		return path.endsWith(DATABASE_FILE_SUFFIX);
	}


	/**
	 * Write stack trace to file
	 * @param throwable
	 */
	public static String writeStackTraceToFile(Throwable throwable, String stackTracesDir) {
		// The name uses the current time without a random part, so the file is named only by the
		// date format's resolution. The path is returned even if writing failed.
		File rootDirectory = new File(stackTracesDir);
		rootDirectory.mkdirs();

		String filePath = generateFileName(stackTracesDir, new Date(), STACKTRACE_SUFFIX, false);
		File stackTraceFile = new File(filePath);

		// An existing file with the same name is replaced, not appended to.
		if (stackTraceFile.exists()) {
			stackTraceFile.delete();
		}
		
		try {
			stackTraceFile.createNewFile();			
			PrintWriter printWriter = new PrintWriter(stackTraceFile);
			throwable.printStackTrace(printWriter);
			printWriter.close();
		} catch (IOException e) {
			TaroLoggerManager.getLogger().logAction(FileUtils.class.getSimpleName(), "Couldn't save stacktrace to sd card");
			TaroLoggerManager.getLogger().logException(TAG, e);
		}

		return filePath;
	}

	/**
	 * Example: root "/logs" with suffix "_log_dump.txt" gives "/logs/<formatted
	 * date>_log_dump.txt"; with useRandomText, "_" and a Math.random() value go between the date
	 * and the suffix.
	 */
	public static String generateFileName(String rootPath, Date date, String extension, boolean useRandomText) {
		StringBuilder pathBuilder = new StringBuilder();
		pathBuilder.append(rootPath).append(File.separator)
				.append(Taro.TARO_INTERNAL_DATE_FORMATTER.format(date));

		if (useRandomText) {
			pathBuilder.append("_").append(Math.random());
		}

		pathBuilder.append(extension);

		return pathBuilder.toString();
	}

	public static void saveLogsToFiles(String versionName, List<TaroLogItem> logs) {

		// Rejected before any directory is created or file opened.
		if (logs == null || logs.size() == 0) {
			throw new IllegalArgumentException("Logs can not be empty nor null");
		}

		TaroLogItem previousLogItem = null;

		File rootDirectory = new File(TaroLogger.getTaroLogFilesDir());
		rootDirectory.mkdirs();

		PrintWriter printWriter = null;
		try {
			for (TaroLogItem logItem : logs) {
				// A new file starts at the first item and whenever the day changes, and each file
				// begins with the version name line. If the list returns to an earlier day,
				// another file is opened for it.
				if ((previousLogItem == null)
						|| (previousLogItem != null && previousLogItem
								.getDaysSinceEpoch() != logItem.getDaysSinceEpoch())) {

					if (printWriter != null) {
						printWriter.close();
					}					
					printWriter = createPrintWriterForTimeStamp(logItem.getTimeStamp());
                    printWriter.println(versionName);
				}
				printWriter.println(logItem.toString());
				previousLogItem = logItem;
			}
		} catch (IOException e) {
			TaroLoggerManager.getLogger().error("TaroWorksLog", "Couldn't save logs to sd card");
			TaroLoggerManager.getLogger().logException("TaroWorksLog", e);
		} finally {
			if (printWriter != null) {
				printWriter.close();
			}
		}
	}
	
	
	private static PrintWriter createPrintWriterForTimeStamp(long timeStamp) throws IOException {
		
		File file;
		
		String filePath = generateFileName(TaroLogger.getTaroLogFilesDir(),
				 new Date(timeStamp),
				 LOG_SUFFIX, 
				 false);		

		file = new File(filePath);

		// Add incremental number to the logFile in case there is a 
		// file overwrite scenario
		int count = 1;
		// Example: if "X_log_dump.txt" exists it tries "X_log_dump.txt_1", then
		// "X_log_dump.txt_2", so the number goes after the suffix.
		while(file.exists())
		{
			file = new File(filePath + "_" + String.valueOf(count));
			count++;
		}

		file.createNewFile();
		
		// Each line written passes through the output stream returned by Security's encryptor.
		return new PrintWriter(Security.getInstance().getEncryptor().getEncryptedFileOutputStream(file));
	}
	
	
	/**
	 * A null path yields false instead of throwing.
	 */
	public static boolean fileExists(String path) {
		boolean result = false;
		
		if(path != null) {
	        File newFile = new File(path);
	        result = newFile.exists();
		}
		
		return result;
	}
	
	public static boolean fileLengthBiggerThanZero(String path) {
		boolean result = false;
		
		if(path != null) {
	        File newFile = new File(path);
	        // File.length returns 0 for a missing file, so a missing path also yields false.
	        result = newFile.length() > 0 ? true : false;
		}
		
		return result;
	}


	/**
	 * Replaces any existing content; an IOException is only logged.
	 */
	public static void writeToFile(String filePath, String text) {
		try {
			File file = new File(filePath);
		    Writer output = new BufferedWriter(new FileWriter(file));
		    output.write(text);
		    output.close();
		} catch (IOException e) {
			TaroLoggerManager.getLogger().logException("TaroWorksLog", e);
		}
	}

    /**
     * Children are removed before their directory, since File.delete does not remove a non-empty
     * directory.
     */
    public static void deleteRecursive(File directoryOrFile) {

        if (directoryOrFile.isDirectory()) {
            for (File file : directoryOrFile.listFiles()) {
                deleteRecursive(file);
            }
        }
        directoryOrFile.delete();
    }

    public static void deleteRecursive(File[] directoryOrFiles) {

        for (File file : directoryOrFiles) {
            deleteRecursive(file);
        }
    }

	public static File[] getFilesFromDirectory(String filePath) {
		return getFilesFromDirectory(filePath, null);
	}

	/**
	 * A missing directory gives an empty array; a null filter accepts every entry.
	 */
	public static File[] getFilesFromDirectory(String filePath, FilenameFilter filenameFilter) {
		File directory =  new File(filePath);
		File[] files = new File[0];
		
        if(directory.exists()) {
            files = directory.listFiles(filenameFilter);
        }
        
        return files;
	}
}
