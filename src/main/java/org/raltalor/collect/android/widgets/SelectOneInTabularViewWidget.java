/*
 * Shows a single-select question inside a table cell as a "select one" button above a text view
 * with the current answer text. The answer is read from the prompt once at construction and kept
 * in a field: getAnswer returns it and clearAnswer nulls it and blanks the label. The button is
 * exposed through getButton and this class attaches no listener to it. Disabled prompts hide the
 * button and disable the label.
 */
package org.raltalor.collect.android.widgets;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.TableLayout;
import android.widget.TextView;

import org.javarosa.core.model.data.IAnswerData;
import org.javarosa.form.api.FormEntryPrompt;
import org.raltalor.collect.android.R;

@SuppressLint("ViewConstructor")
public class SelectOneInTabularViewWidget extends QuestionWidget {

    private TextView mSelectedOption;

    private Button mButton;
    private IAnswerData mIAnswerData;

    public SelectOneInTabularViewWidget(Context context, FormEntryPrompt prompt) {
        super(context, prompt);

        // Cached here, so getAnswer reports this value rather than re-reading the prompt.
        mIAnswerData = prompt.getAnswerValue();

        mButton = new Button(context);
        mButton.setText(context.getString(R.string.select_one));
        // The button uses the inherited question font size, while the label below is fixed at
        // 14dip.
        mButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, mQuestionFontsize);

        int padding = 20;
        mButton.setPadding(padding, padding, padding, padding);

        TableLayout.LayoutParams buttonParams = new TableLayout.LayoutParams();
        buttonParams.setMargins(7, 5, 7, 5);
        mButton.setLayoutParams(buttonParams);

        mSelectedOption = new TextView(context);
        mSelectedOption.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);

        TableLayout.LayoutParams selectedOptionParams = new TableLayout.LayoutParams();
        selectedOptionParams.setMargins(7, 0, 0, 0);
        mSelectedOption.setLayoutParams(selectedOptionParams);

        // The label is filled only when the prompt already has an answer and stays empty
        // otherwise.
        if (prompt.getAnswerValue() != null) {
            mSelectedOption.setText(prompt.getAnswerText());
        }

        // disable widget
        if (isDisabled()) {
            // A disabled prompt hides the button entirely and greys out the label.
            mButton.setVisibility(View.GONE);
            mSelectedOption.setEnabled(false);
        }

        addView(mButton);
        addView(mSelectedOption);

    }

    @Override
    public IAnswerData getAnswer() {
        return mIAnswerData;
    }

    @Override
    public void clearAnswer() {
        // Clears both the cached answer and the visible text, so getAnswer returns null
        // afterwards.
        mIAnswerData = null;
        mSelectedOption.setText("");

    }

    /**
     * Overridden with an empty body, so no long-click listener is ever registered on this widget.
     */
    @Override
    public void setOnLongClickListener(View.OnLongClickListener listener) {
    }

    public Button getButton() {
        return mButton;
    }

    @Override
    public void setFocus(Context context) {
        // not used
    }

}
