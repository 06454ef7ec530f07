package org.aldevan.taro.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.aldevan.taro.R;
import org.aldevan.taro.activities.fragments.CustomTaroDialogFragment;
import org.aldevan.taro.bundle.CustomDialogBundle;
import org.aldevan.taro.utilities.RobotoFonts;
import org.aldevan.taro.utilities.RobotoFontsUtil;
import org.aldevan.taro.utilities.SizeFormatter;
import org.syterio.taro.commons.backup.Backupper;
import org.syterio.taro.commons.exception.BackupException;
import org.joda.time.Days;

/**
 * The activity seen by the {@link org.aldevan.taro.model.User} upon the
 * backup clearing functionality.
 */
public class ClearBackupActivity extends TaroActivity {

    /**
     * Log tag for exceptions raised while reading or clearing the backup.
     */
    private static final String TAG = ClearBackupActivity.class.getSimpleName();
    private TextView mLastClearingOperationLogTextView;
    private TextView mBackupSizeTextView;
    private Backupper mBackupper;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_clear_backup);
        // Setting the fonts of the TextViews and Buttons.
        RobotoFontsUtil.setRobotoFont(findViewById(R.id.lastClearingOperationLabel), RobotoFonts.ROBOTO_REGULAR);
        RobotoFontsUtil.setRobotoFont(findViewById(R.id.lastClearingOperation), RobotoFonts.ROBOTO_REGULAR);
        RobotoFontsUtil.setRobotoFont(findViewById(R.id.backupSizeLabel), RobotoFonts.ROBOTO_REGULAR);
        RobotoFontsUtil.setRobotoFont(findViewById(R.id.backupSize), RobotoFonts.ROBOTO_REGULAR);
        RobotoFontsUtil.setRobotoFont(findViewById(R.id.clearBackupsWarning), RobotoFonts.ROBOTO_REGULAR);
        RobotoFontsUtil.setRobotoFont(findViewById(R.id.cancelButton), RobotoFonts.ROBOTO_BOLD);
        RobotoFontsUtil.setRobotoFont(findViewById(R.id.clearBackupButton), RobotoFonts.ROBOTO_BOLD);

        TextView headerLabel = (TextView) findViewById(R.id.headerLabel);
        headerLabel.setText(getString(R.string.clear_backups));
        RobotoFontsUtil.setRobotoFont(headerLabel, RobotoFonts.ROBOTO_BOLD);

        // Setting members.
        mLastClearingOperationLogTextView = (TextView) findViewById(R.id.lastClearingOperation);
        mBackupSizeTextView = (TextView) findViewById(R.id.backupSize);

        // Backupper is built from the application context, not the activity, so it does not hold
        // on to this activity.
        mBackupper = new Backupper(getApplicationContext());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A stored time of zero or less is shown as an empty string, never as a date.
        String lastClearingOperationForDisplay = prepareLastClearingOperationForDisplay(mBackupper.getLastClearingOperation());
        mLastClearingOperationLogTextView.setText(lastClearingOperationForDisplay);
        // Backup size is read again on every resume, so it reflects deletions made while the
        // screen was away.
        try {
            SizeFormatter sizeFormatter = new SizeFormatter(mBackupper.getFormInstancesBackupSizeInBytes());
            mBackupSizeTextView.setText(sizeFormatter.toString());
        } catch (BackupException e) {
            mLogger.logException(TAG, e);
            mBackupSizeTextView.setText(R.string.cannot_fetch_the_backup_size);
        }
    }

    /**
     * Callback for the clear backup button passed by our layout
     *
     * @param v the view
     */
    public void onClearLogs(View v) {
        try {
            // Only form instance backups older than seven days are deleted; newer ones remain and
            // count toward the size shown next.
            mBackupper.deleteFormInstancesBackupOlderThan(Days.SEVEN);
            // The clearing time is recorded only after the delete returns without throwing, so a
            // failed clear leaves the old time in place.
            mBackupper.setLastClearingOperation();
            // The size is read after the delete so the dialog reports what is left, not what was
            // there before.
            SizeFormatter sizeFormatter = new SizeFormatter(mBackupper.getFormInstancesBackupSizeInBytes());
            buildBackupClearedDialog(sizeFormatter.toString());
        } catch (BackupException e) {
            mLogger.logException(TAG, e);
            buildSomethingWentWrongDialog();
        }
    }


    /**
     * Callback for the back button passed by our layout
     *
     * @param v the view
     */
    public void onBack(View v) {
        finish();
    }

    /**
     * Prepares the date to be displayed in the application.
     * If the passed parameter is not greater than zero, the method will return an empty String.
     * Otherwise the method will return the date and time formatted for the default locale.
     *
     * @param clearOps the passed long as 'last clearing operation' time.
     * @return the date formatted for display.
     */
    private String prepareLastClearingOperationForDisplay(long clearOps) {
        String lastClearingOperation = "";
        // Values of zero or below mean no clearing was ever recorded.
        if (clearOps > 0) {
            // Medium date with short time in the device locale.
            DateFormat dateFormat = SimpleDateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT, Locale.getDefault());
            lastClearingOperation = dateFormat.format(new Date(clearOps));
        }
        return lastClearingOperation;
    }

    /**
     * Builds and displays the dialog that informs the user that the backup was cleared successfully.
     */
    private void buildBackupClearedDialog(String remainingBackupSize) {
        // OK closes the activity, while the back key only dismisses the dialog and stays on this
        // screen.
        CustomDialogBundle.Builder customDialogBuilder = new CustomDialogBundle.Builder();
        customDialogBuilder
                .setTitleText(getString(R.string.backup_cleared_label))
                .setMessageText(String.format(getString(R.string.backup_cleared_info), remainingBackupSize))
                .setCancelable(true)
                .setLeftButtonText(getString(R.string.ok))
                .setLeftButtonAction(CustomTaroDialogFragment.Action.FINISH)
                .setLeftButtonVisible(true)
                .setOnBackKeyAction(CustomTaroDialogFragment.Action.DISMISS);

        CustomDialogBundle customDialogBundle = customDialogBuilder.build();
        buildCustomDialog(customDialogBundle);
    }
}
