/*
 * Takes a text answer limited to signed whole-number input and reads it back as an int.
 */
package org.raltalor.collect.android.widgets;

import android.content.Context;
import android.text.InputType;

import org.javarosa.core.model.data.IAnswerData;
import org.javarosa.core.model.data.IntegerData;
import org.javarosa.form.api.FormEntryPrompt;

/**
 * Whole number answer.
 */
public class IntegerWidget extends StringWidget {

    public IntegerWidget(Context context, FormEntryPrompt prompt) {
        super(context, prompt);
        // The signed flag allows a leading minus; no decimal point is offered.
        mAnswer.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
    }

    @Override
    public IAnswerData getAnswer() {
        try {
            // Blank, non-numeric or out-of-range text yields null; e.g. "2147483648" exceeds the
            // int range, throws, and gives null.
            return new IntegerData(Integer.parseInt(mAnswer.getText().toString().trim()));
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
