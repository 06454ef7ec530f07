// Stand-in for the map app's API class com.mapswithme.maps.api.MWMPoint: a named geographic point.
package com.mapswithme.maps.api;

public final class MWMPoint {

    private final double mLat;
    private final double mLon;
    private final String mName;

    public MWMPoint(double lat, double lon, String name) {
        mLat = lat;
        mLon = lon;
        mName = name;
    }

    public double getLat() {
        return mLat;
    }

    public double getLon() {
        return mLon;
    }

    public String getName() {
        return mName;
    }
}
