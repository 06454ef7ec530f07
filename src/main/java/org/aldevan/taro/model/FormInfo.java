/*
 * Immutable form details built through a Builder that requires version and title; the job name is
 * optional and stays null unless set.
 */
package org.aldevan.taro.model;

public final class FormInfo {
	private final int mFormVersion;
	private final String mFormTitle;
	private final String mJobName;

	public int getFormVersion() {
		return mFormVersion;
	}

	public String getFormTitle() {
		return mFormTitle;
	}

	public String getJobName() {
		return mJobName;
	}

	private FormInfo(Builder builder) {
		this.mFormVersion = builder.mFormVersion;
		this.mFormTitle = builder.mFormTitle;
		this.mJobName = builder.mJobName;
	}

	public static class Builder {
		private final int mFormVersion;
		private final String mFormTitle;
		private String mJobName;

		public Builder(int formVersion, String formTitle) {
			mFormVersion = formVersion;
			mFormTitle = formTitle;
		}

		/**
		 * Returns the same builder so calls can be chained before build.
		 */
		public Builder jobName(String jobName) {
			mJobName = jobName;
			return this;
		}

		public FormInfo build() {
			return new FormInfo(this);
		}
	}
}
