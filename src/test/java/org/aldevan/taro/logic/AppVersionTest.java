/*
 * Checks how `AppVersion` parses dotted version strings, orders them part by part, and reads a
 * version out of a download file name.
 */
package org.aldevan.taro.logic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AppVersionTest {

    @Test
    public void partsCompareAsNumbersAndMissingPartsCountAsZero() {
        // Parts compare as numbers, so 10 is greater than 9, even though "10" sorts before "9" as
        // text.
        assertTrue(new AppVersion("1.10").compareTo(new AppVersion("1.9")) > 0);
        // A version with a dash suffix is still accepted, and 4.7.0 sorts below 4.8.
        assertTrue(new AppVersion("4.7.0-demo").compareTo(new AppVersion("4.8")) < 0);
        // The missing second part of "1" counts as 0, so the two versions are equal.
        assertEquals(0, new AppVersion("1.0").compareTo(new AppVersion("1")));
        // Any version compares as greater than null.
        assertEquals(1, new AppVersion("1").compareTo(null));
    }

    @Test(expected = IllegalArgumentException.class)
    public void rejectsAVersionThatIsNotDotted() {
        // A string that starts with a dash is rejected.
        new AppVersion("-1.2");
    }

    @Test
    public void theUpdateDialogReadsTheTargetVersionFromTheDownloadUrl() {
        assertEquals("4.8.0", AppVersion.getAppVersionNameFromURL("https://127.0.0.1:8443/apk/TaroWorks4.8.0.apk"));
    }
}
