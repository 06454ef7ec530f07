/*
 * Filters records by a list of field conditions, and finds a record by an exact field name and
 * value. filterRecords keeps a record only when every filter passes. For each filter it finds the
 * record's field by name, HTML-decodes the filter value, and picks an ID, numeric, multi-select or
 * text comparison from the field's type. The multi-select and text comparisons are lowercased with
 * the default locale. Operator strings are matched against the names of the nested Operator enum.
 */
package org.aldevan.taro.utilities;

import android.text.Html;

import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.aldevan.taro.dtos.Record;
import org.aldevan.taro.model.FieldType;
import org.aldevan.taro.model.RecordFilter;
import org.aldevan.taro.model.SalesforceField;

/**
 * Filter functions for Record objects.
 */
public final class RecordsFilter {

    private static final String SEMICOLON = ";";

    private RecordsFilter() {

    }

    /**
     * This method returns list of Record objects filtered according to given filter configurations.
     *
     * @param records to be filtered.
     * @param recordFilters filter configurations.
     * @return list of filtered Records.
     */
    public static List<Record> filterRecords(List<Record> records, final List<RecordFilter> recordFilters) {
        // With filters present, a new list is built in the original order. Iterables.all means a
        // record must pass every filter, so the filters combine with AND.
        if (recordFilters != null && !recordFilters.isEmpty()) {
            return Lists.newArrayList(
                    Iterables.filter(records, new Predicate<Record>() {
                        @Override
                        public boolean apply(final Record record) {
                            return Iterables.all(recordFilters, new Predicate<RecordFilter>() {
                                @Override
                                public boolean apply(RecordFilter recordFilter) {
                                    return checkRecord(record.getSalesforceFields(), recordFilter);
                                }
                            });
                        }
                    }));
        } else {
            // With no filters, the same list instance is returned rather than a copy.
            return records;
        }
    }

    /**
     * A record fails the filter when it lacks the field named by the filter, or when the filter
     * value is null.
     */
    private static boolean checkRecord(List<SalesforceField> salesforceFields, RecordFilter recordFilter) {
        boolean areIdentical = false;
        String filterValue;
        SalesforceField salesforceField = getRecordFieldForFiltering(salesforceFields, recordFilter.getFilterField());

        if (salesforceField != null && recordFilter.getValue() != null) {
            // The filter value is HTML-decoded so entities like &amp; compare as their plain
            // characters.
            filterValue = Html.fromHtml(recordFilter.getValue()).toString();
            areIdentical = compareValues(salesforceField.getValue(), filterValue, salesforceField.getType(), recordFilter.getOperator());
        }
        return areIdentical;
    }

    /**
     * Returns the first field whose name equals the filter field exactly (case-sensitive), or null
     * when there is none.
     */
    private static SalesforceField getRecordFieldForFiltering(List<SalesforceField> salesforceFields, final String filterField) {
        return Iterables.tryFind(salesforceFields, new Predicate<SalesforceField>() {
            @Override
            public boolean apply(SalesforceField salesforceField) {
                return salesforceField.getName().equals(filterField);
            }
        }).orNull();
    }

    private static boolean compareValues(String salesforceFieldValue,
                                         String filterValue, FieldType fieldType, String operator) {
        boolean areEqual;
        // Types not listed fall through to a lowercased text comparison. ID values keep their
        // case.
        switch (fieldType) {
            case ID:
                areEqual = compareIdValues(salesforceFieldValue, filterValue, operator);
                break;
            case DOUBLE:
            case CURRENCY:
                areEqual = compareDoubleValues(salesforceFieldValue, filterValue, operator);
                break;
            case MULTIPICKLIST:
                areEqual = compareMultiPickListValues(salesforceFieldValue.toLowerCase(Locale.getDefault()), filterValue.toLowerCase(Locale.getDefault()), operator);
                break;
            default:
                areEqual = compareTextValues(salesforceFieldValue.toLowerCase(Locale.getDefault()), filterValue.toLowerCase(Locale.getDefault()), operator);
        }

        return areEqual;
    }

    private static boolean compareMultiPickListValues(String salesforceFieldValue,
                                                      String filterValue, String operator) {
        Set<String> filterValues = explicitValues(filterValue);
        Set<String> sfFieldValues = explicitValues(salesforceFieldValue);
        // Only Equals can match, and Contains always gives false. The values are compared as sets,
        // so order and repeats are ignored: "b;a;a" equals "a;b".
        return Operator.Equals.toString().equals(operator) && filterValues.equals(sfFieldValues);
    }

    private static Set<String> explicitValues(String value) {
        Set<String> values = new HashSet<String>();
        // String.split drops trailing empty strings, so "a;b;" gives {a, b}.
        Collections.addAll(values, value.split(SEMICOLON));
        return values;
    }

    private static boolean compareTextValues(String salesforceFieldValue,
                                             String filterValue, String operator) {
        boolean areEqual = false;

        // Operator strings must match the enum names exactly, such as "Equals". Any other
        // operator, including null, yields false.
        if (Operator.Equals.toString().equals(operator)) {
            areEqual = salesforceFieldValue.equals(filterValue);
        } else if (Operator.Contains.toString().equals(operator)) {
            areEqual = salesforceFieldValue.contains(filterValue);
        }

        return areEqual;
    }

    private static boolean compareDoubleValues(String salesforceFieldValue,
                                               String filterValue, String operator) {
        boolean areEqual;
        try {
            // When both values parse, they are compared for numeric equality whatever the
            // operator, so "10" matches "10.0" even under Contains.
            areEqual = Double.parseDouble(salesforceFieldValue) == Double.parseDouble(filterValue);
        } catch (NumberFormatException e) {
            // If either value is not a number, the lowercased text comparison with the given
            // operator decides.
            areEqual = compareTextValues(salesforceFieldValue.toLowerCase(Locale.getDefault()), filterValue.toLowerCase(Locale.getDefault()), operator);
        }

        return areEqual;
    }

    private static boolean compareIdValues(String salesforceFieldValue,
                                           String filterValue, String operator) {
        boolean areEqual;
        // A 15-character filter is compared with the field value minus its last three characters,
        // so an 18-character value is cut to its first 15. Any other filter length compares the
        // full values.
        if (filterValue.length() == 15) {
            String subString = salesforceFieldValue.substring(0, salesforceFieldValue.length() - 3);
            areEqual = compareTextValues(subString, filterValue, operator);
        } else {
            areEqual = compareTextValues(salesforceFieldValue, filterValue, operator);
        }

        return areEqual;
    }

    /**
     * This method finds Record object on given list which has given field name and value.
     *
     * @param fieldName - field name of searched Record object.
     * @param fieldValue - field value of searched Record object.
     * @param recordList - list on which the Record will be found.
     * @return Record object which matches searching parameters.
     */
    public static Record getRecordByFieldValue(final String fieldName, final String fieldValue, List<Record> recordList) {
        // Returns null when any argument is null or no record matches. Otherwise it returns the
        // first record, in list order, that has a field with exactly this name and value.
        if (fieldName != null && fieldValue != null && recordList != null) {
            return Iterables.find(recordList, new Predicate<Record>() {
                @Override
                public boolean apply(final Record record) {
                    return Iterables.any(record.getSalesforceFields(), new Predicate<SalesforceField>() {
                        @Override
                        public boolean apply(SalesforceField salesforceField) {
                            // Name and value are compared case-sensitively and without HTML
                            // decoding, unlike in filterRecords.
                            return fieldName.equals(salesforceField.getName()) &&
                                    fieldValue.equals(salesforceField.getValue());
                        }
                    });
                }
            }, null);
        } else
            return null;
    }

    /**
     * This enum stores types of compare operators.
     */
    public enum Operator {

        /**
         * Operator used to compare if left operand <b>equals</b> right operand.
         */
        Equals,

        /**
         * Operator used to compare if left operand <b>contains</b> right operand.
         */
        Contains
    }
}
