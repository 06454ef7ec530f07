/*
 * Shows when the progress indicators are updated, using the time Taro reports, or a not-scheduled
 * message when that time is "N/A"; Close only finishes the screen.
 */
package org.aldevan.taro.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import org.aldevan.taro.R;
import org.aldevan.taro.application.Taro;
import org.aldevan.taro.utilities.RobotoFonts;
import org.aldevan.taro.utilities.RobotoFontsUtil;

public class UpdateProgressDataActivity extends TaroActivity {

    @Override
    protected void onCreate(final Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

		/* Build the view */
        setContentView(R.layout.update_progress_data_layout);

        /* Build & format the view message */
        TextView updateInfo = (TextView) findViewById(R.id.update_progress_data_info);
        String updateTime = Taro.getInstance().getIndicatorsUpdateTime();
        // The literal comes first, so a null time does not throw here; it goes to the formatted
        // branch instead.
        if ("N/A".equals(updateTime)) {
            updateInfo.setText(getString(R.string.update_progress_data_info_not_scheduled));
        } else {
            // The same time is passed three times, so every placeholder in the format string gets
            // that one value.
            updateInfo.setText(String.format(getString(R.string.update_progress_data_info), updateTime, updateTime, updateTime));
        }

        /* Apply RobotoFonts */
        RobotoFontsUtil.setRobotoFont(updateInfo, RobotoFonts.ROBOTO_MEDIUM);
        RobotoFontsUtil.setRobotoFont(findViewById(R.id.update_progress_data_label), RobotoFonts.ROBOTO_BOLD);
        RobotoFontsUtil.setRobotoFont(findViewById(R.id.closeButton), RobotoFonts.ROBOTO_BOLD);
    }

    public void onCloseClicked(View view) {
        finish();
    }
}
