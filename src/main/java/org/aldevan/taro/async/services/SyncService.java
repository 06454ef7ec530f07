/*
 * Runs the sync process on a SyncThread, started from a worker thread for each command, and relays
 * the thread's messages as local broadcasts, saved results and, for an unbound service,
 * notifications. Codes 9, 10, 7 and 4 end the run by saving the result and stopping the service;
 * any other code is only rebroadcast.
 */
package org.aldevan.taro.async.services;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

import org.aldevan.taro.R;
import org.aldevan.taro.application.Directory;
import org.aldevan.taro.async.threads.SyncThread;
import org.aldevan.taro.bundle.ProcessResultBundle;
import org.aldevan.taro.exceptions.TaroExceptionHandler;

/**
 * {@link Service} used to execute sync methods.
 */
public class SyncService extends NetConnectionService<SyncThread> {

	private static final String SERVICE_UNBOUNDED_RAISING_NOTIFICATION = "Service unbounded. Raising notification.";
	private static final String THERE_IS_NO_INTERNET_CONNECTION_SENDING_MESSAGE_RIGHT_NOW = "There is no internet connection. Sending message right now.";
	
	private SyncHandler mSyncHandler;
	
	{
		// The handler is tied to the Looper of the thread constructing the service, so result
		// handling never runs on SyncThread itself.
		mSyncHandler = new SyncHandler(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		mWorkerThread = new Thread() {
			@Override
			public void run() {
				mTaroThread = new SyncThread(new TaroExceptionHandler(Directory.getInstance().getStacktracesPath()), mSyncHandler);
				// Checked off the main thread; without a connection the sync thread is never
				// started and the service stops.
				if(!isInternetConnectionAvailable()) {
					mLogger.logAction(mTag, THERE_IS_NO_INTERNET_CONNECTION_SENDING_MESSAGE_RIGHT_NOW);
					broadcastNoInternetConnectionMessage();
					stopSelf();
				} else {
					mTaroThread.start();
				}
			}
		};
		mWorkerThread.start();
		// Runs right after the worker starts; the base class marks the service running and
		// requests START_STICKY.
		return super.onStartCommand(intent, flags, startId);
	}

	private static class SyncHandler extends Handler {

		/**
		 * Held weakly so a pending message cannot pin the service; handleMessage does nothing once
		 * the reference is cleared.
		 */
		private final WeakReference<SyncService> mSyncService;
		private SyncService syncService;

		public SyncHandler(SyncService service) {
			mSyncService = new WeakReference<SyncService>(service);
		}

		@Override
		public void handleMessage(Message msg) {
			syncService = mSyncService.get();
			if (syncService != null) {
				// Read once up front because each terminal branch saves or finalizes this result;
				// other codes ignore it.
				ProcessResultBundle syncResult = (ProcessResultBundle) msg.getData().getSerializable("threadResultKey");
				switch (msg.what) {
					case 9:
						syncService.broadcastMessage(msg);
						if (syncService.unbounded()) {
							syncService.mLogger.logAction(syncService.mTag, SERVICE_UNBOUNDED_RAISING_NOTIFICATION);
							// Existing notifications are cleared first, so only the
							// update-required one remains for an unbound service.
							syncService.cancelNotifications();
							syncService.raiseAppUpdateIsRequiredNotification(syncResult);
						}
						syncService.mSyncResultDao.saveSyncResult(syncResult);
						syncService.stopSelf();
						sServiceRunning = false;
						break;
					case 10:
						syncService.broadcastMessage(msg);
						if (syncService.unbounded()) {
							syncService.mLogger.logAction(syncService.mTag, SERVICE_UNBOUNDED_RAISING_NOTIFICATION);
							syncService.cancelNotifications();
							syncService.raiseAppDowngradeIsRequiredNotification(syncResult);
						}
						syncService.mSyncResultDao.saveSyncResult(syncResult);
						syncService.stopSelf();
						// sServiceRunning belongs to TaroService, so resetting it here is visible
						// to the other service subclasses too.
						sServiceRunning = false;
						break;
					case 7:
						syncService.mSyncResultDao.saveSyncResult(syncResult);
						syncService.broadcastMessage(msg);
						syncService.stopSelf();
						sServiceRunning = false;
						break;
					case 4:
						// finalizeSync already calls stopSelf, so only the running flag is reset
						// here.
						syncService.finalizeSync(syncResult);
						sServiceRunning = false;
						break;
					default:
						syncService.broadcastMessage(msg);
						break;
				}
			}
		}
	}

	/**
	 * Unlike ReDownloadJobsDataService.finalizeSync, the result is saved unchanged. When the
	 * service is unbound, hasSyncErrors decides between the failure and success notification
	 * before the service stops.
	 */
	private void finalizeSync(ProcessResultBundle data) {
		Bundle bundle = new Bundle();
		bundle.putSerializable("threadResultKey", data);
		mSyncResultDao.saveSyncResult(data);
		// Code 4 is broadcast on the sync action that TaroService selects for SyncService.
		broadcastMessage(4, bundle);
		if (unbounded()) {
			cancelNotifications();
			mLogger.logAction(mTag, SERVICE_UNBOUNDED_RAISING_NOTIFICATION);
			if (data.hasSyncErrors()) {
				raiseSyncFailedNotification(data);
			} else {
				raiseSyncSuccessNotification();
			}
		}
		stopSelf();
	}

	private void raiseSyncSuccessNotification() {
		Notification notification = getNotification(getString(R.string.notification_sync_process_ended));
		PendingIntent intentBack = getLastSyncResultIntent(80001);
		notification.setLatestEventInfo(getApplicationContext(), getString(R.string.notification_sync_process_ended), getString(R.string.notification_sync_process_ended_success), intentBack);
		// Notifying with id 80001 replaces any earlier notification posted under that id.
		mManager.notify(80001, notification);
	}
}
