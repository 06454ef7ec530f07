/*
 * A list row with the arrow marker for one record, holding its name, hierarchy id, object name,
 * field list and its own selection flag. getValue looks a field up by name, and getDetailFields
 * returns only the positioned fields in sorted order. Equality and hashing use the name alone.
 */
package org.aldevan.taro.dtos;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.aldevan.taro.model.SalesforceField;

public class Record extends TaroListViewItemDto {

	private boolean mIsSelected;
	
	private final String mHierarchyId;
	
	private final String mObjectName;

	private final List<SalesforceField> mSalesforceFields;

	/**
	 * The field list is stored by reference. The lookups below iterate over it, so it must not be
	 * null.
	 */
	public Record(String name, String id, String aObjectName, List<SalesforceField> salesforceFields) {
        super(name, Item.ARROW_FLAG);
        this.mHierarchyId = id;
        this.mObjectName = aObjectName;
        this.mSalesforceFields = salesforceFields;
    }
	
	/**
	 * Linear scan that returns the value of the first field whose name matches exactly, or null
	 * when none matches.
	 */
	public String getValue(String fieldName) {
		String result = null;
		for (SalesforceField salesforceField : mSalesforceFields) {
			if (salesforceField.getName().equals(fieldName)) {
				result = salesforceField.getValue();
				break;
			}
		}
		return result;
	}

	public String getHierarchyId() {
		return mHierarchyId;
	}
	
	public List<SalesforceField> getSalesforceFields() {
		return mSalesforceFields;
	}
	
	public List<SalesforceField> getDetailFields() {
		// Fields without a position are left out. Sorting happens on this fresh list, so the
		// stored field order is untouched.
		List<SalesforceField> detailFields = new ArrayList<SalesforceField>();
		for (SalesforceField salesforceField : mSalesforceFields) {
			if (salesforceField.getPosition() != null) {
				detailFields.add(salesforceField);
			}
		}
		Collections.sort(detailFields);
		return detailFields;
	}
	
	public String getObjectName() {
		return mObjectName;
	}
	
	/**
	 * Keeps selection in this class's own flag instead of the parent's, which is why isSelected is
	 * overridden alongside it.
	 */
	@Override
	public void setSelected(boolean isSelected) {
		mIsSelected = isSelected;
	}

	@Override
	public boolean isSelected() {
		return mIsSelected;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		Record that = (Record) o;
		// Records with equal names are equal even when their ids differ, and two null names count
		// as equal.
		return getName() != null ? getName().equals(that.getName()) : that.getName() == null;
	}

	/**
	 * Hashes on the name, as equals compares names.
	 */
	@Override
	public int hashCode() {
		return getName() != null ? getName().hashCode() : 0;
	}
	
}
