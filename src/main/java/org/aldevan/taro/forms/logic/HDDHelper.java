package org.aldevan.taro.forms.logic;

import java.util.List;

import org.aldevan.taro.logic.hierarchy.SelectedHierarchyFromDrillDownData;

public final class HDDHelper {
	private HDDHelper() {
		
	}
	
	/**
	 * Returns true when any drill-down has at least one last-level selected record. One is
	 * enough. Null lists and null elements count as none.
	 */
	public static boolean atLeastOneHDDWithLastLevelRecordsSelected(List<SelectedHierarchyFromDrillDownData> selectedDataFromAllDrillDowns) {
		boolean atLeastOneHDDWithLastLevelRecordsSelected = false;

		if(selectedDataFromAllDrillDowns != null) {
			for(SelectedHierarchyFromDrillDownData drillDownData : selectedDataFromAllDrillDowns) {
				if(drillDownData != null && drillDownData.getLastLevelSelectedRecords() != null) {
					if(!drillDownData.getLastLevelSelectedRecords().isEmpty()) {
						atLeastOneHDDWithLastLevelRecordsSelected = true;
						break;
					}
				}
			}
		}
		
		return atLeastOneHDDWithLastLevelRecordsSelected;
	}
}
