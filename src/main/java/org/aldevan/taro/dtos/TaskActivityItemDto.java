/*
 * Carries a task activity's id plus whichever of these its factory sets: task template id, form
 * instance id, submission, or start and end dates as strings. Each factory fills a different
 * subset and leaves the rest null. Only the form instance id can change afterwards.
 */
package org.aldevan.taro.dtos;

import java.io.Serializable;

/**
 * TaskActivity Data Transfer Object.
 *
 */
public final class TaskActivityItemDto implements Serializable {

	private final String mId;

	private final String mTaskTemplateId;

	private final String mSubmission;

	private final String mEndDate;

	private final String mStartDate;

	private Long mFormInstanceId;

	/**
	 * For reading collected data: sets the id, form instance id and submission.
	 */
	public static TaskActivityItemDto forReadCollectData(String id, Long formInstanceId, String submission) {
        return new TaskActivityItemDto(id, null, formInstanceId, submission, null, null);
    }

	/**
	 * Id and submission only; the form instance id stays null.
	 */
	public static TaskActivityItemDto forRead(String id, String submission) {
		return new TaskActivityItemDto(id, null, null, submission, null, null);
	}

	/**
	 * For a submission: sets the id, template id and form instance id, with no submission text or
	 * dates.
	 */
	public static TaskActivityItemDto forTaskActivitySubmission(String id, String taskTemplateId, Long formInstanceId) {
		return new TaskActivityItemDto(id, taskTemplateId, formInstanceId, null, null, null);
	}

	/**
	 * Sets the id, template id and the two date strings. The form instance id stays null until
	 * setFormInstanceId is called.
	 */
	public static TaskActivityItemDto forTaskStatus(String id, String taskTemplateId, String startDate, String endDate) {
        return new TaskActivityItemDto(id, taskTemplateId, null, null, startDate, endDate);
    }

	/**
	 * Parameter order differs from field order: form instance id comes before submission, and
	 * start date before end date.
	 */
	private TaskActivityItemDto(String id, String taskTemplateId, Long formInstanceId, String submission, String startDate, String endDate) {
		this.mId = id;
		this.mTaskTemplateId = taskTemplateId;
		this.mFormInstanceId = formInstanceId;
		this.mSubmission = submission;
		this.mEndDate = endDate;
		this.mStartDate = startDate;
	}

	public String getId() {
		return mId;
	}

	public String getTaskTemplateId() {
		return mTaskTemplateId;
	}

	public String getSubmission() {
		return mSubmission;
	}

	public Long getFormInstanceId() {
		return mFormInstanceId;
	}

	public String getEndDate() {
		return mEndDate;
	}

	public String getStartDate() {
		return mStartDate;
	}

	public void setFormInstanceId(Long aFormInstanceId) {
		this.mFormInstanceId = aFormInstanceId;
	}

}
