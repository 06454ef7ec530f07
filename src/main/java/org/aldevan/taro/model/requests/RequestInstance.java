/*
 * Gson payload that names an object type and carries a list of record strings for it.
 */
package org.aldevan.taro.model.requests;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class RequestInstance {

    @SerializedName("objectName")
    private String mObjectName;

    /**
     * The initializer is replaced by the constructor, so this field holds whatever list the caller
     * passes, null included.
     */
    @SerializedName("records")
    private List<String> mRecords = new ArrayList<>();

    public RequestInstance(String objectName, List<String> records){
        this.mObjectName = objectName;
        // Keeps the caller's list reference, so later changes on either side are shared.
        this.mRecords = records;
    }

    public String getObjectName() {
        return mObjectName;
    }

    public void setObjectName(String objectName) {
        this.mObjectName = objectName;
    }

    public List<String> getRecords() {
        return mRecords;
    }

    public void setRecords(List<String> records) {
        this.mRecords = records;
    }
}
