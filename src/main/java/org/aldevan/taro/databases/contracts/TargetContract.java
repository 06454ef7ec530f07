package org.aldevan.taro.databases.contracts;

import android.provider.BaseColumns;

/**
 * The same column names appear in IndicatorContract, so renaming a column in one class leaves the
 * other unchanged.
 */
public final class TargetContract {

	private TargetContract() {}

	/**
	 * Represents a target in a Job Template.
	 *
	 */
	public static final class TargetColumns implements BaseColumns {

		/**
		 * The foreign key for the jobTemplate this target is associated with.
		 */
		public static final String JOB_TEMPLATE_ID = "jobTemplateId";

		public static final String RANK_POSITION = "rankPosition";

		public static final String TARGET_NAME = "targetName";

		public static final String TIME_FRAME = "timeFrame";

		/**
		 * Indicates when a ranking period ends.
		 */
		public static final String TIME_PERIOD_END_TIME = "timePeriodEndTime";
		
		private TargetColumns() {
			
		}
	}

	/**
	 * The RankColumns class represents a ranking entry in a Job Template's ranking list.
	 *
	 */
	public static final class RankColumns implements BaseColumns {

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

		private RankColumns() {}

	}

}
