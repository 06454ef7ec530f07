/*
 * Takes a text answer limited to signed decimal input and reads it back as a double.
 */
package org.raltalor.collect.android.widgets;

import android.content.Context;
import android.text.InputType;

import org.javarosa.core.model.data.DecimalData;
import org.javarosa.core.model.data.IAnswerData;
import org.javarosa.form.api.FormEntryPrompt;

/**
 * Decimal number answer.
 */
public class DecimalWidget extends StringWidget {

    public DecimalWidget(Context context, FormEntryPrompt prompt) {
        super(context, prompt);
        // The keyboard flags allow a minus sign and a decimal point.
        mAnswer.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED
                | InputType.TYPE_NUMBER_FLAG_DECIMAL);
    }

    @Override
    public IAnswerData getAnswer() {
        try {
            // Empty or unparsable text yields null; e.g. " 2.5 " trims and parses to 2.5, while a
            // lone "-" throws and gives null.
            return new DecimalData(Double.parseDouble(mAnswer.getText().toString().trim()));
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
