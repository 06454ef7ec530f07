/*
 * Only getters exist, so both values stay null unless set from outside this class.
 */
package org.aldevan.taro.model;

/**
 * One field value of a downloaded record.
 */
public class FieldValueObject {

    private String fieldName;
    private String fieldValue;

    public String getFieldName() {
        return fieldName;
    }

    public String getFieldValue() {
        return fieldValue;
    }
}
