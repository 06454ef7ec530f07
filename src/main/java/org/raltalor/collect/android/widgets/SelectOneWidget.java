/*
 * Shows the choices as radio buttons in one RadioGroup, checks the button whose choice value
 * equals the current answer, and reads the answer back by position. The protected constructor
 * takes the choice list from the caller, which is how ItemsetWidget supplies choices loaded from a
 * file. buttons and mChoices always stay in the same order.
 */
package org.raltalor.collect.android.widgets;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import java.util.ArrayList;
import java.util.List;

import org.javarosa.core.model.SelectChoice;
import org.javarosa.core.model.data.IAnswerData;
import org.javarosa.core.model.data.SelectOneData;
import org.javarosa.core.model.data.helper.Selection;
import org.javarosa.form.api.FormEntryPrompt;

/**
 * Single choice answer shown as radio buttons.
 */
public class SelectOneWidget extends QuestionWidget {

    public List<RadioButton> buttons = new ArrayList<RadioButton>();
    protected final List<SelectChoice> mChoices;
    protected final RadioGroup mGroup;

    public SelectOneWidget(Context context, FormEntryPrompt prompt) {
        this(context, prompt, prompt.getSelectChoices());
    }

    protected SelectOneWidget(Context context, FormEntryPrompt prompt, List<SelectChoice> choices) {
        super(context, prompt);
        mChoices = choices;
        mGroup = new RadioGroup(context);
        // Stops Android from restoring a checked button on re-creation; the check comes only from
        // the prompt's answer.
        mGroup.setSaveEnabled(false);
        IAnswerData answer = prompt.getAnswerValue();
        String selected = answer == null ? null : answer.uncast().getString();
        boolean disabled = isDisabled();
        for (SelectChoice choice : choices) {
            RadioButton button = new RadioButton(context);
            // RadioGroup.check works on view ids, so each button needs its own unique id.
            button.setId(View.generateViewId());
            button.setText(prompt.getSelectChoiceText(choice));
            button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, mQuestionFontsize);
            button.setEnabled(!disabled);
            mGroup.addView(button);
            buttons.add(button);
            // If two choices share a value, each matching button is checked in turn and the group
            // keeps the last one.
            if (choice.getValue().equals(selected)) {
                mGroup.check(button.getId());
            }
        }
        addView(mGroup, mLayout);
    }

    @Override
    public IAnswerData getAnswer() {
        for (int i = 0; i < buttons.size(); i++) {
            if (buttons.get(i).isChecked()) {
                return new SelectOneData(new Selection(mChoices.get(i)));
            }
        }
        return null;
    }

    @Override
    public void clearAnswer() {
        mGroup.clearCheck();
    }

    @Override
    public void setFocus(Context context) {
    }
}
