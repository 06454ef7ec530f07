package org.aldevan.taro.utilities;

import android.content.Context;
import android.os.Build;

import java.io.File;

import org.aldevan.taro.application.Directory;

public final class DatabaseUtils {

	private final static String DATABASE_DIR = "databases";
	private final static String JOB_TEMPLATE_DB = "job_templates.db";

	/**
	 * Private constructor to avoid instantiation of this class
	 */
	private DatabaseUtils() {
	}

	/**
     * Removes all files under the given directory except the job templates database
     * and the databases directory.
     * @param rootDirectory
     */
    public static void removeDatabases(File rootDirectory) {

    	// listFiles can return null for an unreadable directory, which would throw here.
    	if (rootDirectory.exists()) {
    		File[] files = rootDirectory.listFiles();
    		for (File file : files) {
    			if (file.isDirectory()) {
    				// Recurses first so a directory is emptied before its own delete is tried; a
    				// non-empty directory's delete simply fails.
    				removeDatabases(file);
    			}
    			// Matches by name at any depth, so any file named job_templates.db and any
    			// directory named databases survive.
    			if (!file.getName().equals(JOB_TEMPLATE_DB)
	    			&& !file.getName().equals(DATABASE_DIR)) {
	    			file.delete();
    			}
    		}
    	}
    }

    /**
     * Retrieves the path to the Taro database directory.
     */
    public static String getTaroDatabasePath(Context context) {
    	return getTaroDatabasePath(context, null);
    }


    /**
     * With a null name returns the database directory itself, otherwise the full path of that
     * database file.
     */
    public static String getTaroDatabasePath(Context context, String taroDatabaseFileName) {
    	String databasePath;

    	// Check if the platform version is greater than 2.3
        if (Build.VERSION.SDK_INT > 10) {

        	// Get the absolute path of database with the provided name
        	if (taroDatabaseFileName != null) {
        		databasePath = context.getDatabasePath(taroDatabaseFileName).getPath();
        	} else {
        		// Get the absolute path to the root Taro database directory
        		String defaultDatabasePath = context.getDatabasePath("example.db").getPath();
        		databasePath = defaultDatabasePath.substring(0, defaultDatabasePath.lastIndexOf(File.separator));
        	}
        } else {

        	databasePath = Directory.getInstance().getDatabasesPath();

        	// Check if we want the Taro database directory or the some specific database
        	if (taroDatabaseFileName != null) {
        		// Build the full path database with the provided name
        		databasePath += File.separator + taroDatabaseFileName;
        	}
        }
        
        return databasePath;
    }

}
