/*
 * Removes indicatorsUpdateTime from the server's performance fixture before signing in. It then
 * expects N/A in the Indicators footer and the no-schedule message under Learn more.
 */
package org.aldevan.taro.activities;

import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.aldevan.taro.OnDevice;
import org.aldevan.taro.OwnServer;
import org.junit.Test;

/** With no update time from the server, the footer and Learn more say it is not scheduled. */
public class PerformanceNoUpdateTimeTest extends OnDevice {
    @Test
    public void learnMoreSaysNoUpdateIsScheduled() throws Exception {
        Path performance = OwnServer.start().resolve("performance.json");
        String json = new String(Files.readAllBytes(performance), "UTF-8");
        // The regex removes the key, its quoted value and the comma after it, so the JSON stays
        // valid. replaceFirst leaves any later occurrence in place.
        Files.write(performance, json.replaceFirst("\"indicatorsUpdateTime\": \"[^\"]*\",", "").getBytes("UTF-8"));
        startSignedIn();

        device.click("Performance");
        device.click("Indicators");
        device.click("Updated at N/A. Learn more");
        assertTrue(device.screen(), device.screen().contains("No performance update is scheduled."));
    }
}
