/*
 * Builds the settings screen as a ListView with a tappable header and five rows, and sends row
 * taps to other screens or to the logout dialog. The About row's text is built from the app's
 * version name, build number and server URL. A red developer-mode line is added below it when that
 * mode is on.
 */
package org.aldevan.taro.activities;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.aldevan.taro.R;
import org.aldevan.taro.adapters.TaroAdapter;
import org.aldevan.taro.application.Taro;
import org.aldevan.taro.dtos.TaroListViewItemDto;
import org.aldevan.taro.utilities.RobotoFonts;
import org.aldevan.taro.utilities.RobotoFontsUtil;

public class SettingsActivity extends LogoutActivity {

    /**
     * These are ListView positions, not list indexes. The header added with addHeaderView takes
     * position 0, so Logs is 1, Last sync result 2, Re-download jobs 3, About 4 and Logout 5.
     */
    private static final int LOGS_EVENT = 1;
    private static final int LAST_SYNC_RESULT_EVENT = 2;
    private static final int RE_DOWNLOAD_JOBS_EVENT = 3;
    private static final int LOGOUT_EVENT = 5;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_view);

        // Retrieve application information
        Taro taro = Taro.getInstance();
        LayoutInflater inflater = getLayoutInflater();

        // Find components
        ListView listView = (ListView) findViewById(R.id.settingsListView);
        // The header is inflated without a parent so that it can be added to the ListView with
        // addHeaderView.
        View listHeader = inflater.inflate(R.layout.taro_header, null, false);
        TextView label = (TextView) listHeader.findViewById(R.id.headerLabel);
        label.setText(getText(R.string.setting_label));
        RobotoFontsUtil.setRobotoFont(label, RobotoFonts.ROBOTO_BOLD);

        //	Define header's on click behaviour
		listHeader.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBack(null);
            }
        });

        // Set the content string according to application information
        SpannableStringBuilder versionInfo =
                new SpannableStringBuilder(Html.fromHtml(
                        String.format(getString(R.string.setting_about_dialog),
                                taro.getAppVersionName(), taro.getAppBuildNumber(), taro.getServerURL())));
        if (Taro.getInstance().isDeveloperModeEnabled()) {
            // The leading newline puts the notice on its own line below the version text.
            SpannableString developerMode =
                    new SpannableString("\n" + getString(R.string.developer_mode_enabled));
            // The span runs from 0 to the string's length, so the whole appended text, newline
            // included, is red.
            developerMode.setSpan(
                    new ForegroundColorSpan(Color.RED),
                    0, developerMode.length(),
                    Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            versionInfo.append(developerMode);
        }

        // Build a list of TaroListViewItemDto to build the ListView
        List<TaroListViewItemDto> messages = new ArrayList<>(Arrays.asList(new TaroListViewItemDto[]{
                new TaroListViewItemDto(getString(R.string.logs_label), TaroListViewItemDto.Item.ARROW_FLAG),
                new TaroListViewItemDto(getString(R.string.setting_last_sync_result_label), TaroListViewItemDto.Item.ARROW_FLAG),
                new TaroListViewItemDto(getString(R.string.setting_re_download_jobs_label), TaroListViewItemDto.Item.ARROW_FLAG),
                new TaroListViewItemDto(getString(R.string.setting_about_label), versionInfo, TaroListViewItemDto.Item.NONE),
                new TaroListViewItemDto(getString(R.string.setting_logout_label), TaroListViewItemDto.Item.ARROW_FLAG)
        }));

        // Define the AdapterView actions
        AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
            // The position passed as messageListId counts the header row.
            public void onItemClick(AdapterView<?> parent, View view, int messageListId, long id) {
                dialogActionSolver(messageListId);
            }
        };

        // Build the adapter
        listView.addHeaderView(listHeader);
        listView.setAdapter(new TaroAdapter(this, R.layout.dialog_list_row, messages));
        listView.setOnItemClickListener(itemClickListener);

    }

    public void onBack(View view) {
        finish();
    }

    private void dialogActionSolver(int messageListId) {

        Intent intent;

        // Positions with no case, such as the header's 0 and About's 4, do nothing when tapped.
        switch (messageListId) {
            case LOGS_EVENT:
                intent = new Intent(this, LogsActivity.class);
                startActivity(intent);
                break;
            case LAST_SYNC_RESULT_EVENT:
                intent = new Intent(this, LastSyncResultActivity.class);
                startActivity(intent);
                break;
            case RE_DOWNLOAD_JOBS_EVENT:
                intent = new Intent(this, ReDownloadJobsActivity.class);
                startActivity(intent);
                break;
            case LOGOUT_EVENT:
                buildLogoutDialog();
                break;
        }
    }
}
