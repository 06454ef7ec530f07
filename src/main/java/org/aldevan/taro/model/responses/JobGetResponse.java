/*
 * Response to a job download: timestamp, metadata, instances, job templates, removed object ids
 * and the current user's details. Fields marked Expose are read when Gson is set to honour that
 * annotation. The list getters never return null, and the user getters fall back to an empty
 * string.
 */
package org.aldevan.taro.model.responses;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.aldevan.taro.model.JobTemplate;
import org.aldevan.taro.model.Metadata;

public class JobGetResponse {


    @Expose
    private String timeStamp;

    /**
     * Has no Expose annotation, so a Gson instance that only includes exposed fields leaves it
     * null.
     */
    private User user;

    @Expose
    @SerializedName("metaData")
    private List<Metadata> metadata = new ArrayList<Metadata>();

    @Expose
    private List<ResponseInstance> instances = new ArrayList<ResponseInstance>();

    @Expose
    private List<JobTemplate> jobTemplates = new ArrayList<JobTemplate>();

    @Expose
    private List<String> removedObjects = new ArrayList<>();

    public String getUserLastName() {
        // Returns "" when the user block or its last name is missing.
        return user != null && user.lastName != null ? user.lastName : "";
    }

    public String getOrganizationName() {
        return user != null && user.organizationName != null ? user.organizationName : "";
    }

    public String getTimeStamp() {
        return timeStamp;
    }

    public List<Metadata> getMetadata() {
        // A null list yields a fresh empty list that is not stored, so items added to it are lost.
        return metadata == null ? new ArrayList<Metadata>() : metadata;
    }

    public List<ResponseInstance> getInstances() {
        return instances == null ? new ArrayList<ResponseInstance>() : instances;
    }

    public List<JobTemplate> getJobTemplates() {
        return jobTemplates == null ? new ArrayList<JobTemplate>() : jobTemplates;
    }

    public List<String> getRemovedObjects() {
        return removedObjects == null ? new ArrayList<String>() : removedObjects;
    }

    public class User implements Serializable {

        private String lastName;

        private String organizationName;
    }
}
