/*
 * Represents one job activity: its ids, contact, display name, three timestamps, an optional sync
 * time and a status that markAsCompleted can move to closed. Instances come from the Builder,
 * either directly or through the completed and inProgress factories. Those factories fix the
 * status and leave the sync time unset. Each instance creates its own observable, which callers
 * fetch with getSavingJobObservable to register observers and notify them.
 */
package org.aldevan.taro.dtos;

import java.io.Serializable;
import java.util.Observable;

import org.aldevan.taro.model.JobActivityStatus;

public class JobActivityItemDto implements Serializable {

	private String mId;

	private String mJobId;

	private String mContact;

	private String mVisibleName;

	private String mJobName;

	private Long mCreationDate;

	private Long mStartDate;

	private Long mEndDate;

	private Long mSyncTime;

	private JobActivityStatus mStatus;

	private JobActivityObservable mSavingJobObservable;

	/**
	 * Status is set to CLOSED and the sync time stays null, so getSyncTime reports 0 for such an
	 * item.
	 */
	public static JobActivityItemDto completed(String id, String jobId, String contact, String visibleName, String jobName, Long creationDate, Long startDate, Long endDate) {
		return new Builder(id, contact, visibleName)
		.setJob(jobId, jobName)
		.setDates(creationDate, startDate, endDate)
		.setStatus(JobActivityStatus.CLOSED)
		.build();
	}

	public static JobActivityItemDto inProgress(String id, String jobId, String contact, String visibleName, String jobName, Long creationDate, Long startDate, Long endDate) {
		return new Builder(id, contact, visibleName)
		.setJob(jobId, jobName)
		.setDates(creationDate, startDate, endDate)
		.setStatus(JobActivityStatus.IN_PROGRESS)
		.build();
	}

	/**
	 * The observable is created here, not taken from the builder, so items built from one builder
	 * do not share observers.
	 */
	public JobActivityItemDto(Builder builder) {
		this.mId = builder.mId;
		this.mJobId = builder.mJobId;
		this.mContact = builder.mContact;
		this.mVisibleName = builder.mVisibleName;
		this.mJobName = builder.mJobName;
		this.mCreationDate = builder.mCreationDate;
		this.mStartDate = builder.mStartDate;
		this.mEndDate = builder.mEndDate;
		this.mStatus = builder.mStatus;
		this.mSavingJobObservable = new JobActivityObservable();
		this.mSyncTime = builder.mSyncTime;
	}

	public String getId() {
		return mId;
	}

	public String getJobId() {
		return mJobId;
	}

	public String getContact() {
		return mContact;
	}

	public String getVisibleName() {
		// With no visible name, this joins contact, job id and id with single spaces. For example,
		// contact "c1", job "j2" and id "a3" give "c1 j2 a3"; a null part shows as "null".
		return mVisibleName == null || mVisibleName.isEmpty() ? mContact + " " + mJobId + " " + mId  : mVisibleName;
	}

	public void setVisibleName(String aVisibleName) {
		// A blank or whitespace-only name is replaced by the job name. A non-blank name is stored
		// untrimmed. The argument must not be null, since trim is called on it.
		if (aVisibleName.trim().isEmpty()) {
			mVisibleName = getJobName();
		} else {
			mVisibleName = aVisibleName;
		}
	}

	public Long getCreationDate() {
		return this.mCreationDate;
	}

	public Long getStartDate() {
		return this.mStartDate;
	}

	public Long getEndDate() {
		return this.mEndDate;
	}

	public String getStatus() {
		// Returns the status's string value, so the builder must have been given a status.
		return this.mStatus.getValue();
	}

	/**
	 * Picks the latest stage present, treating null and 0 as absent: the end date if set, else the
	 * start date, else the creation date. For example, creation 50, start 100, end 0 gives 100;
	 * creation 50, start 0, end 200 gives 200.
	 */
	public Long getSavedDate() {
		boolean noStartDate = mStartDate == null || mStartDate == 0;
		boolean noEndDate = mEndDate == null || mEndDate == 0;
		Long savedDate = mEndDate;
		if (noStartDate && noEndDate) {
			savedDate = mCreationDate;
		} else if (noEndDate) {
			savedDate = mStartDate;
		}
		return savedDate;
	}

	public String getJobName() {
		return this.mJobName;
	}

	public void markAsCompleted() {
		this.mStatus = JobActivityStatus.CLOSED;
	}

	public boolean isCompleted() {
		return JobActivityStatus.CLOSED.equals(mStatus);
	}

	public boolean isSynced() {
		return JobActivityStatus.SYNCED.equals(mStatus);
	}

	public boolean isStarted() {
		return JobActivityStatus.IN_PROGRESS.equals(mStatus);
	}

	public boolean isNotStartedYet() {
		return JobActivityStatus.NOT_STARTED.equals(mStatus);
	}

	public Long getSyncTime() {
		// An unset sync time reads as 0, so callers can compare values without a null check.
		return mSyncTime == null? 0L : mSyncTime;
	}

	/**
	 * Makes setChanged public, where Observable declares it protected, so outside code can mark a
	 * change before calling notifyObservers. Observable notifies observers only after setChanged,
	 * and this notifyObservers simply delegates.
	 */
	public class JobActivityObservable extends Observable implements Serializable {

		@Override
		public void notifyObservers() {
			super.notifyObservers();
		}

		@Override
		public void setChanged() {
			super.setChanged();
		}

	}

	public JobActivityObservable getSavingJobObservable() {
		return mSavingJobObservable;
	}

	public static class Builder {

		private String mId;

		private String mJobId;

		private String mContact;

		private String mVisibleName;

		private String mJobName;

		private Long mCreationDate;

		private Long mStartDate;

		private Long mEndDate;

		private JobActivityStatus mStatus;

		private Long mSyncTime;

		public Builder(String id, String contact, String visibleName) {
			this.mId = id;
			this.mContact = contact;
			this.mVisibleName = visibleName;
		}

		public Builder setDates(Long creationDate, Long startDate, Long endDate) {
			this.mCreationDate = creationDate;
			this.mStartDate = startDate;
			this.mEndDate = endDate;
			return this;
		}

		/**
		 * Same as the three-argument form, but also sets the sync time; setSyncTime can set that
		 * value on its own.
		 */
		public Builder setDates(Long creationDate, Long startDate, Long endDate, Long syncTime) {
			this.mCreationDate = creationDate;
			this.mStartDate = startDate;
			this.mEndDate = endDate;
			this.mSyncTime = syncTime;
			return this;
		}

		public Builder setJob(String jobId, String jobName) {
			this.mJobId = jobId;
			this.mJobName = jobName;
			return this;
		}

		public Builder setStatus(JobActivityStatus status) {
			this.mStatus = status;
			return this;
		}

		public Builder setSyncTime(Long syncTime) {
			this.mSyncTime = syncTime;
			return this;
		}

		public JobActivityItemDto build() {
			return new JobActivityItemDto(this);
		}

	}

}
