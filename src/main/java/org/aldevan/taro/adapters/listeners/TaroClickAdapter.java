/*
 * Throttles repeated clicks by comparing time stamps. A click passes only if two gaps are both
 * large enough: more than 400 ms since the last click stored in the shared Taro instance, from any
 * view, and more than this adapter's minimum interval since the last click on the same view. Each
 * check stores the current time in both places, so the stamps move forward whether the click
 * passes or not.
 */
package org.aldevan.taro.adapters.listeners;

import android.os.SystemClock;
import android.view.View;

import java.util.WeakHashMap;

import org.aldevan.taro.application.Taro;

abstract class TaroClickAdapter {

    private static final Long DEFAULT_MINIMUM_INTERVAL = 1500l;
    private static final Long MINIMUM_GENERAL_CLICK_INTERVAL = 400l;//in ms
    private final Long minimumInterval;

    /**
     * The keys are weak, so a view can still be garbage-collected while it is in this map.
     */
    private WeakHashMap<View,Long> lastClickMap;
    private Taro taro;
    
    protected TaroClickAdapter() {
    	this(DEFAULT_MINIMUM_INTERVAL);
    }

    protected TaroClickAdapter(Long minimumClickInterval) {
        this.minimumInterval = minimumClickInterval;
        this.lastClickMap = new WeakHashMap<View, Long>();
        this.taro = Taro.getInstance();
    }

    protected boolean canBeClickPerformed(View clickedView) {
        final Long previousClickTimeStamp = lastClickMap.get(clickedView);
        final Long currentTimestamp = SystemClock.uptimeMillis();
        final Long lastClickTimeStamp = taro.getLastClickTimeStamp();
        
        // Both stamps are written before the result is known, so a burst of rejected taps keeps
        // restarting the wait.
        lastClickMap.put(clickedView, currentTimestamp);
        taro.setLastClickTimeStamp(currentTimestamp);
        // With the default 1500 ms, a view tapped at 9000 ms and again at 10000 ms gives a gap of
        // 1000, which is not above 1500, so the click is rejected. A view's first click skips the
        // per-view check.
        return isInGeneralIntervalTimeSpace(currentTimestamp, lastClickTimeStamp) && (previousClickTimeStamp == null || isInMinimumIntervalTimeSpace(currentTimestamp, previousClickTimeStamp));
    }
    
    /**
     * The comparison is strict: a gap exactly equal to the interval fails.
     */
    private boolean isInIntervalTimeSpace(Long currentTimeStamp, Long lastTimeStamp, Long interval) {
        return (currentTimeStamp - lastTimeStamp) > interval;
    }

    private boolean isInMinimumIntervalTimeSpace(Long currentTimeStamp, Long lastTimeStamp) {
        return isInIntervalTimeSpace(currentTimeStamp, lastTimeStamp, minimumInterval);
    }
    
    private boolean isInGeneralIntervalTimeSpace(Long currentTimeStamp, Long lastClickTimeStamp) {
    	return isInIntervalTimeSpace(currentTimeStamp, lastClickTimeStamp, MINIMUM_GENERAL_CLICK_INTERVAL);
    }
}
