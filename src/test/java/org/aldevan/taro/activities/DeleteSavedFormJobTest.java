/*
 * Saves a form job from inside its form and checks that one instance folder and one instance row
 * exist. It then deletes the job from its Saved jobs menu and checks that both are gone.
 */
package org.aldevan.taro.activities;

import static org.junit.Assert.assertEquals;

import java.io.File;

import org.aldevan.taro.OnDeviceWithJobs;
import org.junit.Test;
import org.raltalor.collect.android.application.Collect;
import org.raltalor.collect.android.database.ODKDBOpenHelper;
import org.raltalor.collect.android.database.contracts.InstanceContract.InstanceColumns;

/** Deleting a saved job whose task is a form removes its form instance, folder and row. */
public class DeleteSavedFormJobTest extends OnDeviceWithJobs {
    /**
     * Counts every row the instance query returns, with no projection or selection;
     * DiscardFormTest uses it too.
     */
    static int instanceRows() {
        return ODKDBOpenHelper.getInstance().getInstanceSQLiteHelper()
                .query(InstanceColumns.CONTENT_URI, null, null, null, null).getCount();
    }

    @Test
    public void theConfirmedDeleteRemovesTheFormInstance() {
        for (String label : new String[] {"Jobs", "Farm visit", "New job", "Start job", "Central", "Jane Wanjiru",
                "Next", "Next"}) {
            device.click(label);
        }
        device.type("answer", "+254711222333");
        // Two backs leave the form for the job screen, where the job gets the name used to find it
        // again.
        device.back();
        device.back();
        device.type("taroEditText", "To delete");
        device.click("Save");
        assertEquals(1, new File(Collect.INSTANCES_PATH).list().length);
        assertEquals(1, instanceRows());
        device.click("Farm visit");
        device.click("Saved jobs");
        device.click("To delete");
        device.menu("Delete job");
        device.click("Delete");
        assertEquals(0, new File(Collect.INSTANCES_PATH).list().length);
        assertEquals(0, instanceRows());
    }
}
