/*
 * Describes one level of a record hierarchy: the object it shows, the field linking it to its
 * parent, the fields to list and detail, filters, and a barcode field. Instances come only from
 * the nested Builder, whose build copies the builder's current values into final fields. The two
 * field-name arrays are cloned when set on the builder and again when read, so callers cannot
 * alter the stored arrays. The filter list is kept by reference.
 */
package org.aldevan.taro.dtos;

import java.io.Serializable;
import java.util.List;

import org.aldevan.taro.dao.HierarchyDao;
import org.aldevan.taro.model.RecordFilter;

public final class HierarchyItemDto implements Serializable {
	
	private final String mLabel;

	private final String mObjectName;
	
	private final String mParentField;
	
	private final String[] mListFields;
	
	private final String[] mDetailFields;
	
	private final String mObjectId;
	
	private final HierarchyDao.HierarchyInfo mHierarchyInfo;
	
	private final List<RecordFilter> mRecordFilters;
	
	private final boolean mAllowMultipleRecords;
	
	private final String mBarcodeField;

	private HierarchyItemDto(Builder builder) {
		this.mLabel = builder.mLabel;
		this.mObjectName = builder.mObjectName;
		this.mParentField = builder.mParentField;
		this.mListFields = builder.mListFields;
		this.mDetailFields = builder.mDetailFields;
		this.mObjectId = builder.mObjectId;
		this.mHierarchyInfo = builder.mHierarchyInfo;
		this.mRecordFilters = builder.mRecordFilters;
		this.mAllowMultipleRecords = builder.mAllowMultipleRecords;
		this.mBarcodeField = builder.mBarcodeField;
	}

	public String getLabel() {
		return mLabel;
	}

	public String getObjectName() {
		return mObjectName;
	}

	public String getParentField() {
		return mParentField;
	}

	/**
	 * Returns a copy, so a caller editing the result leaves this item's array intact. The builder
	 * must have been given list fields, because the stored array is cloned here.
	 */
	public String[] getListFields() {
		return mListFields.clone();
	}

	public String getObjectId() {
		return mObjectId;
	}

	public String[] getDetailFields() {
		return mDetailFields.clone();
	}
	
	/**
	 * True only for the exact, case-sensitive object name "Contact"; a null name gives false.
	 */
	public boolean isContactObject() {
		return "Contact".equals(mObjectName);
	}

	public HierarchyDao.HierarchyInfo getHierarchyInfo() {
		return mHierarchyInfo;
	}

	/**
	 * This is the same list instance that was handed to the builder, so changes through either
	 * reference are shared.
	 */
	public List<RecordFilter> getRecordFilters() {
		return mRecordFilters;
	}

	public boolean isAllowMultipleRecords() {
		return mAllowMultipleRecords;
	}

	public String getBarcodeField() {
		return mBarcodeField;
	}
	
	public static final class Builder {
				
		private String mLabel;

		private String mObjectName;
		
		private String mParentField;
		
		private String[] mListFields;
		
		private String[] mDetailFields;
		
		private String mObjectId;
		
		private HierarchyDao.HierarchyInfo mHierarchyInfo;
		
		private List<RecordFilter> mRecordFilters;
		
		private boolean mAllowMultipleRecords;
		
		private String mBarcodeField;
		
		public Builder setLabel(String label) {
			this.mLabel = label;
			return this;
		}
		public Builder setObjectName(String objectName) {
			this.mObjectName = objectName;
			return this;
		}
		public Builder setParentField(String parentField) {
			this.mParentField = parentField;
			return this;
		}
		public Builder setObjectId(String objectId) {
			this.mObjectId = objectId;
			return this;
		}
		/**
		 * Clones on entry, so the caller can change its array later without affecting the builder
		 * or the items built from it. The argument must not be null, as clone is called on it.
		 */
		public Builder setListFields(String[] listFields) {
			this.mListFields = listFields.clone();
			return this;
		}
		public Builder setDetailFields(String[] detailFields) {
			this.mDetailFields = detailFields.clone();
			return this;
		}
		public Builder setHierarchyInfo(HierarchyDao.HierarchyInfo hierarchyInfo) {
			this.mHierarchyInfo = hierarchyInfo;
			return this;
		}
		public Builder setRecordFilters(List<RecordFilter> recordFilters) {
			this.mRecordFilters = recordFilters;
			return this;
		}
		public Builder setAllowMultipleRecords(boolean allowMultipleRecords) {
			this.mAllowMultipleRecords = allowMultipleRecords;
			return this;
		}
		public Builder setBarcodeField(String barcodeField) {
			this.mBarcodeField = barcodeField;
			return this;
		}
		
		/**
		 * Each call creates a new item from the current values. Strings and lists never set stay
		 * null, and the multiple-records flag defaults to false.
		 */
		public HierarchyItemDto build() {
			return new HierarchyItemDto(this);
		}
		
		
	}
	
}
