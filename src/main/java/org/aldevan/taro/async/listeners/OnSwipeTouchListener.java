/*
 * Turns raw touch events into left and right swipe callbacks by passing every event to a
 * GestureDetector, whose fling report the inner listener tests. Subclasses override the two no-op
 * swipe methods, and vertical, short or slow flings are ignored.
 */
package org.aldevan.taro.async.listeners;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Touch listener that reports horizontal swipes; override onSwipeLeft and onSwipeRight.
 */
public class OnSwipeTouchListener implements View.OnTouchListener {

    /**
     * In pixels, compared with the horizontal distance between the fling's first and last events.
     */
    private static final int SWIPE_DISTANCE_THRESHOLD = 100;
    /**
     * In pixels per second, the unit GestureDetector uses for fling velocity.
     */
    private static final int SWIPE_VELOCITY_THRESHOLD = 100;

    private final GestureDetector mGestureDetector;

    public OnSwipeTouchListener(Context context) {
        mGestureDetector = new GestureDetector(context, new GestureListener());
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // Returning the detector's answer lets the view keep receiving the gesture after the down
        // event.
        return mGestureDetector.onTouchEvent(event);
    }

    public void onSwipeLeft() {
    }

    public void onSwipeRight() {
    }

    private final class GestureListener extends GestureDetector.SimpleOnGestureListener {

        /**
         * Consumes the touch, so that the rest of the gesture reaches the detector.
         */
        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            boolean handled = false;
            // The first event can be null, and then no swipe is reported.
            if (e1 != null) {
                float distanceX = e2.getX() - e1.getX();
                float distanceY = e2.getY() - e1.getY();
                // The move must be more horizontal than vertical and pass both thresholds. For
                // example, 150 right and 40 down at 300 per second calls onSwipeRight, while 80
                // right calls nothing.
                if (Math.abs(distanceX) > Math.abs(distanceY)
                        && Math.abs(distanceX) > SWIPE_DISTANCE_THRESHOLD
                        && Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD) {
                    if (distanceX > 0) {
                        onSwipeRight();
                    } else {
                        onSwipeLeft();
                    }
                    handled = true;
                }
            }
            return handled;
        }
    }
}
