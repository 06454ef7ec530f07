/*
 * Task submission payload sent as JSON, one field per key named in its annotation. The template
 * type is kept only for the local check in isTaskCanBeSubmitted.
 */
package org.aldevan.taro.model;

import com.google.gson.annotations.SerializedName;

import org.aldevan.taro.dtos.TaskType;

public class TaskPostRequest {

    @SerializedName("submissionID")
    private String mSubmissionID;
    @SerializedName("taskTemplate")
    private String mTaskTemplate;
    /**
     * transient makes Gson skip this field, so it is never sent despite its serialized name.
     */
    @SerializedName("taskTemplateType")
    private transient TaskType mTaskTemplateType;
    @SerializedName("startDate")
    private String mStartDate;
    @SerializedName("endDate")
    private String mEndDate;
    @SerializedName("startGeolocation")
    private String mStartGeolocation;
    @SerializedName("endGeolocation")
    private String mEndGeolocation;

    public TaskPostRequest(
            String submissionId,
            String taskTemplate,
            TaskType taskTemplateType,
            String startDate,
            String endDate,
            String startGeolocation,
            String endGeolocation) {

        mSubmissionID = submissionId;
        mTaskTemplate = taskTemplate;
        mTaskTemplateType = taskTemplateType;
        mStartDate = startDate;
        mEndDate = endDate;
        mStartGeolocation = startGeolocation;
        mEndGeolocation = endGeolocation;
    }

    public Boolean isTaskCanBeSubmitted() {
        Boolean result = true;
        // The template type must be non-null, or equals throws. Only a collect task without a
        // submission id is refused; every other case returns true.
        if (mTaskTemplateType.equals(TaskType.COLLECT_TASK)  && mSubmissionID == null) {
            result = false;
        }
        return result;
    }
}
