/*
 * Holds the serializable drill-down state: the hierarchy levels entered, the record picked for
 * each of them in the same order, and an optional list of records picked on the last level when
 * that level allows several. The getters hand out the live lists, which HierarchyLogic changes in
 * place. The predicates compare the sizes of the two lists to tell how far the selection has gone.
 */
package org.aldevan.taro.logic.hierarchy;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;

import org.aldevan.taro.dtos.HierarchyItemDto;
import org.aldevan.taro.dtos.Record;

public final class SelectedHierarchyFromDrillDownData implements Serializable {

    private final LinkedList<HierarchyItemDto> mSelectedHierarchy;
    private final LinkedList<Record> mSelectedRecords;
    private List<Record> mLastLevelSelectedRecords;

    /**
     * The given lists are stored as they are, so changes made through this object reach the
     * caller's lists.
     */
    public static SelectedHierarchyFromDrillDownData forSavedJob(LinkedList<HierarchyItemDto> selectedHierarchy,
            LinkedList<Record> selectedRecords,
            List<Record> lastLevelSelectedRecords) {
        return new SelectedHierarchyFromDrillDownData(selectedHierarchy, selectedRecords, lastLevelSelectedRecords);
    }

    public static SelectedHierarchyFromDrillDownData forNewJob() {
        return new SelectedHierarchyFromDrillDownData();
    }

    private SelectedHierarchyFromDrillDownData() {
        this(new LinkedList<HierarchyItemDto>(), new LinkedList<Record>(), null);
    }

    private SelectedHierarchyFromDrillDownData(LinkedList<HierarchyItemDto> selectedHierarchy,
            LinkedList<Record> selectedRecords,
            List<Record> lastLevelSelectedRecords) {
        mSelectedHierarchy = selectedHierarchy;
        mSelectedRecords = selectedRecords;
        mLastLevelSelectedRecords = lastLevelSelectedRecords;
    }

    public LinkedList<HierarchyItemDto> getSelectedHierarchy() {
        return mSelectedHierarchy;
    }

    public LinkedList<Record> getSelectedRecords() {
        return mSelectedRecords;
    }

    /**
     * Throws NoSuchElementException when no record has been picked yet.
     */
    public Record getSelectedRootRecord() {
        return mSelectedRecords.getFirst();
    }

    public List<Record> getLastLevelSelectedRecords() {
        return mLastLevelSelectedRecords;
    }

    public void addToSelectedHierarchy(HierarchyItemDto hierarchyItemDto) {
        mSelectedHierarchy.add(hierarchyItemDto);
    }

    public void setLastLevelSelectedRecords(List<Record> lastLevelSelectedRecords) {
        mLastLevelSelectedRecords = lastLevelSelectedRecords;
    }

    public void addToSelectedRecords(Record record) {
        mSelectedRecords.add(record);
    }

    public boolean hasSelectedRecordsForEveryHierarchyLevel() {
        return isAnyHierarchyLevelSelected()
                && getSelectedHierarchy().size() == getSelectedRecords().size();
    }

    /**
     * With levels [A, B, C], records [a, b] and last-level picks [c1, c2] this is true. If the
     * last-level list is null or empty, it is false.
     */
    public boolean hasSelectedRecordsForEveryHierarchyLevelApartFromLastLevel() {
        return getSelectedHierarchy().size() - 1 == getSelectedRecords().size()
                && mLastLevelSelectedRecords != null && !mLastLevelSelectedRecords.isEmpty();
    }

    private boolean isAnyHierarchyLevelSelected() {
        return !mSelectedHierarchy.isEmpty() && !mSelectedRecords.isEmpty();
    }

    /**
     * Needs at least one picked record as well as a first level, not just the first level.
     */
    public boolean isContactAtFirstHierarchyLevelSelected() {
        return isAnyHierarchyLevelSelected()
                && mSelectedHierarchy.getFirst().isContactObject();
    }

}
