/*
 * A single shared executor that queues Runnables and hands them one at a time to the AsyncTask
 * thread pool. Each queued wrapper starts the next task in a finally block. So a task that throws
 * still lets the queue move on, and at most one task runs at any time.
 */
package org.aldevan.taro.printing.async;

import android.annotation.TargetApi;
import android.os.AsyncTask;
import android.os.Build;

import java.util.ArrayDeque;
import java.util.Queue;
import java.util.concurrent.Executor;

/**
 * Runs submitted tasks one after another on the AsyncTask thread pool.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public final class PrintSerialExecutor implements Executor {
    public static final PrintSerialExecutor INSTANCE = new PrintSerialExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    private final Queue<Runnable> mTasks = new ArrayDeque<Runnable>();
    private final Executor mExecutor;
    /**
     * Holds the task now handed to the pool; null means idle, so the next execute starts work at
     * once.
     */
    private Runnable mActive;

    private PrintSerialExecutor(Executor executor) {
        mExecutor = executor;
    }

    @Override
    public synchronized void execute(final Runnable r) {
        mTasks.offer(new Runnable() {
            @Override
            public void run() {
                try {
                    r.run();
                } finally {
                    scheduleNext();
                }
            }
        });
        // While a task is active, the new one just waits; the running wrapper's finally block will
        // pick it up.
        if (mActive == null) {
            scheduleNext();
        }
    }

    /**
     * Synchronized because it is called both by submitting threads and by pool threads finishing a
     * task.
     */
    protected synchronized void scheduleNext() {
        // When the queue is empty, poll returns null and resets mActive to null, marking the
        // executor idle.
        if ((mActive = mTasks.poll()) != null) mExecutor.execute(mActive);
    }
}
