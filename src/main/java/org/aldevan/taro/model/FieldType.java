/*
 * Names the kinds of field a record can have and maps a field-type name plus an optional length to
 * a text column definition fragment.
 */
package org.aldevan.taro.model;

public enum FieldType {
	STRING,
	BOOLEAN,
	CURRENCY,
	DATE,
	DATETIME,
	PERCENT,
	EMAIL,
	LOCATION,
	DOUBLE,
	PHONE,
	PICKLIST,
	ID,
	MULTIPICKLIST,
	TEXTAREA,
	ENCRYPTEDSTRING,
	URL,
	REFERENCE;

	private final static int DOUBLE_TYPE_LENGTH = 20;

	private final static String TEXT_TYPE = " text%s";
	private final static String TEXT_NOT_NULL_TYPE = " text%s not null default ''";

	/**
	 * The length is resolved before branching, so a non-numeric length throws
	 * NumberFormatException whatever the type. Examples: ID with "18" gives " text(18) not null
	 * default ''", STRING with "255" gives " text(255)", DOUBLE always gives " text(20) not null
	 * default ''", and any other type gives " text".
	 */
	public static String fieldTypeResolver(String fieldType, String fieldLength) {
		String ret;
		String lengthConstraint = resolveLengthConstraint(fieldLength);
		if (ID.toString().equals(fieldType)) {
			ret = String.format(TEXT_NOT_NULL_TYPE, lengthConstraint);
		} else if (STRING.toString().equals(fieldType)) {
			ret = String.format(TEXT_TYPE, lengthConstraint);
		} else if (DOUBLE.toString().equals(fieldType)) {
			ret = String.format(TEXT_NOT_NULL_TYPE, DOUBLE_TYPE_LENGTH);
		} else if (REFERENCE.toString().equals(fieldType)) {
			ret = String.format(TEXT_NOT_NULL_TYPE, lengthConstraint);
		} else {
			ret = String.format(TEXT_TYPE, "");
		}

		return ret;
	}

	public static String fieldTypeResolver() {
		// With a null length this yields " text not null default ''".
		return fieldTypeResolver(ID.toString(), null);
	}

	public static FieldType getFieldType(String fieldTypeName) {
		// Any name that matches no constant, such as "foo", falls back to REFERENCE; the match is
		// case-sensitive and a null name throws NullPointerException.
		FieldType fieldType = REFERENCE;

		for (FieldType element : FieldType.values()) {
			if (fieldTypeName.equals(element.toString())) {
				fieldType = element;
			}
		}

		return fieldType;
	}

	private static String resolveLengthConstraint(String length) {
		// Null, empty or non-positive lengths yield no constraint, so "0" gives "" while "40"
		// gives "(40)".
		return length != null && length.length() > 0 && Integer.parseInt(length) > 0 ?
				"(" + length + ")" : "";
	}

	public static boolean isId(String fieldType) {
		return fieldType.equals(ID.toString());
	}
}
