/*
 * Job activity states, each carrying the display text that toString and getStatusFromString use.
 */
package org.aldevan.taro.model;

public enum JobActivityStatus {
	NOT_STARTED("Not Started"),
	IN_PROGRESS("In Progress"),
	CLOSED("Closed"),
	SYNCED("Synced");

	private String value;

	private JobActivityStatus(String value) {
		this.value = value;
	}

	public static JobActivityStatus getStatusFromString(String status) {
		// Matching is exact and case-sensitive on the display text: "In Progress" gives
		// IN_PROGRESS, but "IN_PROGRESS" or null gives null.
		JobActivityStatus result = null;
		for (JobActivityStatus jobActivityStatus : JobActivityStatus.values()) {
			if (jobActivityStatus.value.equals(status)) {
				result = jobActivityStatus;
				break;
			}
		}

		return result;
	}

	public String getValue() {
		return value;
	}

	@Override
	public String toString() {
		return value;
	}
}
