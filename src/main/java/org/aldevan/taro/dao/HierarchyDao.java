/*
 * Persists and reloads a job's drill-down hierarchies through the job-templates database helper.
 * Saving takes one list of levels per hierarchy. For each non-empty list it writes a hierarchy
 * info row, then bulk-inserts the list's levels tagged with that row's id. Loading queries the
 * hierarchy view by job id and splits levels with no parent into roots, keying the rest by their
 * parent value. It then chains each sorted root to its descendants and converts every level to a
 * DTO. HierarchyLevel and its Builder hold a level's fields as strings, with field lists
 * comma-joined and record filters kept as JSON text.
 */
package org.aldevan.taro.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.aldevan.taro.databases.SQLhelpers.JobTemplatesSQLiteHelper;
import org.aldevan.taro.databases.TaroDBOpenHelper;
import org.aldevan.taro.databases.contracts.HierarchyInfoContract;
import org.aldevan.taro.databases.contracts.HierarchyLevelContract;
import org.aldevan.taro.databases.contracts.HierarchyViewContract;
import org.aldevan.taro.dtos.HierarchyItemDto;
import org.aldevan.taro.dtos.JobItemDto;
import org.aldevan.taro.model.Hierarchy;
import org.aldevan.taro.model.RecordFilter;
import org.aldevan.taro.utilities.CollectionUtils;
import org.aldevan.taro.utilities.JSONBuilder;
import org.aldevan.taro.utilities.JsonUtils;
import org.syterio.taro.commons.application.logs.TaroLoggerManager;
import org.json.JSONException;

public class HierarchyDao {

    private static final String TAG = HierarchyDao.class.getSimpleName();

    /**
     * Fetched once per DAO from the TaroDBOpenHelper singleton; every insert and query in this
     * class goes through it.
     */
    private final JobTemplatesSQLiteHelper mJobTemplatesSQLiteHelper;

    public HierarchyDao() {
        mJobTemplatesSQLiteHelper = TaroDBOpenHelper.getInstance().getJobTemplatesSQLiteHelper();
    }

    /**
     * Writes each inner list as one hierarchy. The first level of a list supplies the job id,
     * position and name for its hierarchy info row, so the levels in one list are expected to
     * share that info. An empty inner list writes no info row and calls bulkInsert with an empty
     * array.
     */
    public void saveHierarchiesForJob(List<List<HierarchyLevel>> hierarchiesItems) {
        for (List<HierarchyLevel> hierarchyLevels : hierarchiesItems) {
            // Stays 0 when the list is empty, which later causes the hierarchy_info_id column to
            // be skipped.
            long hierarchyInfoId = 0;
            if (!hierarchyLevels.isEmpty()) {
                HierarchyLevel hierarchyLevel = hierarchyLevels.get(0);
                ContentValues hierarchyInfoValues = new ContentValues();
                hierarchyInfoValues.put("job_id", hierarchyLevel.getJobId());
                hierarchyInfoValues.put("position", hierarchyLevel.getHierarchyInfo().getPosition());
                hierarchyInfoValues.put("name", hierarchyLevel.getHierarchyInfo().getName());
                Uri hierarchyInfoUri = mJobTemplatesSQLiteHelper.insert(HierarchyInfoContract.ContentMetaData.CONTENT_URI,
                        hierarchyInfoValues);
                // The insert returns a URI whose last path segment is the new row id;
                // Long.parseLong throws NumberFormatException if that segment is not numeric.
                hierarchyInfoId = Long.parseLong(hierarchyInfoUri.getLastPathSegment());
            }
            ContentValues[] contentValuesArray = new ContentValues[hierarchyLevels.size()];
            int i = 0;
            for (HierarchyLevel hierarchyLevel : hierarchyLevels) {
                ContentValues contentValues = new ContentValues();
                contentValues.put("object_id", hierarchyLevel.getObjectId());
                contentValues.put("label", hierarchyLevel.getLabel());
                contentValues.put("object_name", hierarchyLevel.getObjectName());
                contentValues.put("parent", hierarchyLevel.getParentId());
                contentValues.put("field", hierarchyLevel.getParentField());
                contentValues.put("list_fields", hierarchyLevel.getListFields());
                contentValues.put("detail_fields", hierarchyLevel.getDetailFields());
                contentValues.put("job_id", hierarchyLevel.getJobId());
                // Only a positive id is linked, so levels never point at the 0 placeholder.
                if (hierarchyInfoId > 0) {
                    contentValues.put("hierarchy_info_id", hierarchyInfoId);
                }
                // Stored as the JSON text the level holds, which defaults to "[]" from the
                // builder.
                contentValues.put("record_filters", hierarchyLevel.getRecordFilters());
                contentValues.put("allow_multiple_records", hierarchyLevel.isAllowMultipleRecords());
                contentValues.put("barcode_field", hierarchyLevel.getBarcodeField());
                contentValuesArray[i++] = contentValues;
            }
            mJobTemplatesSQLiteHelper.bulkInsert(HierarchyLevelContract.ContentMetaData.CONTENT_URI, contentValuesArray);
        }
    }

    /**
     * Returns one list per hierarchy for the given job, with the root level first and each
     * following level being the one whose parent value equals the previous level's object id. The
     * view rows carry each level's columns together with its hierarchy's name and position, as the
     * projection shows.
     */
    public List<List<HierarchyItemDto>> getHierarchiesAsOrderedList(JobItemDto job) {
        String[] projection = new String[]{
                "label",
                "object_name",
                "field",
                "list_fields",
                "object_id",
                "parent",
                "detail_fields",
                "name",
                "position",
                "record_filters",
                "allow_multiple_records",
                "barcode_field"
        };
        String where = "job_id= ?";
        String[] whereArgs = new String[]{
                job.getId()
        };
        Cursor cursor = mJobTemplatesSQLiteHelper.query(HierarchyViewContract.ContentMetaData.HIERARCHY_VIEW_CONTENT_URI,
                projection, where, whereArgs, null);
        List<HierarchyLevel> rootHierarchyLevels = new ArrayList<>();
        Map<String, HierarchyLevel> childrenMap = new HashMap<>();
        if (cursor != null) {
            try {
                // Column indexes are looked up again on every row. Position is read as an int, and
                // allow_multiple_records is read as an int where any positive value means true.
                while (cursor.moveToNext()) {
                    int labelColumnIndex = cursor.getColumnIndex("label");
                    int objectNameColumnIndex = cursor.getColumnIndex("object_name");
                    int parentFieldColumnIndex = cursor.getColumnIndex("field");
                    int listFieldsColumnIndex = cursor.getColumnIndex("list_fields");
                    int detailFieldsColumnIndex = cursor.getColumnIndex("detail_fields");
                    int objectIdColumnIndex = cursor.getColumnIndex("object_id");
                    int parentColumnIndex = cursor.getColumnIndex("parent");
                    int drillDownNameColumnIndex = cursor.getColumnIndex("name");
                    int drillDownPositionColumnIndex = cursor.getColumnIndex("position");
                    int recordFiltersColumnIndex = cursor.getColumnIndex("record_filters");
                    int allowMultipleRecordsColumnIndex = cursor.getColumnIndex("allow_multiple_records");
                    int barcodeFieldColumnIndex = cursor.getColumnIndex("barcode_field");
                    String objectId = cursor.getString(objectIdColumnIndex);
                    String parent = cursor.getString(parentColumnIndex);
                    String label = cursor.getString(labelColumnIndex);
                    String objectName = cursor.getString(objectNameColumnIndex);
                    String parentField = cursor.getString(parentFieldColumnIndex);
                    String listFields = cursor.getString(listFieldsColumnIndex);
                    String detailFields = cursor.getString(detailFieldsColumnIndex);
                    String drillDownName = cursor.getString(drillDownNameColumnIndex);
                    int drillDownPosition = cursor.getInt(drillDownPositionColumnIndex);
                    String recordFilters = cursor.getString(recordFiltersColumnIndex);
                    boolean allowMultipleRecords = cursor.getInt(allowMultipleRecordsColumnIndex) > 0;
                    String barcodeField = cursor.getString(barcodeFieldColumnIndex);

                    HierarchyInfo hierarchyInfo = new HierarchyInfo(drillDownName, drillDownPosition);

                    // Parent id and job id are not set on the builder, so loaded levels carry null
                    // for both; the parent value only decides where the level is placed below.
                    HierarchyLevel.Builder hierarchyLevelBuilder = new HierarchyLevel.Builder();
                    hierarchyLevelBuilder.setObjectId(objectId)
                            .setObjectName(objectName)
                            .setLabel(label)
                            .setParentField(parentField)
                            .setListFields(listFields)
                            .setDetailFields(detailFields)
                            .setHierarchyInfo(hierarchyInfo)
                            .setRecordFilters(recordFilters)
                            .setAllowMultipleRecords(allowMultipleRecords)
                            .setBarcodeField(barcodeField);
                    HierarchyLevel hierarchyItem = hierarchyLevelBuilder.build();
                    // A null or empty parent marks a root. Otherwise the level is keyed by its
                    // parent's object id. A second child with the same parent replaces the first
                    // in the map, so at most one child per parent survives.
                    if (parent == null || parent.isEmpty()) {
                        rootHierarchyLevels.add(hierarchyItem);
                    } else {
                        childrenMap.put(parent, hierarchyItem);
                    }
                }
            } finally {
                // Closed in finally so the cursor is released even if a read throws.
                cursor.close();
            }
        }
        // Roots are sorted before chaining, so the order of the outer list follows this sort.
        CollectionUtils.sortHierarchyItemsByDrillDownPosition(rootHierarchyLevels);
        return assignHierarchyItems(rootHierarchyLevels, childrenMap);
    }

    /**
     * Turns parsed drill-downs into the level matrix that saveHierarchiesForJob takes. Each level
     * receives the job id and the index of its drill-down in the outer list, so the first
     * drill-down's levels get 0, the second's 1, and so on.
     */
    public static List<List<HierarchyLevel>> convertIntoHierarchyLevelMatrix(String jobId, List<List<Hierarchy>> drillDowns) {
        List<List<HierarchyLevel>> hierarchyLevelsMatrix = new ArrayList<>();

        int i = 0;
        for (List<Hierarchy> drillDown : drillDowns) {
            List<HierarchyLevel> hierarchyLevels = new ArrayList<>();
            for (Hierarchy hierarchy : drillDown) {
                hierarchyLevels.add(hierarchy.toHierarchyLevel(jobId, i));
            }
            hierarchyLevelsMatrix.add(hierarchyLevels);
            i++;
        }
        return hierarchyLevelsMatrix;
    }

    /**
     * Builds each hierarchy by walking down from its root. The current object id is looked up in
     * childrenMap, the child found is appended, and its object id becomes the next key, until no
     * child is found. For example, root acc with the map {acc→con, con→cas} yields [acc, con,
     * cas]. Each found entry is removed, so a child joins at most one hierarchy, and the walk
     * takes at most as many steps as the map has entries, even if ids form a cycle. Children never
     * reached from a root are dropped.
     */
    private List<List<HierarchyItemDto>> assignHierarchyItems(List<HierarchyLevel> rootHierarchyLevelsOrderedByHierarchyPosition,
                                                              Map<String, HierarchyLevel> childrenMap) {
        List<List<HierarchyLevel>> hierarchies = new ArrayList<>();
        for (HierarchyLevel root : rootHierarchyLevelsOrderedByHierarchyPosition) {
            List<HierarchyLevel> hierarchy = new ArrayList<>();
            hierarchy.add(root);
            String parentId = root.getObjectId();
            while (parentId != null) {
                if (childrenMap.containsKey(parentId)) {
                    HierarchyLevel hierarchyItem = childrenMap.get(parentId);
                    hierarchy.add(hierarchyItem);
                    childrenMap.remove(parentId);
                    parentId = hierarchyItem.getObjectId();
                } else {
                    parentId = null;
                }
            }
            hierarchies.add(hierarchy);
        }
        // A second pass turns each chained level into a HierarchyItemDto, keeping the order both
        // within and across hierarchies.
        List<List<HierarchyItemDto>> hierarchyItemDtoTwoDimList = new ArrayList<>();
        for (List<HierarchyLevel> hierarchyLevelList : hierarchies) {
            List<HierarchyItemDto> hierarchyItemDtoList = new ArrayList<>();
            for (HierarchyLevel hierarchyItem : hierarchyLevelList) {
                hierarchyItemDtoList.add(hierarchyItem.toDto());
            }
            hierarchyItemDtoTwoDimList.add(hierarchyItemDtoList);
        }
        return  hierarchyItemDtoTwoDimList;
    }

    /**
     * Immutable name and position of one hierarchy, written to and read back from its hierarchy
     * info row.
     */
    public static final class HierarchyInfo implements Serializable {

        private final String mName;
        private final int mPosition;

        /**
         * Info for a lone drill-down, placed at position 0.
         */
        public static HierarchyInfo singleDrillDown(String name) {
            return new HierarchyInfo(name, 0);
        }

        public HierarchyInfo(String name, int position) {
            this.mName = name;
            this.mPosition = position;
        }

        /**
         * Returns "" instead of null, so callers never get a null name.
         */
        public String getName() {
            return mName != null ? mName : "";
        }

        public int getPosition() {
            return mPosition;
        }
    }

    /**
     * Immutable description of one hierarchy level, created only through Builder; string fields
     * stay null wherever the builder left them unset.
     */
    public static final class HierarchyLevel {
        private final String mObjectId;
        private final String mObjectName;
        private final String mLabel;
        private final String mParentId;
        private final String mParentField;
        private final String mListFields;
        private final String mDetailFields;
        private final String mJobId;
        private final HierarchyInfo mHierarchyInfo;
        private final String mRecordFilters;
        private final boolean mAllowMultipleRecords;
        private final String mBarcodeField;

        private HierarchyLevel(Builder builder) {
            mObjectId = builder.mObjectId;
            mObjectName = builder.mObjectName;
            mLabel = builder.mLabel;
            mParentId = builder.mParentId;
            mParentField = builder.mParentField;
            mListFields = builder.mListFields;
            mDetailFields = builder.mDetailFields;
            mJobId = builder.mJobId;
            mHierarchyInfo = builder.mHierarchyInfo;
            mRecordFilters = builder.mRecordFilters;
            mAllowMultipleRecords = builder.mAllowMultipleRecords;
            mBarcodeField = builder.mBarcodeField;
        }

        public String getObjectId() {
            return mObjectId;
        }

        public String getObjectName() {
            return mObjectName;
        }

        public String getLabel() {
            return mLabel;
        }

        public String getParentId() {
            return mParentId;
        }

        public String getParentField() {
            return mParentField;
        }

        public String getListFields() {
            return mListFields;
        }

        public String getDetailFields() {
            return mDetailFields;
        }

        public String getJobId() {
            return mJobId;
        }

        public String getRecordFilters() {
            return mRecordFilters;
        }

        public boolean isAllowMultipleRecords() {
            return mAllowMultipleRecords;
        }

        public String getBarcodeField() {
            return mBarcodeField;
        }

        public HierarchyInfo getHierarchyInfo() {
            return mHierarchyInfo;
        }

        /**
         * Converts to a DTO by splitting the comma-joined field lists and parsing the record
         * filters JSON. String.split drops trailing empty strings, so "Name,Phone," yields [Name,
         * Phone], while an empty string yields one empty element. If the filters JSON is
         * malformed, the error is logged and the DTO gets null filters.
         */
        public HierarchyItemDto toDto() {
            String[] listFieldsArray = mListFields.split(",");
            String[] detailFieldsArray = mDetailFields.split(",");
            List<RecordFilter> recordFilters = null;
            try {
                recordFilters = JsonUtils.getObj(mRecordFilters, new TypeToken<ArrayList<RecordFilter>>() {
                }.getType());
            } catch (JsonSyntaxException e) {
                TaroLoggerManager.getLogger().logAction(TAG, e.getMessage());
            }

            HierarchyItemDto.Builder hierarchyItemDtoBuilder = new HierarchyItemDto.Builder();
            hierarchyItemDtoBuilder.setLabel(mLabel)
                    .setObjectName(mObjectName)
                    .setParentField(mParentField)
                    .setListFields(listFieldsArray)
                    .setDetailFields(detailFieldsArray)
                    .setObjectId(mObjectId)
                    .setHierarchyInfo(mHierarchyInfo)
                    .setRecordFilters(recordFilters)
                    .setAllowMultipleRecords(mAllowMultipleRecords)
                    .setBarcodeField(mBarcodeField);
            return hierarchyItemDtoBuilder.build();
        }

        /**
         * Mutable builder. List and detail fields default to empty strings and record filters to
         * "[]", so a level built without setting them still converts in toDto.
         */
        public static final class Builder {
            private String mObjectId;
            private String mObjectName;
            private String mLabel;
            private String mParentId;
            private String mParentField;
            private String mListFields = "";
            private String mDetailFields = "";
            private String mJobId;
            private HierarchyInfo mHierarchyInfo;
            private String mRecordFilters = "[]";
            private boolean mAllowMultipleRecords;
            private String mBarcodeField;

            public Builder setObjectId(String objectId) {
                mObjectId = objectId;
                return this;
            }

            public Builder setObjectName(String objectName) {
                mObjectName = objectName;
                return this;
            }

            public Builder setLabel(String label) {
                mLabel = label;
                return this;
            }

            public Builder setParentId(String parentId) {
                mParentId = parentId;
                return this;
            }

            public Builder setParentField(String parentField) {
                mParentField = parentField;
                return this;
            }

            public Builder setListFields(String listFields) {
                mListFields = listFields;
                return this;
            }

            /**
             * Joins the collection with a comma after every element, including the last: [Name,
             * Phone] becomes "Name,Phone,", which toDto splits back into two entries. An empty
             * collection gives "".
             */
            public Builder setListFields(Collection<String> listFields) {
                StringBuilder listFieldsStringBuilder = new StringBuilder();
                for (String listField : listFields) {
                    listFieldsStringBuilder.append(listField);
                    listFieldsStringBuilder.append(",");
                }
                mListFields = listFieldsStringBuilder.toString();
                return this;
            }

            public Builder setDetailFields(String detailFields) {
                mDetailFields = detailFields;
                return this;
            }

            /**
             * Same trailing-comma join as setListFields(Collection).
             */
            public Builder setDetailFields(Collection<String> detailFields) {
                StringBuilder detailFieldsStringBuilder = new StringBuilder();
                for (String detailField : detailFields) {
                    detailFieldsStringBuilder.append(detailField);
                    detailFieldsStringBuilder.append(",");
                }
                mDetailFields = detailFieldsStringBuilder.toString();
                return this;
            }

            public Builder setJobId(String jobId) {
                mJobId = jobId;
                return this;
            }

            public Builder setHierarchyInfo(HierarchyInfo hierarchyInfo) {
                mHierarchyInfo = hierarchyInfo;
                return this;
            }

            public Builder setRecordFilters(String recordFilters) {
                mRecordFilters = recordFilters;
                return this;
            }

            /**
             * Serializes the filters to a JSON array string. Null input stores "[]". A
             * JSONException is logged and also leaves "[]" rather than aborting the build.
             */
            public Builder setRecordFilters(List<RecordFilter> recordFilters) {
                String recordFiltersJson = "[]";
                if (recordFilters != null) {
                    try {
                        recordFiltersJson = String.valueOf(JSONBuilder.convertToJsonArray(recordFilters));
                    } catch (JSONException e) {
                        TaroLoggerManager.getLogger().logAction(TAG, e.getMessage());
                    }
                }
                mRecordFilters = recordFiltersJson;
                return this;
            }

            public Builder setAllowMultipleRecords(boolean allowMultipleRecords) {
                mAllowMultipleRecords = allowMultipleRecords;
                return this;
            }

            public Builder setBarcodeField(String barcodeField) {
                mBarcodeField = barcodeField;
                return this;
            }

            /**
             * Copies the builder's current values into a new level, so later changes to the
             * builder do not affect levels already built.
             */
            public HierarchyLevel build() {
                return new HierarchyLevel(this);
            }
        }
    }
}
