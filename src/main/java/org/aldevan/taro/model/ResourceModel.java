/*
 * Describes a downloadable media resource tied to a task template, and derives where its file
 * lives on the device.
 */
package org.aldevan.taro.model;

import java.io.File;

import org.aldevan.taro.application.Directory;
import org.aldevan.taro.dtos.ResourceTaskItemDto;

public class ResourceModel {
	private String resourceId;
	private String resourceTitle;
	private String resourceVersion;
	private String taskTemplateId;

	public ResourceModel(String id){
		// Only the id is set; title, version and template id stay null.
		this.resourceId = id;
	}

	public ResourceModel(ResourceTaskItemDto taskItemDto) {
		// The DTO's own id is taken as the task template id.
		this(taskItemDto.getResourceId(), taskItemDto.getResourceTitle(), taskItemDto.getResourceVersion(), taskItemDto.getId());
	}

	public ResourceModel(String resourceId, String resourceTitle, String resourceVersion, String taskTemplateId) {
		this.resourceId = resourceId;
		this.resourceTitle = resourceTitle;
		this.resourceVersion = resourceVersion;
		this.taskTemplateId = taskTemplateId;
	}

	public String getResourceId() {
		return resourceId;
	}

	public String getResourceTitle() {
		return resourceTitle;
	}

	public String getResourceVersion() {
		return resourceVersion;
	}

	public String getResourcePath() {
		// Joins the media directory and the resource id with the platform separator; a media path
		// "/m" and id "abc" give "/m/abc".
		return Directory.getInstance().getMediaResourcesPath() + File.separator + resourceId;
	}

	public String getTaskTemplateId() {
		return taskTemplateId;
	}

	@Override
	public String toString() { return resourceId; }
}
