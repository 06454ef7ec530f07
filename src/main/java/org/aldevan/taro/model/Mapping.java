/*
 * Holds one field-to-question mapping. objectId, field and question are only read here, while
 * taskId alone can be set afterwards.
 */
package org.aldevan.taro.model;

/**
 * A record field mapped to a form question of a task template; the task id is set after download.
 */
public class Mapping {

    private String objectId;
    private String field;
    private String question;
    private String taskId;

    public String getObjectId() {
        return objectId;
    }

    public String getField() {
        return field;
    }

    public String getQuestion() {
        return question;
    }

    public String getTaskId() {
        return taskId;
    }

    /**
     * The only setter; it is used to add the task id after the other values.
     */
    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }
}
