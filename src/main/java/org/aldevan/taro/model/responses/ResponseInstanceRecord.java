/*
 * One downloaded record: an instance id and a list of field name-value pairs, which getFieldValues
 * flattens into a map keyed by field name.
 */
package org.aldevan.taro.model.responses;

import com.google.gson.annotations.Expose;

import java.util.HashMap;
import java.util.List;

import org.aldevan.taro.model.FieldValueObject;

public class ResponseInstanceRecord {

    @Expose
    private String instanceId;

    /**
     * Has no Expose annotation, unlike instanceId.
     */
    private List<FieldValueObject> fieldValues;

    public String getInstanceId() {
        return instanceId;
    }

    public void setInstanceId(String instanceId) {
        this.instanceId = instanceId;
    }

    /**
     * Builds a new map on every call. When a field name repeats, the later value wins.
     */
    public HashMap<String, String> getFieldValues() {
        HashMap<String, String> mapValues = new HashMap<String, String>();
        for (FieldValueObject object : fieldValues) {
            mapValues.put(object.getFieldName(), object.getFieldValue());
        }
        // "Id" is written last, so it overwrites any field value also named "Id".
        mapValues.put("Id", instanceId);
        return mapValues;
    }

    public void setFieldValues(List<FieldValueObject> fieldValues) {
        this.fieldValues = fieldValues;
    }
}
