/*
 * Helpers for filling form answers from drill-down selections: finding the record a mapping points
 * to, and turning a stored string into typed answer data.
 */
package org.aldevan.taro.forms.logic;

import java.util.List;

import org.aldevan.taro.dtos.MappingDto;
import org.aldevan.taro.dtos.Record;
import org.aldevan.taro.logic.hierarchy.SelectedHierarchyFromDrillDownData;
import org.javarosa.core.model.Constants;
import org.javarosa.core.model.data.DecimalData;
import org.javarosa.core.model.data.GeoPointData;
import org.javarosa.core.model.data.IAnswerData;
import org.javarosa.core.model.data.IntegerData;
import org.javarosa.core.model.data.StringData;
import org.javarosa.core.model.data.UncastData;

public final class MappingHelper {
	private MappingHelper() {
		
	}
	
	/**
	 * Searches drill-downs in list order and returns the first match, or null. Within a
	 * drill-down, any selected record whose hierarchy id equals the mapping's object id wins.
	 * Otherwise the last-level record at repeatSectionIndex is used if its hierarchy id matches.
	 * Example: index 1 with two last-level records checks only the second.
	 */
	public static Record getRecordForGivenMappingFromSelectedDataFromAllHDD(
			MappingDto mapping
			, List<SelectedHierarchyFromDrillDownData> selectedDataFromAllDrillDowns
			, int repeatSectionIndex
	) {
		Record result = null;
		
		for(SelectedHierarchyFromDrillDownData selectedHierarchyFromDrillDownData : selectedDataFromAllDrillDowns) {
			for(Record record : selectedHierarchyFromDrillDownData.getSelectedRecords()) {
				if(record.getHierarchyId().equals(mapping.getObjectId())) {
					result = record;
					
					break;
				}
			}
			
			// fall back to the last level record matching the repeat section index
			if (result == null
					&& selectedHierarchyFromDrillDownData.getLastLevelSelectedRecords() != null
					&& selectedHierarchyFromDrillDownData.getLastLevelSelectedRecords().size() > repeatSectionIndex
					&& repeatSectionIndex >= 0
					) {
				if(selectedHierarchyFromDrillDownData.getLastLevelSelectedRecords().get(repeatSectionIndex).getHierarchyId().equals(mapping.getObjectId())) {
					result = selectedHierarchyFromDrillDownData.getLastLevelSelectedRecords().get(repeatSectionIndex);
				} else {
					result = null;
				}
			}
			
			if(result != null) {
				break;
			}
		}
		
		return result;
	}
	
    /**
     * Returns null for unparseable integer or decimal text, for example 3.5 as an integer, and for
     * any data type not listed; text is wrapped as is and geopoints are cast from UncastData.
     */
    public static IAnswerData castStringToAnswerData(String answer, int dataType) {
    	IAnswerData answerData;
    	
        switch (dataType) {
            case Constants.DATATYPE_INTEGER:
                answerData = null;
                try {
					answerData = new IntegerData(Integer.parseInt(answer));
				} catch (NumberFormatException e) {
					// not a number, no answer
				}
            	break;
            case Constants.DATATYPE_DECIMAL:
                answerData = null;
                try {
					answerData = new DecimalData(Double.parseDouble(answer));
				} catch (NumberFormatException e) {
					// not a number, no answer
				}
            	break;
            case Constants.DATATYPE_TEXT:
                answerData = new StringData(answer);
                break;
            case Constants.DATATYPE_GEOPOINT:
                answerData = new GeoPointData().cast(new UncastData(answer));
            	break;
            default:
            	answerData = null;
        }
        
        return answerData;
    }
}
