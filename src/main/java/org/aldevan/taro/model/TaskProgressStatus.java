/*
 * Task progress states, each with a fixed integer code.
 */
package org.aldevan.taro.model;

public enum TaskProgressStatus {
	COMPLETED(0), IN_PROGRESS(1), NOT_STARTED(2);

	private int code;
	TaskProgressStatus(int code) {this.code = code;}

	public int getCode() {
		return code;
	}
}
