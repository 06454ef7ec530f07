/*
 * Checks the prompt shown on the way back to the Dashboard while location is off. No sets the
 * tracker's dontTrack flag, and Yes opens the system location settings. The number of external
 * intents is recorded before any prompt appears, and every later check is indexed from that
 * baseline.
 */
package org.aldevan.taro.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.provider.Settings;

import org.aldevan.taro.OnDevice;
import org.aldevan.taro.application.Taro;
import org.aldevan.taro.async.geolocation.GeoLocationTracker;
import org.junit.Test;

/** Back on the Dashboard with location off, the prompt offers the location settings (Yes) or stops tracking (No). */
public class LocationPromptTest extends OnDevice {
    @Test
    public void comingBackWithLocationOffPromptsForTheLocationSettings() {
        startSignedIn();
        device.locationOff();
        GeoLocationTracker tracker = Taro.getInstance().getGeoLocationTracker();
        // This is the baseline. Later checks compare sizes and indices against it, so intents from
        // sign-in do not affect the test.
        int sent = device.externalIntents().size();

        device.back();
        device.back();
        device.click("No");
        assertTrue(tracker.isDontTrack());
        // The No path is expected to send exactly one external intent.
        assertEquals(sent + 1, device.externalIntents().size());

        // The flag is cleared so that the prompt can appear again on the next return to the
        // Dashboard.
        tracker.setDontTrack(false);
        device.back();
        device.back();
        assertTrue(device.screen(), device.screen().contains("Location is off"));
        device.click("Yes");
        // Index sent + 2 is the third intent after the baseline. The settings intent is expected
        // to come after two earlier ones.
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, device.externalIntents().get(sent + 2).getAction());
        assertFalse(tracker.isDontTrack());
        device.back();
        // Coming back from the settings screen with location still off is expected to set
        // dontTrack again.
        assertTrue(tracker.isDontTrack());
    }
}
