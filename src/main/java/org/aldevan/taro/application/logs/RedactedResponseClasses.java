/*
 * Declares the reduced shapes that logged JSON is mapped onto for redaction. Gson fills and writes
 * the private fields by reflection, so each field's name, or its SerializedName, is the JSON key
 * it keeps. Nested types such as TaskPostRequest and TaskTemplate fix which parts of child objects
 * survive.
 */
package org.aldevan.taro.application.logs;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

import org.aldevan.taro.model.Metadata;

public class RedactedResponseClasses {

    private static class TaskPostRequest {
        private String submissionID;
        private String taskTemplate;
        private String startDate;
        private String endDate;

    }

    private static class TaskTemplate {
        private String taskTemplateId;
        private String formId;
        private String resourceId;

    }


    private static class JobTemplate {
        private String jobTemplateId;
        private List<TaskTemplate> taskTemplates = new ArrayList<TaskTemplate>();

    }


    private static class ResponseInstanceRecord {
        private String instanceId;
    }

    private static class ResponseInstance {
        private String objectName;
        /**
         * Maps the JSON key deletedInstances onto this field; renaming the field alone does not
         * change the key.
         */
        @SerializedName("deletedInstances")
        private List<String> delete = new ArrayList<String>();
        private List<ResponseInstanceRecord> records;
    }

    static class JobPostRequest {
        private String creationDate;
        private String jobActivityId;
        private String startDate;
        private String endDate;
        private String jobTemplate;
        /**
         * Initialized so that a request without a tasks key keeps an empty list instead of null.
         */
        private List<TaskPostRequest> tasks = new ArrayList<TaskPostRequest>();
        private String contact;

    }

    static class JobGetResponse {
        private String timeStamp;
        @SerializedName("metaData")
        private List<Metadata> metadata = new ArrayList<Metadata>();
        private List<ResponseInstance> instances = new ArrayList<ResponseInstance>();
        private List<JobTemplate> jobTemplates = new ArrayList<JobTemplate>();
        private List<String> removedObjects = new ArrayList<String>();

    }

}
