/*
 * Filters single-field records with filter lists parsed from JSON. It checks that each field type
 * compares in its own way, that every filter must pass, and that a missing field fails.
 */
package org.aldevan.taro.utilities;

import static org.junit.Assert.assertEquals;

import com.google.gson.Gson;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.aldevan.taro.dtos.Record;
import org.aldevan.taro.model.FieldType;
import org.aldevan.taro.model.RecordFilter;
import org.aldevan.taro.model.SalesforceField;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class RecordsFilterTest {
    /**
     * Every record has one field named "F" of the given type, so each filter below targets that
     * field.
     */
    private static Record record(String name, String type, String value) {
        return new Record(name, "HL", "Farmer__c", Collections.singletonList(
                new SalesforceField("F", value, "F", 1, FieldType.valueOf(type))));
    }

    /**
     * Gson accepts the unquoted names and single quotes used in these filter strings. The names of
     * the kept records are returned in their order.
     */
    private static List<String> kept(List<Record> records, String filters) {
        List<Record> result = RecordsFilter.filterRecords(records,
                Arrays.asList(new Gson().fromJson(filters, RecordFilter[].class)));
        String[] names = new String[result.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = result.get(i).getName();
        }
        return Arrays.asList(names);
    }

    @Test
    public void eachFieldTypeComparesItsOwnWay() {
        List<Record> records = Arrays.asList(record("multi", "MULTIPICKLIST", "Maize;Beans"),
                record("id", "ID", "a01000000000001AAA"), record("double", "DOUBLE", "2.50"),
                record("text", "STRING", "Githunguri"));
        // A multipicklist Equals ignores both the order and the case of its values.
        assertEquals(Arrays.asList("multi"), kept(records, "[{filterField:F,operator:Equals,value:'beans;maize'}]"));
        // The filter value is the stored ID without its last three characters, and it still counts
        // as Equals.
        assertEquals(Arrays.asList("id"), kept(records, "[{filterField:F,operator:Equals,value:a01000000000001}]"));
        // Doubles compare as numbers, so "2.50" equals "2.5".
        assertEquals(Arrays.asList("double"), kept(records, "[{filterField:F,operator:Equals,value:'2.5'}]"));
        // Contains ignores case, so "HUNG" is found in the text value.
        assertEquals(Arrays.asList("text"), kept(records, "[{filterField:F,operator:Contains,value:HUNG}]"));
        // Contains with two multipicklist values keeps no record, not even the multipicklist one.
        assertEquals(Arrays.asList(), kept(records, "[{filterField:F,operator:Contains,value:'maize;beans'}]"));
    }

    @Test
    public void aRecordMustMeetEveryFilterAndAMissingFieldFails() {
        List<Record> records = Arrays.asList(record("text", "STRING", "Othaya"));
        // The first filter passes and the second fails, so the record is dropped.
        assertEquals(Arrays.asList(), kept(records,
                "[{filterField:F,operator:Contains,value:tha},{filterField:F,operator:Equals,value:x}]"));
        // A filter on a field the record lacks drops the record.
        assertEquals(Arrays.asList(), kept(records, "[{filterField:Other,operator:Equals,value:Othaya}]"));
    }
}
