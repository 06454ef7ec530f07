/*
 * Immutable holder of zero, one or several hierarchy paths. The static factories pick the case,
 * and the size checks tell callers which one they have.
 */
package org.aldevan.taro.model.responses;

import java.util.Collections;
import java.util.List;

import org.aldevan.taro.model.Hierarchy;

public final class DrillDown {

    final private List<List<Hierarchy>> mMultipleDrillDowns;

    public static DrillDown empty() {
        // Collections.emptyList is shared and immutable.
        return new DrillDown(Collections.emptyList());
    }

    public static DrillDown singleDrillDown(List<Hierarchy> drillDown) {
        return new DrillDown(Collections.singletonList(drillDown));
    }

    /**
     * A list with a single path still reports isSingle, not isMultiple.
     */
    public static DrillDown multipleDrilldowns(List<List<Hierarchy>> multipleDrillDowns) {
        return new DrillDown(multipleDrillDowns);
    }

    private DrillDown(List<List<Hierarchy>> multipleDrillDowns) {
        this.mMultipleDrillDowns = multipleDrillDowns;
    }

    /**
     * isSingle, isMultiple and isEmpty are mutually exclusive, and exactly one holds for any size.
     */
    public boolean isSingle() {
        return mMultipleDrillDowns.size() == 1;
    }

    public boolean isMultiple() {
        return mMultipleDrillDowns.size() > 1;
    }

    public boolean isEmpty() {
        return mMultipleDrillDowns.isEmpty();
    }

    public List<List<Hierarchy>> getMultipleDrillDowns() {
        return mMultipleDrillDowns;
    }

    /**
     * Throws IndexOutOfBoundsException when empty, so check isEmpty or isSingle first.
     */
    public List<Hierarchy> getSingleDrillDown() {
        return (mMultipleDrillDowns.get(0));
    }
}
