package org.aldevan.taro.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import org.aldevan.taro.R;
import org.aldevan.taro.application.logs.TaroLogsManager;
import org.aldevan.taro.utilities.RobotoFonts;
import org.aldevan.taro.utilities.RobotoFontsUtil;

/**
 * The activity seen by the {@link org.aldevan.taro.model.User} upon the
 * Logs functionality.
 */
public class ClearLogsActivity extends TaroActivity {

    /**
     * Text view holding the last clearing date provided by TaroLogsManager.
     */
    private TextView mLastClearingOperationLogTextView;
    private TextView mLogSizeTextView;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Layout must contain every view id looked up below, or the font calls and casts fail.
        setContentView(R.layout.clear_logs_view);
        // Setting the fonts of the TextViews and Buttons.
        RobotoFontsUtil.setRobotoFont(findViewById(R.id.lastClearingOperationLabel), RobotoFonts.ROBOTO_REGULAR);
        RobotoFontsUtil.setRobotoFont(findViewById(R.id.lastClearingOperation), RobotoFonts.ROBOTO_REGULAR);
        RobotoFontsUtil.setRobotoFont(findViewById(R.id.logSizeLabel), RobotoFonts.ROBOTO_REGULAR);
        RobotoFontsUtil.setRobotoFont(findViewById(R.id.logSize), RobotoFonts.ROBOTO_REGULAR);
        RobotoFontsUtil.setRobotoFont(findViewById(R.id.clearLogsWarning), RobotoFonts.ROBOTO_REGULAR);
        RobotoFontsUtil.setRobotoFont(findViewById(R.id.cancelButton), RobotoFonts.ROBOTO_BOLD);
        RobotoFontsUtil.setRobotoFont(findViewById(R.id.clearLogsButton), RobotoFonts.ROBOTO_BOLD);

        TextView headerLabel = (TextView) findViewById(R.id.headerLabel);
        headerLabel.setText(getString(R.string.clear_logs_label));
        RobotoFontsUtil.setRobotoFont(headerLabel, RobotoFonts.ROBOTO_BOLD);

        // Setting members.
        mLastClearingOperationLogTextView = (TextView) findViewById(R.id.lastClearingOperation);
        mLogSizeTextView = (TextView) findViewById(R.id.logSize);
    }

    @Override
    protected void onResume() {
        // Both texts are reloaded on each resume so they match the log state after returning from
        // elsewhere.
        super.onResume();
        mLastClearingOperationLogTextView.setText(TaroLogsManager.getLastClearDateText());
        mLogSizeTextView.setText(TaroLogsManager.getLogsSizeText());
    }

    /**
     * Callback for the clear logs button passed by our layout
     *
     * @param v the view
     */
    public void onClearLogs(View v) {
        // The size is read after clearing, so the confirmation dialog shows the size left after
        // the clear.
        TaroLogsManager.clearLogs();
        buildClearLogsConfirmationDialog(TaroLogsManager.getLogsSizeText());
    }


    /**
     * Callback for the back button passed by our layout
     *
     * @param v the view
     */
    public void onBack(View v) {
        finish();
    }
}
