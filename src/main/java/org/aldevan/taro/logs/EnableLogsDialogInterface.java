package org.aldevan.taro.logs;

import org.aldevan.taro.activities.DashboardActivity;

/**
 * Extension point for deciding whether the enable-logs dialog may be shown.
 */
public interface EnableLogsDialogInterface {

	/**
	 * Override this to set additional guards to when to show dialog asking
	 * user to enable recording logs.
	 */
	public boolean handleEnableLogsDialog(
			boolean logsRecordingAlreadyChecked,
			DashboardActivity dashboardActivity);

}
