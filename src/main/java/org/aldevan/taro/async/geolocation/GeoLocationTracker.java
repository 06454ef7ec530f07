package org.aldevan.taro.async.geolocation;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.aldevan.taro.application.Taro;
import org.aldevan.taro.databases.TaroDBOpenHelper;
import org.syterio.taro.commons.application.logs.TaroLoggerManager;

/**
 * Class for tracking device's location
 *
 */
public class GeoLocationTracker implements LocationListener {

    private static final String TAG = GeoLocationTracker.class.getName();

    private LocationManager mLocationManager;
    private Location mLastKnownLocation;
    private String mLocationProvider;
    private boolean mGPSOn;
    private boolean mNetworkOn;
    private LinkedList<GeoLocationDBHelper> mQueue;
    private ArrayList<GeoLocationWaiter> mGeoLocationWaiters;
    private Timer mTimer;
    private int mLocationAccuracy;
    private int mLocationUpdatesInterval;
    private int mWaitForLocationTime;
    private boolean mTracking;
    private boolean mDontTrack;

    public GeoLocationTracker(Context context) {
        mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        mQueue = new LinkedList<GeoLocationDBHelper>();
        SharedPreferences prefs = Taro.getInstance().getTaroSharedPreferences();
        mLocationAccuracy = prefs.getInt("gpsAccuracy", 20);
        mLocationUpdatesInterval = prefs.getInt("gpsUpdatesInterval", 900000);
        mWaitForLocationTime = prefs.getInt("waitForGpsTime", 30000);
        checkForLocationProviders();
        // Passive listener kept for the tracker's lifetime: it only refreshes the last known
        // location at the configured interval and distance, and never saves to the database.
        mLocationManager.requestLocationUpdates(mLocationProvider, mLocationUpdatesInterval, mLocationAccuracy, new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                mLastKnownLocation = location;
                TaroLoggerManager.getLogger().logAction(TAG, "Received new location point. Saving it as new last known location.");
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
                //NOP
            }

            @Override
            public void onProviderEnabled(String provider) {
                //NOP
            }

            @Override
            public void onProviderDisabled(String provider) {
                //NOP
            }
        });
        mTimer = new Timer();
        // An empty Location stands in when the provider has no fix, so later saves write its zero
        // values rather than failing on null.
        mLastKnownLocation = mLocationManager.getLastKnownLocation(mLocationProvider) == null ? new Location("") : mLocationManager.getLastKnownLocation(mLocationProvider);
        mGeoLocationWaiters = new ArrayList<GeoLocationWaiter>();
    }

    /**
     * Allow register a GeoLocationWaiter
     *
     * @param geoLocationWaiter {@link org.aldevan.taro.async.geolocation.GeoLocationWaiter}
     */
    public void registerWaiter(GeoLocationWaiter geoLocationWaiter) {
        synchronized (mGeoLocationWaiters) {
            mGeoLocationWaiters.add(geoLocationWaiter);
        }
    }

    /**
     * Method which checks system for location providers
     */
    public final void checkForLocationProviders() {
        // Only enabled providers are returned, so a provider disabled since the last check counts as off.
        mGPSOn = false;
        mNetworkOn = false;
        List<String> providers = mLocationManager.getProviders(true);
        for (String provider : providers) {
            if (provider.equalsIgnoreCase(LocationManager.GPS_PROVIDER)) {
                mGPSOn = true;
            }
            if (provider.equalsIgnoreCase(LocationManager.NETWORK_PROVIDER)) {
                mNetworkOn = true;
            }
        }
        //prefer gps
        mLocationProvider = mGPSOn ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
    }

    /**
     * Method which checks whether location providers are enabled or not
     *
     * @return true if provider available otherwise false
     */
    public boolean isLocationProviderEnabled() {
        return mGPSOn || mNetworkOn;
    }

    public boolean isDontTrack() {
        return mDontTrack;
    }

    public void setDontTrack(boolean dontTrack) {
        mDontTrack = dontTrack;
    }

    /**
     * @{inheritDoc}
     */
    @Override
    public void onLocationChanged(Location location) {
        mLastKnownLocation = location;
        TaroLoggerManager.getLogger().logAction(TAG, "Received new location point");
        // A fix arriving while requests are queued ends tracking at once, so each queued row
        // receives this first fix whatever its accuracy.
        if (!mQueue.isEmpty()) {
            TaroLoggerManager.getLogger().logAction(TAG, "Queue is not empty. Saving location to database");
            stopTrackingLocation();
        }
    }

    /**
     * @{inheritDoc}
     */
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        //NOP
    }

    /**
     * @{inheritDoc}
     */
    @Override
    public void onProviderEnabled(String provider) {
        //NOP
    }

    /**
     * @{inheritDoc}
     */
    @Override
    public void onProviderDisabled(String provider) {
        //NOP
    }

    /**
     * Method which tracks location when there aren't unknown last known location.
     *
     * @param uri          content provider Uri
     * @param where        column in database
     * @param selectionArg value for a column which shuld be updated
     * @param whereTo      updating column
     */
    public void setLocationToDatabaseWhenLocationIsReady(Uri uri, String where, String[] selectionArg, String whereTo) {
        // Built before the try so the catch can still write an empty location for this request
        // when tracking cannot start.
        GeoLocationDBHelper geoLocationDBHelper = new GeoLocationDBHelper(uri, where, selectionArg, whereTo);
        try {
            if (!mTracking) {
                startTrackingLocation();
            }
            // Equality compares Uri, where clause, arguments and column, so a repeated request for
            // the same row is queued only once.
            if (!mQueue.contains(geoLocationDBHelper)) {
                mQueue.add(geoLocationDBHelper);
                TaroLoggerManager.getLogger().logAction(TAG, "Adding save location to DB request.");
            }
        } catch (IllegalStateException e) {
            // With no provider enabled the row is written immediately with an empty location
            // instead of being queued.
            saveLocationToDB(new Location(""), geoLocationDBHelper);
        }
    }

    /**
     * Method cleans up in the end of tracking process
     */
    public void clearDBSaveRequests() {
        // Replaces the queue before stopping, so pending requests are dropped without being
        // written.
        mQueue = new LinkedList<GeoLocationDBHelper>();
        stopTrackingLocation();
    }

    /**
     * Method which checks whether is waiting for location or not
     *
     * @return true if tracking otherwise false
     */
    public boolean isWaitingForLocation() {
        return mTracking;
    }

    /**
     * method which starts tracking location
     */
    private void startTrackingLocation() {
        checkForLocationProviders();
        if (mGPSOn || mNetworkOn)
        {
            // Schedules a timeout that ends tracking and saves the last known location if no fix
            // arrives in time.
            mTimer.schedule(new TimerTaskHelper(), mWaitForLocationTime);
            // A minimum time of 0 asks for fixes as often as the provider delivers them; the
            // distance filter still uses the accuracy preference.
            mLocationManager.requestLocationUpdates(mLocationProvider, 0, mLocationAccuracy, this);
            TaroLoggerManager.getLogger().logAction(TAG, "Started tracking location");
            mTracking = true;
        } else {
            // Thrown before mTracking is set, so the tracker stays idle and the caller handles the
            // failure.
            throw new IllegalStateException("Location providers aren't enabled. Can not track location.");
        }
    }

    /**
     * method which stops tracking location and saves last known location to database
     */
    private synchronized void stopTrackingLocation() {
        // Removes only this object's active listener; the passive one registered in the
        // constructor keeps running.
        mLocationManager.removeUpdates(this);
        if (mLastKnownLocation != null && !mQueue.isEmpty()) {
            for (int i = 0; i < mQueue.size(); i++) {
                saveLocationToDB(mLastKnownLocation, i);
            }
            mQueue.clear();
        }
        // Waiters are woken even when nothing was saved, such as on a timeout with an empty queue.
        notifyWaiters();
        mTracking = false;
        TaroLoggerManager.getLogger().logAction(TAG, "Stopped tracking location");

        // A cancelled Timer cannot schedule again, so a fresh one is needed for the next tracking
        // run.
        mTimer.cancel();
        mTimer = new Timer();
    }

    /**
     * method which helps to notify all {@link GeoLocationWaiter} instances when no more unknown last known location.
     */
    private void notifyWaiters() {
        TaroLoggerManager.getLogger().logAction(TAG, "Notifying watchers");
        List<GeoLocationWaiter> waiters;
        synchronized (mGeoLocationWaiters) {
            waiters = new ArrayList<GeoLocationWaiter>(mGeoLocationWaiters);
            mGeoLocationWaiters.clear();
        }
        for (GeoLocationWaiter locationWaiter : waiters) {
            // notifyAll must be called while holding the waiter's monitor, the same object
            // GeoLocationDelayer waits on.
            synchronized (locationWaiter) {
                locationWaiter.notifyAll();
            }
        }
    }

    /**
     * method which saves a new location point to database
     *
     * @param location    location point
     * @param requestIndex db location
     */
    private void saveLocationToDB(Location location, int requestIndex) {
        saveLocationToDB(location, mQueue.get(requestIndex));
    }

    /**
     * method which saves a new location point to database
     *
     * @param location        location point
     * @param databaseHelper  db location
     */
    private void saveLocationToDB(Location location, GeoLocationDBHelper databaseHelper) {
        ContentValues contentValues = new ContentValues();
        contentValues.put(databaseHelper.whereTo, getLocationString(location));
        TaroLoggerManager.getLogger().logAction(TAG, "Saving location.");
        TaroDBOpenHelper.getInstance().getJobTemplatesSQLiteHelper().update(databaseHelper.contentUri, contentValues, databaseHelper.where, databaseHelper.whereArgs);
    }

    /**
     * Method which returns location string
     *
     * @param location location
     * @return location string
     */
    private String getLocationString(Location location) {
        // Space-separated longitude, latitude, altitude, accuracy and fix time, for example "36.8
        // -1.2 1650.0 12.0 1400000000000".
        String loc = String.format("%s %s %s %s %s", location.getLongitude()
                , location.getLatitude()
                , location.getAltitude()
                , location.getAccuracy()
                , location.getTime());
        return loc;
    }

    /**
     * Helper Class to save a location point or cancel location tracking
     */
    private final class TimerTaskHelper extends TimerTask {

        @Override
        public void run() {
            TaroLoggerManager.getLogger().logAction(TAG, "Waiting for providing location cancelled. Saving last known location to database.");
            stopTrackingLocation();
        }
    }

    /**
     * Helper class for working with database
     */
    private final class GeoLocationDBHelper {
        private final Uri contentUri;
        private final String where;
        private final String[] whereArgs;
        private final String whereTo;

        private GeoLocationDBHelper(Uri contentUri, String where, String[] whereArgs, String whereTo) {
            this.contentUri = contentUri;
            this.where = where;
            // A copy keeps later changes to the caller's array from altering equality or the hash
            // of a queued entry.
            this.whereArgs = whereArgs.clone();
            this.whereTo = whereTo;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            GeoLocationDBHelper that = (GeoLocationDBHelper) o;

            if (!contentUri.equals(that.contentUri)) return false;
            if (!where.equals(that.where)) return false;
            if (!Arrays.equals(whereArgs, that.whereArgs)) return false;
            return whereTo.equals(that.whereTo);

        }

        @Override
        public int hashCode() {
            int result = contentUri.hashCode();
            result = 31 * result + where.hashCode();
            result = 31 * result + Arrays.hashCode(whereArgs);
            result = 31 * result + whereTo.hashCode();
            return result;
        }
    }
}
