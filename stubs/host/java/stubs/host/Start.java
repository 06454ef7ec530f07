/*
 * The start: what a device does when the user opens the app, here with Robolectric as the device and the stand-in
 * server (stubs/server) as the organisation's server. It starts the server, has this JVM trust its certificate,
 * points the demo credentials setting at it, then runs a Session.
 */
package stubs.host;

import java.nio.file.Paths;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

import stubs.server.StandInServer;

public class Start {
    public static void main(String[] args) throws Exception {
        StandInServer.trustInThisJvm();
        StandInServer server = StandInServer.start(Paths.get("stubs/server/server.properties"));
        System.setProperty("taro.demo.credentials.url", server.communityUrl() + "/demo/creds.txt");
        // the JDK's TLS classes are set up now, before the device installs its own security provider
        new java.net.URL(server.communityUrl()).openStream().close();
        Result result = JUnitCore.runClasses(Session.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        server.stop();
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
