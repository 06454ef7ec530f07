/*
 * Redacts a logged job-post request body. It parses the body as a JSON array of
 * RedactedResponseClasses.JobPostRequest objects and serializes that list back with JsonUtils, so
 * the output carries only what those classes declare.
 */
package org.aldevan.taro.application.logs;

import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;

import org.aldevan.taro.utilities.JsonUtils;

public final class JsonStringRedactor {
    private static final String ERROR = "Log cannot be redacted.";

    private JsonStringRedactor() {
    }

    public static String redactJobPostRequest(final String jobPostRequestBody) {
        // Preset to the placeholder, so a body that fails to parse yields ERROR instead of the raw
        // text.
        String result = ERROR;

        try {
            TypeToken<List<RedactedResponseClasses.JobPostRequest>> jobActivitiesRequestListTypeToken = new TypeToken<List<RedactedResponseClasses.JobPostRequest>>() {
            };
            Type jobActivitiesRequestListType = jobActivitiesRequestListTypeToken.getType();
            List<RedactedResponseClasses.JobPostRequest> jobPostRequestBodyRedacted = (List<RedactedResponseClasses.JobPostRequest>) JsonUtils.getObj(jobPostRequestBody,
                    jobActivitiesRequestListType);
            result = JsonUtils.objToJson(jobPostRequestBodyRedacted);
        } catch (JsonParseException e) {

        }
        return result;
    }
}
