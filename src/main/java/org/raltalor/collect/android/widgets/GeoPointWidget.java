/*
 * Captures a location answer by listening to the GPS and network providers and routing the first
 * fix through the form activity's result handling. recordLocation marks this question's index as
 * waiting, registers one listener on every enabled provider of those two kinds, and shows a
 * cancellable progress dialog. A fix, a cancel, or having nothing to listen to all end in
 * deliverResult on the activity. The activity is expected to hand the string back to
 * setBinaryData, which parses it into the GeoPointData that getAnswer returns.
 */
package org.raltalor.collect.android.widgets;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import org.javarosa.core.model.data.GeoPointData;
import org.javarosa.core.model.data.IAnswerData;
import org.javarosa.core.model.data.UncastData;
import org.javarosa.form.api.FormEntryPrompt;
import org.raltalor.collect.android.R;
import org.raltalor.collect.android.activities.FormEntryActivity;
import org.raltalor.collect.android.application.Collect;
import org.syterio.taro.commons.resources.ResourcesGate;

/**
 * Location answer. The first fix from the enabled location providers is handed to the form as the
 * result of request 5 (extra "value": "latitude longitude altitude accuracy"); a cancelled search
 * ends request 5 with RESULT_CANCELED.
 */
public class GeoPointWidget extends QuestionWidget implements IBinaryWidget {

    private final Button mRecordLocationButton;
    private final TextView mStringAnswer;
    /**
     * This is null when unanswered; it starts from the stored answer value, cast to GeoPointData.
     */
    private GeoPointData mAnswer;

    public GeoPointWidget(Context context, FormEntryPrompt prompt) {
        super(context, prompt);
        mAnswer = (GeoPointData) prompt.getAnswerValue();
        mRecordLocationButton = new Button(context);
        mRecordLocationButton.setText(context.getString(R.string.record_location));
        mRecordLocationButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, mQuestionFontsize);
        mRecordLocationButton.setEnabled(!isDisabled());
        mRecordLocationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                recordLocation();
            }
        });
        mStringAnswer = new TextView(context);
        mStringAnswer.setTextSize(TypedValue.COMPLEX_UNIT_DIP, mQuestionFontsize);
        addView(mRecordLocationButton, mLayout);
        addView(mStringAnswer, mLayout);
        // Shows the stored answer's display text, or nothing when there is none.
        showAnswer();
    }

    private void showAnswer() {
        mStringAnswer.setText(mAnswer == null ? null : mAnswer.getDisplayText());
    }

    public TextView getStringAnswerTextView() {
        return mStringAnswer;
    }

    public Button getRecordLocationButton() {
        return mRecordLocationButton;
    }

    /**
     * Waits for a location fix while a progress dialog is shown.
     */
    public void recordLocation() {
        // The index is set first so it is already in place whenever a result is delivered,
        // including the failure paths below.
        Collect.getInstance().getFormController().setIndexWaitingForData(mPrompt.getIndex());
        // The context must be a FormEntryActivity; any other host throws ClassCastException here.
        final FormEntryActivity activity = (FormEntryActivity) getContext();
        final LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        final ProgressDialog progressDialog = new ProgressDialog(activity);
        final LocationListener listener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                // This unregisters the listener from every provider at once, so only the first fix
                // from either provider is delivered.
                locationManager.removeUpdates(this);
                // The cancel listener is dropped before dismissing, so a later cancel cannot send
                // a second result for the same request.
                progressDialog.setOnCancelListener(null);
                progressDialog.dismiss();
                Intent data = new Intent();
                // Fields are space-separated in the order latitude, longitude, altitude, accuracy;
                // e.g. latitude 1.5, longitude 2.25, altitude 10.0 and accuracy 4.0 give "1.5 2.25
                // 10.0 4.0".
                data.putExtra("value", location.getLatitude() + " " + location.getLongitude() + " "
                        + location.getAltitude() + " " + location.getAccuracy());
                activity.deliverResult(5, Activity.RESULT_OK, data);
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
            }
        };
        progressDialog.setTitle(ResourcesGate.getStringValue("finding_location_title"));
        progressDialog.setMessage(ResourcesGate.getStringValue("finding_location_info"));
        // Cancelling the dialog stops the updates and reports RESULT_CANCELED with no data.
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                locationManager.removeUpdates(listener);
                activity.deliverResult(5, Activity.RESULT_CANCELED, null);
            }
        });
        try {
            boolean listening = false;
            // getProviders(true) lists only enabled providers; any provider other than GPS or
            // network is ignored.
            for (String provider : locationManager.getProviders(true)) {
                if (LocationManager.GPS_PROVIDER.equals(provider) || LocationManager.NETWORK_PROVIDER.equals(provider)) {
                    // Updates are asked for at most every 1000 ms with no minimum distance.
                    locationManager.requestLocationUpdates(provider, 1000, 0, listener);
                    listening = true;
                }
            }
            // The dialog appears only once at least one provider is registered.
            if (listening) {
                progressDialog.show();
                return;
            }
        } catch (SecurityException e) {
            // Without location permission the request throws; any provider already registered is
            // removed before falling through to the cancelled result.
            locationManager.removeUpdates(listener);
        }
        // This is reached when no GPS or network provider is enabled or permission is missing, so
        // the request ends at once as cancelled.
        activity.deliverResult(5, Activity.RESULT_CANCELED, null);
    }

    @Override
    public IAnswerData getAnswer() {
        return mAnswer;
    }

    @Override
    public void clearAnswer() {
        // Clearing only resets the widget's own value and its text.
        mAnswer = null;
        showAnswer();
    }

    @Override
    public void setFocus(Context context) {
    }

    @Override
    public void setBinaryData(Object answer) {
        // The object must be a String in the space-separated form built in recordLocation.
        mAnswer = new GeoPointData().cast(new UncastData((String) answer));
        showAnswer();
    }

    @Override
    public boolean isWaitingForBinaryData() {
        // When nothing is waiting, the stored index is null and this returns false.
        return mPrompt.getIndex().equals(Collect.getInstance().getFormController().getIndexWaitingForData());
    }
}
