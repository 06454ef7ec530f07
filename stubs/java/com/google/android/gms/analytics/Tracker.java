// Stand-in for Google Analytics' com.google.android.gms.analytics.Tracker: keeps its parameters
// (tracking id "&tid", a client id "&cid" made for this process) and sends no hit anywhere.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class Tracker {

    private final Map<String, String> mParams = new HashMap<>();

    Tracker(String trackingId) {
        mParams.put("&tid", trackingId);
        // The id is random per tracker, while the library keeps one client id across launches.
        mParams.put("&cid", UUID.randomUUID().toString());
    }

    public String get(String key) {
        return mParams.get(key);
    }

    /** Sends nothing. */
    public void send(Map<String, String> params) {
    }
}
