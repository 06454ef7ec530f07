/*
 * Keeps a multiple-choice answer in a boolean array, one flag per choice, and edits it through a
 * list dialog opened by the button. The dialog is given the same array as its checked items, so it
 * opens with the current picks. Each tap writes straight into the array and refreshes the summary
 * under the button. getAnswer and clearAnswer read and reset that same array. Labels are computed
 * once in the constructor and shared by the dialog and the summary.
 */
package org.raltalor.collect.android.widgets;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.javarosa.core.model.SelectChoice;
import org.javarosa.core.model.data.IAnswerData;
import org.javarosa.core.model.data.SelectMultiData;
import org.javarosa.core.model.data.helper.Selection;
import org.javarosa.form.api.FormEntryPrompt;
import org.raltalor.collect.android.R;

/**
 * Multiple choice answer picked from a list dialog; the picked choices are shown as
 * "&lt;label&gt;: a, b".
 */
public class SpinnerMultiWidget extends QuestionWidget {

    private final List<SelectChoice> mChoices;
    /**
     * Same order as mChoices; starts true for each choice whose value the saved answer holds.
     */
    private final boolean[] mSelections;
    private final Button mButton;
    private final TextView mSelectionText;

    public SpinnerMultiWidget(final Context context, final FormEntryPrompt prompt) {
        super(context, prompt);
        mChoices = prompt.getSelectChoices();
        mSelections = new boolean[mChoices.size()];
        final String[] labels = new String[mChoices.size()];
        List<String> selected = SelectMultiWidget.selectedValues(prompt);
        for (int i = 0; i < mChoices.size(); i++) {
            labels[i] = prompt.getSelectChoiceText(mChoices.get(i));
            mSelections[i] = selected.contains(mChoices.get(i).getValue());
        }

        mButton = new Button(context);
        mButton.setText(context.getString(R.string.select_answers));
        mButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, mQuestionFontsize);
        mButton.setEnabled(!isDisabled());
        mButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new dialog is built on every click and reads mSelections for its starting
                // checks, so a clear made since the last dialog shows as all unchecked.
                new AlertDialog.Builder(context)
                        .setTitle(prompt.getLongText())
                        .setMultiChoiceItems(labels, mSelections, new DialogInterface.OnMultiChoiceClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                                // Each tap takes effect at once; closing the dialog in any way
                                // keeps the taps already made, and OK only closes it.
                                mSelections[which] = isChecked;
                                showSelection(labels);
                            }
                        })
                        .setPositiveButton(android.R.string.ok, null)
                        .show();
            }
        });

        mSelectionText = new TextView(context);
        mSelectionText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, mQuestionFontsize);
        showSelection(labels);
        addView(mButton, mLayout);
        addView(mSelectionText, mLayout);
    }

    private void showSelection(String[] labels) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < labels.length; i++) {
            if (mSelections[i]) {
                // Joins the picked labels with ", " in choice order. With labels A, B, C and A and
                // C picked, the text is the selected string followed by ": A, C".
                text.append(text.length() == 0 ? "" : ", ").append(labels[i]);
            }
        }
        // Nothing picked gives empty text rather than the prefix alone.
        mSelectionText.setText(text.length() == 0 ? ""
                : getContext().getString(R.string.selected) + ": " + text);
    }

    @Override
    public IAnswerData getAnswer() {
        List<Selection> selections = new ArrayList<Selection>();
        for (int i = 0; i < mSelections.length; i++) {
            if (mSelections[i]) {
                selections.add(new Selection(mChoices.get(i)));
            }
        }
        return selections.isEmpty() ? null : new SelectMultiData(selections);
    }

    @Override
    public void clearAnswer() {
        for (int i = 0; i < mSelections.length; i++) {
            mSelections[i] = false;
        }
        // Empties the text directly, the same result showSelection gives when nothing is picked.
        mSelectionText.setText("");
    }

    @Override
    public void setFocus(Context context) {
    }

    public TextView getSelectionTextTextView() {
        return mSelectionText;
    }

    public Button getButton() {
        return mButton;
    }
}
