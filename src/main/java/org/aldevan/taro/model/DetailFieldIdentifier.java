/*
 * Identifies a detail field by its key, with a display value, a position for sorting and an
 * optional field type. Identity is the key alone: equals and hashCode ignore value, position and
 * type, so two instances with the same key but different positions count as duplicates in sets and
 * maps. compareTo orders instances by position, ascending. The shorter constructors chain down to
 * the four-argument one and fill in defaults.
 */
package org.aldevan.taro.model;

import java.io.Serializable;

public class DetailFieldIdentifier implements Serializable, Comparable<DetailFieldIdentifier> {
	private int position;
	private String detailFieldKey;
	private String detailFieldValue;
	private final FieldType mType;

	public DetailFieldIdentifier(String detailFieldKey, String detailFieldValue, int pos, FieldType type) {
		this.detailFieldKey = detailFieldKey;
		this.detailFieldValue = detailFieldValue;
		position = pos;
		mType = type;
	}

	public DetailFieldIdentifier(String detailFieldKey, int pos) {
		// Default value is the empty string and the type stays null, so getType returns null for
		// these instances.
		this(detailFieldKey, "", pos, null);
	}

	public DetailFieldIdentifier(String detailFieldKey) {
		// A position of -1 sorts before any non-negative position in compareTo.
		this(detailFieldKey, -1);
	}

	public DetailFieldIdentifier(DetailFieldIdentifier detailIdentifier, String detailFieldValue, int position) {
		// Only the key is taken from the given identifier; its type is not carried over and
		// becomes null.
		this(detailIdentifier.getDetailFieldKey(), detailFieldValue, position, null);
	}

	@Override
	public int compareTo(DetailFieldIdentifier another) {
		// Example: positions 2 and 5 give -3, so the first sorts earlier.
		return this.position - another.position;
	}

	public String getDetailFieldValue() {
		return detailFieldValue;
	}

	public int getPosition() {
		return position;
	}

	public String getDetailFieldKey() { return detailFieldKey; }

	public void setDetailFieldValue(String detailFieldValue) {
		this.detailFieldValue = detailFieldValue;
	}

	public FieldType getType() {
		return mType;
	}

	@Override
	public String toString() {
		// Returns the value, not the key, so display code shows the field's value; it is "" for
		// instances built without one.
		return getDetailFieldValue();
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		DetailFieldIdentifier that = (DetailFieldIdentifier) o;

		return !(detailFieldKey != null ? !detailFieldKey.equals(that.detailFieldKey) : that.detailFieldKey != null);

	}

	@Override
	public int hashCode() {
		return detailFieldKey != null ? detailFieldKey.hashCode() : 0;
	}
}
