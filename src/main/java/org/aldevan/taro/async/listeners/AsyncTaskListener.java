package org.aldevan.taro.async.listeners;

/**
 * Interface for callbacks from asynctask
 *
 */
public interface AsyncTaskListener {

    /**
     * Method which should be overriden if classes need to be informed about ending an async task
     * @param result results
     */
    public abstract void onTaskCompleted(Object... result);
}
