/*
 * Holds one task shown as a list row: its id, position, kind, job, form and object references,
 * instructions and form details, plus a mutable progress status and a last-task flag. Instances
 * come only from the nested Builder, whose build() passes itself to the protected constructor.
 * That constructor copies the builder's values, sets the status to NOT_STARTED and creates a fresh
 * TaskObservable. Callers then change the status through markAsCompleted or setProgressStatus and
 * read it back through the is… checks. Equality and hashing rest on the id alone.
 */
package org.aldevan.taro.dtos;

import java.io.Serializable;
import java.util.Observable;

import org.aldevan.taro.model.TaskProgressStatus;

public class TaskItemDto extends TaroListViewItemDto implements Serializable {

    private String mId;
    private Integer mPosition;
    private String mJobId;
    private TaskType mType;
    private String mFormId;
    private String mObjectId;
    private String mInstructions;
    private Integer mFormVersion;
    private String mFormTitle;
    private TaskProgressStatus mProgressStatus;
    /**
     * Each task has its own observable, created in the constructor; to notify, callers must call
     * setChanged before notifyObservers.
     */
    private TaskObservable mTaskObservable;
    /**
     * Only ever set to true, by markAsLastTask; nothing in this class clears it.
     */
    private boolean isLast;

    public String getId() {
        return mId;
    }

    @Override
    public String toString() {
        // Uses the name held by the superclass, which the constructor passes in from the Builder.
        return getName();
    }

    public Integer getPosition() {
        return mPosition;
    }

    public TaskType getType() {
        return mType;
    }

    public String getFormId() {
        return mFormId;
    }

    public void setFormId(String formId) {
        this.mFormId = formId;
    }

    public String getObjectId() {
        return mObjectId;
    }

    public String getJobId() {
        return mJobId;
    }

    public TaskObservable getTaskObservable() {
        return mTaskObservable;
    }

    /**
     * Returns a boxed Boolean that is never null here: equals on the constant gives false when the
     * status is null.
     */
    public Boolean isCompleted() {
        return TaskProgressStatus.COMPLETED.equals(mProgressStatus);
    }

    public void markAsCompleted() {
        mProgressStatus = TaskProgressStatus.COMPLETED;
    }

    public void markAsLastTask() {
        isLast = true;
    }

    /**
     * @return true if this task was marked as the last task
     */
    public boolean isLast() {
        return isLast;
    }

    public boolean isInProgress() {
        return TaskProgressStatus.IN_PROGRESS.equals(mProgressStatus);
    }

    public boolean isNotStarted() {
        // Identity comparison is enough for enum constants, and a null status gives false.
        return mProgressStatus == TaskProgressStatus.NOT_STARTED;
    }

    public TaskProgressStatus getProgressStatus() {
        return mProgressStatus;
    }

    public void setProgressStatus(TaskProgressStatus progressStatus) {
        this.mProgressStatus = progressStatus;
    }

    public boolean isViewDataTask() {
        return TaskType.VIEW_DATA_TASK.equals(mType);
    }

    public boolean isCollectTask() {
        return TaskType.COLLECT_TASK.equals(mType);
    }

    public boolean isResourceTask() {
        return TaskType.RESOURCE_TASK.equals(mType);
    }

    public String getInstructions() {
        return mInstructions;
    }

    public Integer getFormVersion() {
        return mFormVersion;
    }

    public String getFormTitle() {
        return mFormTitle;
    }

    public boolean isCollectDataAndHasFormId() {
        // A blank form id counts as absent: for a collect task with form id "  ", trim() leaves
        // length 0, so this returns false.
        return isCollectTask() && mFormId != null && mFormId.trim().length() > 0;
    }

    public static class Builder {

        private String mName;
        private String mId;
        private Integer mPosition;
        private TaskType mType;
        private String mFormId;
        private String mObjectId;
        private String mJobId;
        private String mInstructions;
        private Integer mFormVersion;
        private String mFormTitle;

        public Builder() {
        }

        /**
         * The no-arg constructor leaves all five of these null; equals and hashCode call methods
         * on the id, so a built task needs a non-null id before it is compared or hashed.
         */
        public Builder(String name, String id, Integer position, TaskType type, String jobId) {
            mName = name;
            mId = id;
            mPosition = position;
            mType = type;
            mJobId = jobId;
        }

        public Builder formId(String formId) {
            mFormId = formId;
            return this;
        }

        public Builder objectId(String objectId) {
            mObjectId = objectId;
            return this;
        }

        public Builder instructions(String instructions) {
            mInstructions = instructions;
            return this;
        }

        public Builder formVersion(Integer formVersion) {
            mFormVersion = formVersion;
            return this;
        }

        public Builder formTitle(String formTitle) {
            mFormTitle = formTitle;
            return this;
        }

        public TaskItemDto build() {
            return new TaskItemDto(this);
        }
    }

    protected TaskItemDto(Builder builder) {
        super(builder.mName, Item.ARROW_FLAG);
        this.mId = builder.mId;
        this.mPosition = builder.mPosition;
        this.mType = builder.mType;
        this.mFormId = builder.mFormId;
        this.mObjectId = builder.mObjectId;
        this.mJobId = builder.mJobId;
        this.mInstructions = builder.mInstructions;
        this.mFormVersion = builder.mFormVersion;
        this.mFormTitle = builder.mFormTitle;
        mTaskObservable = new TaskObservable();
        // The status always starts at NOT_STARTED, because the Builder has no status field to
        // copy.
        mProgressStatus = TaskProgressStatus.NOT_STARTED;
    }

    @Override
    public boolean equals(Object o) {
        // True only when the other object has exactly this class and an equal id; status, position
        // and the other fields are ignored, so one task seen with two different statuses still
        // compares equal.
        return this == o || !(o == null || getClass() != o.getClass()) && mId.equals(((TaskItemDto) o).mId);
    }

    @Override
    public int hashCode() {
        return mId.hashCode();
    }

    /**
     * Observable that exposes setChanged so callers can trigger notifications.
     */
    public class TaskObservable extends Observable implements Serializable {

        @Override
        public void notifyObservers() {
            super.notifyObservers();
        }

        /**
         * Made public so code outside this class can mark the observable changed;
         * Observable.notifyObservers does nothing unless this was called first, and it clears the
         * flag after notifying.
         */
        @Override
        public void setChanged() {
            super.setChanged();
        }
    }
}
