/*
 * Names the columns of the submission table, linking a task activity id to a submission id, plus
 * the inherited BaseColumns.
 */
package org.aldevan.taro.databases.contracts;

import android.provider.BaseColumns;

public final class SubmissionContract {

	private SubmissionContract() {}

    public static final class SubmissionColumns implements BaseColumns {
        private SubmissionColumns() {
        }

        public static final String TASK_ACTIVITY_ID = "task_activity_id";
        public static final String SUBMISSION_ID = "submission_id";

    }
}
