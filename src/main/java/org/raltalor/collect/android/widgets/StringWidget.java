/*
 * Edits a text answer in one EditText filled from the prompt's saved answer. A disabled question
 * gets an unfocusable, disabled field and no keyboard on focus.
 */
package org.raltalor.collect.android.widgets;

import android.content.Context;
import android.util.TypedValue;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import org.javarosa.core.model.data.IAnswerData;
import org.javarosa.core.model.data.StringData;
import org.javarosa.form.api.FormEntryPrompt;

/**
 * Free text answer.
 */
public class StringWidget extends QuestionWidget {

    protected final EditText mAnswer;
    private final boolean mReadOnly;

    public StringWidget(Context context, FormEntryPrompt prompt) {
        super(context, prompt);
        mAnswer = new EditText(context);
        // A fixed resource id, so code that looks the field up by R.id.answer finds it.
        mAnswer.setId(org.raltalor.collect.android.R.id.answer);
        mAnswer.setTextSize(TypedValue.COMPLEX_UNIT_DIP, mQuestionFontsize);
        mAnswer.setText(prompt.getAnswerText());
        // Worked out once here; isReadOnly and setFocus rely on this value.
        mReadOnly = isDisabled();
        if (mReadOnly) {
            mAnswer.setFocusable(false);
            mAnswer.setEnabled(false);
        }
        addView(mAnswer, mLayout);
    }

    @Override
    public IAnswerData getAnswer() {
        String text = mAnswer.getText().toString();
        // Whitespace-only text counts as no answer, but other text is kept untrimmed, so "  a " is
        // stored with its spaces.
        return text.trim().length() == 0 ? null : new StringData(text);
    }

    @Override
    public void clearAnswer() {
        mAnswer.setText(null);
    }

    @Override
    public void setFocus(Context context) {
        if (!mReadOnly) {
            // Takes focus first, then asks the input method to show the keyboard for the field.
            mAnswer.requestFocus();
            ((InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE))
                    .showSoftInput(mAnswer, 0);
        }
    }

    public EditText getAnswerEditText() {
        return mAnswer;
    }

    public boolean isReadOnly() {
        return mReadOnly;
    }

    public boolean isAnswerFocused() {
        return mAnswer.isFocused();
    }
}
