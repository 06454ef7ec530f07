/*
 * Fills a text answer by launching an external scanning activity. A click records this question's
 * index in the form controller as the one waiting for data, then starts the scan. The hosting
 * activity later passes the scanned text to setBinaryData. isWaitingForBinaryData compares the
 * stored index with this prompt's index so the result reaches the right widget. The answer is
 * simply the text shown in mStringAnswer.
 */
package org.raltalor.collect.android.widgets;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import org.javarosa.core.model.data.IAnswerData;
import org.javarosa.core.model.data.StringData;
import org.javarosa.form.api.FormEntryPrompt;
import org.raltalor.collect.android.R;
import org.raltalor.collect.android.application.Collect;

/**
 * Barcode answer, read by the barcode scanner app (request 2, result extra "SCAN_RESULT").
 */
public class BarcodeWidget extends QuestionWidget implements IBinaryWidget {

    private final Button mGetBarcodeButton;
    private final TextView mStringAnswer;

    public BarcodeWidget(Context context, FormEntryPrompt prompt) {
        super(context, prompt);
        mGetBarcodeButton = new Button(context);
        mGetBarcodeButton.setText(context.getString(R.string.get_barcode));
        mGetBarcodeButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, mQuestionFontsize);
        // Read-only questions still show the button, but it is disabled.
        mGetBarcodeButton.setEnabled(!isDisabled());
        mGetBarcodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                barcodeButtonClick();
            }
        });
        mStringAnswer = new TextView(context);
        mStringAnswer.setTextSize(TypedValue.COMPLEX_UNIT_DIP, mQuestionFontsize);
        // The text view starts from the stored answer text.
        mStringAnswer.setText(prompt.getAnswerText());
        addView(mGetBarcodeButton, mLayout);
        addView(mStringAnswer, mLayout);
    }

    public TextView getStringAnswerTextView() {
        return mStringAnswer;
    }

    public Button getGetBarcodeButton() {
        return mGetBarcodeButton;
    }

    public void barcodeButtonClick() {
        // The index is set before launching so it is already in place when the result comes back.
        Collect.getInstance().getFormController().setIndexWaitingForData(mPrompt.getIndex());
        try {
            ((Activity) getContext()).startActivityForResult(new Intent("com.google.zxing.client.android.SCAN"), 2);
        } catch (ActivityNotFoundException e) {
            // With no scanner installed, the waiting index is cleared so no widget claims a later
            // result, and a short toast tells the user.
            Collect.getInstance().getFormController().setIndexWaitingForData(null);
            Toast.makeText(getContext(), R.string.barcode_scanner_error, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public IAnswerData getAnswer() {
        // Empty text, whether cleared or never scanned, yields null, meaning unanswered.
        String text = mStringAnswer.getText().toString();
        return text.length() == 0 ? null : new StringData(text);
    }

    @Override
    public void clearAnswer() {
        mStringAnswer.setText(null);
    }

    /**
     * There is nothing to focus, since the answer cannot be typed.
     */
    @Override
    public void setFocus(Context context) {
    }

    @Override
    public void setBinaryData(Object answer) {
        // The object must be a String; anything else throws ClassCastException.
        mStringAnswer.setText((String) answer);
    }

    @Override
    public boolean isWaitingForBinaryData() {
        // When nothing is waiting, the stored index is null and this returns false.
        return mPrompt.getIndex().equals(Collect.getInstance().getFormController().getIndexWaitingForData());
    }
}
