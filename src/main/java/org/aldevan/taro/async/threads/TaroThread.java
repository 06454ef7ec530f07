/*
 * Base for background threads that run an ordered collection of operations and report the outcome
 * to a UI Handler. A subclass must call setOperationList before start, or start throws. run then
 * calls each operation's operate in turn until one returns false, the list ends or interrupt is
 * called. interrupt forwards to the operation now running unless the thread is atomic. The final
 * message code depends on the interrupt flag and on flags in the ProcessResultBundle, which is
 * sent with the message.
 */
package org.aldevan.taro.async.threads;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.Iterator;

import org.aldevan.taro.application.Taro;
import org.aldevan.taro.bundle.ProcessResultBundle;
import org.syterio.taro.commons.application.logs.Logger;
import org.syterio.taro.commons.application.logs.TaroLoggerManager;

public abstract class TaroThread extends Thread {

	/**
	 * Simple name of the concrete subclass, e.g. SyncThread, used as the log tag and as the thread
	 * name suffix.
	 */
	protected final String mTag = this.getClass().getSimpleName();
	protected final Logger mLogger = TaroLoggerManager.getLogger();
	/**
	 * Held weakly so the thread does not keep the handler alive; once it is collected, messages
	 * are dropped and logged.
	 */
	protected WeakReference<Handler> mHandler;
	protected ProcessResultBundle mProcessResultBundle;
	private OperationCallback mCurrentOperation;
	private boolean mInterrupted;
	private boolean mAtomic;
	private Collection<OperationCallback> mOperationList;

	public TaroThread(UncaughtExceptionHandler uncaughtExceptionHandler, Handler handler) {
		mHandler = new WeakReference<Handler>(handler);
		mProcessResultBundle = new ProcessResultBundle();
		setUncaughtExceptionHandler(uncaughtExceptionHandler);
		setName();
	}

	public void setOperationList(Collection<OperationCallback> operationList) {
		mOperationList = operationList;
	}

	public final void setAtomicThread(boolean atomicThread) {
		mAtomic = atomicThread;
	}

	@Override
	public final synchronized void start() {
		if (mOperationList == null) {
			throw new IllegalStateException("Operation list has not been set!.");
		}
		mLogger.logAction(mTag, "Starting thread: " + getName());
		Taro.getInstance().setLastSyncStartTime();
		super.start();
	}

	@Override
	public final void run() {
		// Guards against run being called directly on the main thread instead of through start.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			throw new IllegalStateException("Method called from main thread!");
		}

		Iterator<OperationCallback> iterator = mOperationList.iterator();
		// The first next() runs before any hasNext() check, so the list must hold at least one
		// operation. The interrupt flag is tested before operate, so the operation fetched after
		// an interrupt is not run.
		do {
			mCurrentOperation = iterator.next();
		} while (!mInterrupted && mCurrentOperation.operate() && iterator.hasNext());
		mLogger.logAction(mTag, "Thread has finished");
		if (mInterrupted) {
			sendInterruptedThreadFinishMessage();
		} else {
			sendThreadFinishedMessage();
		}
	}

	@Override
	public final synchronized void interrupt() {
		// An atomic thread ignores interrupts. Thread.interrupt is not called, so stopping relies
		// on the flag and on the current operation's own interrupt.
		if (!mAtomic) {
			mLogger.logAction(mTag, "Interrupting thread");
			if (mCurrentOperation != null) {
				mCurrentOperation.interrupt();
			}
			mInterrupted = true;
			mProcessResultBundle.setSyncInterrupted();
		}
	}

	public void setSyncInterruptedByUser() {
		mProcessResultBundle.setSyncInterruptedByUser();
	}

	private void sendThreadFinishedMessage() {
		Message message = new Message();
		message.what = 4;
		Bundle bundle = new Bundle();
		bundle.putSerializable("threadResultKey", mProcessResultBundle);
		message.setData(bundle);
		sendMessage(message);
	}

	private void sendInterruptedThreadFinishMessage() {
		Message message = new Message();
		// Update-available is checked before downgrade-required; if neither is set, code 7 is
		// sent.
		if (mProcessResultBundle.isAppUpdateAvailable()) {
			message.what = 9;
		} else if (mProcessResultBundle.isAppDowngradeRequired()) {
			message.what = 10;
		} else {
			message.what = 7;
		}
		Bundle bundle = new Bundle();
		bundle.putSerializable("threadResultKey", mProcessResultBundle);
		message.setData(bundle);
		sendMessage(message);
	}

	private void setName() {
		// Example: a default name Thread-5 becomes Thread-5 LogoutThread.
		setName(super.getName() + " " + mTag);
	}

	protected void sendMessage(Message message) {
		Handler handler = mHandler.get();
		if (handler != null) {
			handler.sendMessage(message);
		} else {
			mLogger.logAction(mTag, "Service probably ceased to exists. Can not communicate with UI.");
		}
	}

	protected void sendMessage(int messageCode) {
		// Reuses a pooled Message when one is available, and falls back to a new one.
		Message message = Message.obtain();
		if (message == null) {
			message = new Message();
		}
		message.what = messageCode;
		sendMessage(message);
	}

	public interface OperationCallback {
		boolean operate();

		void interrupt();
	}
}
