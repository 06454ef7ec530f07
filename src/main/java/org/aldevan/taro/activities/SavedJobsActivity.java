/*
 * Shows one job template's saved job activities on three tabs (incomplete, completed and synced),
 * each filled from JobAndTaskActivitiesDao into its own list fragment. The selected tab is kept in
 * mCurrentTab and survives recreation through the saved-instance bundle. onResume restyles the tab
 * headers and onResumeFragments swaps in a freshly loaded fragment, while a tab tap does both at
 * once through changeContent. Picking a saved job on a non-synced tab opens TaskListActivity, and
 * this screen closes when that returns. Sync requests from the completed list are passed to
 * DashboardActivity, and synced jobs can be deleted after a confirm dialog.
 */
package org.aldevan.taro.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.TextView;

import java.util.List;

import org.aldevan.taro.R;
import org.aldevan.taro.activities.fragments.CompletedJobsListFragment;
import org.aldevan.taro.activities.fragments.CustomTaroDialogFragment;
import org.aldevan.taro.activities.fragments.DrillDownFragment;
import org.aldevan.taro.activities.fragments.IncompleteJobsListFragment;
import org.aldevan.taro.activities.fragments.SavedJobsListAbstractFragment;
import org.aldevan.taro.activities.fragments.SyncedJobsListFragment;
import org.aldevan.taro.bundle.CustomDialogBundle;
import org.aldevan.taro.dao.JobAndTaskActivitiesDao;
import org.aldevan.taro.dtos.JobActivityItemDto;
import org.aldevan.taro.dtos.JobItemDto;
import org.aldevan.taro.logic.SavedJobsViewLogic;
import org.aldevan.taro.logic.TaskFlowManagerFactory;
import org.aldevan.taro.model.JobActivityStatus;
import org.aldevan.taro.utilities.RobotoFonts;
import org.aldevan.taro.utilities.RobotoFontsUtil;

/*----------------------------------------------------------------------------------------------
*　THIS ACTIVITY DEALS WITH DISPLAYING A LIST OF INCOMPLETE, COMPLETED AS WELL AS SYNCED
* JOB ACTIVITIES, IT ALSO FORWARDS SYNC REQUESTS TO THE DASHBOARD.
 --------------------------------------------------------------------------------------------*/
public class SavedJobsActivity extends TaroActivity
        implements CompletedJobsListFragment.OnSyncRequestListener,
        SavedJobsListAbstractFragment.OnJobSelectedListener {

    /**
     * Tags for the fragment in the container; changeFragment chooses one by the fragment's type.
     */
    private static final String COMPLETED_JOBS_LIST_FRAGMENT_TAG = "CompletedJobsListFragmentTag";
    private static final String INCOMPLETE_JOBS_LIST_FRAGMENT_TAG = "IncompleteJobsListFragmentTag";
    private static final String SYNCED_JOBS_LIST_FRAGMENT_TAG = "SyncedJobsListFragmentTag";
    /**
     * Starts on the incomplete tab unless recreateState restores another one.
     */
    private Tab mCurrentTab = Tab.INCOMPLETE;
    private TextView mCompletedJobsTextView;
    private TextView mIncompleteJobsTextView;
    private TextView mSyncedJobsTextView;
    /**
     * The job template from the launching intent's "jobItem" extra. Every DAO query and the header
     * label use it, and it is passed on to TaskListActivity.
     */
    private JobItemDto mJobItemDto;
    private JobAndTaskActivitiesDao mJobAndTaskActivitiesDao;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // The tab is restored before the layout is set, so the first onResume and
        // onResumeFragments already use the saved tab.
        recreateState(savedInstanceState);
        mJobAndTaskActivitiesDao = new JobAndTaskActivitiesDao();
        setContentView(R.layout.saved_jobs_view);

        // Find control elements
        TextView label = (TextView) findViewById(R.id.headerLabel);
        mCompletedJobsTextView = (TextView) findViewById(R.id.headerCompletedLabel);
        mIncompleteJobsTextView = (TextView) findViewById(R.id.headerIncompleteLabel);
        mSyncedJobsTextView = (TextView)findViewById(R.id.headerSyncedLabel);
        // getExtras is read without a null check, so the launching intent must carry the "jobItem"
        // extra.
        mJobItemDto = (JobItemDto) getIntent().getExtras().getSerializable("jobItem");
        label.setText(mJobItemDto.getName());

        RobotoFontsUtil.setRobotoFont(label, RobotoFonts.ROBOTO_BOLD);
        RobotoFontsUtil.setRobotoFont(mCompletedJobsTextView, RobotoFonts.ROBOTO_BOLD);
        RobotoFontsUtil.setRobotoFont(mIncompleteJobsTextView, RobotoFonts.ROBOTO_BOLD);
        RobotoFontsUtil.setRobotoFont(mSyncedJobsTextView, RobotoFonts.ROBOTO_BOLD);
    }

    /**
     * Reads the tab back under the same "completedJobsView" key that onSaveInstanceState writes.
     * On a first launch the bundle is null and the default tab stays.
     */
    private void recreateState(Bundle bundle) {
        if (bundle != null) {
            mCurrentTab = (Tab) bundle.getSerializable("completedJobsView");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Headers are restyled on every resume, not only on create.
        changeHeaders();
    }

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
        // Fragments are swapped here, once fragment state has resumed, so the list is queried
        // again from the DAO each time the activity comes back.
        changeFragments();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("completedJobsView", mCurrentTab);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result closes this screen, whatever its request or result code, so returning from
        // TaskListActivity always leaves the saved jobs view.
        finish();
    }

    /**
     * The active tab gets a white background with black text; inactive tabs get gray with white
     * text.
     */
    private void changeToActive(boolean active, TextView tabView) {
        if (active) {
            tabView.setBackgroundColor(getResources().getColor(R.color.white));
            tabView.setTextColor(getResources().getColor(android.R.color.black));
        } else {
            tabView.setBackgroundColor(getResources().getColor(R.color.aldevanGray));
            tabView.setTextColor(getResources().getColor(android.R.color.white));
        }
    }

    /**
     * Tab taps call this to restyle and reload in one step, the same work the two resume callbacks
     * do separately.
     */
    private void changeContent() {
        changeHeaders();
        changeFragments();
    }

    private void changeFragments() {
        // Each case loads this template's jobs, turns them into display rows and wraps the rows in
        // a new fragment. Incomplete jobs are ordered by saved date and completed jobs by end
        // date, both newest first, and both go through getNotSyncedJobsForDisplay. Synced jobs are
        // ordered by the "sync_time" column, descending, and go through getSyncedJobsForDisplay.
        switch (mCurrentTab) {
            case INCOMPLETE:
                // The raw Class variable is reused by the later cases; each cast after newInstance
                // relies on it naming that case's fragment type.
                Class c = IncompleteJobsListFragment.class;
                List<JobActivityItemDto> incompleteJobs = mJobAndTaskActivitiesDao.getAllUncompletedJobsOrderedBySavedDateDescForJobTemplate(mJobItemDto);
                List<SavedJobsViewLogic.SavedJobDisplay> incompleteJobsForDisplay = SavedJobsViewLogic.getNotSyncedJobsForDisplay(incompleteJobs);
                IncompleteJobsListFragment incompleteJobsListFragment = (IncompleteJobsListFragment) SavedJobsListAbstractFragment.newInstance(c, incompleteJobsForDisplay);
                changeFragment(incompleteJobsListFragment);
                break;
            case COMPLETED:
                c = CompletedJobsListFragment.class;
                List<JobActivityItemDto> completedJobs = mJobAndTaskActivitiesDao.getAllCompletedJobsOrderedByEndDateDesc(mJobItemDto);
                List<SavedJobsViewLogic.SavedJobDisplay> completedJobsForDisplay = SavedJobsViewLogic.getNotSyncedJobsForDisplay(completedJobs);
                CompletedJobsListFragment completedJobsListFragment = (CompletedJobsListFragment) SavedJobsListAbstractFragment.newInstance(c, completedJobsForDisplay);
                changeFragment(completedJobsListFragment);
                break;
            case SYNCED:
                c = SyncedJobsListFragment.class;
                List<JobActivityItemDto> syncedJobs = mJobAndTaskActivitiesDao.getOrderedJobActivitiesByStatusAndJobTemplate(mJobItemDto, JobActivityStatus.SYNCED, "sync_time", " desc");
                List<SavedJobsViewLogic.SavedJobDisplay> syncedJobsForDisplay = SavedJobsViewLogic.getSyncedJobsForDisplay(syncedJobs);
                SyncedJobsListFragment syncedJobsListFragment = (SyncedJobsListFragment) SavedJobsListAbstractFragment.newInstance(c, syncedJobsForDisplay);
                changeFragment(syncedJobsListFragment);
                break;
        }
    }

    private void changeHeaders() {
        // Exactly one header is marked active, since mCurrentTab equals only one of the three
        // values.
        changeToActive(mCurrentTab == Tab.INCOMPLETE, mIncompleteJobsTextView);
        changeToActive(mCurrentTab == Tab.COMPLETED, mCompletedJobsTextView);
        changeToActive(mCurrentTab == Tab.SYNCED, mSyncedJobsTextView);
    }

    private void changeFragment(Fragment fragment) {

        final FragmentTransaction fragmentTransaction = mFragmentManager.beginTransaction();
        fragmentTransaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
        String fragmentTag = "";

        // The tag follows the fragment's runtime type; a fragment that matches none of the three
        // checks keeps the initial tag.
        if (fragment instanceof DrillDownFragment) {
            fragmentTag = COMPLETED_JOBS_LIST_FRAGMENT_TAG;
        } else if (fragment instanceof IncompleteJobsListFragment) {
            fragmentTag = INCOMPLETE_JOBS_LIST_FRAGMENT_TAG;
        } else if (fragment instanceof SyncedJobsListFragment) {
            fragmentTag = SYNCED_JOBS_LIST_FRAGMENT_TAG;
        }

        // replace removes whatever fragment is in the container, so only one list shows at a time.
        fragmentTransaction.replace(R.id.fragmentContainer, fragment, fragmentTag);
        fragmentTransaction.commit();
    }

    public void onIncompleteCallback(View v) {
        // The View argument is not used; the tab is set and then the headers and list are
        // refreshed.
        mCurrentTab = Tab.INCOMPLETE;
        changeContent();
    }

    public void onCompletedCallback(View v) {
        mCurrentTab = Tab.COMPLETED;
        changeContent();
    }

    public void onSyncedCallback(View v) {
        mCurrentTab = Tab.SYNCED;
        changeContent();
    }

    public void onBack(View v) {
        finish();
    }

    @Override
    public void onJobSelected(SavedJobsViewLogic.SavedJobDisplay selectedJob) {
        // Only rows that are saved job items open, and never from the synced tab; a null selection
        // or any other row does nothing.
        if (selectedJob != null && selectedJob.isSavedJobItem() && mCurrentTab != Tab.SYNCED) {
            // The row's id fetches the full job activity, which is sent to TaskListActivity in
            // edit mode along with the template and the SAVED_JOB flow type.
            JobActivityItemDto jobActivity = mJobAndTaskActivitiesDao.getJobActivityDtoById(selectedJob.getId());
            Intent intent = new Intent(this, TaskListActivity.class);
            // With FLAG_ACTIVITY_CLEAR_TOP, if TaskListActivity is already in the task, the
            // activities above it are cleared instead of a new copy being stacked.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("jobActivityItem", jobActivity);
            intent.putExtra("jobItem", mJobItemDto);
            intent.putExtra("jobFlowType", TaskFlowManagerFactory.TaskFlowType.SAVED_JOB);
            intent.setAction(Intent.ACTION_EDIT);
            // Started for a result so that onActivityResult runs on return and closes this screen.
            startActivityForResult(intent, 0);
        }
    }

    @Override
    public void onSyncRequest() {
        Intent intent = new Intent(this, DashboardActivity.class);
        // With FLAG_ACTIVITY_SINGLE_TOP, a DashboardActivity already on top of the task receives
        // this intent instead of a new instance being created; the intent carries "startSyncTask"
        // set to true.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        Bundle extras = new Bundle();
        extras.putBoolean("startSyncTask", true);
        intent.putExtras(extras);
        startActivity(intent);
    }

    /*----------------------------------------------------------------------------------------------
	 *	THIS SECTION FOR CUSTOM DIALOG HANDLING
	 ----------------------------------------------------------------------------------------------*/

    public void onDeleteSyncedJobs(View view){
        buildDeleteSyncedJobsDialog();
    }

    /**
     * Runs when the delete dialog is confirmed. After the DAO deletes the synced job activities,
     * changeContent reloads the current tab.
     */
    public void onDeleteSyncedJobsConfirm(){
        mJobAndTaskActivitiesDao.deleteAllSyncedJobActivities();
        changeContent();
    }

    private void buildDeleteSyncedJobsDialog() {
        // The dialog is not cancelable, and Cancel and the back key both map to DISMISS, so those
        // two actions are the only ways to leave it without deleting.
        CustomDialogBundle.Builder customDialogBuilder = new CustomDialogBundle.Builder(29, "deleteSyncedJobsDialog");
        customDialogBuilder.setTitleText(getString(R.string.delete_synced_jobs_label))
                .setMessageText(getString(R.string.delete_synced_jobs_message))
                .setLeftButtonText(getString(R.string.button_cancel))
                .setLeftButtonAction(CustomTaroDialogFragment.Action.DISMISS)
                .setLeftButtonVisible(true)
                .setRightButtonText(getString(R.string.button_delete))
                .setRightButtonAction(CustomTaroDialogFragment.Action.DELETE_SYNCED_JOBS)
                .setRightButtonVisible(true)
                .setOnBackKeyAction(CustomTaroDialogFragment.Action.DISMISS)
                .setCancelable(false);

        CustomDialogBundle bundle = customDialogBuilder.build();
        buildCustomDialog(bundle);
    }

    /**
     * Kept in the instance bundle with putSerializable, which works because enums are
     * serializable.
     */
    private enum Tab { INCOMPLETE, COMPLETED, SYNCED }
}
