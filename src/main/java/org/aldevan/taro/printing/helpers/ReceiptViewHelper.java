/*
 * Builds the receipt screen for form entry. It inflates a layout tagged VIEW_TAG, shows the
 * activity's footer next and previous buttons, and starts PrepareReceiptTask. The view is returned
 * at once; the receipt text and print button are filled in later by the task's listener. If the
 * task gives back null, an error message is shown instead.
 */
package org.aldevan.taro.printing.helpers;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import org.aldevan.taro.R;
import org.aldevan.taro.async.listeners.AsyncTaskListener;
import org.aldevan.taro.forms.model.domain.FormVersionMetadata;
import org.aldevan.taro.printing.async.PrepareReceiptTask;
import org.aldevan.taro.printing.model.Receipt;
import org.aldevan.taro.scoring.model.FormVersion;
import org.syterio.taro.commons.application.logs.TaroLoggerManager;
import org.raltalor.collect.android.logic.FormController;

public final class ReceiptViewHelper {

    /**
     * Public so other code can find this view by its tag.
     */
    public static final String  VIEW_TAG    = "ReceiptView";


    private static final String TAG = ReceiptViewHelper.class.getSimpleName();

    private ReceiptViewHelper() {
        // Not for instantiation
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public static View create(final Activity activity,
                              FormController formController,
                              FormVersionMetadata formVersionMetadata,
                              FormVersion formVersionScoringData,
                              long timestamp) {
        final View view = View.inflate(activity, R.layout.form_entry_print, null);
        view.setTag(VIEW_TAG);

        // These buttons are looked up in the activity's own layout, not in the inflated view, so
        // they must exist there.
        activity.findViewById(R.id.footerNextButton).setVisibility(View.VISIBLE);
        activity.findViewById(R.id.footerPreviousButton).setVisibility(View.VISIBLE);

        final TextView receiptTextView = (TextView) view.findViewById(R.id.receipt);
        final Button printButton = (Button) view.findViewById(R.id.printButton);


        final Context context = activity.getApplicationContext();
        AsyncTaskListener onReceiptReady = new AsyncTaskListener() {
            @Override
            public void onTaskCompleted(Object... results) {
                // Runs from onPostExecute on the UI thread, so the views can be updated directly.
                final Receipt receipt = (Receipt) results[0];

                if (receipt != null) {
                    receiptTextView.setText(receipt.toString());

                    // The click listener is set only once a receipt exists, so the print button
                    // does nothing before that or after a failure.
                    printButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The boolean result is ignored, so a failed print shows no message
                            // here.
                            PrintHandHelper.get().printReceipt(activity, receipt);
                        }
                    });

                } else {
                    TaroLoggerManager.getLogger().logAction(TAG, "Error, PrepareReceiptTask failed");
                    receiptTextView.setText("Whoops! Something went wrong during preparing a receipt.");
                }
            }
        };
        PrepareReceiptTask prepareReceiptTask = new PrepareReceiptTask(context,
                formVersionMetadata, formVersionScoringData,
                timestamp, onReceiptReady);


        // Runs on AsyncTask's default executor, not on PrintSerialExecutor.
        prepareReceiptTask.execute(formController);

        return view;
    }
}
