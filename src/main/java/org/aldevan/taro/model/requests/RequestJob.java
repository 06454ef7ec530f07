/*
 * Gson payload describing a job template, its status, and the task templates with their form id
 * and version.
 */
package org.aldevan.taro.model.requests;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class RequestJob {

    public RequestJob(String jobTemplateId, String status, List<RequestJob.TaskInfo> taskTemplates) {
        this.mJobTemplateId = jobTemplateId;
        this.mStatus = status;
        this.mTaskTemplates = taskTemplates;
    }

    @SerializedName("jobTemplateId")
    private String mJobTemplateId;

    @SerializedName("status")
    private String mStatus;

    @SerializedName("taskTemplates")
    private List<TaskInfo> mTaskTemplates;

    /**
     * Nested static class, so instances can be built without an enclosing RequestJob.
     */
    public static class TaskInfo {

        public TaskInfo(String taskTemplateId, String formId, Integer formVersion) {
            this.mTaskTemplateId = taskTemplateId;
            this.mFormId = formId;
            this.mFormVersion = formVersion;
        }

        @SerializedName("taskTemplateId")
        private String mTaskTemplateId;

        @SerializedName("formId")
        private String mFormId;

        /**
         * Boxed Integer so the version can be null, and Gson leaves null fields out by default
         * when serializing.
         */
        @SerializedName("formVersion")
        private Integer mFormVersion;
    }
}
