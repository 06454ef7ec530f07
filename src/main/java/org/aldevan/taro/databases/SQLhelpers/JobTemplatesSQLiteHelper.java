/*
 * Exposes the job template database through content URIs, backed by SQLCipher classes. A static
 * UriMatcher turns each incoming URI into an integer code, and query, insert, delete and update
 * each switch on that code to pick a table and, for "/#" URIs, an "_id" filter. The open-helper
 * callbacks keep the schema in step with DATABASE_VERSION. onCreate builds every table and view,
 * onUpgrade chains numbered steps inside one transaction, and onDowngrade rebuilds eight tables
 * through the inherited downgrade routine. Every data method opens the database through
 * getWritableDatabase, so the schema callbacks run before the first read or write.
 */
package org.aldevan.taro.databases.SQLhelpers;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.UriMatcher;
import android.net.Uri;
import android.text.TextUtils;

import java.io.File;
import java.util.HashMap;

import net.sqlcipher.Cursor;
import net.sqlcipher.SQLException;
import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteException;
import net.sqlcipher.database.SQLiteQueryBuilder;

import org.aldevan.taro.databases.DatabaseUpgrade;
import org.aldevan.taro.databases.contracts.FieldInfoContract;
import org.aldevan.taro.databases.contracts.FieldTypeContract;
import org.aldevan.taro.databases.contracts.HierarchyInfoContract;
import org.aldevan.taro.databases.contracts.HierarchyLevelContract;
import org.aldevan.taro.databases.contracts.JobActivityContract;
import org.aldevan.taro.databases.contracts.JobActivityInstancesContract;
import org.aldevan.taro.databases.contracts.JobTemplatesContract;
import org.aldevan.taro.databases.contracts.MappingContract;
import org.aldevan.taro.databases.contracts.TaroWorksModelContractUtils;
import org.aldevan.taro.databases.contracts.TaskActivityContract;
import org.aldevan.taro.databases.contracts.TaskTemplatesContract;
import org.aldevan.taro.exceptions.TaroException;
import org.aldevan.taro.utilities.DatabaseUtils;
import org.syterio.taro.commons.application.logs.TaroLoggerManager;
import org.syterio.taro.commons.database.TableCreator;
import org.syterio.taro.commons.database.TaroSQLiteOpenHelper;

/**
 * Callers reach the data only through the URI-based methods below, so table names never leave this
 * class.
 */
public class JobTemplatesSQLiteHelper extends TaroSQLiteOpenHelper {

	/**
	 * Log tag passed to TaroLoggerManager by the upgrade and downgrade paths.
	 */
	private static final String TAG = JobTemplatesSQLiteHelper.class
			.getSimpleName();

	/**
	 * Handed to the superclass as the target schema version; onUpgrade's last step is
	 * upgradeToVersion12, so raising this number needs a matching new case in that switch.
	 */
	public static final int DATABASE_VERSION = 12;
	/**
	 * Only the file name; the directory comes from the ContextWrapper built in the public
	 * constructor.
	 */
	public static final String DATABASE_NAME = "job_templates.db";

	/**
	 * Physical table names used in SQL and in the downgrade calls, while the URI path strings
	 * registered below are written out as separate literals.
	 */
	private static final String JOB_TEMPLATES_TABLE_NAME = "job_templates";
	private static final String TASK_TEMPLATES_TABLE_NAME = "task_templates";
	private static final String HIERARCHY_TABLE_NAME = "hierarchy_level";
	private static final String MAPPING_TABLE_NAME = "mapping";
	private static final String JOB_ACTIVITY_TABLE_NAME = "job_activity";
	private static final String JOB_ACTIVITY_INSTANCES_TABLE_NAME = "job_activity_instances";
	private static final String TASK_ACTIVITY_TABLE_NAME = "task_activity";
    private static final String FIELD_INFO_TABLE_NAME = "field_info";
    private static final String FIELD_TYPE_TABLE_NAME = "field_type";
    /**
     * "hierarchy" and "field_info_view" are reached only through query; insert, delete and update
     * reject their URI codes.
     */
    private static final String HIERARCHY_VIEW_TABLE_NAME = "hierarchy";
    private static final String HIERARCHY_INFO_TABLE_NAME = "hierarchy_info";
    private static final String FIELD_INFO_VIEW_TABLE_NAME = "field_info_view";

    /**
     * Joins the "_id" filter to a caller's selection in getWhereClause.
     */
    private static final String AND_STRING = " AND ";
    /**
     * Prefixed to each table name in recreateDatabase.
     */
    private static final String DROP_TABLE_IF_EXISTS = " DROP TABLE IF EXISTS ";
    private static final String UNKNOWN_URI = "Unknown URI ";

    /**
     * Match codes returned by sUriMatcher; each odd code is a whole collection and the even code
     * after it is the same table addressed by a single "_id" in the last path segment.
     */
    private static final int JOB_TEMPLATES = 1;
    private static final int JOB_TEMPLATE_ID = 2;
    private static final int TASK_TEMPLATES = 3;
    private static final int TASK_TEMPLATE_ID = 4;
    private static final int HIERARCHY = 5;
    private static final int HIERARCHY_ID = 6;
    private static final int MAPPING = 7;
    private static final int MAPPING_ID = 8;
    private static final int JOB_ACTIVITY = 9;
    private static final int JOB_ACTIVITY_ID = 10;
    private static final int TASK_ACTIVITY = 11;
    private static final int TASK_ACTIVITY_ID = 12;
    private static final int FIELD_INFO = 13;
    private static final int FIELD_INFO_ID = 14;
    private static final int JOB_ACTIVITY_INSTANCES = 15;
    private static final int JOB_ACTIVITY_INSTANCES_ID = 16;
    /**
     * Codes 17 to 20 have no "/#" form, so these tables can only be addressed as whole
     * collections.
     */
    private static final int HIERARCHY_INFO = 17;
    private static final int HIERARCHY_VIEW = 18;
    private static final int FIELD_TYPE = 19;
    private static final int FIELD_INFO_VIEW = 20;


	/**
	 * Shared by all instances; built once in the static block and only read afterwards by the
	 * match calls.
	 */
	private static UriMatcher sUriMatcher;
	static {
		// NO_MATCH is the root code, so any URI that is not registered matches as NO_MATCH and
		// falls into the default branch of each switch, which throws IllegalArgumentException.
		sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		sUriMatcher.addURI("org.aldevan.taro.databases.jobTemplates",
				"job_templates", JOB_TEMPLATES);
		// "#" accepts only a numeric segment, so "job_templates/42" gives JOB_TEMPLATE_ID, while
		// "job_templates/abc" matches nothing.
		sUriMatcher.addURI("org.aldevan.taro.databases.jobTemplates",
				"job_templates/#", JOB_TEMPLATE_ID);
		sUriMatcher.addURI("org.aldevan.taro.databases.jobTemplates",
				"task_templates", TASK_TEMPLATES);
		sUriMatcher.addURI("org.aldevan.taro.databases.jobTemplates",
				"task_templates/#", TASK_TEMPLATE_ID);
		sUriMatcher.addURI("org.aldevan.taro.databases.jobTemplates",
				"hierarchy_level", HIERARCHY);
		sUriMatcher.addURI("org.aldevan.taro.databases.jobTemplates",
				"hierarchy_level/#", HIERARCHY_ID);
		sUriMatcher.addURI("org.aldevan.taro.databases.jobTemplates",
				"mapping", MAPPING);
		sUriMatcher.addURI("org.aldevan.taro.databases.jobTemplates",
				"mapping/#", MAPPING_ID);
		sUriMatcher.addURI("org.aldevan.taro.databases.jobTemplates",
				"job_activity", JOB_ACTIVITY);
		sUriMatcher.addURI("org.aldevan.taro.databases.jobTemplates",
				"job_activity/#", JOB_ACTIVITY_ID);
		sUriMatcher.addURI("org.aldevan.taro.databases.jobTemplates",
				"task_activity", TASK_ACTIVITY);
		sUriMatcher.addURI("org.aldevan.taro.databases.jobTemplates",
				"task_activity/#", TASK_ACTIVITY_ID);
        sUriMatcher.addURI("org.aldevan.taro.databases.jobTemplates",
                "field_info", FIELD_INFO);
        sUriMatcher.addURI("org.aldevan.taro.databases.jobTemplates",
                "field_info/#", FIELD_INFO_ID);
        sUriMatcher.addURI("org.aldevan.taro.databases.jobTemplates",
                "job_activity_instances", JOB_ACTIVITY_INSTANCES);
        sUriMatcher.addURI("org.aldevan.taro.databases.jobTemplates",
                "job_activity_instances/#", JOB_ACTIVITY_INSTANCES_ID);
        sUriMatcher.addURI("org.aldevan.taro.databases.jobTemplates",
                "hierarchy_info", HIERARCHY_INFO);
        sUriMatcher.addURI("org.aldevan.taro.databases.jobTemplates",
                "hierarchy", HIERARCHY_VIEW);
        sUriMatcher.addURI("org.aldevan.taro.databases.jobTemplates",
                "field_type", FIELD_TYPE);
        sUriMatcher.addURI("org.aldevan.taro.databases.jobTemplates",
                "field_info_view", FIELD_INFO_VIEW);
    }

	/**
	 * Every map sends a column name to itself, so it changes no names; once set on a
	 * SQLiteQueryBuilder it limits which columns a query may request.
	 */
	private static HashMap<String, String> sJobTemplatesProjectionMap;
	private static HashMap<String, String> sTaskTemplatesProjectionMap;
	private static HashMap<String, String> sMappingProjectionMap;
	private static HashMap<String, String> sJobActivityProjectionMap;
	private static HashMap<String, String> sTaskActivityProjectionMap;
    private static HashMap<String, String> sFieldInfoProjectionMap;
    private static HashMap<String, String> sJobActivityInstancesProjectionMap;
	static {
		// Job Templates
		sJobTemplatesProjectionMap = new HashMap<String, String>();
		sJobTemplatesProjectionMap
				.put("_id",
						"_id");
		sJobTemplatesProjectionMap.put("id",
                "id");
		sJobTemplatesProjectionMap.put("name",
				"name");
		sJobTemplatesProjectionMap.put("instructions",
                "instructions");
		sJobTemplatesProjectionMap.put("status",
                "status");

		// Task Templates
		sTaskTemplatesProjectionMap = new HashMap<String, String>();
		sTaskTemplatesProjectionMap
				.put("_id",
						"_id");
		sTaskTemplatesProjectionMap.put("id",
                "id");
		sTaskTemplatesProjectionMap.put("name",
                "name");
		sTaskTemplatesProjectionMap.put("type",
                "type");
		sTaskTemplatesProjectionMap.put("form_id",
                "form_id");
		sTaskTemplatesProjectionMap.put("position",
                "position");
		sTaskTemplatesProjectionMap.put("oid",
                "oid");
		sTaskTemplatesProjectionMap.put("job_id",
                "job_id");
		sTaskTemplatesProjectionMap.put("instructions",
                "instructions");
		sTaskTemplatesProjectionMap.put("form_version",
                "form_version");
		sTaskTemplatesProjectionMap.put("form_title",
                "form_title");

		// Mapping
		sMappingProjectionMap = new HashMap<String, String>();
		sMappingProjectionMap.put("_id",
				"_id");
		sMappingProjectionMap.put("object_id",
				"object_id");
		sMappingProjectionMap.put("field",
				"field");
		sMappingProjectionMap.put("task_id",
				"task_id");
		sMappingProjectionMap.put("question",
				"question");

		// Job Activity
		sJobActivityProjectionMap = new HashMap<String, String>();
		sJobActivityProjectionMap
				.put("_id",
						"_id");
		sJobActivityProjectionMap.put("job_id",
                "job_id");
		sJobActivityProjectionMap.put("assigned_id",
                "assigned_id");
		sJobActivityProjectionMap.put("contact_id",
                "contact_id");
		sJobActivityProjectionMap.put("creation_date",
                "creation_date");
		sJobActivityProjectionMap.put("creation_source",
                "creation_source");
		sJobActivityProjectionMap.put("creation_notes",
                "creation_notes");
		sJobActivityProjectionMap.put("start_date",
                "start_date");
		sJobActivityProjectionMap.put("end_date",
                "end_date");
		sJobActivityProjectionMap.put("status",
                "status");
		sJobActivityProjectionMap.put("start_geolocation",
                "start_geolocation");
		sJobActivityProjectionMap.put("stop_geolocation",
                "stop_geolocation");
		sJobActivityProjectionMap.put("visible_name",
                "visible_name");
		sJobActivityProjectionMap.put("sync_time",
                "sync_time");

        // Task Activity
        sTaskActivityProjectionMap = new HashMap<String, String>();
        sTaskActivityProjectionMap
                .put("_id",
                        "_id");
        sTaskActivityProjectionMap.put("job_activity_id",
                "job_activity_id");
        sTaskActivityProjectionMap.put("task_template_id",
                "task_template_id");
        sTaskActivityProjectionMap.put("task_template_type",
                "task_template_type");
        sTaskActivityProjectionMap.put("start_date",
                "start_date");
        sTaskActivityProjectionMap.put("end_date",
                "end_date");
        sTaskActivityProjectionMap.put("submission",
                "submission");
        sTaskActivityProjectionMap.put("form_version",
                "form_version");
        sTaskActivityProjectionMap.put("form_title",
                "form_title");
        sTaskActivityProjectionMap.put("form_instance_id",
                "form_instance_id");
        sTaskActivityProjectionMap.put("start_geolocation",
                "start_geolocation");
        sTaskActivityProjectionMap.put("stop_geolocation",
                "stop_geolocation");

        // Field Info
        sFieldInfoProjectionMap = new HashMap<String, String>();
        sFieldInfoProjectionMap
                .put("_id",
                        "_id");
        sFieldInfoProjectionMap.put("object_name",
                "object_name");
        sFieldInfoProjectionMap.put("field_name",
                "field_name");
        sFieldInfoProjectionMap.put("label",
                "label");
        sFieldInfoProjectionMap.put("field_type",
                "field_type");

        // Job Activity Instances
        sJobActivityInstancesProjectionMap = new HashMap<String, String>();
        sJobActivityInstancesProjectionMap
                .put("_id",
                        "_id");
        sJobActivityInstancesProjectionMap.put("job_id",
                "job_id");
        sJobActivityInstancesProjectionMap.put("hierarchy_id",
                "hierarchy_id");
        sJobActivityInstancesProjectionMap.put("instance_id",
                "instance_id");
        sJobActivityInstancesProjectionMap.put("object_name",
                "object_name");
	}

	/**
	 * The only public way in: fixes the file name and version, and passes a null cursor factory.
	 */
	public JobTemplatesSQLiteHelper(final Context context) {
		// Overriding getDatabasePath moves the database file to the location computed by
		// DatabaseUtils.getTaroDatabasePath instead of the context's default database directory.
		this(new ContextWrapper(context) {
			@Override
			public File getDatabasePath(String name) {
				return new File(DatabaseUtils.getTaroDatabasePath(context, name));
			}
		}, DATABASE_NAME, null,
				DATABASE_VERSION);
	}

	/**
	 * Keeps the full superclass signature private so callers cannot choose another name or
	 * version.
	 */
	private JobTemplatesSQLiteHelper(Context context, String name,
			SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
	}

	/**
	 * Runs only when the database file has no schema yet; it builds the current layout directly,
	 * so none of the upgradeToVersion steps run on a fresh install.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		DatabaseUpgrade.createJobTemplatesTable(db);
		DatabaseUpgrade.createTaskTemplatesTable(db);
		DatabaseUpgrade.createHierarchyTable(db);
        DatabaseUpgrade.createHierarchyInfoTable(db);
        // Called after both hierarchy tables exist, and the field info view is created after the
        // field_info and field_type tables.
        DatabaseUpgrade.createHierarchyViewTableForVersion12(db);
		DatabaseUpgrade.createMappingTable(db);
		DatabaseUpgrade.createJobActivityTable(db);
		DatabaseUpgrade.createTaskActivityTable(db);
        DatabaseUpgrade.createFieldInfoTable(db);
        DatabaseUpgrade.createAndFillFieldTypeTable(db);
        DatabaseUpgrade.createFieldInfoViewTable(db);
        DatabaseUpgrade.createJobActivityInstancesTable(db);
	}

	/**
	 * Called with the stored version and DATABASE_VERSION; equal versions do nothing here.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        TaroLoggerManager.getLogger().logAction(TAG,
                "Upgrading database from version " + oldVersion + " to "
                        + newVersion);

        if (newVersion > oldVersion) {
            // Starts true so that the default branch, which sets no step result, still commits.
            boolean allSuccess = true;
            // All steps run in one transaction, so a failed chain leaves the database as it was
            // before the upgrade.
            db.beginTransaction();

            // Each step falls through to the next one up to the current version
            switch (oldVersion) {
            // With no breaks, a start at version N runs every step from N+1 up to 12 in order; for
            // example oldVersion 9 runs the steps to 10, 11 and 12 and then hits the break.
            case 1:
            case 2:
            case 3:
                // Plain assignment because it is always the first step reached from versions 1 to
                // 3; later steps use &= so one false result keeps allSuccess false.
                allSuccess = DatabaseUpgrade.upgradeToVersion4(db);
            case 4:
                allSuccess &= DatabaseUpgrade.upgradeToVersion5(db);
            case 5:
                allSuccess &= DatabaseUpgrade.upgradeToVersion6(db);
            case 6:
                allSuccess &= DatabaseUpgrade.upgradeToVersion7(db);
            case 7:
                allSuccess &= DatabaseUpgrade.upgradeToVersion8(db);
            case 8:
                allSuccess &= DatabaseUpgrade.upgradeToVersion9(db);
            case 9:
                allSuccess &= DatabaseUpgrade.upgradeToVersion10(db);
            case 10:
                allSuccess &= DatabaseUpgrade.upgradeToVersion11(db);
            case 11:
                allSuccess &= DatabaseUpgrade.upgradeToVersion12(db);
                // The only break in the chain; each new version step must go before it.
                break;
            // Reached for an oldVersion outside 1 to 11, such as 0; the tables are dropped rather
            // than migrated.
            default:
                TaroLoggerManager.getLogger().logAction(TAG,
                        "Unknown version " + oldVersion + ". Creating new database.");
                recreateDatabase(db);
                break;
            }

            // Only a fully successful chain marks the transaction; otherwise endTransaction below
            // rolls back every step, including those that returned true.
            if (allSuccess) {
                db.setTransactionSuccessful();
                TaroLoggerManager.getLogger().logAction(TAG, "Upgrading database completed with success.");
            } else {
                TaroLoggerManager.getLogger().logAction(
                        TAG,
                        "Upgrading database from version " + oldVersion + " to "
                                + newVersion + " failed.");
            }
            db.endTransaction();
        } else {
            // A lower target is handed to onDowngrade, which manages its own transaction.
            if (newVersion < oldVersion) {
                onDowngrade(db, oldVersion, newVersion);
            }
        }
	}

    /**
     * Tables are rebuilt through the inherited downgrade routine, one call per table, in the
     * reverse order of creation: job_activity_instances first and job_templates last.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        TaroLoggerManager.getLogger().logAction(TAG,
                "Downgrading database from version " + oldVersion + " to "
                        + newVersion);

        // Everything below shares one transaction; the finally block always ends it, so any
        // exception rolls back all table rebuilds.
        try {
            db.beginTransaction();

            // Each call passes a TableCreator that rebuilds the table, the table name, and the
            // contract's column list read by reflection, which is where IllegalAccessException can
            // come from.
            downgrade(db, new TableCreator() {
                @Override
                public void create(SQLiteDatabase db) {
                    DatabaseUpgrade.createJobActivityInstancesTable(db);
                }
            }, JOB_ACTIVITY_INSTANCES_TABLE_NAME, TaroWorksModelContractUtils.allColumnsFromContractAsArray(JobActivityInstancesContract.JobActivityInstancesColumns.class));
            downgrade(db, new TableCreator() {
                @Override
                public void create(SQLiteDatabase db) {
                    DatabaseUpgrade.createFieldInfoTable(db);
                }
            }, FIELD_INFO_TABLE_NAME, TaroWorksModelContractUtils.allColumnsFromContractAsArray(FieldInfoContract.FieldInfoColumns.class));
            downgrade(db, new TableCreator() {
                @Override
                public void create(SQLiteDatabase db) {
                    DatabaseUpgrade.createTaskActivityTable(db);
                }
            }, TASK_ACTIVITY_TABLE_NAME, TaroWorksModelContractUtils.allColumnsFromContractAsArray(TaskActivityContract.TaskActivityColumns.class));
            downgrade(db, new TableCreator() {
                @Override
                public void create(SQLiteDatabase db) {
                    DatabaseUpgrade.createJobActivityTable(db);
                }
            }, JOB_ACTIVITY_TABLE_NAME, TaroWorksModelContractUtils.allColumnsFromContractAsArray(JobActivityContract.JobActivityColumns.class));
            downgrade(db, new TableCreator() {
                @Override
                public void create(SQLiteDatabase db) {
                    DatabaseUpgrade.createMappingTable(db);
                }
            }, MAPPING_TABLE_NAME, TaroWorksModelContractUtils.allColumnsFromContractAsArray(MappingContract.MappingColumns.class));
            // hierarchy_info, field_type and the two views are not passed to downgrade and keep
            // their current structure.
            downgrade(db, new TableCreator() {
                @Override
                public void create(SQLiteDatabase db) {
                    DatabaseUpgrade.createHierarchyTable(db);
                }
            }, HIERARCHY_TABLE_NAME, TaroWorksModelContractUtils.allColumnsFromContractAsArray(HierarchyLevelContract.Columns.class));
            downgrade(db, new TableCreator() {
                @Override
                public void create(SQLiteDatabase db) {
                    DatabaseUpgrade.createTaskTemplatesTable(db);
                }
            }, TASK_TEMPLATES_TABLE_NAME, TaroWorksModelContractUtils.allColumnsFromContractAsArray(TaskTemplatesContract.TaskTemplateColumns.class));
            downgrade(db, new TableCreator() {
                @Override
                public void create(SQLiteDatabase db) {
                    DatabaseUpgrade.createJobTemplatesTable(db);
                }
            }, JOB_TEMPLATES_TABLE_NAME, TaroWorksModelContractUtils.allColumnsFromContractAsArray(JobTemplatesContract.JobTemplateColumns.class));

            // The version is written inside the transaction, so it is committed only together with
            // the rebuilt tables.
            db.setVersion(newVersion);
            db.setTransactionSuccessful();
       } catch (IllegalAccessException e) {
           TaroLoggerManager.getLogger().logAction(TAG,
                   "Downgrade failed." + e.getMessage());
            throw new TaroException(e);
        } catch (SQLiteException sqlite) {
            TaroLoggerManager.getLogger().logAction(TAG,
                    "Downgrade failed." + sqlite.getMessage());
            throw new TaroException(sqlite);
        } finally {
           if(db != null)
               db.endTransaction();
        }

        TaroLoggerManager.getLogger().logAction(TAG, "Downgrade finished.");
    }

    /**
     * Drops eight tables; hierarchy_info, field_type and the two views are left in place.
     */
    private void recreateDatabase(SQLiteDatabase db) {
        db.execSQL(DROP_TABLE_IF_EXISTS + JOB_TEMPLATES_TABLE_NAME);
        db.execSQL(DROP_TABLE_IF_EXISTS + TASK_TEMPLATES_TABLE_NAME);
        db.execSQL(DROP_TABLE_IF_EXISTS + HIERARCHY_TABLE_NAME);
        db.execSQL(DROP_TABLE_IF_EXISTS + MAPPING_TABLE_NAME);
        db.execSQL(DROP_TABLE_IF_EXISTS + JOB_ACTIVITY_TABLE_NAME);
        db.execSQL(DROP_TABLE_IF_EXISTS + TASK_ACTIVITY_TABLE_NAME);
        db.execSQL(DROP_TABLE_IF_EXISTS + FIELD_INFO_TABLE_NAME);
        db.execSQL(DROP_TABLE_IF_EXISTS + JOB_ACTIVITY_INSTANCES_TABLE_NAME);
    }

	/**
	 * Builds the query through SQLiteQueryBuilder so that the table, the projection map and any
	 * "_id" filter depend on the URI code, while the caller's selection, arguments and sort order
	 * pass through unchanged.
	 */
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        String tableName;

		// An unregistered URI throws before the database is opened.
		switch (sUriMatcher.match(uri)) {
		case JOB_TEMPLATES:
			qb.setProjectionMap(sJobTemplatesProjectionMap);
			tableName = JOB_TEMPLATES_TABLE_NAME;
			break;
		case JOB_TEMPLATE_ID:
			qb.setProjectionMap(sJobTemplatesProjectionMap);
            tableName = JOB_TEMPLATES_TABLE_NAME;
			// For a URI such as "job_templates/42" the path segments are ["job_templates", "42"],
			// so this adds "_id=42"; the builder combines it with the caller's selection using
			// AND.
			qb.appendWhere("_id" + "="
					+ uri.getPathSegments().get(1));
			break;
		case TASK_TEMPLATES:
			qb.setProjectionMap(sTaskTemplatesProjectionMap);
            tableName = TASK_TEMPLATES_TABLE_NAME;
			break;
		case TASK_TEMPLATE_ID:
			qb.setProjectionMap(sTaskTemplatesProjectionMap);
			qb.appendWhere("_id" + "=" + uri.getPathSegments().get(1));
			tableName = TASK_TEMPLATES_TABLE_NAME;
			break;
		// hierarchy_level gets no projection map, so the requested columns reach the SQL
		// unchecked.
		case HIERARCHY:
			tableName = HIERARCHY_TABLE_NAME;
			break;
		case HIERARCHY_ID:
			tableName = HIERARCHY_TABLE_NAME;
			qb.appendWhere("_id" + "=" + uri.getPathSegments().get(1));
			break;
		case MAPPING:
            qb.setProjectionMap(sMappingProjectionMap);
            tableName = MAPPING_TABLE_NAME;
            break;
		case MAPPING_ID:
			qb.setProjectionMap(sMappingProjectionMap);
			qb.appendWhere("_id" + "=" + uri.getPathSegments().get(1));
            tableName = MAPPING_TABLE_NAME;
            break;
		case JOB_ACTIVITY:
			qb.setProjectionMap(sJobActivityProjectionMap);
            tableName = JOB_ACTIVITY_TABLE_NAME;
            break;
		case JOB_ACTIVITY_ID:
			qb.setProjectionMap(sJobActivityProjectionMap);
			qb.appendWhere("_id" + "=" + uri.getPathSegments().get(1));
            tableName = JOB_ACTIVITY_TABLE_NAME;
            break;
		case TASK_ACTIVITY:
			qb.setProjectionMap(sTaskActivityProjectionMap);
            tableName = TASK_ACTIVITY_TABLE_NAME;
            break;
		case TASK_ACTIVITY_ID:
			qb.setProjectionMap(sTaskActivityProjectionMap);
			qb.appendWhere("_id" + "=" + uri.getPathSegments().get(1));
            tableName = TASK_ACTIVITY_TABLE_NAME;
            break;
        case FIELD_INFO:
            qb.setProjectionMap(sFieldInfoProjectionMap);
            tableName = FIELD_INFO_TABLE_NAME;
            break;
        case FIELD_INFO_ID:
            qb.setProjectionMap(sFieldInfoProjectionMap);
            qb.appendWhere("_id" + "=" + uri.getPathSegments().get(1));
            tableName = FIELD_INFO_TABLE_NAME;
            break;
        case JOB_ACTIVITY_INSTANCES:
            qb.setProjectionMap(sJobActivityInstancesProjectionMap);
            tableName = JOB_ACTIVITY_INSTANCES_TABLE_NAME;
            break;
        case JOB_ACTIVITY_INSTANCES_ID:
            qb.setProjectionMap(sJobActivityInstancesProjectionMap);
            qb.appendWhere("_id" + "=" + uri.getPathSegments().get(1));
            tableName = JOB_ACTIVITY_INSTANCES_TABLE_NAME;
            break;
        // These four codes set no projection map and no id filter.
        case HIERARCHY_INFO:
            tableName = HIERARCHY_INFO_TABLE_NAME;
            break;
        case HIERARCHY_VIEW:
            tableName = HIERARCHY_VIEW_TABLE_NAME;
            break;
        case FIELD_TYPE:
            tableName = FIELD_TYPE_TABLE_NAME;
            break;
        case FIELD_INFO_VIEW:
            tableName = FIELD_INFO_VIEW_TABLE_NAME;
            break;
		default:
			throw new IllegalArgumentException(UNKNOWN_URI + uri);
		}

        // Set once after the switch; every branch that does not throw assigns tableName.
        qb.setTables(tableName);
		// Reads still open a writable database, so the first query can trigger onCreate or
		// onUpgrade.
		SQLiteDatabase db = getWritableDatabase();
		// With a projection map set, a null projection selects the mapped columns, and a column
		// missing from the map is rejected by the builder. No GROUP BY or HAVING is ever applied.
		Cursor c = qb.query(db, projection, selection, selectionArgs, null,
					null, sortOrder);
		return c;
	}

	/**
	 * Accepts only collection URIs plus JOB_ACTIVITY_INSTANCES_ID, and returns the new row's URI
	 * built from the table's contract CONTENT_URI rather than from the URI passed in.
	 */
	public Uri insert(Uri uri, ContentValues initialValues) {
        String tableName;
        Uri contentUri;

        switch (sUriMatcher.match(uri)) {
            case JOB_TEMPLATES:
                tableName = JOB_TEMPLATES_TABLE_NAME;
                contentUri = JobTemplatesContract.ContentMetaData.CONTENT_URI;
                break;
            case TASK_TEMPLATES:
                tableName = TASK_TEMPLATES_TABLE_NAME;
                contentUri = TaskTemplatesContract.ContentMetaData.CONTENT_URI;
                break;
            case HIERARCHY:
                tableName = HIERARCHY_TABLE_NAME;
                contentUri = HierarchyLevelContract.ContentMetaData.CONTENT_URI;
                break;
            case MAPPING:
                tableName = MAPPING_TABLE_NAME;
                contentUri = MappingContract.ContentMetaData.CONTENT_URI;
                break;
            case JOB_ACTIVITY:
                tableName = JOB_ACTIVITY_TABLE_NAME;
                contentUri = JobActivityContract.ContentMetaData.CONTENT_URI;
                break;
            case TASK_ACTIVITY:
                tableName = TASK_ACTIVITY_TABLE_NAME;
                contentUri = TaskActivityContract.ContentMetaData.CONTENT_URI;
                break;
            case FIELD_INFO:
                tableName = FIELD_INFO_TABLE_NAME;
                contentUri = FieldInfoContract.ContentMetaData.CONTENT_URI;
            break;
            case JOB_ACTIVITY_INSTANCES:
                tableName = JOB_ACTIVITY_INSTANCES_TABLE_NAME;
                contentUri = JobActivityInstancesContract.ContentMetaData.CONTENT_URI;
                break;
            // Insert ignores the id in this URI and adds a new row exactly as the collection URI
            // would.
            case JOB_ACTIVITY_INSTANCES_ID:
                tableName = JOB_ACTIVITY_INSTANCES_TABLE_NAME;
                contentUri = JobActivityInstancesContract.ContentMetaData.CONTENT_URI;
                break;
            case HIERARCHY_INFO:
                tableName = HIERARCHY_INFO_TABLE_NAME;
                contentUri = HierarchyInfoContract.ContentMetaData.CONTENT_URI;
                break;
            case FIELD_TYPE:
                tableName = FIELD_TYPE_TABLE_NAME;
                contentUri = FieldTypeContract.ContentMetaData.CONTENT_URI;
                break;
            default:
                throw new IllegalArgumentException(UNKNOWN_URI + uri);
        }

        // The ContentValues copy constructor gives db.insert a separate copy of the caller's
        // values; null input becomes an empty set.
        ContentValues values;
        if (initialValues != null) {
            values = new ContentValues(initialValues);
        } else {
            values = new ContentValues();
        }

        SQLiteDatabase db = getWritableDatabase();
        // Passing null as nullColumnHack means an empty value set is not given a placeholder
        // column.
        long rowId = db.insert(tableName, null, values);
        // db.insert returns -1 on failure; for example a rowId of 7 gives CONTENT_URI with "/7"
        // appended.
        if (rowId > 0) {
            return ContentUris.withAppendedId(contentUri, rowId);
        }

        // Failures surface as SQLCipher's SQLException instead of a null return.
        throw new SQLException("Failed to insert row into " + uri);
	}

    /**
     * Inserts row by row through insert, with no transaction and no count returned; a failing row
     * throws out of the loop and rows inserted before it stay.
     */
    public void bulkInsert(Uri uri, ContentValues [] valuesArray) {
        for(ContentValues values : valuesArray) {
            insert(uri, values);
        }
    }

	/**
	 * Collection URIs pass the caller's where clause straight to db.delete, so a null where
	 * removes every row of that table; id URIs narrow it through getWhereClause.
	 */
	public int delete(Uri uri, String where, String[] whereArgs) {
		SQLiteDatabase db = getWritableDatabase();
        String id;
        int count;

		switch (sUriMatcher.match(uri)) {
		case JOB_TEMPLATES:
			count = db.delete(JOB_TEMPLATES_TABLE_NAME, where,
					whereArgs);
			break;
		// The id comes from the matched "/#" segment, so it is always numeric when inlined into
		// the clause.
		case JOB_TEMPLATE_ID:
			id = uri.getPathSegments().get(1);
			count = db.delete(
					JOB_TEMPLATES_TABLE_NAME,
					getWhereClause(where, id), whereArgs);
			break;
		case TASK_TEMPLATES:
			count = db.delete(TASK_TEMPLATES_TABLE_NAME, where,
					whereArgs);
			break;
		case TASK_TEMPLATE_ID:
            id = uri.getPathSegments().get(1);
			count = db.delete(TASK_TEMPLATES_TABLE_NAME,
					getWhereClause(where, id), whereArgs);
			break;
		case HIERARCHY:
			count = db.delete(HIERARCHY_TABLE_NAME, where, whereArgs);
			break;
		case HIERARCHY_ID:
			id = uri.getPathSegments().get(1);
			count = db.delete(HIERARCHY_TABLE_NAME,
					getWhereClause(where, id), whereArgs);
			break;
		case MAPPING:
			count = db.delete(MAPPING_TABLE_NAME, where, whereArgs);
			break;
		case MAPPING_ID:
			id = uri.getPathSegments().get(1);
			count = db.delete(MAPPING_TABLE_NAME,
					getWhereClause(where, id), whereArgs);
			break;
		case JOB_ACTIVITY:
			count = db.delete(JOB_ACTIVITY_TABLE_NAME, where, whereArgs);
			break;
		case JOB_ACTIVITY_ID:
			id = uri.getPathSegments().get(1);
			count = db.delete(JOB_ACTIVITY_TABLE_NAME,
					getWhereClause(where, id), whereArgs);
			break;
		case TASK_ACTIVITY:
			count = db.delete(TASK_ACTIVITY_TABLE_NAME, where, whereArgs);
			break;
		case TASK_ACTIVITY_ID:
			id = uri.getPathSegments().get(1);
			count = db.delete(TASK_ACTIVITY_TABLE_NAME,
					getWhereClause(where, id), whereArgs);
			break;
        case FIELD_INFO:
            count = db.delete(FIELD_INFO_TABLE_NAME, where, whereArgs);
            break;
        case FIELD_INFO_ID:
            id = uri.getPathSegments().get(1);
            count = db.delete(FIELD_INFO_TABLE_NAME,
                    getWhereClause(where, id), whereArgs);
            break;
        case JOB_ACTIVITY_INSTANCES:
            count = db.delete(JOB_ACTIVITY_INSTANCES_TABLE_NAME, where, whereArgs);
            break;
        case JOB_ACTIVITY_INSTANCES_ID:
            id = uri.getPathSegments().get(1);
            count = db.delete(JOB_ACTIVITY_INSTANCES_TABLE_NAME,
                    getWhereClause(where, id), whereArgs);
            break;
        // hierarchy_info and field_type can be cleared only as whole collections; the view codes
        // are not handled and throw.
        case HIERARCHY_INFO:
            count = db.delete(HIERARCHY_INFO_TABLE_NAME,
                    where, whereArgs);
            break;
        case FIELD_TYPE:
            count = db.delete(FIELD_TYPE_TABLE_NAME,where, whereArgs);
            break;
		default:
			throw new IllegalArgumentException(UNKNOWN_URI + uri);
		}

		return count;
	}

	/**
	 * Mirrors delete: the same URI codes are accepted, the same tables are targeted, and id URIs
	 * are narrowed the same way; returns the number of rows changed.
	 */
	public int update(Uri uri, ContentValues values, String where,
			String[] whereArgs) {
		SQLiteDatabase db = getWritableDatabase();
		int rowsUpdated;
        String id;

		switch (sUriMatcher.match(uri)) {
		case JOB_TEMPLATES:
			rowsUpdated = db.update(JOB_TEMPLATES_TABLE_NAME, values,
					where, whereArgs);
			break;
		// Only the where clause is narrowed; the values may still change "_id" itself.
		case JOB_TEMPLATE_ID:
			id = uri.getPathSegments().get(1);
			rowsUpdated = db.update(
					JOB_TEMPLATES_TABLE_NAME, values,
					getWhereClause(where, id), whereArgs);
			break;
		case TASK_TEMPLATES:
			rowsUpdated = db.update(TASK_TEMPLATES_TABLE_NAME, values,
					where, whereArgs);
			break;
		case TASK_TEMPLATE_ID:
			id = uri.getPathSegments().get(1);
			rowsUpdated = db.update(
					TASK_TEMPLATES_TABLE_NAME, values,
					getWhereClause(where, id), whereArgs);
			break;
		case HIERARCHY:
			rowsUpdated = db.update(HIERARCHY_TABLE_NAME, values, where,
					whereArgs);
			break;
		case HIERARCHY_ID:
			id = uri.getPathSegments().get(1);
			rowsUpdated = db.update(HIERARCHY_TABLE_NAME, values,
					getWhereClause(where, id), whereArgs);
			break;
		case MAPPING:
			rowsUpdated = db.update(MAPPING_TABLE_NAME, values, where,
					whereArgs);
			break;
		case MAPPING_ID:
			id = uri.getPathSegments().get(1);
			rowsUpdated = db.update(MAPPING_TABLE_NAME, values,
					getWhereClause(where, id), whereArgs);
			break;
		case JOB_ACTIVITY:
			rowsUpdated = db.update(JOB_ACTIVITY_TABLE_NAME, values, where,
					whereArgs);
			break;
		case JOB_ACTIVITY_ID:
			id = uri.getPathSegments().get(1);
			rowsUpdated = db.update(JOB_ACTIVITY_TABLE_NAME, values,
					getWhereClause(where, id), whereArgs);
			break;
		case TASK_ACTIVITY:
			rowsUpdated = db.update(TASK_ACTIVITY_TABLE_NAME, values, where,
					whereArgs);
			break;
		case TASK_ACTIVITY_ID:
			id = uri.getPathSegments().get(1);
			rowsUpdated = db.update(TASK_ACTIVITY_TABLE_NAME, values,
					getWhereClause(where, id), whereArgs);
			break;
        case FIELD_INFO:
            rowsUpdated = db.update(FIELD_INFO_TABLE_NAME, values, where,
                    whereArgs);
            break;
        case FIELD_INFO_ID:
            id = uri.getPathSegments().get(1);
            rowsUpdated = db.update(FIELD_INFO_TABLE_NAME, values,
                    getWhereClause(where, id), whereArgs);
            break;
        case JOB_ACTIVITY_INSTANCES:
            rowsUpdated = db.update(JOB_ACTIVITY_INSTANCES_TABLE_NAME, values,
                    where, whereArgs);
            break;
        case JOB_ACTIVITY_INSTANCES_ID:
            id = uri.getPathSegments().get(1);
            rowsUpdated = db.update(JOB_ACTIVITY_INSTANCES_TABLE_NAME, values,
                    getWhereClause(where, id), whereArgs);
            break;
        case HIERARCHY_INFO:
            rowsUpdated = db.update(HIERARCHY_INFO_TABLE_NAME, values,
                    where, whereArgs);
            break;
        case FIELD_TYPE:
            rowsUpdated = db.update(FIELD_TYPE_TABLE_NAME,values, where, whereArgs);
            break;
		default:
			throw new IllegalArgumentException(UNKNOWN_URI + uri);
		}
		return rowsUpdated;
	}

    /**
     * For id "42" and where "status = ?" this returns "_id=42 AND (status = ?)"; a null or empty
     * where gives just "_id=42". The parentheses keep an OR in the caller's clause from escaping
     * the id filter, and whereArgs bind only to the caller's placeholders because the id is
     * inlined.
     */
    private String getWhereClause(String where, String id) {
        return "_id" + "=" + id
                + (!TextUtils.isEmpty(where) ? AND_STRING + "(" + where + ")" : "");
    }
}
