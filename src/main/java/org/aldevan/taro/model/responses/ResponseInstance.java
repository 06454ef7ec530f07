/*
 * Holds one object's downloaded data as Gson fills it: the object name, the ids listed under
 * "deletedInstances", and the records.
 */
package org.aldevan.taro.model.responses;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The records of one object downloaded from the server, and the ids of its records to delete.
 */
public class ResponseInstance {

    @Expose
    private String objectName;

    @Expose
    @SerializedName("deletedInstances")
    private List<String> delete = new ArrayList<String>();

    @Expose
    private List<ResponseInstanceRecord> records = new ArrayList<ResponseInstanceRecord>();

    public String getObjectName() {
        return objectName;
    }

    /**
     * Returns the live list, so changes made by the caller alter this instance.
     */
    public List<String> getDelete() {
        return delete;
    }

    /**
     * One map of field values per record, each with the record's "Id".
     */
    public List<HashMap<String, String>> getRecords() {
        // Builds a fresh list on each call, in record order, so adding to it or removing from it
        // leaves records unchanged.
        List<HashMap<String, String>> recordsValues = new ArrayList<HashMap<String, String>>();
        for (ResponseInstanceRecord record : records) {
            recordsValues.add(record.getFieldValues());
        }
        return recordsValues;
    }
}
