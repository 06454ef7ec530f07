/*
 * Starts a fresh StandInServer for one test on its own temporary copy of the sample data, with
 * extra setting overrides, and returns the copy so the test can change it.
 */
package org.aldevan.taro;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

import stubs.server.StandInServer;

/** A test's own stand-in server on a copy of the sample data (which the test may change), with other settings. */
public final class OwnServer {
    private OwnServer() {
    }

    /** Starts it, points the app's sign-in at it and returns its data folder. */
    public static Path start(String... settings) throws IOException {
        Path data = Files.createTempDirectory("data");
        Path sample = Paths.get("stubs/server/data");
        try (Stream<Path> files = Files.walk(sample)) {
            // The walk's first entry is the sample folder itself; relativizing it gives an empty
            // path, which resolves to data, an existing folder that createDirectories accepts
            // without error.
            for (Path from : (Iterable<Path>) files::iterator) {
                Path to = data.resolve(sample.relativize(from).toString());
                if (Files.isDirectory(from)) {
                    Files.createDirectories(to);
                } else {
                    Files.copy(from, to);
                }
            }
        }
        // data.dir always comes first, followed by the caller's settings in their given order.
        String[] overrides = new String[settings.length + 1];
        overrides[0] = "data.dir=" + data;
        System.arraycopy(settings, 0, overrides, 1, settings.length);
        StandInServer server = StandInServer.start(Paths.get("stubs/server/server.properties"), overrides);
        System.setProperty("taro.demo.credentials.url", server.communityUrl() + "/demo/creds.txt");
        return data;
    }
}
