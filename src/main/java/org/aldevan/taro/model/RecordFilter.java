/*
 * Filter condition on a field, read from JSON, with operator and value kept as strings.
 */
package org.aldevan.taro.model;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

public class RecordFilter implements Serializable {
	@Expose
	private String filterField;
	@Expose
	private String operator;
	@Expose
	private String value;

	public String getFilterField() {
		return filterField;
	}

	public String getOperator() {
		return operator;
	}

	public String getValue() {
		return value;
	}
}
