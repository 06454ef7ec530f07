/*
 * Pairs a task activity id with a submission id, both stored as given and fixed after
 * construction.
 */
package org.aldevan.taro.dtos;

public class SubmissionItemDto {

	private final String mTaskActivityId;
	
	private final String mSubmissionId;

	public SubmissionItemDto(String aTaskActivityId, String aSubmissionId) {
		this.mTaskActivityId = aTaskActivityId;
		this.mSubmissionId = aSubmissionId;
	}

	public String getSubmissionId() {
		return mSubmissionId;
	}

	public String getTaskActivityId() {
		return mTaskActivityId;
	}

}
