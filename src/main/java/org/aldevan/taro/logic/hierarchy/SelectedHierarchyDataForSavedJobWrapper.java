/*
 * Pairs the drill-down state rebuilt for a saved job with the missing-records result gathered
 * while rebuilding it, so HierarchyLogic can return both from one call. Both are held by
 * reference, and the result is the same object the caller passed in.
 */
package org.aldevan.taro.logic.hierarchy;

public class SelectedHierarchyDataForSavedJobWrapper {

    private SelectedHierarchyFromDrillDownData mSelectedHierarchyFromDrillDownData;

    private MissingRecordsValidationResult mMissingRecordsValidationResult;

    public SelectedHierarchyDataForSavedJobWrapper(SelectedHierarchyFromDrillDownData selectedHierarchyFromDrillDownData, MissingRecordsValidationResult missingRecordsValidationResult) {
        mSelectedHierarchyFromDrillDownData = selectedHierarchyFromDrillDownData;
        mMissingRecordsValidationResult = missingRecordsValidationResult;
    }

    public MissingRecordsValidationResult getMissingRecordsValidationResult() {
        return mMissingRecordsValidationResult;
    }

    public SelectedHierarchyFromDrillDownData getSelectedHierarchyFromDrillDownData() {
        return mSelectedHierarchyFromDrillDownData;
    }

}
