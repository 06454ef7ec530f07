/*
 * Reads rows from per-object tables through MetadataDao and turns each cursor row into a Record
 * whose SalesforceField entries carry the column's value, a label and a type looked up through
 * FieldInfoDao. Each public method opens the MetadataDao, queries, converts rows through toRecord,
 * closes the cursor and closes the DAO in a finally block. getRecords lists the rows of one
 * hierarchy level, optionally filtered to the children of a selected record. getRecord fetches one
 * row by Id. getRecordsList gathers the Id values of every table name that QueryBuilder returns.
 */
package org.aldevan.taro.dao;

import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.aldevan.taro.R;
import org.aldevan.taro.application.Taro;
import org.aldevan.taro.databases.MetadataDao;
import org.aldevan.taro.databases.QueryBuilder;
import org.aldevan.taro.dtos.HierarchyItemDto;
import org.aldevan.taro.dtos.Record;
import org.aldevan.taro.dtos.TaroListViewItemDto;
import org.aldevan.taro.model.FieldType;
import org.aldevan.taro.model.Metadata;
import org.aldevan.taro.model.SalesforceField;
import org.aldevan.taro.model.requests.RequestInstance;

public class RecordsDao {

    /**
     * Column name used both to read a row's key and to match child rows to a selected parent
     * record.
     */
    public static final String ID = "Id";

    private MetadataDao mMetadataDao;
    private FieldInfoDao mFieldInfoDao;

    private Context mContext;

	public RecordsDao() {
        this(Taro.getInstance());
	}

    public RecordsDao(Context context) {
        // The default path hands MetadataDao a new empty metadata list and builds its own
        // FieldInfoDao, so neither collaborator is shared with other callers.
        List<Metadata> metadata = new ArrayList<>();
        mMetadataDao = new MetadataDao(context, metadata);
        mFieldInfoDao = new FieldInfoDao();
        mContext = context;
    }

   
    /**
     * Lets callers supply their own MetadataDao and FieldInfoDao instead of the ones built by the
     * other constructor.
     */
    public RecordsDao( MetadataDao metadataDao, FieldInfoDao fieldInfoDao, Context context ) {
        mMetadataDao = metadataDao;
        mFieldInfoDao = fieldInfoDao;
        mContext = context;
    }

	/**
	 * Obtains a collection of instances that are derived from the specified
	 * {@link HierarchyItemDto} and the selected parent record, then transforms
	 * the result into a list of {@link Record} objects for display in a ListView.
	 */
	public List<Record> getRecords(HierarchyItemDto hierarchyItem, Record selectedRecord, boolean isLast) {

		List<Record> result = new ArrayList<>();

        try {
            // The DAO must be open before any cursor is requested; the finally block closes it
            // even if the query or the row conversion throws.
            mMetadataDao.open();

            Cursor cursor = getRecordCursor(hierarchyItem, selectedRecord);

            // Labels and types are built once per query, in cursor column order, so index i in
            // each list describes cursor column i; the field-building step depends on that
            // alignment.
            List<String> instanceColumns = Arrays.asList( cursor.getColumnNames() );
            List<String> instanceLabels = getFieldLabels(instanceColumns.toArray(new String[instanceColumns.size()]), hierarchyItem.getObjectName());

            List<FieldType> fieldTypes = getFieldTypes( instanceColumns.toArray(new String[instanceColumns.size()]), hierarchyItem.getObjectName() );

            // Every row becomes one Record, so a cursor with no rows yields an empty list.
            while (cursor.moveToNext()) {
                result.add(toRecord(cursor, hierarchyItem, isLast, instanceColumns, instanceLabels,
                        fieldTypes));
            }

            cursor.close();
        } finally{
            mMetadataDao.close();
        }

		return result;

	}

    public List<RequestInstance> getRecordsList() {

        List<RequestInstance> instances = new ArrayList<>();

        try {
            mMetadataDao.open();

            // Each table name gets a RequestInstance, so a table with no rows still appears, with
            // an empty Id list.
            List<String> instanceTables = QueryBuilder.getDatabaseTableNames( mMetadataDao.getDatabase() );
            for( String tableName : instanceTables ) {
                List<String> records = new ArrayList<>();

                // Only the Id column is requested, so each RequestInstance holds just the keys of
                // its table.
                Cursor cursor = mMetadataDao.getCursor( tableName, new String[]{ RecordsDao.ID }, null, null );
                while( cursor.moveToNext() ){
                    int idColumn = cursor.getColumnIndex( RecordsDao.ID );
                    String id = cursor.getString( idColumn );
                    records.add( id );
                }

                cursor.close();

                instances.add( new RequestInstance( tableName, records ) );
            }

        } finally{
            mMetadataDao.close();
        }

        return instances;
    }

    public Record getRecord( HierarchyItemDto hierarchyItem, String recordId ) {
        Record record = null;

        try {
            mMetadataDao.open();

            Cursor cursor = getRecordCursor( hierarchyItem.getObjectName(), recordId );
            // Only the first matching row is converted; when no row has that Id, the method
            // returns null.
            if( cursor.moveToFirst() )
                record = toRecord( cursor, hierarchyItem, false, Arrays.asList( cursor.getColumnNames() ),
                        getFieldLabels(cursor.getColumnNames(), hierarchyItem.getObjectName()),
                        getFieldTypes( cursor.getColumnNames(), hierarchyItem.getObjectName() ) );

            cursor.close();
        } finally {
            mMetadataDao.close();
        }

        return record;
    }

	/**
	 * Builds one SalesforceField per cursor column, using the running position to read the value,
	 * label and type for that column. A null value or the literal text "null" is stored as an
	 * empty string. The sequence number is the column's index in detailFields: with detailFields
	 * {"Name", "Phone"}, column "Phone" gets 1, while a column absent from detailFields gets a
	 * null sequence.
	 */
	private List<SalesforceField> buildSalesforceFieldsViaInstanceSelectedInHierarchy(
            String[] detailFields, Cursor cursor, List<String> instanceColumns,
            List<String> instanceLabels, List<FieldType> fieldTypes) {
        int cursorPosition = -1;
		List<SalesforceField> salesforceFields = new ArrayList<SalesforceField> ();
        for (String column : instanceColumns) {
            cursorPosition++;
			String value = cursor.getString(cursorPosition);
			if (value == null || value.equals("null")) {
                value = "";
			}
            int sequenceNumber = Arrays.asList(detailFields).indexOf(column);
            SalesforceField salesforceField;
            if (-1 != sequenceNumber) {
                salesforceField = new SalesforceField(column, value, instanceLabels.get(cursorPosition), sequenceNumber, fieldTypes.get( cursorPosition ) );
			}
			// Note: detailFields do not directly correspond to items listed
			// in the instance table.
			else {
                salesforceField = new SalesforceField(column, value, instanceLabels.get(cursorPosition), null, fieldTypes.get( cursorPosition ) );
			}
			salesforceFields.add(salesforceField);
		}
		return salesforceFields;
	}

	private String getRecordName(Cursor cursor, HierarchyItemDto hierarchyItem) {
		String recordNameField = hierarchyItem.getListFields()[0]; // Always get
		// the 1st
		// element to
		// avoid
		// errors
		// when more
		// than 1
		// field is
		// selected.
        String recordName = null;


		// Every column is checked, so if the name appears more than once the last match wins.
		for (int i = 0; i < cursor.getColumnCount(); i++) {
			if (recordNameField.equals(cursor.getColumnName(i))) {
                recordName = cursor.getString(i);

			}
		}

        // A missing column or a null value both fall back to the no_value string resource.
        if( recordName == null )
            recordName = mContext.getString( R.string.no_value );

		return recordName;
	}

	/**
	 * The last hierarchy level gets no arrow; every other level shows ARROW_FLAG, marking that the
	 * row leads to a further level.
	 */
	private void removeArrowOnLast(boolean isLast, Record record) {
		if (isLast) {
			record.setItem(TaroListViewItemDto.Item.NONE);
		} else {
			record.setItem(TaroListViewItemDto.Item.ARROW_FLAG);
		}
	}

	private Record toRecord(Cursor cursor, HierarchyItemDto hierarchyItem, boolean isLast,
                            List<String> instanceColumns, List<String> instanceLabels,
                            List<FieldType> fieldTypes) {
        List<SalesforceField> salesforceFields = buildSalesforceFieldsViaInstanceSelectedInHierarchy(
                hierarchyItem.getDetailFields(), cursor, instanceColumns,
                instanceLabels, fieldTypes);
		// The Record takes its display name from the first list field, plus the object id, object
		// name and the built fields.
		Record record = new Record(getRecordName(cursor,
				hierarchyItem), hierarchyItem.getObjectId(), hierarchyItem.getObjectName(), salesforceFields);
		removeArrowOnLast(isLast, record);
		return record;
	}

    private List<String> getFieldLabels( String[] instanceColumns, String objectName ) {
        List<String> labels = new ArrayList<>();
        for( String column : instanceColumns ) {
            labels.add( mFieldInfoDao.getFieldLabelForObject( objectName, column ) );
        }
        return labels;
    }

    private List<FieldType> getFieldTypes( String[] instanceColumns, String objectName ) {
        List<FieldType> fieldTypes = new ArrayList<>();
        for( String column : instanceColumns ) {
            fieldTypes.add( mFieldInfoDao.getFieldTypeForObject( objectName, column ) );
        }
        return fieldTypes;
    }

    /**
     * With no selected record, the cursor covers every row of the object's table. Otherwise the
     * rows are restricted to those whose parent field equals the selected record's Id; for
     * example, a selected parent with Id "A1" matches child rows whose parent field holds "A1".
     */
    private Cursor getRecordCursor(HierarchyItemDto hierarchyItem, Record selectedRecord) {
        Cursor cursor;
        if( selectedRecord == null ){
            cursor = mMetadataDao.getCursor(
                    hierarchyItem.getObjectName(), null, null, null );
        }else {
            cursor = mMetadataDao.getCursor(
                    hierarchyItem.getObjectName(), null,
                    new String[]{ hierarchyItem.getParentField() }, new String[]{selectedRecord.getValue(ID)} );
        }

        return cursor;
    }

    private Cursor getRecordCursor( String objectName, String instanceId ) {
        // Where columns and their arguments go in as parallel arrays, one Id column matched
        // against the given instance id.
        String[] where = { ID };
        String[] whereArgs = { instanceId };

        return mMetadataDao.getCursor( objectName, null, where, whereArgs );
    }
}
