/*
 * Converts a job with one task and a record request to JSON. It checks the keys used at each
 * level, that unset values are left out, and that record values keep their quote and comma.
 */
package org.aldevan.taro.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Arrays;
import java.util.Collections;

import org.aldevan.taro.dtos.TaskType;
import org.aldevan.taro.model.TaskPostRequest;
import org.aldevan.taro.model.requests.RequestInstance;
import org.aldevan.taro.model.responses.JobPostRequest;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class JSONBuilderTest {
    @Test
    public void aJobIsSentWithEachLevelsOwnKeysAndNoNullsOrTaskTypes() throws Exception {
        // The task has a null field and an end geolocation.
        TaskPostRequest form = new TaskPostRequest("SUB-1", "TT-001", TaskType.COLLECT_TASK, "s", "e", null, "0.0 0.0 0.0 0.0 0");
        // The contact is an empty string, unlike the null fields, so it is still sent.
        JobPostRequest job = new JobPostRequest("JT-001", "", "2024-05-01", "s", "e", "7", Collections.singletonList(form));
        // Only the end geolocation is set, so the start key must be absent.
        job.setEndGeoLocation("36.9 -0.4 0.0 5.0 1");

        JSONObject sent = JSONBuilder.convertToJsonArray(Collections.singletonList(job)).getJSONObject(0);

        // The empty contact is sent as "", which leaves the trailing bar.
        assertEquals("JT-001|7|", sent.getString("jobTemplate") + "|" + sent.getString("jobActivityId") + "|" + sent.getString("contact"));
        assertEquals("36.9 -0.4 0.0 5.0 1", sent.getString("endGeoLocation"));
        // The job level spells its keys with "GeoLocation", while the task level below uses
        // "Geolocation".
        assertFalse(sent.has("startGeolocation"));
        JSONObject task = sent.getJSONArray("tasks").getJSONObject(0);
        assertEquals("SUB-1|TT-001", task.getString("submissionID") + "|" + task.getString("taskTemplate"));
        assertEquals("0.0 0.0 0.0 0.0 0", task.getString("endGeolocation"));
        // The task type is not sent, and neither is the unset start geolocation.
        assertFalse(task.has("taskTemplateType") || task.has("startGeolocation"));
    }

    @Test
    public void recordRequestsQuoteTheirValues() throws Exception {
        // The record values hold a quote and a comma that must survive encoding.
        JSONObject sent = JSONBuilder.convertToJsonObject(new RequestInstance("Farmer__c", Arrays.asList("A\"1", "B,2")));

        assertEquals("Farmer__c", sent.getString("objectName"));
        // Compared with org.json's own encoding of the same list, so the escaping must match
        // exactly.
        assertEquals(new JSONArray(Arrays.asList("A\"1", "B,2")).toString(), sent.getJSONArray("records").toString());
    }
}
