/*
 * Starts the fixture server and breaks two form files so that the first sync fails. It then
 * expects the Last sync result screen to show the parse error once, with a time stamp and no
 * success text. Next it copies the original files back from stubs/server/data/forms, syncs again
 * and expects the success message. The private synced helper is called after every sync, because
 * each later click needs the result dialog to be up.
 */
package org.aldevan.taro.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import org.aldevan.taro.OnDevice;
import org.aldevan.taro.OwnServer;
import org.junit.Test;

import stubs.host.Device;

/** The last sync result shows a failed sync's errors once each, and a later successful sync as such. */
public class LastSyncResultTest extends OnDevice {
    @Test
    public void showsTheErrorsOfAFailedSyncOnceThenTheSuccess() throws Exception {
        Path data = OwnServer.start();
        // a broken file on the server: scoring and form metadata answer with the same error
        for (String name : new String[] {"FV-001.scoring.json", "FV-001.details.json"}) {
            // The content is JSON with an unclosed array, so parsing either file fails.
            Files.write(data.resolve("forms").resolve(name), "{\"x\": [".getBytes());
        }
        device = Device.start();
        device.click("Continue");
        device.submit();
        synced();
        device.click("OK");
        device.click("Settings");
        device.click("Last sync result");

        String screen = device.screen();
        // This counts occurrences of the error. split with limit -1 keeps trailing empty pieces,
        // so n occurrences give n+1 pieces. For example, "x JSON_PARSER_ERROR" splits into 2
        // pieces, and 2 - 1 = 1. Both files fail, so a count of 1 means the matching errors are
        // shown only once.
        assertEquals(screen, 1, screen.split("JSON_PARSER_ERROR", -1).length - 1);
        assertFalse(screen, screen.contains("successful"));
        // (?s) lets .* cross line breaks, so the date and time pattern dd/dd/yyyy hh:mm is found
        // anywhere on the multi-line screen.
        assertTrue(screen, screen.matches("(?s).*\\d\\d/\\d\\d/\\d{4} \\d\\d:\\d\\d.*"));

        for (String name : new String[] {"FV-001.scoring.json", "FV-001.details.json"}) {
            // REPLACE_EXISTING overwrites the broken copies so that the second sync can succeed.
            Files.copy(Paths.get("stubs/server/data/forms", name), data.resolve("forms").resolve(name), StandardCopyOption.REPLACE_EXISTING);
        }
        device.click("Close");
        device.back();
        device.click("Sync");
        synced();
        device.click("OK");
        device.click("Settings");
        device.click("Last sync result");
        assertTrue(device.screen(), device.screen().contains("The last sync was successful."));
    }

    private void synced() {
        // This waits at most 60 000 ms until an OK button is on the screen, which is how the end
        // of a sync is detected.
        device.waitFor("the result dialog", 60_000, () -> device.screen().contains("[button] OK"));
    }
}
