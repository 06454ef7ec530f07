/*
 * Re-downloads job data from a cleared state. After an app update check it wipes stored forms, job
 * templates, scoring data, forms metadata and cascading select files. It then downloads jobs,
 * forms, scoring, forms metadata, cascading selects and media, in that order.
 */
package org.aldevan.taro.async.threads;

import android.os.Handler;

import java.util.ArrayList;
import java.util.List;

import org.aldevan.taro.application.Taro;
import org.aldevan.taro.dao.AppDataCleaner;
import org.aldevan.taro.dao.DefaultAppDataCleaner;

public class ReDownloadJobsDataThread extends AbstractSyncThread {

	public ReDownloadJobsDataThread(UncaughtExceptionHandler uncaughtExceptionHandler, Handler handler) {
		super(uncaughtExceptionHandler, handler);
		initOperationList();
	}

	private void initOperationList() {
		/* Initialize list of operations */
		List<OperationCallback> operations = new ArrayList<OperationCallback>();
		operations.add(buildAppUpdateCheckOperation());
		operations.add(buildDeleteUnusedFormsCurrentJobTemplatesAndScoringDataOperation());
		operations.add(buildDownloadJobsDataOperation());
		operations.add(buildDownloadFormsOperation());
		operations.add(buildScoringDownloadOperation());
		operations.add(buildDownloadFormsMetadataOperation());
		operations.add(buildDownloadCascadingSelectsOperation());
		operations.add(buildDownloadMediaOperation());

		setOperationList(operations);
	}

	private OperationCallback buildDeleteUnusedFormsCurrentJobTemplatesAndScoringDataOperation() {
		return new OperationCallback() {

			@Override
			public boolean operate() {
				// The cleanup runs before any download step, so the downloads refill stores that
				// are now empty. It returns true, so the chain continues.
				sendMessage(110);
				AppDataCleaner appDataCleaner = new DefaultAppDataCleaner();
				appDataCleaner.clearForms();
				appDataCleaner.cleanJobTemplatesData();
				appDataCleaner.cleanScoringData();
				appDataCleaner.cleanFormsMetadata();
				appDataCleaner.cleanCascadingSelectFiles();
				/* Clear the stored timestamp preference */
				Taro.getInstance().removePreferenceEntry("timestamp");
				return true;
			}

			// The cleanup is local and synchronous, so there is no connection to abort.
			@Override
			public void interrupt() {
				/* Do nothing */
			}
		};
	}

}
