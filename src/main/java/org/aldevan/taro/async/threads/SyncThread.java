/*
 * Full sync thread: it lists completed forms, checks for an app update, waits for geolocation,
 * uploads, runs the inherited operation list, and then lists completed forms again, so the listing
 * runs both before and after the data exchange.
 */
package org.aldevan.taro.async.threads;

import android.os.Handler;

import java.util.ArrayList;
import java.util.List;

public class SyncThread extends AbstractSyncThread {

	public SyncThread(UncaughtExceptionHandler uncaughtExceptionHandler, Handler handler) {
		super(uncaughtExceptionHandler, handler);
		initOperationList();
	}

	private void initOperationList() {
		/* Initialize list of operations */
		List<OperationCallback> operations = new ArrayList<OperationCallback>();
		operations.add(buildListCompletedFormsOperation());
		operations.add(buildAppUpdateCheckOperation());
		operations.add(buildWaitForGeoLocationOperation());
		operations.add(buildUploadOperation());
		operations.addAll(this.buildOperationList());
		operations.add(buildListCompletedFormsOperation());

		setOperationList(operations);
	}

}
