package org.aldevan.taro.async.services;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;

import org.aldevan.taro.async.LocalBinder;
import org.aldevan.taro.async.threads.TaroThread;
import org.aldevan.taro.exceptions.TaroException;
import org.syterio.taro.commons.application.logs.Logger;
import org.syterio.taro.commons.application.logs.TaroLoggerManager;

/**
 * Abstract class to represent a {@link Service} that must have it's execution
 * done on a worker thread and also must provide a basic interface with the
 * {@link Activity} components of the application.
 * 
 * @param <T> {@link TaroThread} type
 */
public abstract class TaroService<T extends TaroThread> extends Service {
    /**
     * Read once, when the class loads.
     */
    protected static final String SDCARD_PATH = Environment.getExternalStorageDirectory().getPath();
    /**
     * Static flag to indicate if a service is running. This is not bullet-proof and should be used
     * with caution.
     */
    protected static boolean sServiceRunning;

    /**
     * {@link TaroThread} instance.
     */
    protected T mTaroThread;
    /**
     * {@link NotificationManager} instance used to show notifications.
     */
    protected NotificationManager mManager;
    /**
     * Worker thread that prepares and starts the {@link TaroThread}.
     */
    protected Thread mWorkerThread;
    /**
     * Flag to indicate the binding state of the service.
     */
    protected boolean mBound;
    /**
     * Instance binder for the service.
     */
    protected IBinder mLocalBinder;
    /**
     * {@link Logger} instance.
     */
    protected final Logger mLogger;
    /**
     * {@link String} instance defining this service tag name.
     */
    protected final String mTag;

    {
        // The binder, logger and tag are set in an initializer, so they are ready before onCreate.
        // The tag is the concrete subclass's simple name.
        mLocalBinder = new LocalBinder(this);
        mLogger = TaroLoggerManager.getLogger();
        mTag = getClass().getSimpleName();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        mLogger.logAction(mTag, "Service created.");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        sServiceRunning = true;
        mLogger.logAction(mTag, "Received start id " + startId + ": " + intent);
        // START_STICKY asks the system to recreate the service after it is killed. The restart may
        // deliver a null intent.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        sServiceRunning = false;
        mLogger.logAction(mTag, "Service destroyed.");
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // One boolean tracks binding, so a single unbind marks the service unbound even if other
        // clients remain.
        mBound = false;
        return super.onUnbind(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        mBound = true;
        return mLocalBinder;
    }

    /**
     * Cancels the service execution.
     */
    public void cancel() {
        onInterruptMessage();
    }

    /**
     * Return true if this service has not been bound to any {@link Activity}, else return
     * false.
     * @return true if unbounded
     */
    protected boolean unbounded() {
        return !mBound;
    }

    /**
     * Sends a broadcast message to all {@link BroadcastReceiver} catching the specified filter
     * action.
     * @param msg {@link Message} with data to be sent with the broadcast intent.
     */
    protected void broadcastMessage(Message msg) {
        broadcastMessage(msg.what, msg.getData());
    }

    /**
     * Sends a broadcast message to all {@link BroadcastReceiver} catching the specified filter
     * action.
     * @param messageCode {@link Integer} with the message code to be sent withing the intent.
     * @param data {@link Bundle} with more arbitrary data to be sent in the intent.
     */
    protected void broadcastMessage(int messageCode, Bundle data) {
        String intentAction;
        // The broadcast action comes from the concrete class. A new subclass must be added here,
        // or every broadcast throws TaroException.
        if(this instanceof SyncService) {
            intentAction = "org.aldevan.taro.intent.action.SYNC_BROADCAST";
        } else if(this instanceof LogoutService) {
            intentAction = "org.aldevan.taro.intent.action.LOGOUT_BROADCAST";
        } else if(this instanceof ReDownloadJobsDataService) {
            intentAction = "org.aldevan.taro.intent.action.RE_DOWNLOAD_JOBS_DATA_BROADCAST";
        } else {
            throw new TaroException("Unknown TaroService implementation class!");
        }
        Intent intent = new Intent(intentAction);
        intent.putExtra("broadcastMessageCode", messageCode);
        // The message code extra is added first, so a bundle entry named "broadcastMessageCode"
        // would override it.
        intent.putExtras(data);
        mLogger.logAction(mTag, "Sending broadcast with intent action " + intentAction + " and message code " + messageCode + ".");
        // The broadcast is local, so only receivers inside this app process get it.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
    
    /**
     * Checks if this service is running.
     * @return true if this service is running, else false
     */
    public boolean isBackgroundProcessRunning() {
    	// True while either the helper thread or the worker thread is alive. Between the helper
    	// ending and the worker starting, both may read as not alive.
    	return isWorkerProcessRunning() || isTaroThreadRunning();
    }
    
    /**
     * Checks if this {@link TaroService} associated {@link TaroThread} has been executed and
     * is running.
     * @return true if {@link TaroThread} is alive, false otherwise
     */
    protected boolean isTaroThreadRunning() {
    	return mTaroThread != null && mTaroThread.isAlive();
    }
    
    /**
     * Checks if this {@link TaroService} worker process has been executed and is running.
     * @return true if worker process is alive, false otherwise
     */
    protected boolean isWorkerProcessRunning() {
    	return mWorkerThread != null && mWorkerThread.isAlive();
    }

    /**
     * Checks if there is a running instance of this service.
     * @return true if service running, else false.
     */
	public static boolean isInstanceCreated() {
		// Reports the shared static flag, not whether this particular service class is running.
		return sServiceRunning;
	}

    /**
     * Sends an interrupt message to the running worker thread and interrupts
     * the thread.
     */
    protected void onInterruptMessage() {
        if (mTaroThread != null && mTaroThread.isAlive()) {
            // The user-interrupt flag is set before the interrupt, so the thread can tell
            // cancellation from other interruptions. Nothing happens when no thread is alive.
            mTaroThread.setSyncInterruptedByUser();
            mTaroThread.interrupt();
        }
    }
}
