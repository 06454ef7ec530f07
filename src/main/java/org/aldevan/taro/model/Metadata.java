/*
 * Describes schema changes for one object: fields to add, each as a string map, and field names to
 * remove.
 */
package org.aldevan.taro.model;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Metadata {
	@Expose
	private String objectName;
	/**
	 * Both lists start empty, so callers see no changes rather than null when the JSON omits them.
	 */
	@Expose
	private List<Map<String, String>> add = new ArrayList<>();
	@Expose
	private List<String> remove = new ArrayList<>();

	public String getObjectName() {
		return objectName;
	}

	public List<Map<String, String>> getAdd() {
		return add;
	}

	public void setAdd(List<Map<String, String>> add) {
		this.add = add;
	}

	public void setObjectName(String objectName) {
		this.objectName = objectName;
	}

	public List<String> getRemove() {
		return remove;
	}

	public void setRemove(List<String> remove) {
		this.remove = remove;
	}
}
