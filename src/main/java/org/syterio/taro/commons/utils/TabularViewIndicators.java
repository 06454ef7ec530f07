/*
 * Keeps the mutable state of the tabular form view in plain fields with getters and setters.
 * Nothing here checks or links the values, so callers must keep them consistent with each other.
 * Booleans start false, ints start at zero, and both maps are null until set. The class is
 * Serializable, but the two fields are typed only as Map, so serialising succeeds only when the
 * maps put in them are serializable implementations.
 */
package org.syterio.taro.commons.utils;

import java.io.Serializable;
import java.util.Map;

/**
 * State of the tabular form view: the question popup, the cell to scroll to, the scroll position,
 * the invalid and selected cells (maps of row to column) and the count of answers not yet written
 * to disk.
 */
public class TabularViewIndicators implements Serializable {

    private boolean mPopupVisible;
    private boolean mShouldPopupBeRefreshed;
    private int mLastSelectedWidgetIndexX;
    private int mLastSelectedWidgetIndexY;
    private boolean mNavigateToSpecificWidget;
    /**
     * Changes only through increaseUnsavedAnswerCount and resetUnsavedAnswerCount; there is no
     * setter.
     */
    private int mUnsavedAnswerCount;
    /**
     * Keys are rows and values are columns, so a map marks at most one cell per row. {2=3} marks
     * row 2, column 3, and a second put for row 2 replaces that entry.
     */
    private Map<Integer, Integer> mInvalidCell;
    private Map<Integer, Integer> mSelectedCell;
    private int mTabularViewX;
    private int mTabularViewY;

    public boolean isPopupVisible() {
        return mPopupVisible;
    }

    public void setPopupVisible(boolean popupVisible) {
        mPopupVisible = popupVisible;
    }

    public boolean shouldPopupBeRefreshed() {
        return mShouldPopupBeRefreshed;
    }

    public void setShouldPopupBeRefreshed(boolean shouldPopupBeRefreshed) {
        mShouldPopupBeRefreshed = shouldPopupBeRefreshed;
    }

    public int getLastSelectedWidgetIndexX() {
        return mLastSelectedWidgetIndexX;
    }

    public void setLastSelectedWidgetIndexX(int lastSelectedWidgetIndexX) {
        mLastSelectedWidgetIndexX = lastSelectedWidgetIndexX;
    }

    public int getLastSelectedWidgetIndexY() {
        return mLastSelectedWidgetIndexY;
    }

    public void setLastSelectedWidgetIndexY(int lastSelectedWidgetIndexY) {
        mLastSelectedWidgetIndexY = lastSelectedWidgetIndexY;
    }

    public boolean isNavigateToSpecificWidget() {
        return mNavigateToSpecificWidget;
    }

    public void setNavigateToSpecificWidget(boolean navigateToSpecificWidget) {
        mNavigateToSpecificWidget = navigateToSpecificWidget;
    }

    public int getUnsavedAnswerCount() {
        return mUnsavedAnswerCount;
    }

    public void increaseUnsavedAnswerCount() {
        // Adds one with no upper bound; past Integer.MAX_VALUE the count wraps to a negative
        // number.
        mUnsavedAnswerCount++;
    }

    public void resetUnsavedAnswerCount() {
        mUnsavedAnswerCount = 0;
    }

    public Map<Integer, Integer> getInvalidCell() {
        // Returns the stored map itself, so changes made through it change this state.
        return mInvalidCell;
    }

    public void setInvalidCell(Map<Integer, Integer> invalidCell) {
        // Stores the caller's map reference as given; null is accepted.
        mInvalidCell = invalidCell;
    }

    public Map<Integer, Integer> getSelectedCell() {
        return mSelectedCell;
    }

    public void setSelectedCell(Map<Integer, Integer> selectedCell) {
        mSelectedCell = selectedCell;
    }

    public int getTabularViewX() {
        return mTabularViewX;
    }

    public void setTabularViewX(int tabularViewX) {
        mTabularViewX = tabularViewX;
    }

    public int getTabularViewY() {
        return mTabularViewY;
    }

    public void setTabularViewY(int tabularViewY) {
        mTabularViewY = tabularViewY;
    }
}
