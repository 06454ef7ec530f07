// Stand-in for Google Analytics (com.google.android.gms.analytics.GoogleAnalytics): a plain
// stand-in that hands out trackers which send nothing.
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {

    private static GoogleAnalytics sInstance;

    /** Nothing is logged. */
    private final Logger mLogger = new Logger() {
        @Override
        public void setLogLevel(int level) {
        }
    };

    private GoogleAnalytics() {
    }

    /**
     * The context is ignored; the library uses it to set up hit dispatch.
     */
    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new GoogleAnalytics();
        }
        return sInstance;
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker(trackingId);
    }

    /** Nothing is sent, dry run or not. */
    public void setDryRun(boolean dryRun) {
    }

    public Logger getLogger() {
        return mLogger;
    }
}
