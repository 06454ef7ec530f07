/*
 * Task template read from JSON, pairing a resource or form with field mappings, convertible to a
 * TaskItemDto for one job.
 */
package org.aldevan.taro.model;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.List;

import org.aldevan.taro.dtos.TaskItemDto;
import org.aldevan.taro.dtos.TaskType;

public class TaskTemplate {
	@Expose
	private String taskTemplateId;
	@Expose
	private String resourceId;
	@Expose
	private String formId;
	/**
	 * Kept as a raw string and converted to TaskType only in toDto.
	 */
	private String taskTemplateType;

	private List<Mapping> mappings = new ArrayList<>();

	private String name;
	private String objectId;
	private Integer position;

	private String resourceVersion;
	private String resourceTitle;

	private Integer formVersion;
	private String formTitle;

	private String status;
	private String instructions;

	public String getTaskTemplateId() {
		return taskTemplateId;
	}

	public String getResourceId() {
		return resourceId;
	}

	public String getResourceVersion() { return resourceVersion; }

	public String getResourceTitle() { return resourceTitle; }

	public List<Mapping> getMappings() {
		// A JSON null replaces the default; then a new empty list comes back each call and
		// additions to it are lost.
		return mappings == null ? new ArrayList<Mapping>() : mappings;
	}

	public TaskItemDto toDto(String jobId) {
		// name, id, position, type and job id go to the builder constructor; form and descriptive
		// fields are set afterwards. The resource fields are not passed.
		return new TaskItemDto.Builder(name, taskTemplateId, position, TaskType.createTaskTypeFromStringType(taskTemplateType), jobId)
				.formId(formId)
				.objectId(objectId)
				.instructions(instructions)
				.formVersion(formVersion)
				.formTitle(formTitle)
				.build();
	}
}
