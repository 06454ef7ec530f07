/*
 * Per-job upload results returned after posting jobs: activity id, success flag and any errors.
 */
package org.aldevan.taro.model.responses;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import org.aldevan.taro.model.errors.Error;

public class JobPostResponse {

    /**
     * Null when the payload has no "jobs" key.
     */
    private List<JobActivityUploadResult> jobs;

    public List<JobActivityUploadResult> getJobs() {
        return jobs;
    }

    public class JobActivityUploadResult {

        private String jobActivityId;

        private boolean success;

        /**
         * The singular JSON key "error" maps to a list of errors.
         */
        @SerializedName("error")
        private List<Error> errors;

        public String getJobActivityId() {
            return jobActivityId;
        }

        public boolean isSuccess() {
            return success;
        }

        public List<Error> getErrors() {
            return errors;
        }
    }
}
