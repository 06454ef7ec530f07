/*
 * Holds one lazily created Google Analytics tracker per TrackerName behind a singleton. init must
 * run once before getTracker, and the first request for a name builds the tracker from the
 * ga_trackingId string resource and caches it for every later call. The enums pair each custom
 * dimension and metric with a fixed integer index exposed through getIndex.
 */
package org.aldevan.taro.application.analytics;

import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Logger;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;
import java.util.Map;

import org.aldevan.taro.R;
import org.syterio.taro.commons.exception.TaroIllegalStateException;

public final class TrackerManager {
    // Google Analytics parameter keys for User ID and Client ID
    public static final String USER_ID = "&uid";
    public static final String CLIENT_ID = "&cid";

    /**
     * Only the application context is stored, so the singleton does not hold on to the Context
     * passed to init.
     */
    private final Context mContext;
    /**
     * Controls whether the dry-run and log-level settings run when a tracker is created.
     */
    private final boolean mDeveloperMode;

    public enum TrackerName {
        APP_TRACKER // Tracker used only in this app.
    }

    public enum CustomDimension {
        ORGANIZATION(1), ERROR_CODE(2);

        private final int index;

        private CustomDimension(int index) {
            this.index = index;
        }

        public int getIndex() {
            return this.index;
        }
    }

    public enum CustomMetric {
        ERROR_OCCURRENCE(1), JOBS_SENT(2), JOBS_COMPLETED(3), FORMS_SENT(4), FORMS_COMPLETED(5),
        JOBS_EDITED(6), JOBS_DISCARDED(7);

        private final int index;

        private CustomMetric(int index) {
            this.index = index;
        }

        public int getIndex() {
            return this.index;
        }
    }

    /**
     * Set once by the first init call and never reset.
     */
    private static TrackerManager sInstance;
    private final Map<TrackerName, Tracker> mTrackers = new HashMap<>();

    private TrackerManager(Context context, boolean developerMode) {
        mContext = context.getApplicationContext();
        mDeveloperMode = developerMode;
    }

    /**
     * Initializes the singleton; must be called before
     * {@link #getTracker(org.aldevan.taro.application.analytics.TrackerManager.TrackerName)}.
     * Later calls have no effect.
     */
    public static void init(Context context, boolean developerMode) {
        if (sInstance == null) {
            sInstance = new TrackerManager(context, developerMode);
        }
    }

    /**
     * {@link #init(android.content.Context, boolean)} method must be called first
     *
     * @throws org.syterio.taro.commons.exception.TaroIllegalStateException if init was not called
     */
    synchronized public static Tracker getTracker(TrackerName trackerId) {
        if (sInstance == null) {
            throw new TaroIllegalStateException(
                    TrackerManager.class.getCanonicalName() + ".init() method must be called first");
        }
        return sInstance.getTrackerInstanceMethod(trackerId);
    }

    /**
     * Synchronized, with the static getTracker, so two threads cannot both create a tracker for
     * the same name.
     */
    synchronized private Tracker getTrackerInstanceMethod(TrackerName trackerId) {
        if (!mTrackers.containsKey(trackerId)) {

            GoogleAnalytics analytics = GoogleAnalytics.getInstance(mContext);
            String ga_trackingId = mContext.getString(R.string.ga_trackingId);
            Tracker t = null;
            // APP_TRACKER is the only name with a definition; any other name leaves t null.
            if (trackerId == TrackerName.APP_TRACKER) {
                t = analytics.newTracker(ga_trackingId);
            }

            // Runs on each tracker creation, not once per process; in developer mode the analytics
            // instance keeps its dry-run and logger settings as they were.
            if (!mDeveloperMode) {
                // disabling dry run mode
                analytics.setDryRun(false);

                // set displayed logs level to info
                analytics.getLogger().setLogLevel(Logger.LogLevel.INFO);
            }

            if (t == null) {
                // Nothing is cached before this throw, so a later call for the same name tries
                // again.
                throw new IllegalArgumentException("No tracker definition for " + trackerId);
            }
            mTrackers.put(trackerId, t);
        }
        return mTrackers.get(trackerId);
    }
}
