/*
 * Gives each job test its own server over a temporary copy of the sample data. signInAndSync
 * copies the data, writes the job template and resource files, and lets subclasses change them
 * through editTemplate and editData. It then starts the server and the device and signs in.
 */
package org.aldevan.taro;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

import stubs.host.Device;
import stubs.server.StandInServer;

/**
 * Base of the job tests: the stand-in server answers from a copy of the sample data plus the job "Farm check"
 * (src/test/resources/jobs/JT-002.json: no form task, a record filter, a PDF and an empty file); the device
 * starts at a known place, the user signs in and the first sync runs.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public abstract class OnDeviceWithJobs {
    protected Device device;
    protected Path data;

    @Before
    public void signInAndSync() throws Exception {
        data = Files.createTempDirectory("jobs-data");
        Path sample = Paths.get("stubs/server/data");
        try (Stream<Path> files = Files.walk(sample)) {
            // Files.walk lists the root first, which skip(1) leaves out, and lists each folder
            // before its contents. Copying a folder therefore creates it empty before its files
            // are copied in.
            for (Path file : (Iterable<Path>) files.skip(1)::iterator) {
                Files.copy(file, data.resolve(sample.relativize(file).toString()));
            }
        }
        String template = new String(Files.readAllBytes(Paths.get("src/test/resources/jobs/JT-002.json")),
                StandardCharsets.UTF_8);
        // The template passes through editTemplate before it is written over the copy of
        // JT-002.json, so the server reads the subclass's version.
        Files.write(data.resolve("jobTemplates/JT-002.json"), editTemplate(template).getBytes(StandardCharsets.UTF_8));
        Files.write(data.resolve("resources/RES-DOC-001.pdf"), "%PDF-1.4 price list".getBytes(StandardCharsets.UTF_8));
        Files.write(data.resolve("resources/RES-DOC-002.pdf"), new byte[0]);
        // Runs after every file above is written and before the server starts, so subclasses can
        // change or remove any of them.
        editData();
        StandInServer.trustInThisJvm();
        StandInServer server = StandInServer.start(Paths.get("stubs/server/server.properties"), "data.dir=" + data,
                "received.dir=" + Files.createTempDirectory("jobs-received"));
        System.setProperty("taro.demo.credentials.url", server.communityUrl() + "/demo/creds.txt");
        device = Device.start();
        device.location(-0.42, 36.95);
        device.click("Continue");
        device.submit();
        device.waitFor("the first sync", 60_000, () -> device.screen().contains("Sync complete"));
        device.click("OK");
    }

    /** Changes the "Farm check" template before the server starts. */
    protected String editTemplate(String template) {
        return template;
    }

    /** Changes the data folder before the server starts. */
    protected void editData() throws IOException {
    }
}
