/*
 * Blocks a worker thread while the app-wide geo location tracker is still tracking, so the thread
 * continues only after tracking ends or a timeout passes. The tracker wakes each registered waiter
 * by calling notifyAll on it when it stops tracking.
 */
package org.aldevan.taro.async.geolocation;

import org.aldevan.taro.application.Taro;
import org.aldevan.taro.async.threads.TaroThread;
import org.syterio.taro.commons.application.logs.Logger;
import org.syterio.taro.commons.application.logs.TaroLoggerManager;

/**
 * Class which delays thread's work until determines location is ready or cancelled.
 *
 */
public class GeoLocationDelayer implements GeoLocationWaiter, TaroThread.OperationCallback {

    private final Logger mLogger = TaroLoggerManager.getLogger();

    private final String mTag;

    public GeoLocationDelayer(String tag) {
        mTag = tag;
    }

    /**
     *  @{inheritDoc}
     */
    @Override
    public boolean operate() {
        // Returns true once waiting ends, whether the location arrived, the timeout passed or the
        // wait was interrupted.
        waitForLocationToEnd();
        return true;
    }

    /**
     *  @{inheritDoc}
     */
    @Override
    public void interrupt() {
        /*NOP*/
    }

    /**
     *  @{inheritDoc}
     */
    @Override
    public void waitForLocationToEnd() {
        GeoLocationTracker geoLocationTracker = Taro.getInstance().getGeoLocationTracker();
        if (geoLocationTracker.isWaitingForLocation()) {
            mLogger.logAction(mTag, "Waiting for geo location");
            geoLocationTracker.registerWaiter(this);
            synchronized (this) {
                try {
                    // Waits at most the waitForGpsTime preference in milliseconds, 60000 if unset;
                    // a notifyAll from the tracker ends the wait sooner.
                    wait(Taro.getInstance().getTaroSharedPreferences().getInt("waitForGpsTime", 60000));
                } catch (InterruptedException e) {
                    mLogger.logAction(mTag, "Waiting for location interrupted.");
                }
            }
        }
    }
}
