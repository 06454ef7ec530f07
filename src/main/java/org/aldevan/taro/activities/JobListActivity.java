/*
 * Lists published job templates under a clickable header that closes the screen. Tapping a job
 * checks every data-collection task that has a form id for a matching stored form. If any are
 * missing, an error dialog names them; otherwise the job action dialog opens, and its button
 * callback starts the task list or the saved-jobs screen for the selected job. The selected job is
 * kept across recreation, and list highlighting is cleared whenever the window regains focus.
 */
package org.aldevan.taro.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.aldevan.taro.R;
import org.aldevan.taro.activities.fragments.CustomTaroDialogFragment;
import org.aldevan.taro.adapters.JobListAdapter;
import org.aldevan.taro.bundle.CustomDialogBundle;
import org.aldevan.taro.dao.FormsDao;
import org.aldevan.taro.dao.JobsDao;
import org.aldevan.taro.dao.TasksDao;
import org.aldevan.taro.dtos.JobItemDto;
import org.aldevan.taro.dtos.TaskItemDto;
import org.aldevan.taro.utilities.RobotoFonts;
import org.aldevan.taro.utilities.RobotoFontsUtil;

public class JobListActivity extends TaroActivity{

    private static final String COMMA = ",";
    private static final String NEW_LINE = "\n";

    private JobsDao mJobTemplatesDao;
    private TasksDao mTaskTemplatesDao;
    private FormsDao mFormsDao;
    /**
     * Job last tapped in the list. It is set on item click, saved and restored through the
     * "selectedJob" key, and sent to the next screen as the "jobItem" extra.
     */
    private JobItemDto mSelectedJob;
    private JobListAdapter mListAdapter;
    private List<JobItemDto> mJobList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.joblist_view);

        //DAOs
        mJobTemplatesDao = new JobsDao();
        mTaskTemplatesDao = new TasksDao();
        mFormsDao = new FormsDao();

        ListView listView = (ListView) findViewById(R.id.listView);

        //header
        View listHeader = getLayoutInflater().inflate(R.layout.taro_header, null, false);
        TextView label = (TextView) listHeader.findViewById(R.id.headerLabel);
        label.setText(getText(R.string.select_job_label));
        RobotoFontsUtil.setRobotoFont(label, RobotoFonts.ROBOTO_BOLD);

        listHeader.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onBack(null);
            }
        });
        listView.addHeaderView(listHeader);

        // The list is loaded from the DAO only here; onResume and onBackPressed just re-notify the
        // adapter over this same list.
        mJobList = mJobTemplatesDao.getPublishedJobTemplatesList();
        mListAdapter = new JobListAdapter(this, R.layout.list_row, mJobList);

        listView.setAdapter(mListAdapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

                // ListView positions count the header as position 0 while the adapter does not, so
                // tapping the first job (i = 1) selects adapter index 0. getItemAtPosition takes
                // the raw i because the ListView's own adapter includes the header.
                mListAdapter.select(i - 1); //Compensation for the header
                mSelectedJob = (JobItemDto)adapterView.getItemAtPosition(i);

                List<TaskItemDto> corruptedTaskFormList = new ArrayList<TaskItemDto>();

                List<TaskItemDto> taskList = mTaskTemplatesDao.getTasksList(mSelectedJob);

                //Need to check if all forms exist before we pass the data to open/save
                for (TaskItemDto taskItem : taskList) {

                    // Only tasks that collect data and carry a form id are checked. Other tasks
                    // never count as corrupted, even when they have no form.
                    if(taskItem.isCollectDataAndHasFormId() && !mFormsDao.formExists(taskItem.getFormId())){
                        corruptedTaskFormList.add(taskItem);
                    }
                }

                //if not available XML Forms found display candidates
                if (!corruptedTaskFormList.isEmpty()) {
                    buildJobErrorDialog(getTaskNamesFromList(corruptedTaskFormList));
                //launch job dialog action, open/edit jobs
                } else {
                    buildOpeningJobDialog();
                }
            }
        });

        // Restores the previous selection after the listeners are wired; nothing earlier in
        // onCreate sets this field.
        if(savedInstanceState != null) {
            mSelectedJob = (JobItemDto)savedInstanceState.getSerializable("selectedJob");
        }
    }

    public void onBack(View v) {
        finish();
    }

    @Override
    public void onResume() {

        mListAdapter.notifyDataSetChanged();
        super.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("selectedJob", mSelectedJob);
    }


    @Override
    public void onBackPressed() {

        mListAdapter.notifyDataSetChanged();

        super.onBackPressed();
    }

    @Override
    public void onWindowFocusChanged (boolean hasFocus) {

        if (hasFocus) {//ungrey all list items on activity return
            mListAdapter.unselectAll();
            mListAdapter.notifyDataSetChanged();
        }
        super.onWindowFocusChanged(hasFocus);
    }

    private void buildJobErrorDialog(String listOfItems) {

        // The resource format string receives the joined task descriptions built by
        // getTaskNamesFromList.
        String dialogMessage = String.format(getString(R.string.corrupred_xform_for_selected_job), listOfItems);

        CustomDialogBundle.Builder customDialogBuilder = new CustomDialogBundle.Builder();

        // The error dialog shows only the right button, labelled OK, whose action just dismisses
        // the dialog.
        customDialogBuilder.setTitleText(getString(R.string.error_on_job_title)).setMessageText(dialogMessage)
                .setLeftButtonVisible(false).setRightButtonVisible(true)
                .setRightButtonText(getString(R.string.button_ok))
                .setRightButtonAction(CustomTaroDialogFragment.Action.DISMISS);

        CustomDialogBundle customDialogBundle = customDialogBuilder.build();

        buildCustomDialog(customDialogBundle);
    }

    private void buildOpeningJobDialog() {
        buildJobActionsDialog();
    }


    private String getTaskNamesFromList(List<TaskItemDto> taskList) {

        StringBuilder result = new StringBuilder();

        for (TaskItemDto item : taskList) {

            result.append(getString(R.string.task_info, item.getFormTitle(), item.getFormVersion(), item.getName()));

            // A comma goes only between entries. For three tasks, indices 0 and 1 get a comma and
            // index 2 does not, and a single newline then ends the whole string.
            if (taskList.size() > taskList.indexOf(item) + 1) {
                result.append(COMMA);
            }
        }
        result.append(NEW_LINE);
        return result.toString();
    }
    
    /**
     * Button id 0 opens TaskListActivity with ACTION_INSERT; any other id opens SavedJobsActivity.
     * Both use single-top, both carry the selected job, and the dialog is dismissed after the
     * activity starts.
     */
    public void onJobOpenDialogClick(int buttonId) {

        Intent intent;

        switch (buttonId) {

            case 0://open

                intent = new Intent(this, TaskListActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.setAction(Intent.ACTION_INSERT);
                break;

            default:

                intent = new Intent(this, SavedJobsActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                break;
        }

        intent.putExtra("jobItem", mSelectedJob);
        startActivity(intent);
        dismiss();
    }

}
