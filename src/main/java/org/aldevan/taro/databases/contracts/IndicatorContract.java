package org.aldevan.taro.databases.contracts;

import android.provider.BaseColumns;

/**
 * Column names for indicator and ranking data; these mirror the names in TargetContract.
 */
public final class IndicatorContract {
    private IndicatorContract() {
    }

    /**
     * Represents an Indicator or a Performance Measurement.
     */
    public static final class IndicatorColumns implements BaseColumns {

        /**
         * The foreign key for the jobTemplate this target is associated with.
         */
        public static final String JOB_TEMPLATE_ID = "jobTemplateId";

        /**
         * Names are camelCase, unlike the snake_case used in most other contracts, and must match
         * the table exactly.
         */
        public static final String RANK_POSITION = "rankPosition";

        public static final String TARGET_NAME = "targetName";

        public static final String TIME_FRAME = "timeFrame";

        /**
         * Indicates when a ranking period ends.
         */
        public static final String TIME_PERIOD_END_TIME = "timePeriodEndTime";

        private IndicatorColumns() {

        }
    }

    /**
     * Represents a ranking entry in a Job Template's ranking list.
     */
    public static final class RankColumns implements BaseColumns {

        /**
         * Columns of one ranking entry: actual and target values for a named performance measure.
         */
        public static final String ACTUAL_VALUE = "actualValue";

        /**
         * The ranking entry's associated contact's name.
         */
        public static final String CONTACT_NAME = "contactName";

        public static final String PERFORMANCE_NAME = "performanceName";

        /**
         * The ranking for this ranking entry.
         */
        public static final String RANK_NUMBER = "rankNumber";

        public static final String TARGET_VALUE = "targetValue";

        private RankColumns() {
        }

    }
}
