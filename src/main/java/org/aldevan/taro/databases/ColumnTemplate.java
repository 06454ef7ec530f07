/*
 * Holds one table column's name, declared type and optional length, filled either from metadata
 * key/value pairs or from a type string that may carry a length in parentheses. Equality and
 * hashing use only the name, so collections of templates match columns by name regardless of type.
 */
package org.aldevan.taro.databases;

import org.aldevan.taro.model.FieldType;
import org.aldevan.taro.utilities.SQLHelperUtils;

public final class ColumnTemplate {

    private static final String FIELD_NAME = "fieldName";
    private static final String FIELD_TYPE = "fieldType";
    private static final String LENGTH = "length";

    private String mFieldName;
    private String mFieldType;
    private String mLength;

    public ColumnTemplate() {
        this.mFieldName = null;
        this.mFieldType = null;
        this.mLength = null;
    }

    public ColumnTemplate(String fieldName, String fieldType) {
        this.mFieldName = fieldName;
        this.mFieldType = fieldType;
        this.mLength = null;
    }

    /**
     * Unknown keys are ignored. Call order matters: a type such as "varchar(255)" sets the length
     * as a side effect, so a "length" pair applied after it wins, while one applied before it is
     * overwritten.
     */
    public void columnSolver(String key, String value) {

        if (FIELD_NAME.equals(key)) {
            this.setFieldName(value);
        } else if (FIELD_TYPE.equals(key)) {
            this.setFieldType(value);
        } else if (LENGTH.equals(key)) {
            this.setLength(value);
        }

    }

    public String getFieldName() {
        return this.mFieldName;
    }

    public String getEscapedFieldName() {
        String unescaped = this.mFieldName;
        return SQLHelperUtils.escapeSQLIdentifier(unescaped);
    }

    public void setFieldName(String fieldName) {
        this.mFieldName = fieldName;
    }

    public String getFieldType() {
        return this.mFieldType;
    }

    /**
     * fieldType must be non-null. For a reference type the text before the first '(' is kept,
     * trimmed, and the length is left as it was, so such a type is expected to contain '('.
     * Otherwise "varchar(255)" becomes type "varchar" and length "255", without trimming; any
     * other string is stored verbatim and the length is left as it was.
     */
    public void setFieldType(String fieldType) {
        if (fieldType.contains(FieldType.REFERENCE.toString())) {
            this.mFieldType = fieldType.substring(0, fieldType.indexOf('(')).trim();
        } else if (fieldType.contains("(") && fieldType.endsWith(")")) {
            // type with length, e.g. "varchar(255)"
            this.mFieldType = fieldType.substring(0, fieldType.indexOf('('));
            this.mLength = fieldType.substring(fieldType.indexOf('(') + 1, fieldType.indexOf(')'));
        } else {
            this.mFieldType = fieldType;
        }
    }

    public String getLength() {
        return this.mLength;
    }

    public void setLength(String length) {
        this.mLength = length;
    }

    @Override
    public boolean equals(Object obj) {
        if (this.getClass() == obj.getClass()) {
            return this.getFieldName().equals(((ColumnTemplate) obj).getFieldName());
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        return this.mFieldName.hashCode() + 31;
    }
}
