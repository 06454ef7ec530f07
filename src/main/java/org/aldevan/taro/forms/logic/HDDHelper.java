package org.aldevan.taro.forms.logic;

import java.util.List;

import org.aldevan.taro.logic.hierarchy.SelectedHierarchyFromDrillDownData;

public final class HDDHelper {
	private HDDHelper() {
		
	}
	
	/**
	 * Despite the name, this returns true when any drill-down has at least one last-level selected
	 * record. It does not need more than one. Null lists and null elements count as none.
	 */
	public static boolean atLeastOneHDDWithMultipleRecordsAvailable(List<SelectedHierarchyFromDrillDownData> selectedDataFromAllDrillDowns) {
		boolean atLeastOneHDDWithMultipleRecordsAvailable = false;

		if(selectedDataFromAllDrillDowns != null) {
			for(SelectedHierarchyFromDrillDownData drillDownData : selectedDataFromAllDrillDowns) {
				if(drillDownData != null && drillDownData.getLastLevelSelectedRecords() != null) {
					if(!drillDownData.getLastLevelSelectedRecords().isEmpty()) {
						atLeastOneHDDWithMultipleRecordsAvailable = true;
						break;
					}
				}
			}
		}
		
		return atLeastOneHDDWithMultipleRecordsAvailable;
	}
}
