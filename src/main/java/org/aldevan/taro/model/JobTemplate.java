/*
 * Job template read from JSON, carrying its drill-down hierarchy and task templates, and
 * convertible to a JobItemDto for display.
 */
package org.aldevan.taro.model;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.List;

import org.aldevan.taro.dtos.JobItemDto;
import org.aldevan.taro.model.responses.DrillDown;

public class JobTemplate {
	private String name;
	@Expose
	private String jobTemplateId;
	@Expose
	private String status;
	private String instructions;

	@Expose
	private DrillDown hierarchy = DrillDown.empty();
	@Expose
	private List<TaskTemplate> taskTemplates = new ArrayList<>();

	public String getJobTemplateId() {
		return jobTemplateId;
	}

	public String getStatus() {
		return status;
	}

	public String getInstructions() {
		return instructions;
	}

	public String getName() {
		return name;
	}

	public List<List<Hierarchy>> getHierarchy() {
		return hierarchy.getMultipleDrillDowns();
	}

	public DrillDown getDrillDown() { return hierarchy; }

	public List<TaskTemplate> getTaskTemplates() {
		// A JSON null replaces the default list; then a new empty list is returned each call, so
		// additions to it are not kept.
		return taskTemplates == null ? new ArrayList<TaskTemplate>() : taskTemplates;
	}

	public JobItemDto toDto() {
		return new JobItemDto(jobTemplateId, name, instructions, status);
	}
}
