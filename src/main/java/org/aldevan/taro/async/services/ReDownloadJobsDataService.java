/*
 * Re-downloads the user's job data off the main thread and turns the worker's messages into local
 * broadcasts, saved sync results and, when no activity is bound, notifications. A worker thread
 * started for each command either launches ReDownloadJobsDataThread or reports that there is no
 * connection and stops; the download thread then answers through SyncHandler.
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
import org.aldevan.taro.async.threads.ReDownloadJobsDataThread;
import org.aldevan.taro.bundle.ProcessResultBundle;
import org.aldevan.taro.exceptions.TaroExceptionHandler;

/**
 * {@link Service} used to re-download all jobs data from this user jobs.
 */
public class ReDownloadJobsDataService extends NetConnectionService<ReDownloadJobsDataThread> {

	private static final String SERVICE_UNBOUNDED_RAISING_NOTIFICATION = "Service unbounded. Raising notification.";
	private static final String THERE_IS_NO_INTERNET_CONNECTION_SENDING_MESSAGE_RIGHT_NOW = "There is no internet connection. Sending message right now.";
	
	private SyncHandler mSyncHandler;
	
	{
		// The handler is created during construction, so it binds to that thread's Looper and
		// handleMessage runs there instead of on the download thread.
		mSyncHandler = new SyncHandler(this);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		mWorkerThread = new Thread() {
			
			@Override
			public void run() {
				mTaroThread = new ReDownloadJobsDataThread(new TaroExceptionHandler(Directory.getInstance().getStacktracesPath()), mSyncHandler);
				if(!isInternetConnectionAvailable()) {
					mLogger.logAction(mTag, THERE_IS_NO_INTERNET_CONNECTION_SENDING_MESSAGE_RIGHT_NOW);
					broadcastNoInternetConnectionMessage();
					// The download thread is created but never started here, so no handler message
					// follows.
					stopSelf();
				} else {
					mTaroThread.start();
				}
			}
		};
		mWorkerThread.start();
		// The base call sets the shared running flag and returns START_STICKY.
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Static, with a weak reference, so queued messages do not keep a destroyed service alive;
	 * once the service is collected, messages are dropped.
	 */
	private static class SyncHandler extends Handler {

		private final WeakReference<ReDownloadJobsDataService> mReDownloadJobsDataService;
		private ReDownloadJobsDataService reDownloadJobsDataService;

		public SyncHandler(ReDownloadJobsDataService reDownloadJobsDataService) {
			mReDownloadJobsDataService = new WeakReference<ReDownloadJobsDataService>(reDownloadJobsDataService);
		}

		@Override
		public void handleMessage(Message msg) {
			reDownloadJobsDataService = mReDownloadJobsDataService.get();
			if (reDownloadJobsDataService != null) {
				ProcessResultBundle syncResult = (ProcessResultBundle) msg.getData().getSerializable("threadResultKey");
				switch (msg.what) {
					case 9:
						reDownloadJobsDataService.broadcastMessage(msg);
						// Only an unbound service cancels older notifications and raises a new
						// one; a bound activity gets just the broadcast.
						if (reDownloadJobsDataService.unbounded()) {
							reDownloadJobsDataService.mLogger.logAction(reDownloadJobsDataService.mTag, SERVICE_UNBOUNDED_RAISING_NOTIFICATION);
							reDownloadJobsDataService.cancelNotifications();
							reDownloadJobsDataService.raiseAppUpdateIsRequiredNotification(syncResult);
						}
						reDownloadJobsDataService.mSyncResultDao.saveSyncResult(syncResult);
						reDownloadJobsDataService.stopSelf();
						// The flag is static in TaroService, so clearing it here also changes what
						// isInstanceCreated reports for every other TaroService subclass.
						sServiceRunning = false;
						break;
					case 10:
						reDownloadJobsDataService.broadcastMessage(msg);
						if (reDownloadJobsDataService.unbounded()) {
							reDownloadJobsDataService.mLogger.logAction(reDownloadJobsDataService.mTag, SERVICE_UNBOUNDED_RAISING_NOTIFICATION);
							reDownloadJobsDataService.cancelNotifications();
							reDownloadJobsDataService.raiseAppDowngradeIsRequiredNotification(syncResult);
						}
						reDownloadJobsDataService.mSyncResultDao.saveSyncResult(syncResult);
						reDownloadJobsDataService.stopSelf();
						sServiceRunning = false;
						break;
					case 7:
						// Unlike codes 9 and 10, the result is saved before the broadcast and no
						// notification is raised.
						reDownloadJobsDataService.mSyncResultDao.saveSyncResult(syncResult);
						reDownloadJobsDataService.broadcastMessage(msg);
						reDownloadJobsDataService.stopSelf();
						sServiceRunning = false;
						break;
					case 4:
						reDownloadJobsDataService.finalizeSync(syncResult);
						sServiceRunning = false;
						break;
					// Other codes are only rebroadcast; the service keeps running and the flag
					// stays set.
					default:
						reDownloadJobsDataService.broadcastMessage(msg);
						break;
				}
			}
		}
	}
	
	/**
	 * Ends a code 4 run. The result is marked re-downloaded before saving, so the stored record
	 * carries that mark, and it is then broadcast under the key the handler reads.
	 */
	private void finalizeSync(ProcessResultBundle data) {
		Bundle bundle = new Bundle();
		bundle.putSerializable("threadResultKey", data);
		data.setResultRedownloaded();
		mSyncResultDao.saveSyncResult(data);
		// TaroService picks the re-download broadcast action for this class through its instanceof
		// chain.
		broadcastMessage(4, bundle);
		if(unbounded()) {
			cancelNotifications();
			mLogger.logAction(mTag, SERVICE_UNBOUNDED_RAISING_NOTIFICATION);
			if(data.hasSyncErrors()) {
				raiseSyncFailedNotification(data);
			} else {
				raiseSyncSuccessNotification();
			}
		}
		stopSelf();
	}

	private void raiseSyncSuccessNotification() {
		Notification notification = getNotification(getString(R.string.notification_sync_process_ended));
		// 80001 is both the PendingIntent request code and the notification id, so a later success
		// notification replaces this one.
		PendingIntent intentBack = getLastSyncResultIntent(80001);
		notification.setLatestEventInfo(getApplicationContext(), getString(R.string.notification_sync_process_ended), getString(R.string.notification_sync_process_ended_success), intentBack);
		mManager.notify(80001, notification);
	}
}
