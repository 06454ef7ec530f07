/*
 * Runs one job from start to finish. It builds a task flow manager, either fresh or resumed from
 * the launching intent and any saved state, and shows the job's task list. Where the job has
 * hierarchies, it walks the user through drill-down fragments to pick records, then hands those
 * selections to the manager. It then launches each task as a child activity and dispatches on the
 * returned request and result codes to advance, save, discard or complete the job. The manager,
 * the drill-down navigation logic and the fragment back stack are shared state: the selected
 * hierarchy data must be set on the manager before continueWithNextTask pulls the next flow.
 * Fragment callbacks and the event observer reach back into the activity through weak references.
 */
package org.aldevan.taro.activities;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import java.io.IOException;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Observable;

import org.aldevan.taro.R;
import org.aldevan.taro.activities.fragments.CustomTaroDialogFragment;
import org.aldevan.taro.activities.fragments.DrillDownFragment;
import org.aldevan.taro.activities.fragments.JobCompletedFragment;
import org.aldevan.taro.activities.fragments.TaskListFragment;
import org.aldevan.taro.application.analytics.AnalyticsSupervisor;
import org.aldevan.taro.bundle.CustomDialogBundle;
import org.aldevan.taro.dao.FormsDao;
import org.aldevan.taro.dao.JobAndTaskActivitiesDao;
import org.aldevan.taro.dao.SubmissionDao;
import org.aldevan.taro.dao.TasksDao;
import org.aldevan.taro.dtos.JobActivityItemDto;
import org.aldevan.taro.dtos.JobItemDto;
import org.aldevan.taro.dtos.Record;
import org.aldevan.taro.dtos.TaskActivityItemDto;
import org.aldevan.taro.dtos.TaskItemDto;
import org.aldevan.taro.logic.TaskFlowManagerFactory;
import org.aldevan.taro.logic.hierarchy.HierarchyLogic;
import org.aldevan.taro.logic.hierarchy.MissingRecordsValidationResult;
import org.aldevan.taro.logic.hierarchy.RecordsSelectedForFieldMappingValidator;
import org.aldevan.taro.logic.hierarchy.SelectedHierarchyDataForSavedJobWrapper;
import org.aldevan.taro.logic.hierarchy.SelectedHierarchyFromDrillDownData;
import org.aldevan.taro.logic.hierarchy.TaskListOnLoadFinishedHandler;
import org.aldevan.taro.logic.navigation.DrillDownNavigationLogic;
import org.aldevan.taro.logic.observers.EventObservers;
import org.aldevan.taro.logic.tasks.TaskFlowDataBundle;
import org.aldevan.taro.logic.tasks.TaskFlowManagerInterface;
import org.aldevan.taro.logic.tasks.TaskFlowManagerStateData;
import org.aldevan.taro.logic.tasks.TaskFlowResultEnum;
import org.aldevan.taro.logic.tasks.ViewDataTaskFlowBundle;
import org.aldevan.taro.logic.tasks.ViewMediaResourceTaskFlowBundle;
import org.aldevan.taro.model.JobActivityStatus;
import org.aldevan.taro.model.TaskProgressStatus;
import org.aldevan.taro.utilities.CollectionUtils;
import org.aldevan.taro.utilities.RobotoFonts;
import org.aldevan.taro.utilities.RobotoFontsUtil;
import org.syterio.taro.commons.application.logs.TaroLoggerManager;

/**
 * Relies on members not declared here, such as mFragmentManager, dismiss(), hideSoftKeyboard(),
 * getCurrentDialog() and the build...Dialog methods, which come from TaroActivity or its
 * ancestors.
 */
public class TaskListActivity extends TaroActivity {
    /**
     * Key for the task flow manager's state snapshot, written in onSaveInstanceState and passed
     * back to the factory in onCreate.
     */
    private static final String TASK_FLOW_MANAGER_STATE = "TaskFlowManagerState";
    /**
     * Tag for the DrillDownFragment; changeContent assigns it and getCurrentDrillDownFragment
     * looks the fragment up by it.
     */
    private static final String INSTANCES_LIST_FRAGMENT_TAG = "RecordsListFragmentTag";
    private static final String TASK_LIST_FRAGMENT_TAG = "TaskListFragmentTag";
    private static final String JOB_COMPLETED_FRAGMENT_TAG = "JobCompletedFragmentTag";
    /**
     * This key and the level key below are written only when the job has a hierarchy, so on
     * recreation a missing list means fresh navigation logic is built.
     */
    private static final String HIERARCHY_LOGIC_STATE_LIST = "HierarchyLogicStateList";
    private static final String HIERARCHY_LOGIC_LEVEL = "HierarchyLogicLevel";
    /**
     * Restored in onCreate and cleared on every back press, so a scan result does not carry over
     * to an earlier screen.
     */
    private static final String LAST_BARCODE_SCAN_RESULT_KEY = "LastScannedBarcode";

    /**
     * Logger tag used when reporting the barcode scanner result.
     */
    private static final String TAG = TaskListActivity.class.getSimpleName();

    // Cached member variables
    private boolean mIsJobContinued;
    /**
     * True only for a SAVED_JOB flow whose job activity is already completed; it adds the
     * submission check in runFormTask and is passed to child activities as "editingJob".
     */
    private boolean mIsJobInEditState;
    /**
     * Replaced by a brand-new manager when the user repeats a completed job, so code must read the
     * field each time rather than keep a reference.
     */
    private TaskFlowManagerInterface mTaskFlowManager;
    private DrillDownNavigationLogic mDrillDownNavigationLogic;
    private JobItemDto mJobItem;
    /**
     * Set only for continued jobs; for a new job it stays null, and isJobCompleted then reports
     * false.
     */
    private JobActivityItemDto mJobActivity;
    private String mLastBarcodeScanResult;
    private TaskListFragment mTaskListFragment;
    private DrillDownFragment mDrillDownFragment;
    private JobCompletedFragment mJobCompletedFragment;
    /**
     * Built from the job's entire field mapping; onNextDrillDown uses it to refuse moving on while
     * required records are still unchosen.
     */
    private RecordsSelectedForFieldMappingValidator mRecordsSelectedForFieldMappingValidator;
    private JobAndTaskActivitiesDao mJobAndTaskActivitiesDao;
    private SubmissionDao mSubmissionDao;
    private FormsDao mFormsDao;
    /**
     * Cached copy of the manager's task list, used by the list fragment and the click checks;
     * refreshed when a job is repeated.
     */
    private List<TaskItemDto> mTaskList;

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.task_list_layout);


        // The DAOs are created per activity and used for deleting collected forms, dropping job
        // activities and checking interrupted uploads.
        mFormsDao = new FormsDao();
        mJobAndTaskActivitiesDao = new JobAndTaskActivitiesDao();
        mSubmissionDao = new SubmissionDao();

        final Intent intent = getIntent();
        // An ACTION_EDIT launch marks a saved or earlier job being continued; any other action
        // starts a new job.
        mIsJobContinued = Intent.ACTION_EDIT.equals(intent.getAction());

        final Bundle extras = intent.getExtras();
        // The launching intent is expected to carry the job under "jobItem"; the field mapping
        // validator is derived from it right away.
        mJobItem = (JobItemDto) extras.getSerializable("jobItem");
        mRecordsSelectedForFieldMappingValidator = new RecordsSelectedForFieldMappingValidator(new TasksDao().getEntireFieldMappingForJob(mJobItem));

        // Defaults for a first creation: no saved manager state, no hierarchy state and level 0.
        TaskFlowManagerStateData savedTaskFlowManagerState = null;
        List<SelectedHierarchyFromDrillDownData> hierarchyLogicStateList = null;
        int hierarchyLogicLevel = 0;
        // On recreation the manager state, hierarchy selections, hierarchy level and last scan are
        // read back under the keys written in onSaveInstanceState.
        if (savedInstanceState != null) {
            savedTaskFlowManagerState = (TaskFlowManagerStateData) savedInstanceState.getSerializable(TASK_FLOW_MANAGER_STATE);
            hierarchyLogicStateList = (List<SelectedHierarchyFromDrillDownData>) savedInstanceState.getSerializable(HIERARCHY_LOGIC_STATE_LIST);
            hierarchyLogicLevel = savedInstanceState.getInt(HIERARCHY_LOGIC_LEVEL);
            mLastBarcodeScanResult = savedInstanceState.getString(LAST_BARCODE_SCAN_RESULT_KEY);
        }

        if (mIsJobContinued) {
            final TaskFlowManagerFactory.TaskFlowType jobFlowType = (TaskFlowManagerFactory.TaskFlowType) extras.getSerializable("jobFlowType");
            mJobActivity = (JobActivityItemDto) extras.getSerializable("jobActivityItem");
            // Edit state needs both conditions: for example, a SAVED_JOB flow whose activity is
            // not completed leaves mIsJobInEditState false.
            if(jobFlowType == TaskFlowManagerFactory.TaskFlowType.SAVED_JOB  &&  mJobActivity.isCompleted()) {
                mIsJobInEditState = true;
            }

            mJobActivity = (JobActivityItemDto) extras.getSerializable("jobActivityItem");

            // Create task flow manager
            mTaskFlowManager = TaskFlowManagerFactory.resolveTaskFlowManagerImplementation(jobFlowType, savedTaskFlowManagerState, mJobActivity);
        } else {
            // New jobs get a manager built from the job item alone, plus any saved state from a
            // recreation.
            mTaskFlowManager = TaskFlowManagerFactory.newJobTaskFlowManagerImplementation(savedTaskFlowManagerState, mJobItem);
        }

        // One observer instance handles both event types and holds the activity only weakly;
        // onDestroy unregisters the observers for these event types.
        final EventObservers.EventObserver taskListObserver = new TaskListObserver(this);
        EventObservers.register(EventObservers.EventType.TASK_COMPLETED, taskListObserver);
        EventObservers.register(EventObservers.EventType.JOB_SAVED, taskListObserver);

        mTaskList = mTaskFlowManager.getTaskList();

        TextView titleTextView = (TextView) findViewById(R.id.taroActionBarTitle);
        titleTextView.setText(mJobItem.getName());
        RobotoFontsUtil.setRobotoFont(titleTextView, RobotoFonts.ROBOTO_BOLD);

        // Restore navigation logic from the saved state if there is one
        if (hierarchyLogicStateList == null) {
            mDrillDownNavigationLogic = new DrillDownNavigationLogic(mTaskFlowManager.getJob());
        } else {
            mDrillDownNavigationLogic = new DrillDownNavigationLogic(mTaskFlowManager.getJob(), hierarchyLogicStateList, hierarchyLogicLevel);
        }

        // Try to find existing fragments
        mTaskListFragment = (TaskListFragment) mFragmentManager.findFragmentByTag(TASK_LIST_FRAGMENT_TAG);
        mDrillDownFragment = (DrillDownFragment) mFragmentManager.findFragmentByTag(INSTANCES_LIST_FRAGMENT_TAG);
        mJobCompletedFragment = (JobCompletedFragment) mFragmentManager.findFragmentByTag(JOB_COMPLETED_FRAGMENT_TAG);
        // If fragments not found then create the task list fragment and add it to the fragment manager
        if (mTaskListFragment == null && mDrillDownFragment == null) {
            // This first transaction is not added to the back stack, so the task list is the
            // bottom screen.
            final FragmentTransaction fragmentTransaction = mFragmentManager.beginTransaction();

            mTaskListFragment = TaskListFragment.newInstance(mTaskList, isJobCompleted(), mIsJobContinued);
            fragmentTransaction.add(R.id.fragmentContainer, mTaskListFragment, TASK_LIST_FRAGMENT_TAG);
            fragmentTransaction.commit();
        }

        // Create the root drill down fragment if needed
        if (mDrillDownFragment == null && mDrillDownNavigationLogic.hasHierarchy()) {
            mDrillDownFragment = getRootedDrillDownFragment();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Hides the soft keyboard whenever the activity comes back to the front, for example after
        // a form task returns.
        hideSoftKeyboard();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the manager's current state so onCreate can resume the flow at the same task after
        // recreation.
        outState.putSerializable(TASK_FLOW_MANAGER_STATE, mTaskFlowManager.getTaskFlowManagerCurrentState());
        outState.putString(LAST_BARCODE_SCAN_RESULT_KEY, mLastBarcodeScanResult);

        // Hierarchy state is saved only when a hierarchy exists, which matches onCreate treating a
        // missing list as no saved navigation.
        if (mDrillDownNavigationLogic.hasHierarchy()) {
            outState.putSerializable(HIERARCHY_LOGIC_STATE_LIST, (Serializable) mDrillDownNavigationLogic.getSelectedHierarchyFromDrillDownDataList());
            outState.putSerializable(HIERARCHY_LOGIC_LEVEL, mDrillDownNavigationLogic.getHierarchiesLevel());
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The menu comes from the form entry resource, so all items but leave_job are hidden;
        // continued jobs swap leave_job for delete_job.
        MenuItem menuItemQuitJob = menu.findItem(R.id.leave_job);
        MenuItem menuItemViewIndex = menu.findItem(R.id.view_index);
        MenuItem menuItemSurveyVersion = menu.findItem(R.id.survey_version);
        MenuItem menuItemGoToStart = menu.findItem(R.id.go_to_start);
        MenuItem menuItemGoToEnd = menu.findItem(R.id.go_to_end);
        MenuItem menuItemDeleteJob = menu.findItem(R.id.delete_job);
        menuItemQuitJob.setVisible(true);
        menuItemViewIndex.setVisible(false);
        menuItemSurveyVersion.setVisible(false);
        menuItemGoToStart.setVisible(false);
        menuItemGoToEnd.setVisible(false);
        menuItemDeleteJob.setVisible(false);
        if(mIsJobContinued) {
            menuItemQuitJob.setVisible(false);
            menuItemDeleteJob.setVisible(true);
        }

        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates the shared form entry menu; which items show is decided in
        // onPrepareOptionsMenu.
        getMenuInflater().inflate(R.menu.form_entry_actions, menu);
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // leave_job behaves like the on-screen back button, and delete_job only opens a
        // confirmation dialog; other items return false as unhandled.
        boolean handled = true;
        switch(item.getItemId()) {
            case R.id.leave_job:
                onBack(null);
                break;
            case R.id.delete_job:
                buildDeleteJobDialog();
                break;
            default:
                handled = false;
                break;
        }
        return handled;
    }

    /**
     * Once a task list item is clicked, start the task with appropriate number of tasks to skip,
     *
     * @param position from the task list (not taking into consideration that one may only execute the next task after the previous one is done)
     */
    private void onTaskItemClicked(int position) {
        // The clicked position starts as the number of flows to skip before the task to run.
        int numberOfTaskToSkip = position;

        // A null result means records are missing, and that method has already shown the error
        // dialog, or no hierarchy data could be built; the click is then ignored.
        List<SelectedHierarchyFromDrillDownData> selectedHierarchyFromDrillDownDataList = getSelectedHierarchyFromDrillDownDataList();

        if (selectedHierarchyFromDrillDownDataList != null) {
            mTaskFlowManager.setSelectedHierarchyData(selectedHierarchyFromDrillDownDataList);
            // Narrows the skip count so the flow is not advanced past an incomplete task; the
            // while loop then pulls and discards that many flows from the manager.
            numberOfTaskToSkip = skipOnlyCompletedTasks(numberOfTaskToSkip);

            while (numberOfTaskToSkip > 0) { //read all the tasks after the first (previous completed) task
                // Skip and discard the next tasks
                mTaskFlowManager.getNextFlow();
                --numberOfTaskToSkip;
            }

            // Runs the flow that follows the skipped ones, so the task at the narrowed position is
            // started.
            continueWithNextTask();
        }
    }

    /**
     * Returns the largest count, up to the given one, whose preceding task is completed, or 0.
     * Example: count 3 with tasks 0 and 1 completed and task 2 not: task 2 fails, so the count
     * drops to 2; task 1 passes, so 2 is returned. It reads the manager's list, not mTaskList.
     */
    private int skipOnlyCompletedTasks(int numberOfTaskToSkip) {
        while (numberOfTaskToSkip > 0 && !mTaskFlowManager.getTaskList().get(numberOfTaskToSkip - 1).isCompleted()) {
            numberOfTaskToSkip--;
        }
        return numberOfTaskToSkip;
    }

    /**
     * If the initial start job button is clicked.
     * If the job has hierarchies and is new or not started yet, let the user go through them
     * starting with the first hierarchy. Otherwise start the job right away.
     */
    public void onStartJobButton(View view) {
        // The iterator is moved to the first incomplete task before either branch, so a later
        // getNextFlow starts from there.
        mTaskFlowManager.setCurrentTaskIteratorFirstIncomplete();
        // The drill-down is shown for new jobs and for continued jobs not yet started; a
        // continued, started job skips it and rebuilds its hierarchy data inside startJob.
        if (mDrillDownNavigationLogic.hasHierarchy() && (!mIsJobContinued || mTaskFlowManager.isJobNotStarted())) {
            changeContent(mDrillDownFragment);
        } else {
            startJob();
        }
    }

    /**
     * If back button is clicked.
     */
    public void onBack(View v) {

        // When the completed screen is showing, back is forwarded to that fragment; otherwise the
        // job activity is discarded and the activity closes.
        if(isJobCompletedFragmentVisible()) {
            mJobCompletedFragment.onBackPressed();
        } else {
            mTaskFlowManager.discardJobActivity();
            finish();
        }
    }

    /**
     * Starts a job with the current hierarchies selected instances.
     */
    public void startJob() {
        // Collects one selected-hierarchy entry per hierarchy; a job without hierarchies goes on
        // with an empty list.
        final List<SelectedHierarchyFromDrillDownData> hierarchyDataList = new ArrayList<>();
        // A continued, started job has its selections rebuilt and checked from the saved job
        // activity; a null result stops here without starting any task.
        if (mIsJobContinued && mTaskFlowManager.isJobStarted()) {
            final List<SelectedHierarchyFromDrillDownData> selectedHierarchyFromDrillDownDataList = getSelectedHierarchyFromDrillDownDataList();
            if (selectedHierarchyFromDrillDownDataList != null) {
                hierarchyDataList.addAll(selectedHierarchyFromDrillDownDataList);
            }
            else {
                return;
            }
        } else {
            // For new or not-yet-started jobs the current in-memory selection of every hierarchy
            // logic is taken as is.
            if (mDrillDownNavigationLogic.hasHierarchy()) {
                List<HierarchyLogic> hierarchyLogics = mDrillDownNavigationLogic.getHierarchyLogicList();

                for (HierarchyLogic hierarchyLogic: hierarchyLogics) {
                    SelectedHierarchyFromDrillDownData selectedHierarchyFromDrillDownData = hierarchyLogic.getSelectedHierarchyData();
                    hierarchyDataList.add(selectedHierarchyFromDrillDownData);
                }
            }
        }

        // The selections must be handed to the manager before continueWithNextTask, because the
        // next flow's data bundle is built from them.
        mTaskFlowManager.setSelectedHierarchyData(hierarchyDataList);
        continueWithNextTask();
    }
    /**
     * Restarts the job only when the current hierarchy has a selection at every level; otherwise
     * nothing changes on screen.
     */
    private void showDrillDownFragmentFromBackResult() {
        // Start the job again if instances are selected for every hierarchy level
        if (mDrillDownNavigationLogic.getCurrentHierarchyLogic().hasSelectedInstancesForEveryHierarchyLevel()) {
            startJob();
        }
    }

    /**
     *
     * @return Returns List of SelectedHierarchyFromDrillDownData from all hierarchies drill-down hierarchies
     * null if error happens
     */
    public List<SelectedHierarchyFromDrillDownData> getSelectedHierarchyFromDrillDownDataList() {
        // Rebuilds the selections from the manager's job activity for every hierarchy, checking
        // for required records that are missing.
        List<SelectedHierarchyFromDrillDownData> hierarchiesData = new ArrayList<>();
        // IF all hierarchies are correct and we have all the records selected then build list of data to proceed with
        MissingRecordsValidationResult missingRecordsValidationResult = new MissingRecordsValidationResult();
        for (HierarchyLogic hierarchyLogic : mDrillDownNavigationLogic.getHierarchyLogicList()) {
            SelectedHierarchyDataForSavedJobWrapper selectedHierarchyDataForSavedJobWrapper = hierarchyLogic.getSelectedHierarchyDataForSavedJob(mTaskFlowManager.getJobActivity(), missingRecordsValidationResult);
            missingRecordsValidationResult = selectedHierarchyDataForSavedJobWrapper.getMissingRecordsValidationResult();

            // A hierarchy's data is kept only when the result returned for it reports no missing
            // records.
            if (!missingRecordsValidationResult.hasMissingRecords()) {
                SelectedHierarchyFromDrillDownData hierarchyData = selectedHierarchyDataForSavedJobWrapper.getSelectedHierarchyFromDrillDownData();
                hierarchiesData.add(hierarchyData);
            }
        }

        // With hierarchies present but nothing collected the result is null, which callers treat
        // as a reason not to continue.
        if (mDrillDownNavigationLogic.hasHierarchy() && hierarchiesData.isEmpty()) {
            hierarchiesData = null;
        }

        // Missing records in the last returned result show the error dialog and force a null
        // return, even if some hierarchies were collected.
        if (missingRecordsValidationResult.hasMissingRecords()) {
            buildMissingRecordsErrorDialog(missingRecordsValidationResult.getMissingRecordsToBeDisplayed());
            hierarchiesData = null;
        }

        return hierarchiesData;
    }

    /**
     * Only a RESULT_OK with data replaces the stored scan; a cancelled scan keeps the previous
     * value.
     */
    private void handleBarcodeScannerResult(int resultCode, final Intent data) {
        if (resultCode == Activity.RESULT_OK && data != null) {
            mLastBarcodeScanResult = data.getStringExtra("SCAN_RESULT");
            TaroLoggerManager.getLogger().info(TAG, "Barcode scanner returned: \"{}\"", mLastBarcodeScanResult);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Results for request code 14 are handled by the barcode handler alone, whatever the
        // result code; all other request codes are dispatched on the result code below.
        if (requestCode == 14) { // barcode scanner
            handleBarcodeScannerResult(resultCode, data);
        } else {
            switch (resultCode) {

                case Activity.RESULT_OK: { // Task was submitted
                    handleResultOK(requestCode, data);
                    break;
                }
                case Activity.RESULT_CANCELED: { // Task was aborted
                    // After a discard the sync dialog is shown only if the job is already
                    // completed; otherwise the activity finishes.
                    mTaskFlowManager.discardJobActivity();
                    AnalyticsSupervisor.superviseJobDiscardedTracking(true);
                    showSyncDialogIfJobCompleted();
                    break;
                }
                // Result code 18 saves the job activity under the name the task returned, then
                // either shows the sync dialog or finishes.
                case 18: {
                    handleResultCanceledSaveChanges(data);
                    showSyncDialogIfJobCompleted();
                    break;
                }
                case 30: {
                    resultForViewDataGoToPrev();
                    break;
                }
                case 12: {
                    resultForViewDetailsGoToPrev();
                    break;
                }
                case 13: {
                    resultForHierarchyDetailsGoToNext();
                    break;
                }
                // Result code 23 undoes the job activity start and deletes the forms collected for
                // its collect-data tasks, then may restart the job if every level is still
                // selected.
                case 23: {
                    mTaskFlowManager.undoStartingJobActivity();
                    mFormsDao.deleteFormsFromCollectTasks(mJobAndTaskActivitiesDao.getCollectDataTaskActivitiesForSubmission(mTaskFlowManager.getJobActivity()));
                    if (mDrillDownNavigationLogic.hasHierarchy()) {
                        showDrillDownFragmentFromBackResult();
                    }
                    break;
                }
                // Any result code not listed closes the activity.
                default: // Something unexpected have happened
                    finish();
                    break;
            }
        }
    }

    /**
     * A completed job closes the current dialog and offers save and sync; an incomplete job simply
     * closes the activity.
     */
    private void showSyncDialogIfJobCompleted() {
        if (mTaskFlowManager.isJobCompleted()) {
            dismiss();
            showSaveSyncDialog();
        } else {
            finish();
        }
    }

    /**
     * Expects data with extras holding "jobActivityVisibleName"; an optional "formInstanceId"
     * selects the overload that also records the form instance.
     */
    private void handleResultCanceledSaveChanges(Intent data) {
        // Saves the job activity under the name returned by the task.
        String savedJobActivityVisibleName = data.getExtras().getString("jobActivityVisibleName");
        if (checkIfIntentExtrasHasKey(data, "formInstanceId")) {
            long formInstanceId = data.getExtras().getLong("formInstanceId");
            mTaskFlowManager.saveJobActivity(savedJobActivityVisibleName, formInstanceId);
        } else {
            mTaskFlowManager.saveJobActivity(savedJobActivityVisibleName);
        }
    }

    /**
     * Request code 11 is used when instance details are launched, so those results move through
     * the hierarchies; every other request code is a finished task.
     */
    private void handleResultOK(int requestCode, Intent data) {
        if(requestCode == 11) {
            // From details the next hierarchy is shown unless there is no hierarchy or this is the
            // last one, in which case the task flow continues.
            if (mDrillDownNavigationLogic.hasHierarchy() && !mDrillDownNavigationLogic.isLastHierarchy()) {
                goToNextHierarchy();
            } else {
                continueWithNextTask();
            }
        } else {
            // A returned form instance id is recorded against the current form task; otherwise the
            // task is just marked finished.
            if (checkIfIntentExtrasHasKey(data, "formInstanceId")) {
                long formInstanceId = data.getExtras().getLong("formInstanceId");
                mTaskFlowManager.finishCurrentFormTask(formInstanceId);
            } else {
                mTaskFlowManager.finishCurrentTask();
            }

            // If there still more tasks, run them
            if (!mTaskFlowManager.isJobCompleted() || !mTaskFlowManager.getCurrentTask().isLast()) {
                continueWithNextTask();
            } else {
                // Closes any open dialog, saves the activity under its current name and shows the
                // completed screen without animation.
                dismiss();
                mTaskFlowManager.saveJobActivity(mTaskFlowManager.getJobActivity().getVisibleName());
                mJobCompletedFragment = JobCompletedFragment.newInstance(mTaskFlowManager.getJob().getName(), mTaskFlowManager.getJobActivity().getVisibleName(), mIsJobContinued);
                changeContentWithoutAnimation(mJobCompletedFragment);
            }
        }
    }

    /**
     * Null-safe check for an extra, covering both a missing result intent and an intent without
     * extras.
     */
    private boolean checkIfIntentExtrasHasKey(Intent data, String bundleKey) {
        return data != null && data.getExtras() != null && data.getExtras().containsKey(bundleKey);
    }

    /**
     * Fetches the next task from the task flow manager.
     */
    private void continueWithNextTask() {
        TaskFlowResultEnum nextFlow;
        // Each call advances the manager by exactly one flow and runs the screen that flow calls
        // for.
        nextFlow = mTaskFlowManager.getNextFlow();

        switch (nextFlow) {
            case VIEW_INSTANCE_DETAILS:
                // The data bundle is fetched for the same flow value just returned, and the cast
                // matches the bundle type each case expects.
                ViewDataTaskFlowBundle viewInstanceDetailsFlowBundle = (ViewDataTaskFlowBundle) mTaskFlowManager.getNextFlowDataBundle(nextFlow);
                showLastHierarchyLevelInstanceDetails(viewInstanceDetailsFlowBundle);
                break;
            case VIEW_DATA_TASK:
                ViewDataTaskFlowBundle viewDataTaskFlowBundle = (ViewDataTaskFlowBundle) mTaskFlowManager.getNextFlowDataBundle(nextFlow);
                runViewDataTask(viewDataTaskFlowBundle);
                break;
            case COLLECT_DATA_TASK:
                TaskFlowDataBundle collectDataTaskFlowBundle = mTaskFlowManager.getNextFlowDataBundle(nextFlow);
                runFormTask(collectDataTaskFlowBundle);
                break;
            case VIEW_MEDIA_RESOURCE_TASK:
                ViewMediaResourceTaskFlowBundle viewMediaResourceTaskFlowBundle = (ViewMediaResourceTaskFlowBundle) mTaskFlowManager.getNextFlowDataBundle(nextFlow);
                runViewMediaResourceTask(viewMediaResourceTaskFlowBundle);
                break;
            // A skipped view-data task is marked finished at once, with no screen shown.
            case SKIP_VIEW_DATA_TASK:
                mTaskFlowManager.finishCurrentTask();
                // && binds tighter than ||, so this reads as not completed, or edit state and not
                // last. A new job stops as soon as it is completed; an edited job keeps recursing
                // until the last task.
                if (!mTaskFlowManager.isJobCompleted() || mIsJobInEditState && !mTaskFlowManager.getCurrentTask().isLast()) {
                    continueWithNextTask();
                } else {
                    // When skipping reaches the end, the activity is saved under its current name
                    // and the save and sync dialog is shown instead of the completed screen.
                    dismiss();
                    mTaskFlowManager.saveJobActivity(mTaskFlowManager.getJobActivity().getVisibleName());
                    showSaveSyncDialog();
                }
                break;
            // Any other flow result shows the cannot-continue dialog and leaves the activity where
            // it is.
            default:
                buildCannotContinueJobDialog();
                break;
        }
    }

    private void runFormTask(TaskFlowDataBundle taskFlowDataBundle) {
        Intent intent = new Intent(this, FormEntryActivity.class);

        try {
            // In edit state, a task whose submission has begun is not opened; the dialog's OK uses
            // the FINISH action.
            if (mIsJobInEditState && !taskCanBeOpened(taskFlowDataBundle.getTaskActivity())) {
                final CustomDialogBundle.Builder customDialogBuilder = new CustomDialogBundle.Builder();
                customDialogBuilder.setMessageText(getString(R.string.submission_for_job_has_already_begun))
                        .setLeftButtonVisible(true)
                        .setLeftButtonText(getString(R.string.button_ok))
                        .setLeftButtonAction(CustomTaroDialogFragment.Action.FINISH)
                        .setRightButtonVisible(false)
                        .setCancelable(true);
                final CustomDialogBundle customDialogBundle = customDialogBuilder.build();
                buildCustomDialog(customDialogBundle);
            } else {
                Uri formOrInstanceUri = mTaskFlowManager.getNextCollectDataFormUri();

                // A missing form URI is thrown as IOException so that the same catch shows the
                // missing-form dialog.
                if (formOrInstanceUri == null) {
                    throw new IOException();
                }
                // Sorts the last-level records before the bundle goes into the intent, since a
                // recreated drill-down fragment resets their order.
                sortLastLevelSelectedRecords(taskFlowDataBundle.getSelectedHierarchyFromAllDrillDownsData());

                intent.putExtra("taskFlowDataBundle", taskFlowDataBundle);
                checkIfEditJobFlagIsRequired(intent);

                // Continued jobs pass ACTION_EDIT on to the form entry activity.
                if (mIsJobContinued) {
                    intent.setAction(Intent.ACTION_EDIT);
                }

                intent.setData(formOrInstanceUri);

                // Request code 10 sends the result to the task branch of handleResultOK, not the
                // hierarchy branch.
                startActivityForResult(intent, 10);
            }

        } catch (IOException exc) {
            buildCollectionFormIsMissingDialog();
        }
    }

    private void checkIfEditJobFlagIsRequired(Intent intent) {
        // The extra is always set, to false as well as true, so the child activity can read it
        // without a default.
        intent.putExtra("editingJob", mIsJobInEditState);
    }

    private boolean taskCanBeOpened(TaskActivityItemDto taskActivity) {
        String submissionId = taskActivity.getSubmission();
        // A task can be opened only when it has no submission id (null or empty) and its upload
        // was not interrupted.
        if ((submissionId == null || submissionId.isEmpty()) && !mSubmissionDao.isTaskUploadInterrupted(taskActivity.getId())) {
            return true;
        }

        return false;
    }


    private void runViewMediaResourceTask(ViewMediaResourceTaskFlowBundle viewMediaResourceTaskFlowBundle) {
        Intent intent = new Intent(this, ViewResourceActivity.class);

        intent.putExtra("taskFlowDataBundle", viewMediaResourceTaskFlowBundle);

        // The result for request code 16 also goes to the task branch of handleResultOK.
        startActivityForResult(intent, 16);
    }

    /**
     * Shared by view-data tasks and both instance-details screens, so all of them receive the edit
     * flag and the flow bundle under the same keys.
     */
    private Intent prepareIntentBundleDataForViewData(ViewDataTaskFlowBundle viewDataTaskFlowBundle) {
        Intent intent = new Intent(this, ViewDataTaskActivity.class);

        checkIfEditJobFlagIsRequired(intent);
        intent.putExtra("taskFlowDataBundle", viewDataTaskFlowBundle);

        return intent;
    }

    private void runViewDataTask(ViewDataTaskFlowBundle viewDataTaskFlowBundle) {
        Intent intent = prepareIntentBundleDataForViewData(viewDataTaskFlowBundle);

        // Uses request code 10, like form tasks, so a RESULT_OK finishes the current task.
        startActivityForResult(intent, 10);
    }

    /**
     * Shows single hierarchy instance details flow.
     * @param selectedHierarchyFromDrillDownData one hierarchy with selected instance data
     */
    protected void showHierarchyInstanceDetailsFromDrillDown(SelectedHierarchyFromDrillDownData selectedHierarchyFromDrillDownData) {
        // The bundle carries only this one hierarchy as a singleton list, plus whether every level
        // of the current hierarchy has a selection.
        final TaskItemDto currentTask = mTaskFlowManager.getCurrentTask();

        final ViewDataTaskFlowBundle viewDataTaskFlowBundle = ViewDataTaskFlowBundle.forViewInstanceDetailsFromDrillDown(currentTask, Collections.singletonList(selectedHierarchyFromDrillDownData), mDrillDownNavigationLogic.getCurrentHierarchyLogic().hasSelectedInstancesForEveryHierarchyLevel(), mIsJobContinued);
        Intent intent = prepareIntentBundleDataForViewData(viewDataTaskFlowBundle);
        intent.putExtra("endObjectName", mDrillDownNavigationLogic.getCurrentHierarchyLogic().getEndObjectName());
        intent.putExtra("isAllowMultipleRecords", mDrillDownNavigationLogic.getCurrentHierarchyLogic().getCurrentHierarchyLevel().isAllowMultipleRecords());
        // Request code 11 makes a RESULT_OK go back through handleResultOK's hierarchy branch.
        startActivityForResult(intent, 11);
    }

    protected void showLastHierarchyLevelInstanceDetails(ViewDataTaskFlowBundle viewDataTaskFlowBundle) {
        Intent intent = prepareIntentBundleDataForViewData(viewDataTaskFlowBundle);
        // Also launched with request code 11, so its RESULT_OK is handled by the hierarchy branch.
        startActivityForResult(intent, 11);
    }

    /*
     * Next button should only be clicked when currently chosen drill down levels are matching
     * and an item is selected.
     */
    public void onNextCallback(View v) {
        // The visible drill-down fragment's last-level selection is copied into the current
        // hierarchy's data before deciding, so startJob and the next hierarchy see it.
        List<Record> lastLevelSelectedRecords = getCurrentDrillDownFragment().getLastLevelSelectedRecords();
        mDrillDownNavigationLogic.getCurrentHierarchyLogic().getSelectedHierarchyData().setLastLevelSelectedRecords(lastLevelSelectedRecords);
        if (mDrillDownNavigationLogic.isLastHierarchy()) {
            startJob();

        } else {
            goToNextHierarchy();
        }
    }
    private void showSaveSyncDialog() {
        // The job activity's current visible name is offered as the default save name.
        final String saveUnderName = mTaskFlowManager.getJobActivity().getVisibleName();
        final String jobName = mTaskFlowManager.getJob().getName();

        buildSaveSyncDialog(jobName, saveUnderName);
    }

    public void onSyncNowCallback(String completedJobSaveName) {
        // A non-null name comes from the completed fragment; null means the call came from the
        // dialog, so the name is read from its edit field and the dialog is closed.
        if (completedJobSaveName != null) {
            mTaskFlowManager.finishJob(completedJobSaveName);
        } else {
            mTaskFlowManager.finishJob(getCurrentDialog().getEditTextField().getText().toString());
            dismiss();
        }
        final Intent intent = new Intent(getApplicationContext(), DashboardActivity.class);
        // CLEAR_TOP with SINGLE_TOP brings back an existing dashboard and closes the activities
        // above it in the task; the "startSyncTask" extra asks it to sync.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        Bundle extras = new Bundle();
        extras.putBoolean("startSyncTask", true);
        intent.putExtras(extras);
        startActivity(intent);
    }

    /**
     * Same as the sync-now path but without the sync extra and without SINGLE_TOP.
     */
    public void onCloseAndSyncLaterCallback(String completedJobSaveName) {
        if (completedJobSaveName != null) {
            mTaskFlowManager.finishJob(completedJobSaveName);
        } else {
            mTaskFlowManager.finishJob(getCurrentDialog().getEditTextField().getText().toString());
            dismiss();
        }

        final Intent intent = new Intent(this, DashboardActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    /**
     * Records the discard as not intended by the user, since the missing record forced it.
     */
    public void onQuitJobClickWhenRequiredRecordIsMissing() {
        onDiscardJobClick(false);
    }

    /**
     * Tracks the discard, drops the job activity, closes the dialog that offered the choice and
     * closes the activity.
     */
    private void onDiscardJobClick(boolean intendedByTheUser) {
        AnalyticsSupervisor.superviseJobDiscardedTracking(intendedByTheUser);
        mTaskFlowManager.discardJobActivity();
        getCurrentDialog().dismiss();
        finish();
    }

    public void onDeleteJobClick() {
        // Forms are looked up through the job activity's collect-data task activities, so this
        // runs before the job activity is dropped.
        mFormsDao.deleteFormsFromCollectTasks(mJobAndTaskActivitiesDao.getCollectDataTaskActivitiesForSubmission(mJobActivity));
        mJobAndTaskActivitiesDao.dropJobActivity(mJobActivity);
        AnalyticsSupervisor.superviseJobDiscardedTracking(true);
        dismiss();
        finish();
    }

    /**
     * Undoes the job activity start and steps the current hierarchy back one item.
     */
    protected void resultForViewDetailsGoToPrev() {
        mTaskFlowManager.undoStartingJobActivity();
        mDrillDownNavigationLogic.getCurrentHierarchyLogic().previousItem();
    }

    /**
     * Steps the hierarchy back only when every level was selected; otherwise just the start is
     * undone.
     */
    protected void resultForViewDataGoToPrev() {
        mTaskFlowManager.undoStartingJobActivity();
        if (mDrillDownNavigationLogic.getCurrentHierarchyLogic().hasSelectedInstancesForEveryHierarchyLevel()) {
            mDrillDownNavigationLogic.getCurrentHierarchyLogic().previousItem();
        }
    }
    protected void resultForHierarchyDetailsGoToNext() {
        showNextHierarchyLevel();
    }

    /**
     * Advances the navigation logic first, because the fragment is built from its new current
     * hierarchy.
     */
    private void goToNextHierarchy() {

        mDrillDownNavigationLogic.goToNextHierarchy();

        showNextHierarchyLevel();
    }

    private void showNextHierarchyLevel() {
        // A new fragment is built from the current hierarchy state each time rather than reusing
        // the restored one.
        mDrillDownFragment = getDrillDownFragment();
        changeContent(mDrillDownFragment);
    }

    private void changeContent(final Fragment fragment) {
        changeContent(fragment, android.R.anim.fade_in, android.R.anim.fade_out);
    }

    /**
     * The tag is chosen by fragment type so later lookups by tag work; other types get an empty
     * tag. The transaction goes on the back stack, so popBackStackImmediate in the back handling
     * returns to the previous screen.
     */
    private void changeContent(final Fragment fragment, int in, int out) {
        FragmentTransaction fragmentTransaction = mFragmentManager.beginTransaction();
        // The same enter and exit animations are used for pops, so going back fades the same way.
        fragmentTransaction.setCustomAnimations(in, out, in, out);

        String fragmentTag = "";
        if(fragment instanceof DrillDownFragment) {
            fragmentTag = INSTANCES_LIST_FRAGMENT_TAG;
        }
        else if(fragment instanceof TaskListFragment) {
            fragmentTag = TASK_LIST_FRAGMENT_TAG;
        }
        else if(fragment instanceof JobCompletedFragment) {
            fragmentTag = JOB_COMPLETED_FRAGMENT_TAG;
        }
        fragmentTransaction.replace(R.id.fragmentContainer, fragment, fragmentTag);
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

    private void changeContentWithoutAnimation(final Fragment fragment) {
        // Only the job-completed fragment gets a tag; it is added to the back stack so a repeat
        // can pop it.
        FragmentTransaction fragmentTransaction = mFragmentManager.beginTransaction();

        String fragmentTag = "";
        if(fragment instanceof JobCompletedFragment) {
            fragmentTag = JOB_COMPLETED_FRAGMENT_TAG;
        }
        fragmentTransaction.replace(R.id.fragmentContainer, fragment, fragmentTag);
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();

    }

    private void changeContentToTaskList() {
        // Builds a fresh list fragment from the current mTaskList, which matters after a repeat
        // replaces the task list.
        mTaskListFragment = TaskListFragment.newInstance(mTaskList, isJobCompleted(), mIsJobContinued);
        changeContent(mTaskListFragment);
    }

    /**
     * Passes the last selected record and the root and last-level flags, so the fragment shows the
     * level below the previous choice.
     */
    private DrillDownFragment getDrillDownFragment() {
        return DrillDownFragment.newInstance(mDrillDownNavigationLogic.getCurrentHierarchyLogic().getCurrentHierarchyLevel(), mDrillDownNavigationLogic.getCurrentHierarchyLogic().getLastSelectedRecord(),
                mDrillDownNavigationLogic.getCurrentHierarchyLogic().isRoot(), mDrillDownNavigationLogic.getCurrentHierarchyLogic().isLastHierarchyLevel(), mDrillDownNavigationLogic.getOrderedHierarchies(), mDrillDownNavigationLogic.isLastHierarchy());
    }

    /**
     * Root variant with no selected record, used before anything has been chosen in the current
     * hierarchy.
     */
    private DrillDownFragment getRootedDrillDownFragment() {
        return DrillDownFragment.newRootInstance(mDrillDownNavigationLogic.getCurrentHierarchyLogic().getCurrentHierarchyLevel(), mDrillDownNavigationLogic.getCurrentHierarchyLogic().isLastHierarchyLevel(),
                mDrillDownNavigationLogic.getOrderedHierarchies(), mDrillDownNavigationLogic.isLastHierarchy());
    }

    public DrillDownNavigationLogic getDrillDownNavigationLogic() {
        return mDrillDownNavigationLogic;
    }

    public String getLastBarcodeScanResult() {
        return mLastBarcodeScanResult;
    }

    public void setLastBarcodeScanResult(String lastBarcodeScanResult) {
        this.mLastBarcodeScanResult = lastBarcodeScanResult;
    }

    /**
     * Checks if the job actually completed before
     *
     * @return true if completed, otherwise false
     */
    private boolean isJobCompleted() {
        // Based on the job activity from the launching intent, not the manager; false for a new
        // job or a missing status.
        boolean isJobCompleted = false;
        if(mJobActivity != null && mJobActivity.getStatus() != null) {
            isJobCompleted = JobActivityStatus.CLOSED.getValue().equals(mJobActivity.getStatus());
        }
        return isJobCompleted;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onDestroy() {

        // Observers are looked up by event type and unregistered before the superclass tears down
        // the activity.
        EventObservers.unRegister(EventObservers.getEventObserver(EventObservers.EventType.TASK_COMPLETED));
        EventObservers.unRegister(EventObservers.getEventObserver(EventObservers.EventType.JOB_SAVED));

        super.onDestroy();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onBackPressed() {
        // Any back press drops the stored scan result first.
        mLastBarcodeScanResult = null;
        if(isJobCompletedFragmentVisible()) {
            mJobCompletedFragment.onBackPressed();
        }
        else if(isDrillDownFragmentVisible()) {
            moveBackInHierarchies();
            hideSoftKeyboard();
        } else { // right now TaskListFragment is visible
            mTaskFlowManager.discardJobActivity();
            finish();
        }
    }

    private void moveBackInHierarchies() {
        // At a hierarchy's root the action depends on whether it is the first hierarchy; below the
        // root, one level is undone within the same hierarchy.
        if (mDrillDownNavigationLogic.getCurrentHierarchyLogic().isRoot()) {

            if (mDrillDownNavigationLogic.isFirstHierarchy()) { // first hierarchy is being shown
                // If only the initial root instance of this job
                // goes back to initial fragment for this job
                mDrillDownFragment = getRootedDrillDownFragment();
                changeContentToTaskList();

            } else {
                // Moves the navigation to the previous hierarchy, then pops its drill-down screen
                // back in.
                mDrillDownNavigationLogic.getPreviousHierarchyLogic();
                getSupportFragmentManager().popBackStackImmediate();

                // If that earlier hierarchy was fully chosen, its details screen is shown again so
                // the user lands where they left it.
                if(mDrillDownNavigationLogic.getCurrentHierarchyLogic().hasSelectedInstancesForEveryHierarchyLevel()) {
                    showHierarchyInstanceDetailsFromDrillDown(mDrillDownNavigationLogic.getCurrentHierarchyLogic().getSelectedHierarchyData());
                }
            }
        } else { // we are currently not in the root hierarchy fragment
            // The fragment manager should have an older state to apply and
            // it might be either of DrillDownFragment list or DrillDownFragment details view.
            moveBackInHierarchy();
        }
    }

    private void moveBackInHierarchy() {
        // The navigation step and the back-stack pop must happen together so the logic's current
        // level matches the fragment on screen.
        mDrillDownNavigationLogic.getCurrentHierarchyLogic().previousItem();
        getSupportFragmentManager().popBackStackImmediate();
    }

    /**
     * Treats the drill down as visible whenever the task list fragment exists but is not visible.
     */
    private boolean isDrillDownFragmentVisible() {
        // With no task list fragment this is false, so back falls through to discarding the job.
        boolean result = false;
        if(mTaskListFragment != null && !mTaskListFragment.isVisible()) {
            result = true;
        }
        return result;
    }
    private boolean isJobCompletedFragmentVisible() {
        return mJobCompletedFragment != null && mJobCompletedFragment.isVisible();
    }

    public JobCompletedFragment.JobCompletedCallbackListener getJobCompletedCallbackListener() {
        // A new listener is created on each call; it holds the activity only weakly.
        return new TaskListJobCompletedCallbackListener(this);
    }

    public TaskListFragment.OnTaskClickListener getOnTaskListListener() {
        return new TaskListFragment.OnTaskClickListener() {
            @Override
            public void onTaskClick(View view, int position) {
                // A started job resumes at a started or completed task; otherwise the task can
                // begin only as the first one or right after a completed task. Example: for
                // COMPLETED, NOT_STARTED, NOT_STARTED, clicking position 1 acts as the start
                // button and position 2 does nothing.
                if(isJobStartedAndIsTaskStartedOrCompleted(position)) {
                    TaskListActivity.this.onTaskItemClicked(position);
                }
                else if(isFirstTaskOrIsPreviousTaskCompleted(position)) {
                    onStartJobButton(view);
                }
            }

            @Override
            public void onJobClick(View view) {
                onStartJobButton(view);
            }

            @Override
            public void onInstructionClick(View view) {
                buildInstructionsDialog(mTaskFlowManager.getJob().getInstructions());
            }
        };
    }

    private boolean isJobStartedAndIsTaskStartedOrCompleted(int position) {
        // Uses the manager's job activity and the cached mTaskList.
        return !(mTaskFlowManager.getJobActivity().isNotStartedYet()) && mTaskList.get(position).getProgressStatus() != TaskProgressStatus.NOT_STARTED;
    }

    private boolean isFirstTaskOrIsPreviousTaskCompleted(int position) {
        return position == 0 || mTaskList.get(position-1).getProgressStatus() == TaskProgressStatus.COMPLETED;
    }

    public DrillDownFragment.DrillDownCallbackListener getDrillDownCallbackListener() {
        return new TaskListDrillDownCallbackListener(this);
    }

    public DrillDownFragment getCurrentDrillDownFragment() {
        // Returns null when no fragment carries the drill-down tag.
        return (DrillDownFragment)getSupportFragmentManager().findFragmentByTag(INSTANCES_LIST_FRAGMENT_TAG);
    }

    /**
     * Need to sort current LastLevelSelectedRecords since if drill down fragment was recreated the order of Records became default
     * @param selectedDataFromAllDrillDowns
     */
    private void sortLastLevelSelectedRecords(List<SelectedHierarchyFromDrillDownData> selectedDataFromAllDrillDowns) {
        // Null entries and null record lists are skipped; the no_value string is passed to the
        // sort utility along with the records.
        for (SelectedHierarchyFromDrillDownData selectedHierarchyFromDrillDownData : selectedDataFromAllDrillDowns) {
            if (selectedHierarchyFromDrillDownData != null && selectedHierarchyFromDrillDownData.getLastLevelSelectedRecords() != null) {
                CollectionUtils.sortTaroListViewItemDtoByName(selectedHierarchyFromDrillDownData.getLastLevelSelectedRecords(), getString(R.string.no_value));
            }
        }
    }

    /**
     * Either shows appropriate next drill down level or starts a job. Depends on if last drill down level is passed or not.
     * @param selectedRecord
     */
    public void stepToNextHierarchyLevel(Record selectedRecord) {
        boolean endOfHierarchy = false;

        // nextItem records the selection and reports whether the end of the current hierarchy was
        // reached.
        endOfHierarchy = mDrillDownNavigationLogic.getCurrentHierarchyLogic().nextItem(selectedRecord);
        if (endOfHierarchy) {
            boolean startJob = false;
            // The job starts directly only at the end of the last hierarchy on a single-record
            // level; otherwise the details screen lets the user review or add records.
            if (mDrillDownNavigationLogic.isLastHierarchy() && !mDrillDownNavigationLogic.getCurrentHierarchyLogic().getCurrentHierarchyLevel().isAllowMultipleRecords()) {
                startJob = true;
            }

            if (startJob) {
                startJob();
            } else {
                showHierarchyInstanceDetailsFromDrillDown(mDrillDownNavigationLogic.getCurrentHierarchyLogic().getSelectedHierarchyData());
            }
        } else {
            // More levels remain, so the next level's list is shown.
            showNextHierarchyLevel();

        }
        hideSoftKeyboard();
    }

    /**
     * Each callback looks up the activity through a weak reference and does nothing if it has been
     * collected.
     */
    private static final class TaskListDrillDownCallbackListener implements DrillDownFragment.DrillDownCallbackListener {
        private final WeakReference<TaskListActivity> mTaskListActivity;
        private final Handler mOnLoadFinishedHandler;

        private TaskListDrillDownCallbackListener(TaskListActivity taskListActivity) {
            mTaskListActivity = new WeakReference<>(taskListActivity);
            // The load-finished handler is built with a strong reference to the activity at
            // construction time and returned to the fragment on request.
            mOnLoadFinishedHandler = new TaskListOnLoadFinishedHandler(taskListActivity);
        }

        @Override
        public void onBack() {
            final TaskListActivity taskListActivity = mTaskListActivity.get();
            if (taskListActivity != null) {
                taskListActivity.onBackPressed();
            }
        }

        @Override
        public void onHierarchyDown(Record selectedRecord) {
            final TaskListActivity taskListActivity = mTaskListActivity.get();
            if (taskListActivity != null) {
                taskListActivity.stepToNextHierarchyLevel(selectedRecord);
            }
        }

        @Override
        public void onShowSelectedRecordDetails(Record selectedRecord) {
            final TaskListActivity taskListActivity = mTaskListActivity.get();
            if (taskListActivity != null) {
                // Below the last level, the record is applied as the next step and its details are
                // shown; on the last level this behaves like choosing the record.
                if (!taskListActivity.mDrillDownNavigationLogic.getCurrentHierarchyLogic().isLastHierarchyLevel()) {
                    taskListActivity.mDrillDownNavigationLogic.getCurrentHierarchyLogic().nextItem(selectedRecord);
                    taskListActivity.showHierarchyInstanceDetailsFromDrillDown(taskListActivity.mDrillDownNavigationLogic.getCurrentHierarchyLogic().getSelectedHierarchyData());
                } else {
                    onHierarchyDown(selectedRecord);
                }
            }
        }

        @Override
        public void onNextTask() {
            final TaskListActivity taskListActivity = mTaskListActivity.get();
            if (taskListActivity != null) {
                taskListActivity.startJob();
            }
        }

        @Override
        public void onNextDrillDown() {
            final TaskListActivity taskListActivity = mTaskListActivity.get();
            final SelectedHierarchyFromDrillDownData currentDrillDownData = taskListActivity.mDrillDownNavigationLogic.getCurrentHierarchyLogic().getSelectedHierarchyData();

            // Moves to the next hierarchy only when every required record mapped to fields has
            // been chosen so far; otherwise the cannot-continue dialog is shown.
            if (taskListActivity.mRecordsSelectedForFieldMappingValidator.allRequiredRecordsChosenSoFar(currentDrillDownData)) {
                taskListActivity.goToNextHierarchy();
            } else {
                taskListActivity.buildCannotContinueJobDialog();
            }
        }

        @Override
        public Handler getOnLoadFinishedHandler() {
            return mOnLoadFinishedHandler;
        }
    }

    private static final class TaskListJobCompletedCallbackListener implements JobCompletedFragment.JobCompletedCallbackListener {
        private final WeakReference<TaskListActivity> mTaskListActivity;

        private TaskListJobCompletedCallbackListener(TaskListActivity taskListActivity) {
            mTaskListActivity = new WeakReference<>(taskListActivity);
        }

        @Override
        public void onResultRepeatJob(String completedJobSaveName) {
            final TaskListActivity taskListActivity = mTaskListActivity.get();
            if (taskListActivity != null) {
                taskListActivity.mTaskFlowManager.finishJob(completedJobSaveName);
                taskListActivity.mTaskFlowManager = TaskFlowManagerFactory.newJobTaskFlowManagerImplementation(null, taskListActivity.mJobItem);
                taskListActivity.mTaskList = taskListActivity.mTaskFlowManager.getTaskList();
                // Pops the completed screen off the back stack before deciding what to show.
                taskListActivity.getSupportFragmentManager().popBackStackImmediate();
                // With hierarchies the earlier choices are kept, but a complete selection loses
                // its last record so the user picks again; without hierarchies a fresh task list
                // is shown and the job starts right away.
                if (taskListActivity.mDrillDownNavigationLogic.hasHierarchy()) {
                    if (taskListActivity.mDrillDownNavigationLogic.getCurrentHierarchyLogic().hasSelectedInstancesForEveryHierarchyLevel()) {
                        taskListActivity.mDrillDownNavigationLogic.getCurrentHierarchyLogic().removeLastSelected();
                    }
                } else {
                    taskListActivity.changeContentToTaskList();
                    taskListActivity.startJob();
                }
                taskListActivity.hideSoftKeyboard();
            }
        }

        @Override
        public void onResultSyncNow(String completedJobSaveName) {
            final TaskListActivity taskListActivity = mTaskListActivity.get();
            if (taskListActivity != null) {
                taskListActivity.onSyncNowCallback(completedJobSaveName);
            }
        }

        @Override
        public void onResultSyncLater(String completedJobSaveName) {
            final TaskListActivity taskListActivity = mTaskListActivity.get();
            if (taskListActivity != null) {
                taskListActivity.onCloseAndSyncLaterCallback(completedJobSaveName);
            }
        }
    }

    /**
     * An observer listening on Task completion and/or Job being saved.
     *
     * It holds a {@link WeakReference} to the activity, so it does not prevent
     * the activity from being garbage collected.
     */
    private static final class TaskListObserver extends EventObservers.EventObserver {
        private final WeakReference<TaskListActivity> mTaskListActivity;

        private TaskListObserver(final TaskListActivity taskListActivity) {
            mTaskListActivity = new WeakReference<>(taskListActivity);
        }

        @Override
        public void update(Observable observable, Object o) {
            final TaskListActivity taskListActivity = mTaskListActivity.get();
            if (taskListActivity != null && taskListActivity.mTaskFlowManager != null) {
                if (observable instanceof TaskItemDto.TaskObservable) {
                    // The payload is cast to Long and used as the finished form's instance id.
                    taskListActivity.mTaskFlowManager.finishCurrentFormTask((Long) o);
                } else if (observable instanceof JobActivityItemDto.JobActivityObservable) {
                    // Saves the job activity under its current visible name, with the Long payload
                    // as the form instance id.
                    taskListActivity.mTaskFlowManager.saveJobActivity(taskListActivity.mTaskFlowManager.getJobActivity().getVisibleName(), (Long) o);
                }
            }
        }
    }
}
