/*
 * Runs on the activity's handler after its task list finishes loading and applies a pending
 * barcode scan to the records just loaded. The scanned text is normalized and matched against the
 * current level's barcode field among the loaded records. A match is either selected in the
 * fragment or used to step to the next level; a miss is logged and shown as a toast.
 */
package org.aldevan.taro.logic.hierarchy;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.aldevan.taro.R;
import org.aldevan.taro.activities.TaskListActivity;
import org.aldevan.taro.application.ToastWrapper;
import org.aldevan.taro.dtos.Record;
import org.aldevan.taro.utilities.CollectionUtils;
import org.aldevan.taro.utilities.RecordsFilter;
import org.syterio.taro.commons.application.logs.TaroLoggerManager;
import org.syterio.taro.commons.utils.XMLCharsetsUtils;

public class TaskListOnLoadFinishedHandler extends Handler {

    /**
     * Messages with any other what value are ignored.
     */
    public static final int ON_LOAD_FINISHED_WHAT = 0;

    private static final String TAG = TaskListOnLoadFinishedHandler.class.getSimpleName();

    /**
     * Held weakly so a pending message doesn't keep the activity alive; if the activity has been
     * collected, the message does nothing.
     */
    private final WeakReference<TaskListActivity> mTaskListActivity;

    public TaskListOnLoadFinishedHandler(TaskListActivity taskListActivity) {
        mTaskListActivity = new WeakReference<TaskListActivity>(taskListActivity);
    }

    @Override
    public void handleMessage(Message msg) {
        if (msg.what == ON_LOAD_FINISHED_WHAT) {
            TaskListActivity taskListActivity = mTaskListActivity.get();
            if (taskListActivity != null) {
                String lastBarcodeScanResult = taskListActivity.getLastBarcodeScanResult();

                if (lastBarcodeScanResult != null) {
                    // normalize the scanned value the same way the stored record values are
                    lastBarcodeScanResult = XMLCharsetsUtils.swapCRLF(XMLCharsetsUtils.replaceInvalidChars(lastBarcodeScanResult));

                    HierarchyLogic currentHierarchyLogic = taskListActivity.getDrillDownNavigationLogic().getCurrentHierarchyLogic();
                    String barcodeField = currentHierarchyLogic.getCurrentHierarchyLevel().getBarcodeField();

                    // Sorting a copy leaves the order of the fragment's own list of loaded records
                    // unchanged.
                    List<Record> records = new ArrayList<Record>(taskListActivity.getCurrentDrillDownFragment().getLoadedRecords());

                    CollectionUtils.sortTaroListViewItemDtoByName(records,
                            taskListActivity.getApplicationContext().getString(R.string.no_value));

                    Record record = RecordsFilter.getRecordByFieldValue(
                            barcodeField, lastBarcodeScanResult, records);

                    if (record != null) {
                        TaroLoggerManager.getLogger().info(TAG, "Record for \"{}\" found.", lastBarcodeScanResult);

                        // On a level that allows multiple records, the match is only marked as
                        // selected and the drill-down stays on that level. Otherwise the activity
                        // steps to the next hierarchy level with it.
                        if (currentHierarchyLogic.getCurrentHierarchyLevel().isAllowMultipleRecords()) {
                            taskListActivity.getCurrentDrillDownFragment().selectRecord(record, true);
                        } else {
                            taskListActivity.stepToNextHierarchyLevel(record);
                        }
                    } else {
                        TaroLoggerManager.getLogger().info(TAG, "Record for \"{}\" not found.", lastBarcodeScanResult);
                        ToastWrapper.centeredShortToast(R.string.ddh_scan_record_not_found).show();
                    }
                    // Cleared whether or not a record was found, so the same scan is applied only
                    // once.
                    taskListActivity.setLastBarcodeScanResult(null);
                }
            }
        }
    }
}
