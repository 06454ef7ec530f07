/*
 * Saves two targets on a signed-in device, opens the Performance screen, and checks which targets
 * the screen lists.
 */
package org.aldevan.taro.logic;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;

import org.aldevan.taro.OnDevice;
import org.aldevan.taro.dao.PerformanceDao;
import org.aldevan.taro.model.performance.Rank;
import org.aldevan.taro.model.performance.TargetModel;
import org.junit.Test;

/** Targets of job templates that are no longer published are dropped; targets with no template stay. */
public class PerformanceLogicTest extends OnDevice {
    @Test
    public void targetsOfUnpublishedTemplatesAreDropped() {
        // Signs the device in first, because targets are saved and shown for a signed-in user.
        startSignedIn();
        Rank rank = new Rank("Amina Mwangi", 5, 1, 1);
        // The first target points at a template id that is not published, and the second has no
        // template id at all.
        new PerformanceDao().saveTargets(Arrays.asList(
                new TargetModel("Retired survey", "2030-12-31", "Weekly", 0, "JT-GONE", Collections.singletonList(rank)),
                new TargetModel("Any job", "2030-12-31", "Weekly", 0, null, Collections.singletonList(rank))));

        // The screen is read only after this click, so what is checked is what the Performance
        // screen actually renders.
        device.click("Performance");
        // The whole screen text is the assertion message, so a failure shows what was displayed.
        assertTrue(device.screen(), device.screen().contains("Any job | Weekly"));
        assertFalse(device.screen(), device.screen().contains("Retired survey"));
    }
}
