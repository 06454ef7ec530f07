/*
 * Asks before wiping the app's local data: Continue clears it all through Taro.clearAllLocalData
 * and closes the screen, while Cancel only closes it.
 */
package org.aldevan.taro.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import org.aldevan.taro.R;
import org.aldevan.taro.application.Taro;
import org.aldevan.taro.utilities.RobotoFonts;
import org.aldevan.taro.utilities.RobotoFontsUtil;

public class TaroManageSpaceActivity extends TaroActivity{

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.manage_space);

        // Find the TextView components
        TextView headerLabel = (TextView) findViewById(R.id.headerLabel);
        headerLabel.setText(getString(R.string.clear_data_label));
        TextView clearDataText = (TextView) findViewById(R.id.clear_data_text);
        Button cancelButton = (Button) findViewById(R.id.cancelButton);
        Button continueButton = (Button) findViewById(R.id.continueButton);

        // Set custom Robotos font to views
        RobotoFontsUtil.setRobotoFont(cancelButton, RobotoFonts.ROBOTO_BOLD);
        RobotoFontsUtil.setRobotoFont(continueButton, RobotoFonts.ROBOTO_BOLD);
        RobotoFontsUtil.setRobotoFont(headerLabel, RobotoFonts.ROBOTO_BOLD);
        RobotoFontsUtil.setRobotoFont(clearDataText, RobotoFonts.ROBOTO_REGULAR);
    }

    public void onBack(View view)
    {
        // Leaves all local data untouched.
        finish();
    }

    public void onContinue(View view) {
        // The clear runs before finish, so the screen closes only after clearAllLocalData returns;
        // there is no second confirmation.
        Taro.getInstance().clearAllLocalData();
        finish();
    }
}
