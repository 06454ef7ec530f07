/*
 * Keeps the link between a task activity id and a submission id, using the SubmissionSQLiteHelper
 * obtained from the TaroDBOpenHelper singleton for every call. Lookups read only the first
 * matching row. Saves and deletes log a TaroSQLiteException instead of throwing it.
 * isTaskUploadInterrupted reports an interrupted upload whenever a stored row exists for the given
 * task activity.
 */
package org.aldevan.taro.dao;

import android.database.Cursor;

import net.sqlcipher.database.SQLiteDatabase;

import org.aldevan.taro.databases.SQLhelpers.SubmissionSQLiteHelper;
import org.aldevan.taro.databases.TaroDBOpenHelper;
import org.aldevan.taro.dtos.SubmissionItemDto;
import org.aldevan.taro.exceptions.TaroSQLiteException;
import org.syterio.taro.commons.application.logs.TaroLoggerManager;

public class SubmissionDao {

	private static final String TAG = SubmissionDao.class.getSimpleName();
    /**
     * Template for a single-column equality clause with one bound argument.
     */
    private static final String SINGLE_STRING_FORMAT = "%s = ?";

	public SubmissionItemDto getSubmissionForTaskActivity(String taskActivityId) {

		final String whereClause = "task_activity_id = ?";
		final String[] whereArgs = new String[]{String.valueOf(taskActivityId)};

		Cursor submissionItemsCursor = null;
		SubmissionItemDto submissionItemDto = null;
		SubmissionSQLiteHelper submissionSQLiteHelper = TaroDBOpenHelper.getInstance().getSubmissionSQLiteHelper();
		try {
			SQLiteDatabase database = submissionSQLiteHelper.getReadableDatabase();
			submissionItemsCursor = submissionSQLiteHelper.getSubmissionCursorForQuery(
                    database, whereClause, whereArgs);
			// A null cursor or an empty result leaves the method returning null.
			if (null != submissionItemsCursor && submissionItemsCursor.moveToFirst()) {
				int taskActivityIdColumnIndex = submissionItemsCursor.getColumnIndex(
                        "task_activity_id" );
				int submissionIdColumnIndex = submissionItemsCursor.getColumnIndex(
                        "submission_id" );

				String rowTaskActivityId = submissionItemsCursor.getString( taskActivityIdColumnIndex );
				String rowSubmissionId = submissionItemsCursor.getString( submissionIdColumnIndex );

				submissionItemDto = new SubmissionItemDto(rowTaskActivityId, rowSubmissionId);
			}
		}
		finally {
			// Only the cursor is closed here; the database handle obtained from the helper is left
			// as is.
			if (null != submissionItemsCursor) {
				submissionItemsCursor.close();
			}
		}

		return submissionItemDto;
	}


	public void saveSubmission( String taskActivityId, String submissionId ) {

		SubmissionSQLiteHelper submissionSQLiteHelper = TaroDBOpenHelper.getInstance().getSubmissionSQLiteHelper();

		try {
			SQLiteDatabase database = submissionSQLiteHelper.getWritableDatabase();
			// On a TaroSQLiteException the error is only logged, so the caller cannot tell whether
			// the row was stored.
			submissionSQLiteHelper.insertItems(database, taskActivityId, submissionId);
		}
		catch(TaroSQLiteException e) {
			TaroLoggerManager.getLogger().logException(TAG, e);
		}

	}


	public void deleteSubmission( String submissionId ) {

		// Produces "submission_id = ?", with the id bound separately through whereArgs.
		String whereClause = String.format(SINGLE_STRING_FORMAT, "submission_id");
		String[] whereArgs = new String[]{ submissionId };

		SubmissionSQLiteHelper submissionSQLiteHelper = TaroDBOpenHelper.getInstance().getSubmissionSQLiteHelper();

		try {
			SQLiteDatabase database = submissionSQLiteHelper.getWritableDatabase();
			submissionSQLiteHelper.deleteSubmission(database, whereClause, whereArgs);
		}
		catch(TaroSQLiteException e) {
			TaroLoggerManager.getLogger().logException(TAG, e);
		}

	}


	/**
     * Determines whether an upload of TaskActivity has been previously interrupted.
     * @param taskActivityId - The current TaskActivity's id.
     * @return true if an upload was interrupted, false otherwise.
     */
	public boolean isTaskUploadInterrupted( String taskActivityId ) {

		SubmissionItemDto submissionItemDto = getSubmissionForTaskActivity( taskActivityId );
		// The null check comes first because no row for the task means no interrupted upload and
		// leaves nothing to dereference.
		return (null != submissionItemDto) && submissionItemDto.getTaskActivityId().equals( taskActivityId );

	}

}
