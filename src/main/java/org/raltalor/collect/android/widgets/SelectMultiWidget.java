/*
 * Shows one check box per choice, checked when the current answer already holds that choice's
 * value, and turns the checked boxes back into a multiple-selection answer. mCheckboxes and
 * mChoices are filled in the same order, so a box's position is its choice's position.
 */
package org.raltalor.collect.android.widgets;

import android.content.Context;
import android.util.TypedValue;
import android.widget.CheckBox;

import java.util.ArrayList;
import java.util.List;

import org.javarosa.core.model.SelectChoice;
import org.javarosa.core.model.data.IAnswerData;
import org.javarosa.core.model.data.SelectMultiData;
import org.javarosa.core.model.data.helper.Selection;
import org.javarosa.form.api.FormEntryPrompt;

/**
 * Multiple choice answer shown as check boxes.
 */
public class SelectMultiWidget extends QuestionWidget {

    public List<CheckBox> mCheckboxes = new ArrayList<CheckBox>();
    private final List<SelectChoice> mChoices;

    public SelectMultiWidget(Context context, FormEntryPrompt prompt) {
        super(context, prompt);
        mChoices = prompt.getSelectChoices();
        List<String> selected = selectedValues(prompt);
        boolean disabled = isDisabled();
        for (SelectChoice choice : mChoices) {
            CheckBox checkBox = new CheckBox(context);
            checkBox.setText(prompt.getSelectChoiceText(choice));
            checkBox.setTextSize(TypedValue.COMPLEX_UNIT_DIP, mQuestionFontsize);
            checkBox.setChecked(selected.contains(choice.getValue()));
            checkBox.setEnabled(!disabled);
            // With view state saving off, Android does not restore checked states on re-creation,
            // so the boxes reflect only the prompt's answer.
            checkBox.setSaveEnabled(false);
            mCheckboxes.add(checkBox);
            addView(checkBox, mLayout);
        }
    }

    /**
     * The values of the choices the prompt's answer holds.
     */
    static List<String> selectedValues(FormEntryPrompt prompt) {
        // Also used by SpinnerMultiWidget; empty when the question is unanswered.
        List<String> values = new ArrayList<String>();
        if (prompt.getAnswerValue() != null) {
            // The cast expects multiple-selection data whose value is a list of Selection.
            for (Selection selection : (List<Selection>) prompt.getAnswerValue().getValue()) {
                values.add(selection.getValue());
            }
        }
        return values;
    }

    @Override
    public IAnswerData getAnswer() {
        List<Selection> selections = new ArrayList<Selection>();
        for (int i = 0; i < mCheckboxes.size(); i++) {
            if (mCheckboxes.get(i).isChecked()) {
                selections.add(new Selection(mChoices.get(i)));
            }
        }
        // No checked box is reported as no answer, not as an empty selection.
        return selections.isEmpty() ? null : new SelectMultiData(selections);
    }

    @Override
    public void clearAnswer() {
        for (CheckBox checkBox : mCheckboxes) {
            checkBox.setChecked(false);
        }
    }

    @Override
    public void setFocus(Context context) {
    }
}
