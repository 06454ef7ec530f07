/*
 * Signs in and opens Performance. It checks the target row on the first tab, then the indicator
 * row, and then the update time shown by Learn more.
 */
package org.aldevan.taro.activities;

import static org.junit.Assert.assertTrue;

import org.aldevan.taro.OnDevice;
import org.junit.Test;

/** The synced target and indicator are listed with rank, due date and last update; Learn more explains the update time. */
public class PerformanceTest extends OnDevice {
    @Test
    public void targetsAndIndicatorsAreListedAndLearnMoreShowsTheUpdateTime() {
        // the device's clock is set to UTC, the zone of the server's update time
        java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone("UTC"));
        // TimeZone.setDefault changes the default for the whole JVM. It must run before sign-in so
        // that every time shown on screen uses UTC.
        startSignedIn();

        device.click("Performance");
        String targets = device.screen();
        // Cells on a row are joined by " | ". The check takes the fragments on either side of the
        // days-left count, because that count depends on the current date.
        assertTrue(targets, targets.contains("Farm surveys this month | Monthly, ") && targets.contains("days left | 12/20 | 60% | 0 | 1"));
        // The Targets tab must not list the indicator.
        assertTrue(targets, targets.contains("Last updated:") && !targets.contains("Farmers visited"));

        device.click("Indicators");
        assertTrue(device.screen(), device.screen().contains("Farmers visited | Monthly, ") && device.screen().contains("| 11/0 | % | 1 | 2"));
        device.click("Updated at 02:30. Learn more");
        assertTrue(device.top() instanceof UpdateProgressDataActivity);
        assertTrue(device.screen(), device.screen().contains("Performance data is updated daily at 02:30."));
    }
}
