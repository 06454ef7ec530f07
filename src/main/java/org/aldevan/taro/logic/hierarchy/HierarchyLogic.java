/*
 * Tracks a drill-down through an ordered list of hierarchy levels, where one record is picked per
 * level until the last level. The ordered levels stay fixed, while a shared
 * SelectedHierarchyFromDrillDownData holds the levels entered so far and the records picked for
 * them. nextItem moves forward and previousItem steps back, and the entered levels run at most one
 * ahead of the picked records. For a saved job, the picks are rebuilt from stored instance ids
 * through the two DAOs.
 */
package org.aldevan.taro.logic.hierarchy;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.NoSuchElementException;

import org.aldevan.taro.dao.JobAndTaskActivitiesDao;
import org.aldevan.taro.dao.RecordsDao;
import org.aldevan.taro.dtos.HierarchyItemDto;
import org.aldevan.taro.dtos.JobActivityItemDto;
import org.aldevan.taro.dtos.Record;

public class HierarchyLogic {

    private JobAndTaskActivitiesDao mJobAndTaskActivitiesDao;
    private RecordsDao mRecordsDao;
    private List<HierarchyItemDto> mOrderedHierarchy;
    private final SelectedHierarchyFromDrillDownData mSelectedHierarchyData;

    public HierarchyLogic(List<HierarchyItemDto> hierarchyItemDtoList) {
        this(hierarchyItemDtoList, null);
    }

    public HierarchyLogic(List<HierarchyItemDto> hierarchyItemDtoList, SelectedHierarchyFromDrillDownData savedState) {
        mJobAndTaskActivitiesDao = new JobAndTaskActivitiesDao();
        mRecordsDao = new RecordsDao();
        mOrderedHierarchy = hierarchyItemDtoList;
        // A new job starts with only the first ordered level entered, so the list must not be
        // empty. A saved state is used as it is and is changed in place from here on.
        if (savedState == null) {
            mSelectedHierarchyData = SelectedHierarchyFromDrillDownData.forNewJob();
            mSelectedHierarchyData.addToSelectedHierarchy(mOrderedHierarchy.get(0));
        } else {
            mSelectedHierarchyData = savedState;
        }
    }

    public boolean isRoot() {
        return mSelectedHierarchyData.getSelectedHierarchy().size() == 1;
    }

    public HierarchyItemDto getCurrentHierarchyLevel() {
        return mSelectedHierarchyData.getSelectedHierarchy().getLast();
    }

    public SelectedHierarchyFromDrillDownData getSelectedHierarchyData() {
        return mSelectedHierarchyData;
    }

    public SelectedHierarchyDataForSavedJobWrapper getSelectedHierarchyDataForSavedJob(JobActivityItemDto jobActivityItemDto,
            MissingRecordsValidationResult missingRecordsValidationResult) {
        final LinkedList<Record> selectedRecordsForSavedJob = new LinkedList<Record>();
        List<Record> selectedMappingRecordsForSavedJob = null;

        // Each level yields its stored instance ids. A level that allows multiple records loads
        // every non-empty id into the mapping list, and other levels use only the first id. Ids
        // that give no record go to the missing-records result, and their level gets no record.
        for (HierarchyItemDto hierarchyItemDto : mOrderedHierarchy) {
            List<String> instances = mJobAndTaskActivitiesDao.getInstanceIdForJobActivity(jobActivityItemDto,
                    hierarchyItemDto.getObjectId());

            if (hierarchyItemDto.isAllowMultipleRecords()) {
                // A new list is made for each multi-record level, so the list passed on comes from
                // the last such level in order.
                selectedMappingRecordsForSavedJob = new ArrayList<Record>();
                for (String instance : instances) {
                    if (!instance.isEmpty()) {
                        Record selectedRecord = mRecordsDao.getRecord(hierarchyItemDto, instance);
                        if (selectedRecord != null) {
                            selectedMappingRecordsForSavedJob.add(selectedRecord);
                        } else {
                            missingRecordsValidationResult.addMissingRecord(instance);
                        }
                    }
                }
            } else if (!instances.isEmpty()) {
                Record selectedRecord = mRecordsDao.getRecord(hierarchyItemDto, instances.get(0));
                if (selectedRecord != null) {
                    selectedRecordsForSavedJob.add(selectedRecord);
                } else {
                    missingRecordsValidationResult.addMissingRecord(instances.get(0));
                }
            }
        }

        // The saved job enters every ordered level at once, on a copy of the ordered list, so
        // later steps back leave the ordered list as it is.
        SelectedHierarchyFromDrillDownData selectedHierarchyFromDrillDownData
                = SelectedHierarchyFromDrillDownData.forSavedJob(new LinkedList<>(mOrderedHierarchy),
                selectedRecordsForSavedJob,
                selectedMappingRecordsForSavedJob);
        return new SelectedHierarchyDataForSavedJobWrapper(selectedHierarchyFromDrillDownData,
                missingRecordsValidationResult);
    }

    /**
     * Method should be responsible only for proper assignment of record to the hierarchy. Any other logic should not be
     * coupled here.
     */
    public boolean nextItem(Record selectedItem) {
        mSelectedHierarchyData.addToSelectedRecords(selectedItem);
        // determine whether job should be started
        boolean jobShouldBeStarted = true;
        // With three levels, the first pick makes one record, which is fewer than three, so level
        // index 1 is entered and false is returned. The third pick makes three records and returns
        // true without entering a level.
        if (mSelectedHierarchyData.getSelectedRecords().size() < mOrderedHierarchy.size()) {
            // current selected object is not single last hierarchy level
            mSelectedHierarchyData.getSelectedHierarchy().addLast(mOrderedHierarchy.get(
                    mSelectedHierarchyData.getSelectedRecords().size()));
            jobShouldBeStarted = false;
        }
        return jobShouldBeStarted;
    }

    private List<Record> getSelectedRecordsAsList() {
        return mSelectedHierarchyData.getSelectedRecords();
    }

    public void previousItem() {
        // When the last entered level has no record yet, that level is dropped first unless it is
        // the root, and then the last record is removed. For example, levels [A, B] with records
        // [a] become levels [A] with no records.
        if (!hasSelectedInstancesForEveryHierarchyLevel() && !isRoot()) {
            // Drill-down panel probably displays hierarchy item for which Instance has NOT BEEN SELECTED.
            // If hierarchy is root, the hierarchy cannot be removed
            removeLastSelectedHierarchy();
        }
        removeLastSelectedRecord();

        // Last-level multiple picks are kept only when the records left are exactly one fewer than
        // the ordered levels; any deeper step back clears them.
        if (!isLastHierarchyLevel()) {
            removeLastLevelSelectedRecords();
        }
    }

    public boolean isLastHierarchyLevel() {
        return getSelectedRecordsAsList().size() == mOrderedHierarchy.size() - 1;
    }

    public boolean hasSelectedInstancesForEveryHierarchyLevel() {
        return mSelectedHierarchyData.hasSelectedRecordsForEveryHierarchyLevel();
    }

    public String getEndObjectName() {
        return mOrderedHierarchy.get(mOrderedHierarchy.size() - 1).getLabel();
    }

    public Record getLastSelectedRecord() {
        Record lastSelectedRecord = null;

        // LinkedList.getLast throws on an empty list, so with no selection this returns null.
        try {
            lastSelectedRecord = mSelectedHierarchyData.getSelectedRecords().getLast();
        } catch (NoSuchElementException ignored) {
        }

        return lastSelectedRecord;
    }

    private void removeLastSelectedRecord() {
        if (mSelectedHierarchyData.getSelectedRecords().size() > 0) {
            mSelectedHierarchyData.getSelectedRecords().removeLast();
        }
    }

    private void removeLastSelectedHierarchy() {
        mSelectedHierarchyData.getSelectedHierarchy().removeLast();
    }

    /**
     * Unlike previousItem, this removes only the record; the entered levels and the last-level
     * picks stay.
     */
    public void removeLastSelected() {
        removeLastSelectedRecord();
    }

    private void removeLastLevelSelectedRecords() {
        mSelectedHierarchyData.setLastLevelSelectedRecords(null);
    }

}
