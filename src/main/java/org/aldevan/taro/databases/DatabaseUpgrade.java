/*
 * Creates and migrates the job, task, hierarchy, forms and logs tables of a SQLCipher database.
 * Each create method runs one CREATE TABLE or CREATE VIEW statement, built by joining the padded
 * SQL fragment constants below to table and column names. The upgrades come in three sets: job
 * tables (versions 4 to 12), question tables (versions 2 and 3) and the taro_logs table (version
 * 3). Each upgrade applies one schema step, then calls setVersion on the handle it receives, so
 * the upgrades must run in ascending order. Each step relies on the tables and columns left by the
 * one before; for example, version 10 renames fields_labels and rebuilds the hierarchy view that
 * version 9 first made. Every upgrade returns true on success, or false after logging an
 * SQLiteException.
 */
package org.aldevan.taro.databases;

import android.content.ContentValues;

import net.sqlcipher.Cursor;
import net.sqlcipher.SQLException;
import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteException;

import org.aldevan.taro.model.FieldType;
import org.syterio.taro.commons.application.logs.TaroLoggerManager;
import org.syterio.taro.commons.database.QueryBuilder;

public final class DatabaseUpgrade {

	private static final String TAG = DatabaseUpgrade.class.getName();

	public static final String QUESTION_TABLE_NAME = "question";
	public static final String FORM_VERSION_TABLE_NAME = "survey_version";
	private static final String JOB_TEMPLATES_TABLE_NAME = "job_templates";
	private static final String TASK_TEMPLATES_TABLE_NAME = "task_templates";
	private static final String MAPPING_TABLE_NAME = "mapping";
	private static final String JOB_ACTIVITY_TABLE_NAME = "job_activity";
	private static final String JOB_ACTIVITY_INSTANCES_TABLE_NAME = "job_activity_instances";
	private static final String TASK_ACTIVITY_TABLE_NAME = "task_activity";
	public static final String TARO_LOGS_TABLE_NAME = "taro_logs";
	public static final String TARGET_PERFORMANCE_TABLE_NAME = "target";
	public static final String RANK_PERFORMANCE_TABLE_NAME = "rank";
	public static final String INDICATOR_PERFORMANCE_TABLE_NAME = "indicator";
	public static final String SUBMISSION_TABLE_NAME = "submission";
	public static final String OPTION_TABLE_NAME = "option";
	public static final String SCORE_VALUE_TABLE_NAME = "score_value";
	public static final String SCORING_GROUP_TABLE_NAME = "scoring_group";
	private static final String MEDIA_RESOURCES_TABLE_NAME = "media_resources";


	/**
	 * Hierarchy levels were stored in "hierarchy" before version 9; from then on that name is
	 * reused for a view over hierarchy_level joined with hierarchy_info.
	 */
	private static final String HIERARCHY_LEVEL_TABLE_NAME = "hierarchy_level";
	private static final String HIERARCHY_LEVEL_TABLE_NAME_PRIOR_TO_V9 = "hierarchy";

	private static final String FIELD_TYPE_TABLE_NAME = "field_type";
	private static final String FIELD_INFO_TABLE_NAME = "field_info";
	/**
	 * Upgrade 10 renames this table to field_info.
	 */
	private static final String FIELD_INFO_TABLE_NAME_PRIOR_TO_V10 = "fields_labels";
	/**
	 * View name that pairs field_info rows with the type name text held in field_type.
	 */
	private static final String FIELD_INFO_VIEW = "field_info_view";

	/**
	 * Query fragments carry leading and trailing spaces, so they can be placed directly between
	 * identifiers without extra separators.
	 */
	public static final String AS_SELECT = " AS SELECT ";
	public static final String FROM = " FROM ";
	public static final String WHERE = " WHERE ";
	public static final String EQUALS = " = ";
	public static final String ERROR_EXECUTING_SQL = "Error executing SQL: {}";

	private static final String DATE_TIME = " datetime ";
	private static final String CREATE_VIEW = "CREATE VIEW ";
	/**
	 * Format string for String.format. The view builders drop first because CREATE VIEW fails when
	 * the name is already in use.
	 */
	private static final String DROP_VIEW_IF_EXISTS = "DROP VIEW IF EXISTS %s ;";

	/**
	 * Column type fragments appended after a column name; for example, ",position" + INT_NOT_NULL
	 * gives ",position int not null".
	 */
	private static final String PRIMARY_KEY_AUTOINCREMENT = " integer primary key autoincrement ";
	private static final String UNSIGNED_BIG_INT_NOT_NULL = " unsigned big int not null ";
	private static final String TEXT = " text ";
	private static final String TEXT_NOT_NULL_STRING = " text not null ";
	private static final String INT = " int ";
	private static final String INT_NOT_NULL = " int not null";
	private static final String ADD_COLUMN = " ADD COLUMN ";
	private static final String ALTER_TABLE = " ALTER TABLE ";

	private static final String FOREIGN_KEY = " FOREIGN KEY ";
	private static final String CREATE_TABLE = " CREATE TABLE ";
	private static final String UNIQUE = " UNIQUE ";
	private static final String REFERENCES = " REFERENCES ";
	/**
	 * On a UNIQUE constraint, this makes an insert with a duplicate key delete the stored row and
	 * keep the new one instead of failing.
	 */
	private static final String ON_CONFLICT_REPLACE = " ON CONFLICT REPLACE ";
	private static final String ON_DELETE_CASCADE = " ON DELETE CASCADE ";
	private static final String ON_UPDATE_CASCADE = " ON UPDATE CASCADE ";

	private DatabaseUpgrade() {// prevent instantiation.
	}

	/**
	 * Creates job_activity_instances and adds text columns to job_activity and task_activity.
	 * setVersion runs only after every step succeeds, so on failure the stored version is
	 * unchanged, but the steps already run are not undone here.
	 */
	public static boolean upgradeToVersion4(SQLiteDatabase db) {
		TaroLoggerManager.getLogger().warn(TAG, "Upgrading database to version 4.");
		boolean status = false;
		try {
			createJobActivityInstancesTable(db);
			addColumn(db, JOB_ACTIVITY_TABLE_NAME, "start_geolocation");
			addColumn(db, JOB_ACTIVITY_TABLE_NAME, "stop_geolocation");
			addColumn(db, JOB_ACTIVITY_TABLE_NAME, "visible_name");

			addColumn(db, TASK_ACTIVITY_TABLE_NAME, "start_geolocation");
			status = true;
			db.setVersion(4);
		} catch (SQLiteException ex) {
			TaroLoggerManager.getLogger().error(TAG, ERROR_EXECUTING_SQL, ex);
		}
		return status;
	}

	/**
	 * Adds stop_geolocation to task_activity, next to the start_geolocation column that version 4
	 * added.
	 */
	public static boolean upgradeToVersion5(SQLiteDatabase db) {
		TaroLoggerManager.getLogger().warn(TAG, "Upgrading database to version 5.");
		boolean status = false;
		try {
			addColumn(db, TASK_ACTIVITY_TABLE_NAME, "stop_geolocation");
			status = true;
			db.setVersion(5);
		} catch (SQLiteException ex) {
			TaroLoggerManager.getLogger().error(TAG, ERROR_EXECUTING_SQL, ex);
		}
		return status;
	}

	/**
	 * Uses the pre-version-9 table name, since the rename to hierarchy_level happens only in
	 * version 9.
	 */
	public static boolean upgradeToVersion6(SQLiteDatabase db) {
		TaroLoggerManager.getLogger().warn(TAG, "Upgrading database to version 6.");
		boolean status = false;
		try {
			addColumn(db, HIERARCHY_LEVEL_TABLE_NAME_PRIOR_TO_V9, "detail_fields");
			status = true;
			db.setVersion(6);
		} catch (SQLiteException ex) {
			TaroLoggerManager.getLogger().error(TAG, ERROR_EXECUTING_SQL, ex);
		}
		return status;
	}

	/**
	 * Adds instructions through addColumn, so existing task_templates rows hold null in the new
	 * column.
	 */
	public static boolean upgradeToVersion7(SQLiteDatabase db) {
		TaroLoggerManager.getLogger().warn(TAG, "Upgrading database to version 7.");
		boolean status = false;
		try {
			addColumn(db, TASK_TEMPLATES_TABLE_NAME, "instructions");
			status = true;
			db.setVersion(7);
		} catch (SQLiteException ex) {
			TaroLoggerManager.getLogger().error(TAG, ERROR_EXECUTING_SQL, ex);
		}
		return status;
	}

	public static boolean upgradeToVersion8(SQLiteDatabase db) {
		TaroLoggerManager.getLogger().warn(TAG, "Upgrading database to version 8.");
		boolean status = false;
		try {
			// The column must exist before the copy below writes into it.
			addColumn(db, TASK_ACTIVITY_TABLE_NAME, "task_template_type");

			// Fills each task_activity row with the type of the task_templates row whose id equals
			// its task_template_id. For example, an activity with task_template_id "T1" takes the
			// type of the template whose id is "T1"; rows with no matching template get null.
			copyColumnsBetweenTables(db, TASK_TEMPLATES_TABLE_NAME, "type",
					"id", TASK_ACTIVITY_TABLE_NAME, "task_template_type",
					"task_template_id");

			status = true;
			db.setVersion(8);
		} catch (SQLiteException ex) {
			TaroLoggerManager.getLogger().error(TAG, ERROR_EXECUTING_SQL, ex);
		}
		return status;
	}

	public static boolean upgradeToVersion9(SQLiteDatabase db) {
		TaroLoggerManager.getLogger().warn(TAG, "Upgrading database to version 9.");
		boolean status = false;
		try {
			// The rename frees the old name "hierarchy" for the view created at the end of this
			// step.
			QueryBuilder.begin(db).
				renameTable(HIERARCHY_LEVEL_TABLE_NAME_PRIOR_TO_V9)
				.to(HIERARCHY_LEVEL_TABLE_NAME).end();
			// Existing levels hold 0 until the copy below overwrites them with a hierarchy_info
			// _id.
			QueryBuilder.begin(db).alter().table(HIERARCHY_LEVEL_TABLE_NAME)
					.addColumn("hierarchy_info_id", TEXT_NOT_NULL_STRING)
					.defaultValue(0).end();

			// The table must exist before the insert below. Because of its UNIQUE(job_id,
			// position) ON CONFLICT REPLACE, a job with two root levels ends up with one row: the
			// later insert replaces the earlier one.
			createHierarchyInfoTable(db);

			// one hierarchy_info row at position 0 per job, taken from its root level

			QueryBuilder.begin(db).insertInto("hierarchy_info")
					.columnsForInsert("job_id", "position").select()
					.columnsForSelect("job_id", "0").from(HIERARCHY_LEVEL_TABLE_NAME).where()
					.column("parent").isNull().end();

			// Sets each level's hierarchy_info_id to the _id of the hierarchy_info row with the
			// same job_id, so every level of a job points at that job's position-0 row.
			copyColumnsBetweenTables(db, "hierarchy_info", "_id", "job_id",
					HIERARCHY_LEVEL_TABLE_NAME, "hierarchy_info_id", "job_id");

			// Recreates the old name as a view, so reads of "hierarchy" now see each level joined
			// to its hierarchy_info row.
			createHierarchyViewTableForVersion9(db);

			status = true;
			db.setVersion(9);
		} catch (SQLiteException ex) {
			TaroLoggerManager.getLogger().error(TAG, ERROR_EXECUTING_SQL, ex);
		}
		return status;
	}

	/**
	 * Adds form version and title columns to templates and activities, renames fields_labels to
	 * field_info with a new field_type column, and adds record_filters to levels. It then rebuilds
	 * the hierarchy view and creates the field_type lookup and field_info_view.
	 */
	public static boolean upgradeToVersion10(SQLiteDatabase db) {
		TaroLoggerManager.getLogger().warn(TAG, "Upgrading database to version 10.");
		boolean status = false;
		try {
			QueryBuilder.begin(db).alter().table(TASK_TEMPLATES_TABLE_NAME)
					.addColumn("form_version", INT).end();

			QueryBuilder.begin(db).alter().table(TASK_TEMPLATES_TABLE_NAME)
					.addColumn("form_title", TEXT).end();

			QueryBuilder.begin(db).alter().table(TASK_ACTIVITY_TABLE_NAME)
					.addColumn("form_version", INT).end();

			QueryBuilder.begin(db).alter().table(TASK_ACTIVITY_TABLE_NAME)
					.addColumn("form_title", TEXT).end();

			QueryBuilder.begin(db)
					.renameTable(FIELD_INFO_TABLE_NAME_PRIOR_TO_V10)
					.to(FIELD_INFO_TABLE_NAME).end();

			// Holds a field_type._id. Renamed rows start with null here, so the join in
			// field_info_view leaves them out until a value is set.
			QueryBuilder.begin(db).alter().table(FIELD_INFO_TABLE_NAME)
					.addColumn("field_type", INT).end();

			QueryBuilder.begin(db).alter()
					.table(HIERARCHY_LEVEL_TABLE_NAME)
					.addColumn("record_filters", TEXT).end();

			// A SQLite view keeps the column list it was created with, so it must be rebuilt for
			// record_filters to show through it.
			createHierarchyViewTableForVersion10(db);

			// Creates the lookup table that field_info_view joins to, with one row per FieldType
			// constant.
			createAndFillFieldTypeTable(db);

			createFieldInfoViewTable(db);

			status = true;
			db.setVersion(10);
		} catch (SQLiteException ex) {
			TaroLoggerManager.getLogger().error(TAG, ERROR_EXECUTING_SQL, ex);
		}
		return status;
	}
	
	/**
	 * Adds allow_multiple_records to levels and exposes it through the rebuilt view, then adds
	 * sync_time to job_activity.
	 */
	public static boolean upgradeToVersion11(SQLiteDatabase db) {
		TaroLoggerManager.getLogger().warn(TAG, "Upgrading database to version 11.");
		boolean status = false;
		try {
			QueryBuilder.begin(db).alter().table(HIERARCHY_LEVEL_TABLE_NAME)
					.addColumn("allow_multiple_records", INT).end();

			// Runs after the ALTER, because the rebuilt view selects
			// hierarchy_level.allow_multiple_records.
			createHierarchyViewTableForVersion11(db);

			QueryBuilder.begin(db).alter().table(JOB_ACTIVITY_TABLE_NAME)
					.addColumn("sync_time", DATE_TIME).end();
			status = true;
			db.setVersion(11);
		} catch (SQLiteException ex) {
			TaroLoggerManager.getLogger().error(TAG, ERROR_EXECUTING_SQL, ex);
		}
		return status;
	}
	
	/**
	 * Adds barcode_field to hierarchy_level, then rebuilds the view so it exposes the new column.
	 */
	public static boolean upgradeToVersion12(SQLiteDatabase db) {
		TaroLoggerManager.getLogger().warn(TAG, "Upgrading database to version 12.");
		boolean status = false;
		try {
			QueryBuilder.begin(db).alter().table(HIERARCHY_LEVEL_TABLE_NAME)
					.addColumn("barcode_field", TEXT).end();

			createHierarchyViewTableForVersion12(db);

			status = true;
			db.setVersion(12);
		} catch (SQLiteException ex) {
			TaroLoggerManager.getLogger().error(TAG, ERROR_EXECUTING_SQL, ex);
		}
		return status;
	}

	/**
	 * Holds the question and survey_version layouts for the question-table upgrade path. Its
	 * question table has form_version_id plus every column that upgrades 2 and 3 add, unlike the
	 * outer createQuestionTable.
	 */
	public static class FormsMetaData {
		public static void createQuestionTable(SQLiteDatabase db) {
			// hidden becomes " int DEFAULT 0 ", matching the default that upgrade 3 gives the same
			// column. Storing a question again for the same form version replaces the old row.
			db.execSQL(CREATE_TABLE + QUESTION_TABLE_NAME
					+ "("
					+ "_id" + PRIMARY_KEY_AUTOINCREMENT
					+ ",question_id" + TEXT_NOT_NULL_STRING
					+ ",form_version_id" + TEXT_NOT_NULL_STRING
					+ ",position" + INT_NOT_NULL
					+ ",section_position" + INT_NOT_NULL
					+ ",name" + TEXT
					+ ",print" + INT
					+ ",validation" + TEXT
					+ ",validationFlags" + TEXT
					+ ",cascadingSelectId" + TEXT
					+ ",hidden" + INT
					+ "DEFAULT 0 "
					+ ",javaScript" + TEXT
					+ ",operationType" + TEXT
					+ ","
					+ UNIQUE + "(form_version_id, question_id)"
					+ ON_CONFLICT_REPLACE
					+ ");");
		}

		public static void createFormVersionTable(SQLiteDatabase db) {
			// A second insert with the same survey_version_id replaces the earlier row.
			db.execSQL(CREATE_TABLE + FORM_VERSION_TABLE_NAME
					+ "("
					+ "_id" + PRIMARY_KEY_AUTOINCREMENT
					+ ",survey_version_id" + TEXT_NOT_NULL_STRING
					+ ","
					+ UNIQUE + "(survey_version_id)"
					+ ON_CONFLICT_REPLACE
					+ ");");
		}
	}

	/**
	 * Adds a text cascadingSelectId column to question and sets version 2; if the ALTER throws an
	 * SQLiteException, it logs and returns false.
	 */
	public static boolean upgradeFormsMetadataDatabaseToVersion2(SQLiteDatabase db) {
		TaroLoggerManager.getLogger().warn(TAG, "Upgrading database to version 2.");
		boolean status = false;
		try {
			QueryBuilder.begin(db).alter().table(QUESTION_TABLE_NAME)
					.addColumn("cascadingSelectId", TEXT).end();
			status = true;
			db.setVersion(2);
		} catch (SQLiteException ex) {
			TaroLoggerManager.getLogger().error(TAG, ERROR_EXECUTING_SQL, ex);
		}
		return status;
	}

	/**
	 * Adds hidden (default 0), javaScript and operationType without checking. It adds validation
	 * and validationFlags only when they are missing, so the step works whether or not those two
	 * columns already exist.
	 */
	public static boolean upgradeFormsMetadataDatabaseToVersion3(SQLiteDatabase db) {

		TaroLoggerManager.getLogger().warn(TAG, "Upgrading database to version 3.");
		boolean status = false;
		try {
			QueryBuilder.begin(db).alter().table(QUESTION_TABLE_NAME)
					.addColumn("hidden", INT).defaultValue(0).end();

			QueryBuilder.begin(db).alter().table(QUESTION_TABLE_NAME)
					.addColumn("javaScript", TEXT).end();

			QueryBuilder.begin(db).alter().table(QUESTION_TABLE_NAME)
					.addColumn("operationType", TEXT).end();

			// Checked first because ALTER TABLE ADD COLUMN fails on a duplicate name; the catch
			// would turn that into false and leave the version at 2.
			if (!columnExistsInTable(db, QUESTION_TABLE_NAME, "validation"))
				QueryBuilder.begin(db).alter().table(QUESTION_TABLE_NAME)
						.addColumn("validation", TEXT).end();

			if (!columnExistsInTable(db, QUESTION_TABLE_NAME, "validationFlags"))
				QueryBuilder.begin(db).alter().table(QUESTION_TABLE_NAME)
						.addColumn("validationFlags", TEXT).end();

			status = true;
			db.setVersion(3);
		} catch (SQLiteException ex) {
			TaroLoggerManager.getLogger().error(TAG, ERROR_EXECUTING_SQL, ex);
		}
		return status;
	}


	/**
	 * Adds the thread and level columns, the same ones createTaroLogsTable declares for new
	 * tables.
	 */
	public static boolean upgradeLogsDatabaseToVersion3(SQLiteDatabase db) {

		TaroLoggerManager.getLogger().warn(TAG, "Upgrading logs database to version 3.");
		boolean status = false;
		try {
			QueryBuilder.begin(db).alter().table(TARO_LOGS_TABLE_NAME)
					.addColumn("thread", TEXT).end();

			QueryBuilder.begin(db).alter().table(TARO_LOGS_TABLE_NAME)
					.addColumn("level", INT).end();

			status = true;
			db.setVersion(3);
		} catch (SQLiteException ex) {
			TaroLoggerManager.getLogger().error(TAG, ERROR_EXECUTING_SQL, ex);
		}
		return status;
	}

	/**
	 * Shorthand that adds the column as text. Every addColumn call in upgrades 4 to 8 uses this
	 * form.
	 */
	public static void addColumn(SQLiteDatabase db, String tableName, String columnName) {
		addColumn(db, tableName, columnName, TEXT);
	}

	/**
	 * queryBit is appended as is after the name; for example, (job_activity, visible_name, TEXT)
	 * runs ALTER TABLE job_activity ADD COLUMN visible_name text. An SQLException whose message
	 * contains "duplicate column name" is logged and swallowed, so an existing column counts as
	 * success. Any other SQLException is rethrown.
	 */
	public static void addColumn(SQLiteDatabase db, String tableName, String columnName, String queryBit) {
		try {
			db.execSQL(ALTER_TABLE + tableName + ADD_COLUMN + columnName + " " + queryBit + ";");
		} catch (SQLException ex) {
			if (ex.getMessage().contains("duplicate column name")) {
				TaroLoggerManager.getLogger().error(TAG, ERROR_EXECUTING_SQL, ex);
			} else {
				throw ex;
			}
		}
	}

	private static void copyColumnsBetweenTables(SQLiteDatabase db,
			String tableOne, String columnOne, String idOne, String tableTwo,
			String columnTwo, String idTwo) {
		// Builds a correlated UPDATE: every row of tableTwo gets columnTwo set to columnOne from
		// the tableOne row whose idOne equals its idTwo. The outer UPDATE has no WHERE, so all
		// rows are rewritten. A row with no match gets null; with several matches, the scalar
		// subquery yields only the first row found.
		String copyColumnsQuery = String
				.format("UPDATE %s SET %s = (SELECT %s FROM %s WHERE %s = %s.%s);",
						tableTwo, columnTwo, columnOne, tableOne, idOne, tableTwo,
						idTwo);
		db.execSQL(copyColumnsQuery);
	}

	/**
	 * id is the key that task_templates, hierarchy_level, hierarchy_info and job_activity
	 * reference through job_id. Saving a template with an existing id replaces the row.
	 */
	public static void createJobTemplatesTable(SQLiteDatabase db) {
		db.execSQL(CREATE_TABLE + JOB_TEMPLATES_TABLE_NAME
				+ " ("
				+ "_id" + PRIMARY_KEY_AUTOINCREMENT
				+ ", id" + TEXT_NOT_NULL_STRING
				+ ", name" + TEXT
				+ ", instructions" + TEXT
				+ ", status" + TEXT_NOT_NULL_STRING
				+ ", "
				+ UNIQUE + "(id) "
				+ ON_CONFLICT_REPLACE
				+ ");");
	}

	/**
	 * Already includes the instructions, form_version and form_title columns that upgrades 7 and
	 * 10 add; job_id must name a job_templates id.
	 */
	public static void createTaskTemplatesTable(SQLiteDatabase db) {
		db.execSQL(CREATE_TABLE + TASK_TEMPLATES_TABLE_NAME
				+ " ("
				+ " _id" + PRIMARY_KEY_AUTOINCREMENT
				+ ", id" + TEXT_NOT_NULL_STRING
				+ ", name" + TEXT_NOT_NULL_STRING
				+ ", type" + TEXT_NOT_NULL_STRING
				+ ", instructions" + TEXT
				+ ", form_version" + INT
				+ ", form_title" + TEXT
				+ ", form_id" + TEXT
				+ ",position" + INT_NOT_NULL
				+ ",oid" + TEXT
				+ ", job_id" + TEXT_NOT_NULL_STRING
				+ ", "
				+ UNIQUE + "(id) "
				+ ON_CONFLICT_REPLACE
				+ FOREIGN_KEY + "(job_id)"
				+ REFERENCES + JOB_TEMPLATES_TABLE_NAME + "(id) "
				+ ON_DELETE_CASCADE
				+ ON_UPDATE_CASCADE
				+ ");");
	}

	/**
	 * Full current layout of hierarchy_level, including the columns from upgrades 6, 9, 10, 11 and
	 * 12. Uniqueness covers object_id, object_name and job_id together, so the same object_id may
	 * repeat under another object_name or job.
	 */
	public static void createHierarchyTable(SQLiteDatabase db) {
		db.execSQL(CREATE_TABLE + HIERARCHY_LEVEL_TABLE_NAME
				+ " ("
				+ "_id" + PRIMARY_KEY_AUTOINCREMENT
				+ ", object_id" + TEXT_NOT_NULL_STRING
				+ ", label" + TEXT_NOT_NULL_STRING
				+ ", object_name" + TEXT_NOT_NULL_STRING
				+ ", parent" + TEXT
				+ ", field" + TEXT
				+ ", list_fields" + TEXT_NOT_NULL_STRING
				+ ", job_id" + TEXT_NOT_NULL_STRING
				+ ", detail_fields" + TEXT
				+ ", hierarchy_info_id" + TEXT_NOT_NULL_STRING
				+ "DEFAULT 0"
				+ ", record_filters" + TEXT
				+ ", allow_multiple_records" + INT
				+ ", barcode_field" + TEXT
				+ ", "
				+ UNIQUE + "(object_id, object_name, job_id)"
				+ ON_CONFLICT_REPLACE
				+ FOREIGN_KEY + "(job_id)"
				+ REFERENCES + JOB_TEMPLATES_TABLE_NAME + "(id) "
				+ ON_DELETE_CASCADE
				+ ON_UPDATE_CASCADE
				+ ");");
	}

	/**
	 * At most one row per (job_id, position); a repeated pair replaces the stored row.
	 */
	public static void createHierarchyInfoTable(SQLiteDatabase db) {
		db.execSQL(CREATE_TABLE + "hierarchy_info"
				+ " ("
				+ "_id" + PRIMARY_KEY_AUTOINCREMENT
				+ ", job_id" + TEXT_NOT_NULL_STRING
				+ ", name" + TEXT
				+ ", position" + INT
				+ ", "
				+ UNIQUE + "(job_id, position)"
				+ ON_CONFLICT_REPLACE
				+ FOREIGN_KEY + "(job_id)"
				+ REFERENCES + JOB_TEMPLATES_TABLE_NAME + "(id) "
				+ ON_DELETE_CASCADE
				+ ON_UPDATE_CASCADE
				+ ");");
	}

	/**
	 * The comma FROM with the WHERE on hierarchy_info_id acts as an inner join, so a level whose
	 * hierarchy_info_id matches no _id, such as the default 0, is left out. Unlike the later
	 * builders, it does not drop first; in upgrade 9 the name is free because the table was just
	 * renamed.
	 */
	public static void createHierarchyViewTableForVersion9(SQLiteDatabase db) {
		db.execSQL(CREATE_VIEW + HIERARCHY_LEVEL_TABLE_NAME_PRIOR_TO_V9 + AS_SELECT
				+ HIERARCHY_LEVEL_TABLE_NAME + ".object_id"
				+ ", " + HIERARCHY_LEVEL_TABLE_NAME + ".label"
				+ ", " + HIERARCHY_LEVEL_TABLE_NAME + ".object_name"
				+ ", " + HIERARCHY_LEVEL_TABLE_NAME + ".parent"
				+ ", " + HIERARCHY_LEVEL_TABLE_NAME + ".field"
				+ ", " + HIERARCHY_LEVEL_TABLE_NAME + ".list_fields"
				+ ", " + HIERARCHY_LEVEL_TABLE_NAME + ".detail_fields"
				+ ", " + HIERARCHY_LEVEL_TABLE_NAME + ".job_id"
				+ ", " + "hierarchy_info" + ".name"
				+ ", " + "hierarchy_info" + ".position"
				+ FROM + HIERARCHY_LEVEL_TABLE_NAME + ", " + "hierarchy_info"
				+ WHERE + HIERARCHY_LEVEL_TABLE_NAME + ".hierarchy_info_id"
				+ EQUALS + "hierarchy_info._id;");
	}

	/**
	 * Drops the view and recreates it with record_filters added to the version 9 column list.
	 */
	public static void createHierarchyViewTableForVersion10(SQLiteDatabase db) {
		db.execSQL(String.format(DROP_VIEW_IF_EXISTS,
				HIERARCHY_LEVEL_TABLE_NAME_PRIOR_TO_V9));
		db.execSQL(CREATE_VIEW + HIERARCHY_LEVEL_TABLE_NAME_PRIOR_TO_V9 + AS_SELECT
				+ HIERARCHY_LEVEL_TABLE_NAME + ".object_id"
				+ ", " + HIERARCHY_LEVEL_TABLE_NAME + ".label"
				+ ", " + HIERARCHY_LEVEL_TABLE_NAME + ".object_name"
				+ ", " + HIERARCHY_LEVEL_TABLE_NAME + ".parent"
				+ ", " + HIERARCHY_LEVEL_TABLE_NAME + ".field"
				+ ", " + HIERARCHY_LEVEL_TABLE_NAME + ".list_fields"
				+ ", " + HIERARCHY_LEVEL_TABLE_NAME + ".detail_fields"
				+ ", " + HIERARCHY_LEVEL_TABLE_NAME + ".job_id"
				+ ", " + HIERARCHY_LEVEL_TABLE_NAME + ".record_filters"
				+ ", " + "hierarchy_info" + ".name"
				+ ", " + "hierarchy_info" + ".position"
				+ FROM + HIERARCHY_LEVEL_TABLE_NAME + ", " + "hierarchy_info"
				+ WHERE + HIERARCHY_LEVEL_TABLE_NAME + ".hierarchy_info_id"
				+ EQUALS + "hierarchy_info._id;"
				);
	}
	
	/**
	 * Same rebuild as version 10, with allow_multiple_records added to the select list.
	 */
	public static void createHierarchyViewTableForVersion11(SQLiteDatabase db) {
		db.execSQL(String.format(DROP_VIEW_IF_EXISTS,
				HIERARCHY_LEVEL_TABLE_NAME_PRIOR_TO_V9));
		db.execSQL(CREATE_VIEW + HIERARCHY_LEVEL_TABLE_NAME_PRIOR_TO_V9 + AS_SELECT
				+ HIERARCHY_LEVEL_TABLE_NAME + ".object_id"
				+ ", " + HIERARCHY_LEVEL_TABLE_NAME + ".label"
				+ ", " + HIERARCHY_LEVEL_TABLE_NAME + ".object_name"
				+ ", " + HIERARCHY_LEVEL_TABLE_NAME + ".parent"
				+ ", " + HIERARCHY_LEVEL_TABLE_NAME + ".field"
				+ ", " + HIERARCHY_LEVEL_TABLE_NAME + ".list_fields"
				+ ", " + HIERARCHY_LEVEL_TABLE_NAME + ".detail_fields"
				+ ", " + HIERARCHY_LEVEL_TABLE_NAME + ".job_id"
				+ ", " + HIERARCHY_LEVEL_TABLE_NAME + ".record_filters"
				+ ", " + HIERARCHY_LEVEL_TABLE_NAME + ".allow_multiple_records"
				+ ", " + "hierarchy_info" + ".name"
				+ ", " + "hierarchy_info" + ".position"
				+ FROM + HIERARCHY_LEVEL_TABLE_NAME + ", " + "hierarchy_info"
				+ WHERE + HIERARCHY_LEVEL_TABLE_NAME + ".hierarchy_info_id"
				+ EQUALS + "hierarchy_info._id;"
				);
	}
	
	/**
	 * Same rebuild as version 11, with barcode_field added to the select list.
	 */
	public static void createHierarchyViewTableForVersion12(SQLiteDatabase db) {
		db.execSQL(String.format(DROP_VIEW_IF_EXISTS,
				HIERARCHY_LEVEL_TABLE_NAME_PRIOR_TO_V9));
		db.execSQL(CREATE_VIEW + HIERARCHY_LEVEL_TABLE_NAME_PRIOR_TO_V9 + AS_SELECT
				+ HIERARCHY_LEVEL_TABLE_NAME + ".object_id"
				+ ", " + HIERARCHY_LEVEL_TABLE_NAME + ".label"
				+ ", " + HIERARCHY_LEVEL_TABLE_NAME + ".object_name"
				+ ", " + HIERARCHY_LEVEL_TABLE_NAME + ".parent"
				+ ", " + HIERARCHY_LEVEL_TABLE_NAME + ".field"
				+ ", " + HIERARCHY_LEVEL_TABLE_NAME + ".list_fields"
				+ ", " + HIERARCHY_LEVEL_TABLE_NAME + ".detail_fields"
				+ ", " + HIERARCHY_LEVEL_TABLE_NAME + ".job_id"
				+ ", " + HIERARCHY_LEVEL_TABLE_NAME + ".record_filters"
				+ ", " + HIERARCHY_LEVEL_TABLE_NAME + ".allow_multiple_records"
				+ ", " + HIERARCHY_LEVEL_TABLE_NAME + ".barcode_field"
				+ ", " + "hierarchy_info" + ".name"
				+ ", " + "hierarchy_info" + ".position"
				+ FROM + HIERARCHY_LEVEL_TABLE_NAME + ", " + "hierarchy_info"
				+ WHERE + HIERARCHY_LEVEL_TABLE_NAME + ".hierarchy_info_id"
				+ EQUALS + "hierarchy_info._id;"
				);
	}

	/**
	 * Maps each field_info row's numeric field_type to the type name text in field_type; rows
	 * whose value matches no _id are left out. There is no drop step, so a second call fails while
	 * the view exists.
	 */
	public static void createFieldInfoViewTable(SQLiteDatabase db) {
		db.execSQL("CREATE VIEW " + FIELD_INFO_VIEW + AS_SELECT
				+ FIELD_INFO_TABLE_NAME + ".object_name"
				+ ", " + FIELD_INFO_TABLE_NAME +  ".label"
				+ ", " + FIELD_INFO_TABLE_NAME + ".field_name"
				+ ", " + FIELD_TYPE_TABLE_NAME + ".field_type"
				+ FROM + FIELD_INFO_TABLE_NAME + ", " + FIELD_TYPE_TABLE_NAME
				+ WHERE + FIELD_INFO_TABLE_NAME + ".field_type"
				+ EQUALS + FIELD_TYPE_TABLE_NAME + "._id;");
	}

	/**
	 * Has no UNIQUE constraint, so duplicate rows are allowed; task_id refers to
	 * task_templates.id.
	 */
	public static void createMappingTable(SQLiteDatabase db) {
		db.execSQL(CREATE_TABLE + MAPPING_TABLE_NAME
				+ " ("
				+ "_id" + PRIMARY_KEY_AUTOINCREMENT
				+ ", object_id" + TEXT_NOT_NULL_STRING
				+ ", field" + TEXT_NOT_NULL_STRING
				+ ", question" + TEXT_NOT_NULL_STRING
				+ ", task_id" + TEXT_NOT_NULL_STRING
				+ ", "
				+ FOREIGN_KEY + "(task_id)"
				+ REFERENCES + TASK_TEMPLATES_TABLE_NAME + "(id) "
				+ ON_DELETE_CASCADE
				+ ON_UPDATE_CASCADE
				+ ");");
	}

	/**
	 * Includes the columns added by upgrades 4 and 11. Because the UNIQUE set includes the
	 * autoincrement _id, rows that differ only in _id do not conflict.
	 */
	public static void createJobActivityTable(SQLiteDatabase db) {
		db.execSQL(CREATE_TABLE +  JOB_ACTIVITY_TABLE_NAME
				+ "("
				+ "_id integer primary key autoincrement"
				+ ", job_id" + TEXT_NOT_NULL_STRING
				+ ", assigned_id" + TEXT_NOT_NULL_STRING
				+ ", contact_id" + TEXT
				+ ", creation_date" + DATE_TIME
				+ ", creation_source" + TEXT
				+ ", creation_notes" + TEXT
				+ ", start_date" + DATE_TIME
				+ ", end_date" + DATE_TIME
				+ ", status" + TEXT
				+ ", start_geolocation" + TEXT
				+ ", stop_geolocation" + TEXT
				+ ", visible_name" + TEXT
				+ ", sync_time" + DATE_TIME
				+ ", "
				+ UNIQUE + "(_id, job_id, assigned_id, contact_id)"
				+ ON_CONFLICT_REPLACE
				+ FOREIGN_KEY + "(job_id)"
				+ REFERENCES + JOB_TEMPLATES_TABLE_NAME + "(id) "
				+ ON_DELETE_CASCADE
				+ ON_UPDATE_CASCADE
				+ ");");
	}

	/**
	 * Includes the columns added by upgrades 4, 5, 8 and 10. It keeps one row per
	 * (job_activity_id, task_template_id), and a repeated pair replaces the stored row.
	 */
	public static void createTaskActivityTable(SQLiteDatabase db) {
		db.execSQL(CREATE_TABLE + TASK_ACTIVITY_TABLE_NAME
				+ "(" + "_id integer primary key autoincrement"
				+ ", job_activity_id" + TEXT_NOT_NULL_STRING
				+ ", task_template_id" + TEXT_NOT_NULL_STRING
				+ ", task_template_type" + TEXT
				+ ", start_date" + DATE_TIME
				+ ", end_date" + DATE_TIME
				+ ", submission" + TEXT
				+ ", form_version" + INT
				+ ", form_title" + TEXT
				+ ", start_geolocation" + TEXT
				+ ", stop_geolocation" + TEXT
				+ ", form_instance_id" + TEXT
				+ ", "
				+ UNIQUE + "(job_activity_id, task_template_id)"
				+ ON_CONFLICT_REPLACE
				+ FOREIGN_KEY + "(job_activity_id)"
				+ REFERENCES + JOB_ACTIVITY_TABLE_NAME + "(_id) "
				+ ON_DELETE_CASCADE
				+ ON_UPDATE_CASCADE
				+ ", " + FOREIGN_KEY + "(task_template_id)"
				+ REFERENCES + TASK_TEMPLATES_TABLE_NAME + "(_id) "
				+ ON_DELETE_CASCADE
				+ ON_UPDATE_CASCADE
				+ ");");
	}

	/**
	 * In a new table, field_type is declared int not null, while the column that upgrade 10 adds
	 * to the renamed table allows null.
	 */
	public static void createFieldInfoTable(SQLiteDatabase db) {
		db.execSQL(CREATE_TABLE + FIELD_INFO_TABLE_NAME
				+ "(" + "_id integer primary key autoincrement"
				+ ", object_name" + TEXT_NOT_NULL_STRING
				+ ", field_name" + TEXT_NOT_NULL_STRING
				+ ", label" + TEXT_NOT_NULL_STRING
				+ ", field_type" + INT_NOT_NULL
				+ ", "
				+ UNIQUE + "(object_name, field_name)"
				+ ON_CONFLICT_REPLACE
				+ ");");
	}

	/**
	 * In a new AUTOINCREMENT table, rows get _id 1, 2, 3 and so on in FieldType.values() order, so
	 * the first constant gets 1; field_info.field_type stores these ids. Reordering the constants
	 * shifts the ids given in tables created afterwards.
	 */
	public static void createAndFillFieldTypeTable(SQLiteDatabase db) {
		db.execSQL(CREATE_TABLE + FIELD_TYPE_TABLE_NAME
				+ "(" + "_id" + PRIMARY_KEY_AUTOINCREMENT
				+ ",field_type" + TEXT_NOT_NULL_STRING
				+ ");");

		// One ContentValues is reused: each put overwrites the single field_type entry before the
		// next insert.
		ContentValues values = new ContentValues();
		FieldType[] fieldTypes = FieldType.values();

		for (FieldType fieldType : fieldTypes) {
			values.put("field_type", fieldType.toString());
			db.insert(FIELD_TYPE_TABLE_NAME, null, values);
		}
	}

	/**
	 * Keeps one row per (job_id, hierarchy_id, instance_id); a repeat replaces the stored row.
	 */
	public static void createJobActivityInstancesTable(SQLiteDatabase db) {
		db.execSQL(CREATE_TABLE + JOB_ACTIVITY_INSTANCES_TABLE_NAME
				+ "(" + "_id" + PRIMARY_KEY_AUTOINCREMENT
				+ ",job_id" + TEXT_NOT_NULL_STRING
				+ ",hierarchy_id" + TEXT_NOT_NULL_STRING
				+ ",instance_id" + TEXT_NOT_NULL_STRING
				+ ",object_name" + TEXT_NOT_NULL_STRING
				+ ","
				+ UNIQUE + "(job_id, hierarchy_id, instance_id)"
				+ ON_CONFLICT_REPLACE
				+ ");");
	}

	/**
	 * Keeps one row per (resourceID, task_template_ID); a repeat replaces the stored row.
	 */
	public static void createMediaResourcesTable(SQLiteDatabase db) {
		db.execSQL(CREATE_TABLE + MEDIA_RESOURCES_TABLE_NAME
				+ "(" + "_id" + PRIMARY_KEY_AUTOINCREMENT
				+ ",resourceID" + TEXT
				+ ",resourceVersion" + TEXT
				+ ",resourceTitle" + TEXT
				+ ",resourcePath" + TEXT
				+ ",task_template_ID" + TEXT
				+ ",content_type" + TEXT
				+ ","
				+ UNIQUE + "(resourceID, task_template_ID)"
				+ ON_CONFLICT_REPLACE
				+ ");");
	}

	/**
	 * "unsigned big int" contains INT, so SQLite gives timestamp integer affinity.
	 */
	public static void createTaroLogsTable(SQLiteDatabase db) {
		db.execSQL(CREATE_TABLE + TARO_LOGS_TABLE_NAME
				+ "("
				+ "_id" + PRIMARY_KEY_AUTOINCREMENT
				+ ",timestamp" + UNSIGNED_BIG_INT_NOT_NULL
				+ ",class" + TEXT_NOT_NULL_STRING
				+ ",message" + TEXT_NOT_NULL_STRING
				+ ",level" + INT
				+ ",thread" + TEXT + ");");
	}

	/**
	 * Keeps one row per targetName; storing the same name again replaces the stored row.
	 */
	public static void createTargetPerformanceTable(SQLiteDatabase db) {
		db.execSQL(CREATE_TABLE + TARGET_PERFORMANCE_TABLE_NAME
				+ "("
				+ "_id" + PRIMARY_KEY_AUTOINCREMENT
				+ ",targetName" + TEXT_NOT_NULL_STRING
				+ ",timePeriodEndTime" + TEXT_NOT_NULL_STRING
				+ ",timeFrame" + TEXT_NOT_NULL_STRING
				+ ",rankPosition" + TEXT_NOT_NULL_STRING
				+ ",jobTemplateId" + TEXT
				+ ","
				+ UNIQUE + "(targetName)"
				+ ON_CONFLICT_REPLACE
				+ ");");
	}

	/**
	 * Creates the table named by RANK_PERFORMANCE_TABLE_NAME. All its values are declared text,
	 * including rankNumber and the target and actual values.
	 */
	public static void createTargetRankTable(SQLiteDatabase db) {
		db.execSQL(CREATE_TABLE + RANK_PERFORMANCE_TABLE_NAME
				+ "("
				+ "_id" + PRIMARY_KEY_AUTOINCREMENT
				+ ",performanceName" + TEXT_NOT_NULL_STRING
				+ ",contactName" + TEXT_NOT_NULL_STRING
				+ ",targetValue" + TEXT_NOT_NULL_STRING
				+ ",actualValue" + TEXT_NOT_NULL_STRING
				+ ",rankNumber" + TEXT_NOT_NULL_STRING
				+ ");");
	}

	/**
	 * Same column layout and targetName uniqueness as the target table, stored under its own table
	 * name.
	 */
	public static void createIndicatorPerformanceTable(SQLiteDatabase db) {
		db.execSQL(CREATE_TABLE + INDICATOR_PERFORMANCE_TABLE_NAME
				+ "("
				+ "_id" + PRIMARY_KEY_AUTOINCREMENT
				+ ",targetName" + TEXT_NOT_NULL_STRING
				+ ",timePeriodEndTime" + TEXT_NOT_NULL_STRING
				+ ",timeFrame" + TEXT_NOT_NULL_STRING
				+ ",rankPosition" + TEXT_NOT_NULL_STRING
				+ ",jobTemplateId" + TEXT
				+ ","
				+ UNIQUE + "(targetName)"
				+ ON_CONFLICT_REPLACE
				+ ");");
	}

	/**
	 * Runs the same statement as createTargetRankTable, on the same rank table name.
	 */
	public static void createIndicatorRankTable(SQLiteDatabase db) {
		db.execSQL(CREATE_TABLE + RANK_PERFORMANCE_TABLE_NAME
				+ "("
				+ "_id" + PRIMARY_KEY_AUTOINCREMENT
				+ ",performanceName" + TEXT_NOT_NULL_STRING
				+ ",contactName" + TEXT_NOT_NULL_STRING
				+ ",targetValue" + TEXT_NOT_NULL_STRING
				+ ",actualValue" + TEXT_NOT_NULL_STRING
				+ ",rankNumber" + TEXT_NOT_NULL_STRING
				+ ");");
	}

	/**
	 * Has no uniqueness, so one task_activity_id can have many submission_id rows.
	 */
	public static void createSubmissionTable(SQLiteDatabase db) {
		db.execSQL(CREATE_TABLE + SUBMISSION_TABLE_NAME
				+ "("
				+ "_id" + PRIMARY_KEY_AUTOINCREMENT
				+ ",task_activity_id" + TEXT_NOT_NULL_STRING
				+ ",submission_id" + TEXT_NOT_NULL_STRING
				+ ");");
	}

	/**
	 * Minimal question layout without form_version_id or the columns the question-table upgrades
	 * add. name has no declared type, which SQLite accepts and gives BLOB affinity.
	 */
	public static void createQuestionTable(SQLiteDatabase db) {
		db.execSQL(CREATE_TABLE + QUESTION_TABLE_NAME
				+ "("
				+ "_id" + PRIMARY_KEY_AUTOINCREMENT
				+ ",question_id" + TEXT_NOT_NULL_STRING
				+ ",position" + INT_NOT_NULL
				+ ",section_position" + INT_NOT_NULL
				+ ",name);");
	}

	/**
	 * As in the question table, name has no declared type.
	 */
	public static void createOptionTable(SQLiteDatabase db) {
		db.execSQL(CREATE_TABLE + OPTION_TABLE_NAME
				+ "("
				+ "_id" + PRIMARY_KEY_AUTOINCREMENT
				+ ",option_id" + TEXT_NOT_NULL_STRING
				+ ",name"
				+ ",question_id" + TEXT_NOT_NULL_STRING
				+ ");");
	}

	/**
	 * Links a value to a scoring group and an option through text ids; no foreign keys are
	 * declared.
	 */
	public static void createScoreValueTable(SQLiteDatabase db) {
		db.execSQL(CREATE_TABLE + SCORE_VALUE_TABLE_NAME + "("
				+ "_id" + PRIMARY_KEY_AUTOINCREMENT
				+ ",s_value_id" + TEXT_NOT_NULL_STRING
				+ ",value" + INT_NOT_NULL
				+ ",s_group_id" + TEXT_NOT_NULL_STRING
				+ ",option_id" + TEXT_NOT_NULL_STRING
				+ ");");
	}

	/**
	 * Each scoring group refers to its survey version through the text column survey_version_id.
	 */
	public static void createScoringGroupTable(SQLiteDatabase db) {
		db.execSQL(CREATE_TABLE + SCORING_GROUP_TABLE_NAME + "("
				+ "_id" + PRIMARY_KEY_AUTOINCREMENT
				+ ",s_group_id" + TEXT_NOT_NULL_STRING
				+ ",caption" + TEXT
				+ ",created_date" + DATE_TIME
				+ ",is_PPI" + INT_NOT_NULL
				+ ",survey_version_id" + TEXT_NOT_NULL_STRING
				+ ");");
	}

	/**
	 * Keys on id and adds printing_enabled. FormsMetaData.createFormVersionTable writes the same
	 * survey_version name but keys on survey_version_id.
	 */
	public static void createFormVersionTable(SQLiteDatabase db) {
		db.execSQL(CREATE_TABLE + FORM_VERSION_TABLE_NAME
				+ "("
				+ "_id" + PRIMARY_KEY_AUTOINCREMENT
				+ ",id" + TEXT_NOT_NULL_STRING
				+ ",printing_enabled" + INT
				+ ","
				+ UNIQUE + "(id)"
				+ ON_CONFLICT_REPLACE
				+ ");");
	}

	/**
	 * Checks if a column exists in a given table.
	 */
	public static boolean columnExistsInTable(SQLiteDatabase db,
			String tableName, String columnName) {
		Cursor cursor = null;
		try {
			// LIMIT 0 returns no rows, but the cursor still carries the table's column names, so
			// the check reads no data. A missing table makes the query fail instead of returning
			// false.
			String sql = "SELECT * FROM " + tableName + " LIMIT 0";
			cursor = db.rawQuery(sql, null);
			// getColumnIndex gives -1 when the result set has no column with that name.
			if (cursor.getColumnIndex(columnName) != -1) {
				return true;
			} else {
				return false;
			}
		} finally {
			// Closing in finally frees the cursor on both return paths and when an exception is
			// thrown.
			if (cursor != null) {
				cursor.close();
			}
		}
	}
}
