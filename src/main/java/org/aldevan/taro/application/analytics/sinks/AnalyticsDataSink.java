package org.aldevan.taro.application.analytics.sinks;

import android.util.SparseArray;

import com.google.android.gms.analytics.Tracker;

import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

import org.aldevan.taro.application.Taro;
import org.aldevan.taro.application.analytics.TrackerManager;
import org.aldevan.taro.application.analytics.UserIdObfuscator;
import org.aldevan.taro.dao.AuthDetailsDAO;
import org.syterio.taro.commons.application.logs.TaroLoggerManager;

/**
 * Base class for all the different types of analytics sinks.
 *
 * Provides access to all the necessary common properties to use in order to send data to Google Analytics.
 *
 * @param <T> Type of data being sent through this type of sink
 */
public abstract class AnalyticsDataSink<T> {
    protected final SparseArray<String> mSharedCustomDimensions = new SparseArray<>();
    protected final Map<String, String> mSharedParams = new HashMap<>();
    protected final AuthDetailsDAO mAuthDetailsDAO;
    protected final Tracker mTracker;
    protected final T mData;
    protected final UserIdObfuscator mUserIdObfuscator = new UserIdObfuscator();

    protected AnalyticsDataSink(final Tracker tracker, final AuthDetailsDAO authDetailsDAO, final T data) {
        this.mTracker = tracker;
        this.mAuthDetailsDAO = authDetailsDAO;
        this.mData = data;

        // Runs inside the constructor, so the shared maps are filled before any subclass
        // constructor copies them into its hit builder.
        setSharedData();
    }

    protected AnalyticsDataSink(final T data) {
        // Falls back to the app tracker and the Taro instance as the source of organization and
        // user details.
        this(TrackerManager.getTracker(TrackerManager.TrackerName.APP_TRACKER), Taro.getInstance(), data);
    }

    private void setSharedData() {
        mSharedCustomDimensions.put(TrackerManager.CustomDimension.ORGANIZATION.getIndex(),
                mAuthDetailsDAO.getOrganizationName());

        try {
            // Only a hashed form of the user id is sent as "&uid".
            mSharedParams.put(TrackerManager.USER_ID, mUserIdObfuscator.getHashedUserId(mAuthDetailsDAO.getUserId_2()));
        } catch (NoSuchAlgorithmException e) {
            TaroLoggerManager.getLogger().logException(UserIdObfuscator.class.getSimpleName(), e);
            mSharedParams.put(TrackerManager.CLIENT_ID, TrackerManager.getTracker(TrackerManager.TrackerName.APP_TRACKER).get(TrackerManager.CLIENT_ID));
        }
    }

    /**
     * Flushes/empties the various data blocks pushed to this sink to google analytics.
     */
    public abstract void flush();
}
