/*
 * Checks a first sync and then an incremental one. A receiver records every sync broadcast code so
 * that the exact sequence of steps can be checked. After the first sync the test checks templates,
 * records, the stored form, scoring, cascading selects, media and performance, and that the next
 * request carries a lastSync value. It then changes the server's fixtures and syncs again. At that
 * point a removed record must be gone, the new template must be stored, and its resource must be
 * fetched even though the template's form download fails.
 */
package org.aldevan.taro.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.aldevan.taro.OnDevice;
import org.aldevan.taro.OwnServer;
import org.aldevan.taro.application.Directory;
import org.aldevan.taro.application.Taro;
import org.aldevan.taro.dao.FormsDao;
import org.aldevan.taro.dao.JobsDao;
import org.aldevan.taro.dao.PerformanceDao;
import org.aldevan.taro.dao.RecordsDao;
import org.aldevan.taro.forms.dao.FormsMetadataDAO;
import org.aldevan.taro.model.requests.RequestInstance;
import org.aldevan.taro.netServices.JobTemplatesNetService;
import org.aldevan.taro.scoring.dao.ScoringDAO;
import org.json.JSONObject;
import org.junit.Test;

import stubs.host.Device;

/** The first sync fills the device; a second one sends lastSync and brings the server's changes. */
public class SyncDownloadTest extends OnDevice {
    @Test
    public void syncDownloadsEverythingThenOnlyTheChanges() throws Exception {
        Path data = OwnServer.start();
        device = Device.start();
        // The codes are collected in the order the broadcasts arrive.
        List<Integer> steps = new ArrayList<>();
        // The receiver is registered before Continue so that no broadcast from the first sync is
        // missed.
        LocalBroadcastManager.getInstance(device.app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A broadcast without the extra is recorded as 0.
                steps.add(intent.getIntExtra("broadcastMessageCode", 0));
            }
        }, new IntentFilter("org.aldevan.taro.intent.action.SYNC_BROADCAST"));
        device.click("Continue");
        device.submit();
        synced();

        assertTrue(device.screen(), device.screen().contains("All data is up to date."));
        // Comparing whole lists checks both the number of steps and their order, so an extra,
        // missing or reordered step fails.
        assertEquals(Arrays.asList(101, 102, 103, 104, 105, 106, 111, 112, 113, 107, 108, 4), steps);
        assertEquals(Arrays.asList("JT-001"), new JobsDao().getPublishedJobTemplatesIdList());
        assertEquals(Arrays.asList("FRM-001", "FRM-002", "FRM-003"), records().get("Farmer__c"));
        assertTrue(new FormsDao().formExists("FV-001"));
        // The stored file name has a space instead of the dash. Reading it as ISO_8859_1 maps
        // every byte to a character, so any bytes can be read without a decoding error.
        String form = new String(Files.readAllBytes(new File(Taro.FORMS_PATH, "FV 001.xml").toPath()), StandardCharsets.ISO_8859_1);
        // The form id does not appear in plain text in the file, so the form is not stored as
        // plain XML.
        assertFalse("stored encrypted", form.contains("FV-001"));
        assertFalse(new ScoringDAO().getScoringGroupForForm("FV-001").isEmpty());
        assertTrue(new FormsMetadataDAO().getFormIdsForCascadingSelectId("CS-001").contains("FV-001"));
        assertTrue(new File(Taro.CASCADING_SELECTS_PATH, "CS-001.csv").exists());
        assertTrue(new File(Directory.getInstance().getMediaResourcesPath(), "RES-VID-001").exists());
        assertFalse(new PerformanceDao().loadTargetList().isEmpty());
        device.click("OK");
        assertTrue(device.screen(), device.screen().contains("Mwangi"));
        // "Last sync:" followed only by whitespace and a dash would mean there was no sync. \s*
        // also allows a line break before the dash.
        assertFalse(device.screen(), device.screen().matches("(?s).*Last sync: \\s*-.*"));
        // The next template request now carries a real lastSync value, which is what makes the
        // second sync incremental.
        assertNotEquals(JSONObject.NULL, new JobTemplatesNetService().createRequestJSONObject().get("lastSync"));

        // the server's changes: a record removed, a new template whose form the server lacks
        Path farmers = data.resolve("objects/Farmer__c.json");
        JsonObject farmer = JsonParser.parseString(new String(Files.readAllBytes(farmers), StandardCharsets.UTF_8)).getAsJsonObject();
        // remove(2) drops the third record in the file. The sorted ids after the sync are expected
        // to lose FRM-003.
        farmer.getAsJsonArray("records").remove(2);
        Files.write(farmers, farmer.toString().getBytes(StandardCharsets.UTF_8));
        // The image is copied under a new id so that the resource named by the new template exists
        // on the server.
        Files.copy(data.resolve("resources/RES-IMG-001.png"), data.resolve("resources/RES-IMG-002.png"));
        // The new template has a form task for FV-002 and a resource task for RES-IMG-002, in
        // positions 1 and 2.
        Files.write(data.resolve("jobTemplates/JT-002.json"), ("{\"jobTemplateId\": \"JT-002\", \"name\": \"Crop check\","
                + " \"status\": \"Published\", \"hierarchy\": [], \"taskTemplates\": ["
                + "{\"taskTemplateId\": \"TT-201\", \"name\": \"Crop survey\", \"taskTemplateType\": \"form\", \"position\": 1,"
                + " \"formId\": \"FV-002\", \"formVersion\": 1},"
                + "{\"taskTemplateId\": \"TT-202\", \"name\": \"Crop guide\", \"taskTemplateType\": \"resource\", \"position\": 2,"
                + " \"resourceId\": \"RES-IMG-002\", \"resourceTitle\": \"Crop guide\", \"resourceVersion\": \"1\"}]}")
                .getBytes(StandardCharsets.UTF_8));
        device.click("Sync");
        synced();

        assertTrue(device.screen(), device.screen().contains("20000"));
        // The record removed on the server is also gone from the device.
        assertEquals(Arrays.asList("FRM-001", "FRM-002"), records().get("Farmer__c"));
        assertTrue(new JobsDao().getPublishedJobTemplatesIdList().contains("JT-002"));
        // the step after the failed form download still ran
        assertTrue(new File(Directory.getInstance().getMediaResourcesPath(), "RES-IMG-002").exists());
    }

    /**
     * Builds a map from each object name to its record ids in natural order. The ids are copied
     * into a new list before sorting, so the list held by the RequestInstance is not reordered. If
     * two instances share an object name, the later one overwrites the earlier.
     */
    private static Map<String, List<String>> records() {
        Map<String, List<String>> records = new HashMap<>();
        for (RequestInstance instance : new RecordsDao().getRecordsList()) {
            List<String> ids = new ArrayList<>(instance.getRecords());
            ids.sort(null);
            records.put(instance.getObjectName(), ids);
        }
        return records;
    }

    private void synced() {
        // This waits up to 60 000 ms for an OK button, which marks the end of a sync.
        device.waitFor("the result dialog", 60_000, () -> device.screen().contains("[button] OK"));
    }
}
