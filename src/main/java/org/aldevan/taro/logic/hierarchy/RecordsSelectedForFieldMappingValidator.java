/*
 * Checks that the current drill-down has a selected record for every field mapping that concerns a
 * level already entered. Mappings are kept when their object id matches the object id of any
 * entered hierarchy level. Each kept mapping must then be matched by a selected record whose
 * hierarchy id equals that object id.
 */
package org.aldevan.taro.logic.hierarchy;

import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;

import java.util.ArrayList;
import java.util.List;

import org.aldevan.taro.dtos.HierarchyItemDto;
import org.aldevan.taro.dtos.MappingDto;
import org.aldevan.taro.dtos.Record;

/**
 * This class is responsible to validate whether all records required by the field mapping are selected for the current drill-down.
 */
public class RecordsSelectedForFieldMappingValidator {

    private final List<MappingDto> mEntireFieldMapping;

    public RecordsSelectedForFieldMappingValidator(List<MappingDto> entireFieldMapping) {
        mEntireFieldMapping = entireFieldMapping;
    }

    public boolean allRequiredRecordsChosenSoFar(SelectedHierarchyFromDrillDownData selectedHierarchyFromDrillDownData) {
        boolean result = true;
        List<MappingDto> mappingForCurrentDrillDown = new ArrayList<MappingDto>();
        List<HierarchyItemDto> selectedHierarchy = selectedHierarchyFromDrillDownData.getSelectedHierarchy();
        for (final MappingDto mappingDto : mEntireFieldMapping) {
            if (mappingForRecordFromCurrentDrillDown(selectedHierarchy, mappingDto)) {
                mappingForCurrentDrillDown.add(mappingDto);
            }
        }

        // The first kept mapping with no matching record ends the check with false. If no mappings
        // were kept, the result stays true. Only the one-per-level records are searched, not the
        // last-level multiple picks.
        for (final MappingDto fieldMapping : mappingForCurrentDrillDown) {
            if (!hasRecordForGivenFieldMapping(selectedHierarchyFromDrillDownData.getSelectedRecords(), fieldMapping)) {
                result = false;
                break;
            }
        }

        return result;
    }

    private boolean mappingForRecordFromCurrentDrillDown(List<HierarchyItemDto> selectedHierarchy, final MappingDto mappingDto) {
        return Iterables.any(selectedHierarchy, new Predicate<HierarchyItemDto>() {
            @Override
            public boolean apply(HierarchyItemDto input) {
                return mappingDto.getObjectId().equals(input.getObjectId());
            }
        });
    }

    private boolean hasRecordForGivenFieldMapping(List<Record> selectedRecords, final MappingDto fieldMapping) {
        return Iterables.any(selectedRecords, new Predicate<Record>() {
            @Override
            public boolean apply(Record input) {
                // Null entries in the selected records are skipped instead of being compared.
                return input != null && fieldMapping.getObjectId().equals(input.getHierarchyId());
            }
        });
    }

}
