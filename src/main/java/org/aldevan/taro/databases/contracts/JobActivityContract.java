/*
 * Describes the job_activity table exposed under the jobTemplates authority. ContentMetaData holds
 * its content URI and its directory and item MIME types. JobActivityColumns names its columns,
 * including _id and _count inherited from BaseColumns.
 */
package org.aldevan.taro.databases.contracts;

import android.content.ContentResolver;
import android.net.Uri;
import android.provider.BaseColumns;

public final class JobActivityContract {

	private JobActivityContract() {}

	public static final String AUTHORITY = "org.aldevan.taro.databases.jobTemplates";


	public static final class ContentMetaData {

		/**
		 * This URI is built from AUTHORITY, so changing the authority string changes every URI
		 * built from it.
		 */
		public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY
				+ "/job_activity");
		/**
		 * CONTENT_TYPE is for cursors over many rows and CONTENT_ITEM_TYPE is for a single row.
		 * Both share the same vendor subtype.
		 */
		public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE
				+ "/vnd.odk.instance";
		public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE
				+ "/vnd.odk.instance";
	}

	/**
	 * TaroWorksModelContractUtils can reflect over this class to list its public static column
	 * names.
	 */
	public static final class JobActivityColumns implements BaseColumns {

		private JobActivityColumns() {}             

		public static final String JOB = "job_id";
		public static final String ASSIGNED = "assigned_id";
		public static final String CONTACT = "contact_id";
		public static final String CREATION_DATE = "creation_date";
		public static final String CREATION_SOURCE = "creation_source";
		public static final String CREATION_NOTES = "creation_notes";
		public static final String START_DATE = "start_date";
		public static final String END_DATE = "end_date";
		public static final String SYNC_TIME = "sync_time";
		public static final String STATUS = "status";
		public static final String STOP_GEO_LOCATION = "stop_geolocation";
		public static final String START_GEO_LOCATION = "start_geolocation";
		public static final String VISIBLE_NAME = "visible_name";
	}
}
