/*
 * Shows one resource task of a job and sets up one main button whose label and action depend on
 * whether the resource is media, an image or any other file. The task and job come from a
 * serialized flow bundle in the launching intent. Media and images open in child activities; their
 * result codes switch the screen to a completed state that reveals the next-task button and sets a
 * replay flag, which survives recreation and changes what the back key does. Other files go to an
 * external viewer through a chooser, and the next-task button appears at once. Leaving goes
 * through a save-or-discard dialog, and the activity always ends with RESULT_OK, RESULT_CANCELED
 * or 18.
 */
package org.aldevan.taro.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;

import org.aldevan.taro.R;
import org.aldevan.taro.activities.fragments.CustomTaroDialogFragment;
import org.aldevan.taro.bundle.CustomDialogBundle;
import org.aldevan.taro.dtos.JobActivityItemDto;
import org.aldevan.taro.dtos.ResourceTaskItemDto;
import org.aldevan.taro.logic.tasks.ViewMediaResourceTaskFlowBundle;
import org.aldevan.taro.utilities.RobotoFonts;
import org.aldevan.taro.utilities.RobotoFontsUtil;

public class ViewResourceActivity extends TaroActivity {

    /**
     * Bundle key under which mReplayFlag survives activity recreation.
     */
    private static final String REPLAY_FLAG = "replayFLAG";

    private JobActivityItemDto mJobActivityItemDto;
    private ResourceTaskItemDto mResourceTaskItemDto;
    /**
     * True once showCommonCompletedView has run; onRestoreInstanceState and onBackPressed both
     * branch on it.
     */
    private boolean mReplayFlag;
    private RelativeLayout mMediaLayout;
    /**
     * Name typed into the save dialog; set by onSaveJobClick and returned by saveAndQuit.
     */
    private String mSaveUnderName;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Starts false on every creation; a saved true value is put back later by
        // onRestoreInstanceState, which runs after onCreate.
        mReplayFlag = false;

        setContentView(R.layout.view_resources_task_layout);
        mMediaLayout = (RelativeLayout) findViewById(R.id.mediaLayout);
        TextView taskName = (TextView) findViewById(R.id.taroActionBarTitle);
        final TextView instructionText = (TextView) mMediaLayout.findViewById(R.id.instructionText);

        // The launching intent must carry extras, with the flow bundle under "taskFlowDataBundle".
        ViewMediaResourceTaskFlowBundle viewResourceTaskFlowBundle = (ViewMediaResourceTaskFlowBundle) getIntent().getExtras().getSerializable("taskFlowDataBundle");
        mResourceTaskItemDto = viewResourceTaskFlowBundle.getTask();
        mJobActivityItemDto = viewResourceTaskFlowBundle.getJobActivity();

        Button playButton = (Button) mMediaLayout.findViewById(R.id.playButton);
        if (mResourceTaskItemDto != null) {
            taskName.setText(mResourceTaskItemDto.getName());
            instructionText.setText(mResourceTaskItemDto.getInstructions());

            // Media is tested before image, so a resource that passes both checks is treated as
            // media.
            if (mResourceTaskItemDto.isMediaContentType()) {
                playButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        playMedia();
                    }
                });
            } else if (mResourceTaskItemDto.isImageContentType()) {
                playButton.setText(getString(R.string.view_resource_open_image_button));
                playButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openImage();
                    }
                });

            } else {
                playButton.setText(getString(R.string.view_resource_open_file_button));
                playButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openFile();
                    }
                });

                // File results come back from an external app, and the standard codes RESULT_OK
                // and RESULT_CANCELED match no case in resultHandlerForResource, so the next-task
                // button is shown right away instead of after completion.
                Button nextTask = (Button) mMediaLayout.findViewById(R.id.nextTaskButton);
                RobotoFontsUtil.setRobotoFont(nextTask, RobotoFonts.ROBOTO_BOLD);
                nextTask.setVisibility(View.VISIBLE);
                nextTask.setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                goToNextTask();
                            }
                        }
                );

            }

        } else {
            // No resource is attached to this task; let the user move on.
            playButton.setText(getString(R.string.next_task_label));
            instructionText.setText(getString(R.string.missing_resources));

            playButton.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            goToNextTask();
                        }
                    }
            );
        }

        // Runs after every branch, so the relabelled buttons still get the bold font.
        setFontStyles(taskName, playButton, instructionText);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // The flag is written before calling super.
        savedInstanceState.putBoolean(REPLAY_FLAG, mReplayFlag);
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        mReplayFlag = savedInstanceState.getBoolean(REPLAY_FLAG);
        // Recreated views start in their initial state, so the completed view is rebuilt;
        // mResourceTaskItemDto is already set because onCreate runs first.
        if (mReplayFlag) {
            if (mResourceTaskItemDto.isMediaContentType()) {
                showMediaCompletedView();
            } else if (mResourceTaskItemDto.isImageContentType()) {
                showImageCompletedView();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        // The inflated menu carries the leave_job item handled in onOptionsItemSelected.
        inflater.inflate(R.menu.simple_actions, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean result;

        switch (item.getItemId()) {
            case R.id.leave_job:
                // Signal that the user wishes to quit or pause the task
                onQuitTaskCallback();
                result = true;
                break;

            default:
                // Returning false leaves unhandled items to other handlers.
                result = false;
        }
        return result;
    }

    private void playMedia() {
        Intent intent = new Intent(this, MediaPlayerActivity.class);
        intent.putExtra("resourceId", mResourceTaskItemDto.getResourceId());
        // All three viewers share request code 16, so onActivityResult cannot tell which one
        // returned; only the result code decides what happens.
        startActivityForResult(intent, 16);
    }

    private void openFile() {

        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);

        File file = new File(mResourceTaskItemDto.getResourcePath());
        String contentType = mResourceTaskItemDto.getContentType();

        // Uri.fromFile builds a file URI from the stored path, and the content type limits the
        // chooser to apps that accept that type.
        intent.setDataAndType(Uri.fromFile(file), contentType);
        Intent chooser = Intent.createChooser(intent, getString(R.string.application_chooser_header));
        // The plain intent is resolved rather than the chooser, so the check asks whether any app
        // handles this content type.
        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivityForResult(chooser, 16);
        } else {
            // No application to open this file format. Warn the user about it.
            buildNoAvailableApplicationDialog();
        }
    }

    private void openImage() {
        Intent intent = new Intent(this, ViewImageActivity.class);
        intent.putExtra("resourceId", mResourceTaskItemDto.getResourceId());
        intent.putExtra("taskName", mResourceTaskItemDto.getName());
        intent.putExtra("jobSaveNameKey", mJobActivityItemDto.getVisibleName());
        intent.putExtra("jobCompleted", mJobActivityItemDto.isCompleted());
        startActivityForResult(intent, 16);
    }

    private void buildNoAvailableApplicationDialog() {

        CustomDialogBundle.Builder customDialogBuilder = new CustomDialogBundle.Builder(27, "noAvailableApplicationDialog");

        // Both OK and the back key only dismiss the dialog, leaving the user on this screen.
        customDialogBuilder.setMessageText(getString(R.string.no_available_application), true)
                .setLeftButtonText(getString(R.string.button_ok))
                .setLeftButtonAction(CustomTaroDialogFragment.Action.DISMISS)
                .setLeftButtonVisible(true)
                .setOnBackKeyAction(CustomTaroDialogFragment.Action.DISMISS);

        CustomDialogBundle customDialogBundle = customDialogBuilder.build();
        buildCustomDialog(customDialogBundle);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case 16:
                resultHandlerForResource(resultCode, data);
                break;

            default:
                break;
        }
    }

    private void resultHandlerForResource(int resultCode, Intent intent) {
        // Codes 25 and 27 mark media or image as viewed, 29 leaves the task, and 18 passes a save
        // request upward; any other code, such as a plain RESULT_OK from a file viewer, changes
        // nothing.
        switch (resultCode) {
            case 25:
                showMediaCompletedView();
                break;

            case 27:
                showImageCompletedView();
                break;

            case 29:

                // The user decided to go and exit this task
                setResult(RESULT_CANCELED, intent);
                finish();
                break;

            case 18:
                // Code 18 is the one saveAndQuit returns, so a save requested in a child screen
                // reaches the caller the same way as one made here, with the child's extras.
                setResult(18, intent);
                finish();
                break;

            default:
                break;
        }
    }

    private void showMediaCompletedView() {
        // The existing play button becomes the replay control; its old listener is replaced.
        Button replayMedia = (Button) mMediaLayout.findViewById(R.id.playButton);
        replayMedia.setText(getString(R.string.view_resource_replay_media_button));
        replayMedia.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        playMedia();
                    }
                }
        );

        showCommonCompletedView();
    }


    private void showImageCompletedView() {
        Button reopenImage = (Button) mMediaLayout.findViewById(R.id.playButton);
        reopenImage.setText(getString(R.string.view_resource_reopen_image_button));
        reopenImage.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openImage();
                    }
                }
        );

        showCommonCompletedView();
    }


    private void showCommonCompletedView() {
        // Complete the media task
        TextView instructionText = (TextView) mMediaLayout.findViewById(R.id.instructionText);
        // Media and image tasks both show the same completed text.
        instructionText.setText(getString(R.string.view_completed_media));

        // Show the next task button. The user completed this task Successfully
        Button nextTask = (Button) mMediaLayout.findViewById(R.id.nextTaskButton);
        RobotoFontsUtil.setRobotoFont(nextTask, RobotoFonts.ROBOTO_BOLD);
        nextTask.setVisibility(View.VISIBLE);

        nextTask.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        goToNextTask();
                    }
                }
        );

        // Set state to indicate replay.
        mReplayFlag = true;
    }


    private void goToNextTask() {
        Intent intent = new Intent();
        // RESULT_OK with an empty intent tells the caller to move on to the next task.
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public void onBackPressed() {

        // For a file task that was never marked viewed the flag stays false, so back always asks
        // to quit.
        if (mReplayFlag) {
            // The resource was already viewed; open it again instead of leaving
            if (mResourceTaskItemDto.isMediaContentType()) {
                playMedia();
            } else if (mResourceTaskItemDto.isImageContentType()) {
                openImage();
            }
        } else {
            // user wishes to quit
            onQuitTaskCallback();
        }
    }


    /**
     * Responsible for setting the fonts in the layout to the correct fonts.
     */
    private void setFontStyles(TextView taskName, Button playMediaButton,
                               TextView mediaInstructionText) {
        RobotoFontsUtil.setRobotoFont(taskName, RobotoFonts.ROBOTO_BOLD);
        RobotoFontsUtil.setRobotoFont(playMediaButton, RobotoFonts.ROBOTO_BOLD);
        RobotoFontsUtil.setRobotoFont(mediaInstructionText, RobotoFonts.ROBOTO_REGULAR);
    }


    /*
     * Dialog building, job saving and key callbacks.
     */

    public void onQuitTaskCallback() {
        // The completed or incomplete dialog is chosen by the job's state; both receive the same
        // save and discard actions for this screen.
        String jobName = mJobActivityItemDto.getVisibleName();
        if (mJobActivityItemDto.isCompleted()) {
            buildQuitCompleteTaskDialog(jobName, CustomTaroDialogFragment.Action.SAVE_FROM_VIEW_RESOURCE, CustomTaroDialogFragment.Action.DISCARD_FROM_VIEW_RESOURCE);
        } else {
            buildQuitIncompleteTaskDialog(jobName, CustomTaroDialogFragment.Action.SAVE_FROM_VIEW_RESOURCE, CustomTaroDialogFragment.Action.DISCARD_FROM_VIEW_RESOURCE);
        }
    }

    public void onSaveJobClick() {
        // Take the name that was entered in the custom dialog
        mSaveUnderName = getCurrentDialog().getEditTextField().getText().toString();
        getCurrentDialog().dismiss();   // dismiss the dialog. The user wishes to save the job..
        saveAndQuit();
    }

    public void onDiscardJobClick() {
        // finish only schedules the activity's end, so the dismiss call after it still runs.
        onBackCallback();
        getCurrentDialog().dismiss();
    }

    public void onBackCallback() {
        Intent currentIntent = getIntent();
        // Only the action of the launching intent is copied, not its extras.
        Intent intent = new Intent(currentIntent.getAction());
        setResult(RESULT_CANCELED, intent);
        finish();
    }

    /***
     * This is for the case when the user is quitting in the middle of a job.
     */
    private void saveAndQuit() {
        Bundle resultBundle = new Bundle();
        // The caller reads the typed name under "jobActivityVisibleName"; it is empty if nothing
        // was entered.
        resultBundle.putString("jobActivityVisibleName", mSaveUnderName);

        Intent currentIntent = getIntent();
        Intent intent = new Intent(currentIntent.getAction());

        intent.putExtras(resultBundle);
        // Result code 18 marks a save-and-quit for the caller.
        setResult(18, intent);
        finish();
    }

}
