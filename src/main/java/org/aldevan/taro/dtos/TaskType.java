/*
 * Maps each task kind to its string code and parses such a code back into a constant.
 */
package org.aldevan.taro.dtos;

public enum TaskType {
    VIEW_DATA_TASK("data-view"),
    COLLECT_TASK("form"),
    RESOURCE_TASK("resource");

    private String type;

    private TaskType(String type) {
        this.type = type;
    }

    @Override
    public String toString() {
        return type;
    }

    /**
     * Matching ignores case, so "FORM" gives COLLECT_TASK; an unknown code throws
     * IllegalArgumentException, and a null code throws from the equalsIgnoreCase call.
     */
    public static TaskType createTaskTypeFromStringType(String stringType) {
        TaskType taskType = null;
        for (TaskType type : TaskType.values()) {
            if (stringType.equalsIgnoreCase(type.type)) {
                taskType = type;
                break;
            }
        }
        if (taskType == null) throw new IllegalArgumentException();
        return taskType;
    }

}
