/*
 * Shows the outcome of the last sync: a header, the last sync date, and then either failure
 * details or a success label. The failure branch runs only when the application flags the last
 * sync as unsuccessful and a stored result exists. Inside it, deduplicated error rows, an upgrade
 * or downgrade message, and an interrupted label are each shown independently. Leaving through
 * back or the close button sends a local broadcast that the screen has finished.
 */
package org.aldevan.taro.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;
import java.util.Set;

import org.aldevan.taro.R;
import org.aldevan.taro.application.Taro;
import org.aldevan.taro.appupgrade.SyncMessageHandler;
import org.aldevan.taro.bundle.ProcessResultBundle;
import org.aldevan.taro.dao.SyncResultDao;
import org.aldevan.taro.logic.AppVersion;
import org.aldevan.taro.logic.LastSyncDateDisplayLogic;
import org.aldevan.taro.logic.errors.ResponseErrorDisplayLogic;
import org.aldevan.taro.model.errors.ResponseError;
import org.aldevan.taro.utilities.RobotoFonts;
import org.aldevan.taro.utilities.RobotoFontsUtil;

public class LastSyncResultActivity extends TaroActivity {

    private SyncResultDao mSyncResultDao;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.last_sync_result_view);

        TextView headerLabel = (TextView) findViewById(R.id.headerLabel);
        headerLabel.setText(getString(R.string.last_sync_result_header_label));

        TextView lastSyncDate = (TextView) findViewById(R.id.lastSyncDate);
        lastSyncDate.setText(LastSyncDateDisplayLogic.getLastSyncDateTimeForDisplay());

        RobotoFontsUtil.setRobotoFont(headerLabel, RobotoFonts.ROBOTO_BOLD);
        RobotoFontsUtil.setRobotoFont(findViewById(R.id.closeButton), RobotoFonts.ROBOTO_BOLD);

        mSyncResultDao = new SyncResultDao();
        ProcessResultBundle lastSyncResult = mSyncResultDao.getLastSyncResult();

        // If either condition fails, the success label is shown. This includes the case where the
        // last sync is flagged unsuccessful but no stored result can be read.
        if (Taro.getInstance().isLastSyncUnsuccessful() && lastSyncResult != null) {

            // Error rows are built only when the result actually holds an errors field; the
            // version and interruption checks below run either way.
            if (lastSyncResult.hasNonNullSyncErrorsField()) {

                List<ResponseError> responseErrorList = lastSyncResult.getSyncErrors();

                //eliminate the duplicating messages from different sources and display
                Set<org.aldevan.taro.model.errors.Error> errorsSet = ResponseErrorDisplayLogic.convertResponseErrorsListToErrorsSet(responseErrorList);
                List<ResponseErrorDisplayLogic.ErrorDisplay> errorsForDisplay = ResponseErrorDisplayLogic.prepareErrorSetForDisplay(errorsSet);

                LinearLayout errorListLayout = (LinearLayout) findViewById(R.id.lastSyncErrorsList);

                for(ResponseErrorDisplayLogic.ErrorDisplay errorDisplay: errorsForDisplay) {
                    ViewGroup errorViewGroup = ResponseErrorDisplayLogic.createErrorViewGroup(this, errorDisplay);
                    // Each error gets its own view group, full width and wrapped height, appended
                    // in the order prepareErrorSetForDisplay returns.
                    errorListLayout.addView(errorViewGroup, new ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT));
                }
            }

            // Upgrade takes precedence, so the downgrade message is considered only when no update
            // is flagged. In both cases the expected version name is derived from the download
            // URL.
            if (lastSyncResult.isAppUpdateAvailable()) {

                String expectedAppVersionName = AppVersion.getAppVersionNameFromURL(lastSyncResult.getAppUpdateDownloadUrl());
                String message = new SyncMessageHandler().prepareSyncUpgradeRequiredMessage(this, Taro.getInstance().getAppVersionName(), expectedAppVersionName);

                TextView appUpdateMessageTextView = (TextView) findViewById(R.id.appUpdateAvailableAndRequired);
                appUpdateMessageTextView.setText(message);
                appUpdateMessageTextView.setVisibility(View.VISIBLE);

            } else if (lastSyncResult.isAppDowngradeRequired()) {

                String expectedAppVersionName = AppVersion.getAppVersionNameFromURL(lastSyncResult.getAppUpdateDownloadUrl());
                String message = new SyncMessageHandler().prepareSyncDowngradeRequiredMessage(this, Taro.getInstance().getAppVersionName(), expectedAppVersionName, lastSyncResult.getAppUpdateDownloadUrl());
                // The downgrade message embeds the download URL and is parsed as HTML;
                // LinkMovementMethod makes the resulting link tappable in the TextView.
                Spanned messageWithLink = Html.fromHtml(message);

                TextView appUpdateMessageTextView = (TextView) findViewById(R.id.appUpdateAvailableAndRequired);
                appUpdateMessageTextView.setText(messageWithLink);
                appUpdateMessageTextView.setMovementMethod(LinkMovementMethod.getInstance());
                appUpdateMessageTextView.setVisibility(View.VISIBLE);
            }

            if (lastSyncResult.isSyncInterrupted()) {

                TextView lastSyncInterruptedLabelTextView = (TextView) findViewById(R.id.lastSyncInterrupted);
                lastSyncInterruptedLabelTextView.setVisibility(View.VISIBLE);
            }

        } else {

            TextView lastSyncIsSuccessLabelTextView = (TextView) findViewById(R.id.lastSyncIsSuccessLabel);
            lastSyncIsSuccessLabelTextView.setVisibility(View.VISIBLE);

            // A redownloaded result replaces the default success text with its own string; the
            // label itself is shown either way.
            if (lastSyncResult != null && lastSyncResult.isRedownloaded()) {
                lastSyncIsSuccessLabelTextView.setText(R.string.last_sync_successfully_redownloaded);
            }
        }
    }

    @Override
    public void onBackPressed() {

        // Back is routed through onBack so the close broadcast goes out on this path as well as
        // from the close button.
        super.onBackPressed();
        onBack(null);
    }

    public void onBack(View v){

        broadcastMessageLastSyncResultActivityIsClosed();

        finish();
    }

    private void broadcastMessageLastSyncResultActivityIsClosed() {

        // Only receivers registered with LocalBroadcastManager for this action string get it;
        // delivery stays inside the app process.
        Intent intent = new Intent("org.aldevan.taro.intent.action.LAST_SYNC_RESULT_ACTIVITY_FINISHED_BROADCAST");

        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
