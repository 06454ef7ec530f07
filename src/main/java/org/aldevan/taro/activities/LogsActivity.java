/*
 * Builds a list screen for device logs and backups: a recording checkbox, sending logs, clearing
 * logs, sending backups and clearing backups. A tap on a row goes to dialogActionSolver. That
 * method either toggles the checkbox, starts a clear screen, or adds a retained headless fragment
 * that runs a chain of tasks. Each chain first clears and saves logs in
 * ClearOldAndSaveLogsAsyncTask, then zips files, then dismisses the progress dialog. If the zip
 * gives an archive path it opens a chooser with that path; if not, it shows an error dialog.
 * Because the fragment can outlive its activity, each listener reads getActivity() again when it
 * runs.
 */
package org.aldevan.taro.activities;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.aldevan.taro.R;
import org.aldevan.taro.activities.fragments.CustomTaroDialogFragment;
import org.aldevan.taro.adapters.TaroAdapter;
import org.aldevan.taro.application.Taro;
import org.aldevan.taro.application.logs.TaroLogsManager;
import org.aldevan.taro.async.asynctasks.SaveLogsAsyncTask;
import org.aldevan.taro.async.asynctasks.ZipTaroWorksFilesAsyncTask;
import org.aldevan.taro.async.listeners.AsyncTaskListener;
import org.aldevan.taro.bundle.CustomDialogBundle;
import org.aldevan.taro.dtos.TaroListViewItemDto;
import org.aldevan.taro.dtos.TaroListViewItemDto.Item;
import org.aldevan.taro.logic.settings.ShareWithSupportLogic;
import org.aldevan.taro.utilities.RobotoFonts;
import org.aldevan.taro.utilities.RobotoFontsUtil;

public class LogsActivity extends TaroActivity {

    /**
     * These values are ListView positions, not indexes into listViewItems. The header view added
     * in onCreate takes position 0 and the information row takes 1, so item index 1 (record logs)
     * is position 2. Positions 0 and 1 fall to the default case.
     */
    private static final int RECORD_LOGS_EVENT = 2;
    private static final int SEND_LOGS_EVENT = 3;
    private static final int CLEAR_LOGS_EVENT = 4;
    private static final int SEND_BACKUP_EVENT = 5;
    private static final int CLEAR_BACKUP_EVENT = 6;

    /**
     * Tags used to find an earlier instance of each worker fragment so it can be replaced.
     */
    private static final String SAVE_LOGS_FRAGMENT_TAG  = "SaveLogsFragmentTag";
    private static final String SEND_BACKUP_FRAGMENT_TAG  = "SendBackupFragmentTag";

    private SaveLogsFragment mSaveLogsFragment;
    private TaroAdapter mListAdapter;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Without a parent activity the superclass gets null, so it treats every creation as a
        // fresh start and restores nothing. Only an embedded activity passes the saved bundle
        // through.
        super.onCreate(getParent() == null ? null : savedInstanceState);
        setContentView(R.layout.logs_view);

        LayoutInflater inflater = getLayoutInflater();

        ListView listView = (ListView) findViewById(R.id.logsListView);
        View listHeader = inflater.inflate(R.layout.taro_header, null, false);
        TextView label = (TextView) listHeader.findViewById(R.id.headerLabel);
        label.setText(getText(R.string.logs_label));
        RobotoFontsUtil.setRobotoFont(label, RobotoFonts.ROBOTO_BOLD);

        listHeader.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onBack(null);
            }
        });

        // Read once at creation, so the send row's disabled look reflects the setting at that
        // moment; SEND_LOGS_EVENT checks the setting again at tap time.
        boolean sendLogsDisabled = !Taro.getInstance().isRecordingLogsOnDevice();

        // The order of these entries fixes which *_EVENT constant each row triggers, so reordering
        // them or adding a row means updating the constants.
        List<TaroListViewItemDto> listViewItems = new ArrayList<TaroListViewItemDto>(Arrays.asList(
                new TaroListViewItemDto(null, getString(R.string.logs_information), Item.NONE),
                new TaroListViewItemDto(getString(R.string.logs_record_logs_on_device_label), getString(R.string.logs_record_logs_on_device_additional_message), Item.CHECKBOX),
                new TaroListViewItemDto(getString(R.string.logs_send_label), getString(R.string.logs_send_additional_message), Item.ARROW_FLAG, sendLogsDisabled),
                new TaroListViewItemDto(getString(R.string.clear_logs_label), getString(R.string.logs_clear_additional_message), Item.ARROW_FLAG),
                new TaroListViewItemDto(getString(R.string.send_backups_label), getString(R.string.send_backups_additional_message), Item.ARROW_FLAG),
                new TaroListViewItemDto(getString(R.string.clear_backups), getString(R.string.clear_backups_additional_message), Item.ARROW_FLAG)
        ));

        AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                dialogActionSolver(position, view);
            }
        };

        // The header is added before setAdapter, which older ListView versions require, and it
        // shifts every item position up by one.
        listView.addHeaderView(listHeader);
        mListAdapter = new TaroAdapter(this, R.layout.dialog_list_row, listViewItems);
        listView.setAdapter(mListAdapter);
        listView.setOnItemClickListener(itemClickListener);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // A dialog that exists at this point and can't be cancelled is dismissed, so it can't
        // block the screen; cancelable dialogs stay.
        if (getCurrentDialog() != null && !getCurrentDialog().isCancelable()) {
            getCurrentDialog().dismiss();
        }
    }

    private void dialogActionSolver(int messageListId, View view) {
        switch (messageListId) {
            case RECORD_LOGS_EVENT:
                mListAdapter.touchCheckBox(view);
                break;

            case SEND_LOGS_EVENT:
                if (Taro.getInstance().isRecordingLogsOnDevice()) {
                    String zippingFilesMessage = getResources().getString(R.string.progress_message_logs_save);
                    buildProgressDialogWithCustomMessage(zippingFilesMessage);

                    // Any previous SaveLogsFragment is removed so a new instance starts a fresh
                    // chain. The new fragment's onCreate starts the work once the commit takes
                    // effect, and commits run asynchronously.
                    mSaveLogsFragment = (SaveLogsFragment) mFragmentManager.findFragmentByTag(SAVE_LOGS_FRAGMENT_TAG);
                    if (mSaveLogsFragment != null) {
                        mFragmentManager.beginTransaction().remove(mSaveLogsFragment).commit();
                    }
                    mSaveLogsFragment = new SaveLogsFragment();
                    mFragmentManager.beginTransaction().add(mSaveLogsFragment, SAVE_LOGS_FRAGMENT_TAG).commit();
                }
                break;

            case CLEAR_LOGS_EVENT:
                Intent intent = new Intent(LogsActivity.this, ClearLogsActivity.class);
                startActivity(intent);
                break;

            // Unlike sending logs, sending backups does not depend on the recording setting.
            case SEND_BACKUP_EVENT:
                String zippingFilesMessage = getResources().getString(R.string.progress_message_zipping_files);
                buildProgressDialogWithCustomMessage(zippingFilesMessage);
                SendBackupFragment sendBackupFragment = (SendBackupFragment) mFragmentManager.findFragmentByTag(SEND_BACKUP_FRAGMENT_TAG);
                if (sendBackupFragment != null) {
                    mFragmentManager.beginTransaction().remove(sendBackupFragment).commit();
                }
                sendBackupFragment = new SendBackupFragment();
                mFragmentManager.beginTransaction().add(sendBackupFragment, SEND_BACKUP_FRAGMENT_TAG).commit();
                break;

            case CLEAR_BACKUP_EVENT:
                // Reuses the intent variable declared in the CLEAR_LOGS_EVENT case, since all
                // cases share one switch scope.
                intent = new Intent(LogsActivity.this, ClearBackupActivity.class);
                startActivity(intent);
                break;

            default:
                break;
        }
    }

    public void onBack(View v) {
        finish();
    }

    public static final class SaveLogsFragment extends Fragment {

        private ShareWithSupportLogic mShareWithSupportLogic;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Retaining the instance means onCreate runs once per fragment, so a configuration
            // change does not restart the task chain. Meanwhile getActivity() points to whichever
            // activity is currently attached.
            setRetainInstance(true);
            mShareWithSupportLogic = new ShareWithSupportLogic();
            AsyncTask<Void, Void, Void> clearOldAndSaveLogsAsyncTask = new ClearOldAndSaveLogsAsyncTask(new LogsActivity.SaveLogsFragment.OnSaveLogsBeforeZipTaroFiles());
            clearOldAndSaveLogsAsyncTask.execute();
        }

        private class OnSaveLogsBeforeZipTaroFiles implements AsyncTaskListener {
            @Override
            public void onTaskCompleted(Object... args) {

                // getActivity() can be null between detach and reattach; then the dialog update is
                // skipped but zipping still starts.
                if (getActivity() != null) {
                    // If a dialog is already open, only its text changes to the zipping message;
                    // otherwise a new progress dialog is built.
                    if (((LogsActivity) getActivity()).isDialogAvailable()) {
                        ((LogsActivity) getActivity()).getCurrentDialog().getTextView().setText(getString(R.string.progress_message_zipping_files));
                    } else {
                        ((LogsActivity) getActivity()).buildProgressDialogWithCustomMessage(getResources().getString(R.string.progress_message_zipping_files));
                    }
                }
                AsyncTask<Void, Void, String> zipLogsFilesTask = ZipTaroWorksFilesAsyncTask.zipLogs(new LogsActivity.SaveLogsFragment.OnZipFilesCompleted(), mShareWithSupportLogic.getTaroWorksZipArchiveNameResolver());
                zipLogsFilesTask.execute();
            }
        }

        private class OnZipFilesCompleted implements AsyncTaskListener {
            @Override
            public void onTaskCompleted(Object... args) {
                // The progress dialog is closed before either outcome is handled.
                if (null != getActivity()) {
                    ((LogsActivity) getActivity()).dismiss();
                }

                // args[0] carries the archive path from the zip task; null means zipping failed
                // and leads to a dialog with a single OK button that dismisses it.
                String zipFilesPath = (String) args[0];
                if (zipFilesPath == null) {
                    if (null != getActivity()) {
                        CustomDialogBundle.Builder builder = new CustomDialogBundle.Builder();
                        builder.setTitleText(getString(R.string.zipping_files_process_failed_dialog_title))
                                .setMessageText(getString(R.string.zipping_files_process_failed_dialog_message))
                                .setLeftButtonVisible(true)
                                .setLeftButtonText(getString(R.string.button_ok))
                                .setLeftButtonAction(CustomTaroDialogFragment.Action.DISMISS)
                                .setRightButtonVisible(false);

                        CustomDialogBundle bundle = builder.build();
                        ((LogsActivity) getActivity()).buildCustomDialog(bundle);
                    }
                } else {
                    // startActivity on a fragment that is not attached throws, so the email
                    // chooser opens only while the fragment is added.
                    if (isAdded()) {
                        startActivity(mShareWithSupportLogic.createEmailChooserIntent(getActivity(), zipFilesPath));
                    }
                }
            }
        }
    }

    /**
     * Static, so it holds no reference to an activity. It calls TaroLogsManager.clearLogs() on the
     * background thread and only then runs the superclass's work, which keeps the two steps in
     * that order off the UI thread.
     */
    private static class ClearOldAndSaveLogsAsyncTask extends SaveLogsAsyncTask {

        public ClearOldAndSaveLogsAsyncTask(AsyncTaskListener listener) {
            super(listener);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            TaroLogsManager.clearLogs();
            return super.doInBackground(voids);
        }
    }

    /**
     * Runs the same chain as SaveLogsFragment, but it zips backups instead of logs, does not
     * change the dialog text between steps, and opens a share chooser instead of an email chooser.
     */
    public static final class SendBackupFragment extends Fragment {

        private ShareWithSupportLogic mShareWithSupportLogic;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setRetainInstance(true);
            mShareWithSupportLogic = new ShareWithSupportLogic();
            AsyncTask<Void, Void, Void> clearOldAndSaveLogsAsyncTask = new ClearOldAndSaveLogsAsyncTask(new LogsActivity.SendBackupFragment.OnSaveLogsBeforeZipTaroBackup());
            clearOldAndSaveLogsAsyncTask.execute();
        }

        private class OnSaveLogsBeforeZipTaroBackup implements AsyncTaskListener {
            @Override
            public void onTaskCompleted(Object... args) {
                // The zipping message set in dialogActionSolver stays on screen for this whole
                // chain.
                ZipTaroWorksFilesAsyncTask.zipBackup(new LogsActivity.SendBackupFragment.OnZipFilesCompleted(), mShareWithSupportLogic.getTaroWorksBackupZipArchiveNameResolver()).execute();
            }
        }

        private class OnZipFilesCompleted implements AsyncTaskListener {
            @Override
            public void onTaskCompleted(Object... args) {

                if (null != getActivity()) {
                    ((LogsActivity) getActivity()).dismiss();
                }

                // Null means the backup zip failed, which shows the same OK-only error dialog as
                // the logs path.
                String zipFilesPath = (String) args[0];
                if (zipFilesPath == null) {
                    if (null != getActivity()) {
                        CustomDialogBundle.Builder builder = new CustomDialogBundle.Builder();
                        builder.setTitleText(getString(R.string.zipping_files_process_failed_dialog_title))
                                .setMessageText(getString(R.string.zipping_files_process_failed_dialog_message))
                                .setLeftButtonVisible(true)
                                .setLeftButtonText(getString(R.string.button_ok))
                                .setLeftButtonAction(CustomTaroDialogFragment.Action.DISMISS)
                                .setRightButtonVisible(false);

                        CustomDialogBundle bundle = builder.build();
                        ((LogsActivity) getActivity()).buildCustomDialog(bundle);
                    }
                } else {
                    if (isAdded()) {
                        // The fragment must still be added for startActivity to work, so the share
                        // chooser is skipped if it has been detached.
                        startActivity(mShareWithSupportLogic.createShareChooserIntent(getActivity(), zipFilesPath));
                    }
                }
            }
        }
    }
}
