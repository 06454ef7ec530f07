/*
 * Default hook for the enable-logs dialog: it ignores both arguments and always returns true.
 */
package org.aldevan.taro.logs;

import org.aldevan.taro.activities.DashboardActivity;

public class EnableLogsDialogHandler implements EnableLogsDialogInterface {

	@Override
	public boolean handleEnableLogsDialog(boolean logsRecordingAlreadyChecked,
			DashboardActivity dashboardActivity) {
		return true;
	}
}
