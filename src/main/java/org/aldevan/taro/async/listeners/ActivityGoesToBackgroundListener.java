package org.aldevan.taro.async.listeners;

/**
 * Interface for a callback which should be notified when current activity goes to backgound
 *
 */
public interface ActivityGoesToBackgroundListener {

    /**
     * Method which indicates whether an activity is in background or not
     * @return true if acyivity is in background otherwise false
     */
    boolean isActivityInBackground();
}
