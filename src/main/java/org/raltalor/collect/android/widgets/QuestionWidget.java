/*
 * Lays out the part every answer view shares: a vertical layout with the bold question text, an
 * italic help text when there is one, then whatever views a subclass adds after this constructor
 * returns. Subclasses reuse mLayout and mQuestionFontsize so their views get the same margins and
 * text size, and read mPrompt to fill themselves.
 */
package org.raltalor.collect.android.widgets;

import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.javarosa.core.model.data.IAnswerData;
import org.javarosa.form.api.FormEntryPrompt;
import org.raltalor.collect.android.application.Collect;
import org.raltalor.collect.android.customization.forms.logic.helpers.JavaRosaHelper;
import org.syterio.taro.commons.forms.logic.CustomXFormAttributes;

/**
 * Base of the question widgets: shows the question text and the help text, then the widget's own
 * answer views below them.
 */
public abstract class QuestionWidget extends LinearLayout {

    public TextView mQuestionText;
    /** Null when the question has no help text. */
    public TextView mHelpText;
    /**
     * Used for the question text, the help text and the subclasses' views: full width, wrapping
     * height, margin 10 left and right.
     */
    public LinearLayout.LayoutParams mLayout;
    protected int mQuestionFontsize;
    protected final FormEntryPrompt mPrompt;

    public QuestionWidget(Context context, FormEntryPrompt prompt) {
        super(context);
        mPrompt = prompt;
        // Read once per widget, so a font size change shows only in widgets built afterwards.
        mQuestionFontsize = Collect.getQuestionFontsize();
        setOrientation(LinearLayout.VERTICAL);
        setGravity(Gravity.TOP);
        setPadding(0, 7, 0, 0);

        mLayout = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        mLayout.setMargins(10, 0, 10, 0);

        mQuestionText = new TextView(context);
        mQuestionText.setText(prompt.getLongText());
        mQuestionText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, mQuestionFontsize);
        mQuestionText.setTypeface(null, Typeface.BOLD);
        addView(mQuestionText, mLayout);

        String helpText = prompt.getHelpText();
        if (helpText != null && helpText.length() > 0) {
            mHelpText = new TextView(context);
            mHelpText.setText(helpText);
            // Help text is 3 smaller than the question text, so with a size of 21 it is drawn at
            // 18.
            mHelpText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, mQuestionFontsize - 3);
            mHelpText.setTypeface(null, Typeface.ITALIC);
            addView(mHelpText, mLayout);
        }
    }

    public FormEntryPrompt getPrompt() {
        return mPrompt;
    }

    /**
     * @return the answer shown by the widget, or null when it is unanswered
     */
    public abstract IAnswerData getAnswer();

    public abstract void clearAnswer();

    public abstract void setFocus(Context context);

    /**
     * A widget is disabled for read-only questions and for questions marked with the custom
     * "disabled" instance attribute.
     */
    public boolean isDisabled() {
        // An absent attribute parses as false, so only the text "true", in any case, disables the
        // widget through the attribute.
        return mPrompt.isReadOnly() || Boolean.parseBoolean(JavaRosaHelper.getTreeElementFromFormEntryPrompt(mPrompt)
                .getAttributeValue("tw", CustomXFormAttributes.FormInstanceAttribute.DISABLED.getName()));
    }
}
