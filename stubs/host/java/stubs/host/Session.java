/*
 * Part of the device stand-in (see Device): one run of the app under Robolectric, driven by lines on standard input:
 *   click <label> | type <id> <text> | menu <title> | back | manage-space | submit | wait <millis>
 *   | location <latitude> <longitude> | location off | screen
 * Each command is followed by what the screen then shows.
 */
package stubs.host;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class Session {
    @Test
    public void run() throws Exception {
        Device device = Device.start();
        System.out.println(device.screen());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null) {
            String[] words = line.trim().split(" ", 3);
            System.out.println("> " + line.trim());
            try {
                switch (words[0]) {
                    case "click": device.click(line.trim().substring(6)); break;
                    case "type": device.type(words[1], words.length > 2 ? words[2] : ""); break;
                    case "menu": device.menu(line.trim().substring(5)); break;
                    case "back": device.back(); break;
                    case "manage-space": device.manageSpace(); break;
                    case "submit": device.submit(); break;
                    case "location":
                        if (words[1].equals("off")) {
                            device.locationOff();
                        } else {
                            device.location(Double.parseDouble(words[1]), Double.parseDouble(words[2]));
                        }
                        break;
                    case "wait": Thread.sleep(Long.parseLong(words[1])); device.settle(); break;
                    default: break;
                }
            } catch (AssertionError e) {
                System.out.println(e.getMessage().split("\n")[0]);
            }
            System.out.println(device.screen());
        }
    }
}
