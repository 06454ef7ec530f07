/*
 * Hierarchy level definition read from JSON through Gson; only @Expose fields take part when Gson
 * is set to require it. toHierarchyLevel turns it into the stored HierarchyLevel for one job,
 * flattening the first relation into parent id and parent field.
 */
package org.aldevan.taro.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.aldevan.taro.dao.HierarchyDao;

public class Hierarchy {
	@Expose
	private String objectId;
	@Expose
	private String objectName;
	@Expose
	private String label;
	@Expose
	private String drilldownName;
	@Expose
	private String barcodeField;

	@Expose
	private List<HashMap<String, String>> relations = new ArrayList<>();
	@Expose
	private List<String> listFields = new ArrayList<>();
	@Expose
	private List<String> detailFields= new ArrayList<>();
	/**
	 * The JSON key is "recordFilter", singular, while the field holds a list.
	 */
	@Expose
	@SerializedName("recordFilter")
	private List<RecordFilter> recordFilters;
	@Expose
	private boolean allowMultipleRecords;

	public HierarchyDao.HierarchyLevel toHierarchyLevel(String jobId, int position) {
		String parentId = null;
		String parentField = null;

		// Only the first relation is used; with none, or with missing "parent" or "field" keys,
		// those values stay null.
		if ((relations != null) && !relations.isEmpty()) {
			HashMap<String, String> relation = relations.get(0);
			parentId = relation.get("parent");
			parentField = relation.get("field");
		}

		HierarchyDao.HierarchyLevel.Builder builder = new HierarchyDao.HierarchyLevel.Builder();
		builder.setObjectId(objectId)
				.setObjectName(objectName)
				.setLabel(label)
				.setParentId(parentId)
				.setParentField(parentField)
				.setListFields(listFields)
				.setDetailFields(detailFields)
				.setJobId(jobId)
				.setHierarchyInfo(new HierarchyDao.HierarchyInfo(drilldownName, position))
				.setRecordFilters(recordFilters)
				.setAllowMultipleRecords(allowMultipleRecords)
				.setBarcodeField(barcodeField);
		return builder.build();
	}

}
