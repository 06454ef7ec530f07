/*
 * Holds the column names of the scoring database tables as constants, which the insert SQL and the
 * schema code use. Each nested class lists one table's columns and cannot be instantiated.
 */
package org.aldevan.taro.scoring.databases.contract;

import android.provider.BaseColumns;

/**
 * Column contract for the scoring database
 *
 */
public final class ScoringContract {
    private ScoringContract() { }

    /**
     * Columns of score_value; s_group_id and option_id reuse the key names of the group and option
     * tables, linking each value to both.
     */
    public static final class ScoreValueColumns implements BaseColumns {
        public static final String SCORING_VALUE_ID = "s_value_id";

        public static final String VALUE = "value";

        public static final String SCORING_GROUP_REF_ID = "s_group_id";

        public static final String OPTION_REF_ID = "option_id";

        private ScoreValueColumns() { }
    }

    public static final class ScoringGroupColumns implements BaseColumns {
        public static final String SCORING_GROUP_ID = "s_group_id";

        public static final String CAPTION_VALUE = "caption";

        public static final String CREATED_DATE = "created_date";

        public static final String IS_PPI = "is_PPI";

        public static final String FORM_VERSION_REF_ID = "survey_version_id";

        private ScoringGroupColumns() { }
    }

    /**
     * question_id is the same string as QuestionColumns.QUESTION_ID, so each option row points at
     * its question.
     */
    public static final class OptionColumns implements BaseColumns {
        public static final String OPTION_ID = "option_id";

        public static final String NAME_VALUE = "name";

        public static final String QUESTION_REF_ID = "question_id";

        private OptionColumns() { }
    }

    public static final class QuestionColumns implements BaseColumns {
        public static final String QUESTION_ID = "question_id";

        public static final String POSITION_VALUE = "position";

        public static final String SECTION_POSITION = "section_position";

        public static final String NAME = "name";

        private QuestionColumns() { }
    }

    /**
     * Columns of survey_version; onDowngrade passes this class to collect its columns when it
     * rebuilds that table.
     */
    public static final class FormVersionColumns implements BaseColumns {
        public static final String ID = "id";

        public static final String PRINTING_ENABLED = "printing_enabled";

        private FormVersionColumns() { }
    }
}
