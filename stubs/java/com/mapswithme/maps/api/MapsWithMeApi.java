// Stand-in for the map app's API class com.mapswithme.maps.api.MapsWithMeApi: builds an ACTION_VIEW
// intent with a geo: URI of the first point and all points as extras, and starts the map app.
// When no installed app handles the intent, nothing is started (the callers, click handlers,
// expect the call to return normally).
package com.mapswithme.maps.api;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

public final class MapsWithMeApi {

    private static final String EXTRA_TITLE = "title";
    private static final String EXTRA_LATITUDES = "latitudes";
    private static final String EXTRA_LONGITUDES = "longitudes";
    private static final String EXTRA_NAMES = "names";

    private MapsWithMeApi() {
    }

    public static void showPointOnMap(Activity caller, double lat, double lon, String name) {
        showPointsOnMap(caller, name, new MWMPoint(lat, lon, name));
    }

    public static void showPointsOnMap(Activity caller, String title, MWMPoint... points) {
        double[] latitudes = new double[points.length];
        double[] longitudes = new double[points.length];
        String[] names = new String[points.length];
        for (int i = 0; i < points.length; i++) {
            latitudes[i] = points[i].getLat();
            longitudes[i] = points[i].getLon();
            names[i] = points[i].getName();
        }
        String position = points.length > 0 ? latitudes[0] + "," + longitudes[0] : "0,0";
        String label = points.length > 0 && names[0] != null ? "(" + Uri.encode(names[0]) + ")" : "";
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:" + position + "?q=" + position + label))
                .putExtra(EXTRA_TITLE, title)
                .putExtra(EXTRA_LATITUDES, latitudes)
                .putExtra(EXTRA_LONGITUDES, longitudes)
                .putExtra(EXTRA_NAMES, names);
        if (intent.resolveActivity(caller.getPackageManager()) == null) {
            Log.w("MapsWithMeApi", "No map app installed to show " + points.length + " point(s)");
            return;
        }
        caller.startActivity(intent);
    }
}
