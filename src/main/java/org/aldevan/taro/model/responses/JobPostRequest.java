/*
 * Outgoing job submission: template, contact, dates, activity id, optional start and end
 * geolocations, and the task list. isJobCanBeSubmitted allows submission only when every task
 * allows it.
 */
package org.aldevan.taro.model.responses;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

import org.aldevan.taro.model.TaskPostRequest;

public class JobPostRequest {

    @SerializedName("tasks")
    private List<TaskPostRequest> mTasks = new ArrayList<>();

    @SerializedName("jobTemplate")
    private String mJobTemplate;

    @SerializedName("contact")
    private String mContact;

    @SerializedName("creationDate")
    private String mCreationDate;

    @SerializedName("startDate")
    private String mStartDate;

    @SerializedName("endDate")
    private String mEndDate;

    @SerializedName("startGeolocation")
    private String mStartGeolocation;

    /**
     * The JSON key is spelled "endGeoLocation", with a capital L, while the start key is
     * "startGeolocation".
     */
    @SerializedName("endGeoLocation")
    private String mEndGeoLocation;

    @SerializedName("jobActivityId")
    private String mJobActivityId;

    public JobPostRequest(String jobTemplate, String contact, String creationDate, String startDate, String endDate, String jobActivityId, List<TaskPostRequest> tasks) {
        mJobTemplate = jobTemplate;
        mContact = contact;
        mCreationDate = creationDate;
        mStartDate = startDate;
        mEndDate = endDate;
        mTasks = tasks;
        mJobActivityId = jobActivityId;
    }

    /**
     * Every field except the tasks is null here, and the geolocations are only ever set through
     * their setters.
     */
    public JobPostRequest(List<TaskPostRequest> tasks) {
        this(null, null, null, null, null, null, tasks);
    }

    public List<TaskPostRequest> getTasks() {
        return mTasks;
    }

    public void setStartGeolocation(String startGeolocation) {
        mStartGeolocation = startGeolocation;
    }

    public void setEndGeoLocation(String endGeoLocation) {
        mEndGeoLocation = endGeoLocation;
    }

    /**
     * Returns true for an empty task list. It stops at the first task that reports it cannot be
     * submitted: with tasks [ok, blocked, ok], it returns false after the second task.
     */
    public Boolean isJobCanBeSubmitted() {

        Boolean canJobBeSubmitted = true;
        for (TaskPostRequest task : this.getTasks()) {
            if (!task.isTaskCanBeSubmitted()) {
                canJobBeSubmitted = false;
                break;
            }
        }
        return canJobBeSubmitted;
    }


}
