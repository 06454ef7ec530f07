/*
 * Immutable field of a record: name, value, label, sort position and type. Equality and hash use
 * the name only, and compareTo orders by position.
 */
package org.aldevan.taro.model;

import java.io.Serializable;

public class SalesforceField implements Serializable, Comparable<SalesforceField> {
	private final String mName;
	private final String mValue;
	private final String mLabel;
	private final Integer mPosition;
	private final FieldType mType;

	public SalesforceField(String name, String value, String label, Integer pos, FieldType type) {
		mName = name;
		mValue = value;
		mLabel = label;
		mPosition = pos;
		mType = type;
	}
	
	public SalesforceField(String name, Integer pos) {
		// Value, label and type stay null, so toString returns null for these instances.
		this(name, null, null, pos, null);
	}
	
	@Override
	public int compareTo(SalesforceField another) {
		// Both positions are unboxed, so neither may be null; positions 3 and 1 give 2, so the
		// first sorts later.
		return this.mPosition - another.mPosition;
	}

	public String getName() {
		return mName;
	}

	public String getValue() {
		return mValue;
	}

	public String getLabel() {
		return mLabel;
	}

	public Integer getPosition() {
		return mPosition;
	}

	public FieldType getType() {
		return mType;
	}

	@Override
	public String toString() {
		return getValue();
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		SalesforceField that = (SalesforceField) o;

		// Two fields with the same name are equal whatever their values or positions.
		return !(mName != null ? !mName.equals(that.mName) : that.mName != null);

	}

	@Override
	public int hashCode() {
		return mName != null ? mName.hashCode() : 0;
	}
}
