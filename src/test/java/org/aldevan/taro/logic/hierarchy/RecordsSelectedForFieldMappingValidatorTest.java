/*
 * Drives `allRequiredRecordsChosenSoFar()` step by step through a drill-down. A level that a
 * mapping needs must have its record chosen only once that level has been entered.
 */
package org.aldevan.taro.logic.hierarchy;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Collections;

import org.aldevan.taro.dtos.HierarchyItemDto;
import org.aldevan.taro.dtos.MappingDto;
import org.aldevan.taro.dtos.Record;
import org.aldevan.taro.model.SalesforceField;
import org.junit.Test;

public class RecordsSelectedForFieldMappingValidatorTest {
    /**
     * A level built with only an object id, which is the only part this check uses.
     */
    private static HierarchyItemDto level(String objectId) {
        return new HierarchyItemDto.Builder().setObjectId(objectId).build();
    }

    @Test
    public void onlyTheLevelsEnteredSoFarMustHaveTheirMappedRecord() {
        // The one mapping needs a record from the "HL-FARMER" level and nothing from the region
        // level.
        RecordsSelectedForFieldMappingValidator validator = new RecordsSelectedForFieldMappingValidator(
                Collections.singletonList(new MappingDto("HL-FARMER", "Name", "farmer_name")));
        SelectedHierarchyFromDrillDownData drillDown = SelectedHierarchyFromDrillDownData.forNewJob();
        drillDown.addToSelectedHierarchy(level("HL-REGION"));
        drillDown.addToSelectedRecords(new Record("Coast", "HL-REGION", "Region__c",
                Collections.<SalesforceField>emptyList()));
        // Only the region level has been entered, and no mapping needs it, so the check passes.
        assertTrue(validator.allRequiredRecordsChosenSoFar(drillDown));

        drillDown.addToSelectedHierarchy(level("HL-FARMER"));
        // The mapped level is now entered, but its record is not chosen yet, so the check fails.
        assertFalse(validator.allRequiredRecordsChosenSoFar(drillDown));

        drillDown.addToSelectedRecords(new Record("Jane", "HL-FARMER", "Farmer__c",
                Collections.<SalesforceField>emptyList()));
        // Choosing the record for the mapped level makes the check pass again.
        assertTrue(validator.allRequiredRecordsChosenSoFar(drillDown));
    }
}
