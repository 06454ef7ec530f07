/*
 * Thread run after login: it checks for an app update first, then adds the operations from the
 * inherited buildOperationList and hands the combined list to the base class before start.
 */
package org.aldevan.taro.async.threads;

import android.os.Handler;

import java.util.ArrayList;
import java.util.List;

public class PostLoginSyncThread extends AbstractSyncThread {

	public PostLoginSyncThread(UncaughtExceptionHandler uncaughtExceptionHandler, Handler handler) {
		super(uncaughtExceptionHandler, handler);
		initOperationList();
	}

	private void initOperationList() {
		/* Initialize list of operations */
		List<OperationCallback> operations = new ArrayList<OperationCallback>();
		operations.add(buildAppUpdateCheckOperation());
		operations.addAll(this.buildOperationList());

		setOperationList(operations);
	}
}
