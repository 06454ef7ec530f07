package org.aldevan.taro.utilities;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.aldevan.taro.dao.HierarchyDao;
import org.aldevan.taro.dtos.JobActivityItemDto;
import org.aldevan.taro.dtos.TaroListViewItemDto;

public final class CollectionUtils {
    private CollectionUtils() {}

    /**
     * Sorts the given list of TaroListViewItemDto-s based on their name field.
     * The sort will be in lexicographic order.
     * @param taroListViewItemDtos
     * @param emptyValue
     */
    public static void sortTaroListViewItemDtoByName(List<? extends TaroListViewItemDto> taroListViewItemDtos, final String emptyValue) {
    	// Sorts in place; the comparator is consistent, so equal-ranked empty names keep their
    	// relative order (Collections.sort is stable).
    	Collections.sort(taroListViewItemDtos, new Comparator<TaroListViewItemDto>() {
			@Override
			public int compare(TaroListViewItemDto taroListViewItemDtoLHS, TaroListViewItemDto taroListViewItemDtoRHS) {
				String nameOnLeftHandSide = taroListViewItemDtoLHS.getName();
				String nameOnRightHandSide = taroListViewItemDtoRHS.getName();

				// Items whose name is null or equal to the empty value go to the bottom;
				// all other names are compared ignoring case.
				if (nameOnLeftHandSide == null || nameOnLeftHandSide.equals(emptyValue)) {
					// Both empty compare equal; a lone empty left side ranks after any real name.
					return (nameOnRightHandSide == null || nameOnRightHandSide.equals(emptyValue)) ? 0 : 1;
				} else if (nameOnRightHandSide == null || nameOnRightHandSide.equals(emptyValue)) {
					return -1;
				} else {
					// Case-insensitive, so "apple" and "Apple" compare as 0 and keep their input
					// order.
					return nameOnLeftHandSide.compareToIgnoreCase(nameOnRightHandSide);
				}
			}
		});
    }

    /**
     * Sorts the given list of JobActivityItemDto-s based on their saved date field.
     * The sort will be in descending chronological order.
     * @param savedJobActivities
     */
    public static void sortJobActivityBySavedTimeDesc(List<JobActivityItemDto> savedJobActivities) {
        // Sorts in place, newest first; a null saved date throws NullPointerException.
        Collections.sort(savedJobActivities, new Comparator<JobActivityItemDto>() {
            @Override
            public int compare(JobActivityItemDto jobActivityDtoLhs, JobActivityItemDto jobActivityDtoRhs) {
                // Arguments swapped (rhs against lhs) to reverse the natural ascending order.
                return jobActivityDtoRhs.getSavedDate().compareTo(jobActivityDtoLhs.getSavedDate());
            }
        });
    }

    /**
     * Sorts the given list of HierarchyLevel-s based on their drill down position.
     * The sort will be in ascending order.
     * @param hierarchyLevels
     */
    public static void sortHierarchyItemsByDrillDownPosition(List<HierarchyDao.HierarchyLevel> hierarchyLevels) {
        Collections.sort(hierarchyLevels, new Comparator<HierarchyDao.HierarchyLevel>() {
            @Override
            public int compare(HierarchyDao.HierarchyLevel lhs, HierarchyDao.HierarchyLevel rhs) {
                // Boxing the left position allows compareTo and avoids the overflow that
                // subtracting two ints could cause.
                return Integer.valueOf(lhs.getHierarchyInfo().getPosition()).compareTo(rhs.getHierarchyInfo().getPosition());
            }
        });
    }
}
