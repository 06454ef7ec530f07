/*
 * Puts an "enter a date" button in front of a date or date-time widget so an optional question can
 * stay blank. The constructor adds the button, a hidden answer text and the wrapped widget, then
 * showInput picks which of button and widget is visible. getAnswer reads the widget only while it
 * is shown; clearAnswer clears it and returns to the button. setAnswerEnteredByUser and
 * adjustWidgetToTabularView let the owning screen decide how a hidden input answers and how the
 * question is laid out.
 */
package org.raltalor.collect.android.customization.widgets;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.Date;

import org.javarosa.core.model.Constants;
import org.javarosa.core.model.data.IAnswerData;
import org.javarosa.form.api.FormEntryPrompt;
import org.raltalor.collect.android.widgets.QuestionWidget;
import org.syterio.taro.commons.resources.ResourcesGate;

/**
 * Wraps a widget that always holds a value (date, date and time), so that a question that is not
 * required can stay unanswered: the wrapped widget is shown only for required or answered
 * questions, or once the "enter a date" button is pressed.
 * <p>
 * A hidden input reports no answer once the screen's answers are marked as entered by the user;
 * until then it keeps the question's stored answer (e.g. after the answer was cleared).
 */
public class TaroNotRequiredWidgetDecorator extends QuestionWidget {

    private final QuestionWidget mWidget;
    private final Button mOptionalInputButton;
    private final TextView mStringAnswer;
    /**
     * True while the wrapped widget is the input; getAnswer uses it to choose the widget's answer
     * over the stored one.
     */
    private boolean mInputShown;
    private boolean mAnswerEnteredByUser;

    public TaroNotRequiredWidgetDecorator(Context context, FormEntryPrompt prompt, QuestionWidget widget) {
        super(context, prompt);
        mWidget = widget;
        // Only the wrapped widget's input stays visible; its help text may be null, hence the
        // check.
        mWidget.mQuestionText.setVisibility(View.GONE);
        if (mWidget.mHelpText != null) {
            mWidget.mHelpText.setVisibility(View.GONE);
        }
        mOptionalInputButton = new Button(context);
        mOptionalInputButton.setText(ResourcesGate.getStringValue(
                prompt.getDataType() == Constants.DATATYPE_DATE_TIME ? "input_date_time" : "input_date"));
        mOptionalInputButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, mQuestionFontsize);
        // A disabled question gets a disabled button, so its input cannot be opened.
        mOptionalInputButton.setEnabled(!isDisabled());
        mOptionalInputButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showInput(true);
            }
        });
        mStringAnswer = new TextView(context);
        mStringAnswer.setVisibility(View.GONE);
        addView(mOptionalInputButton, mLayout);
        addView(mStringAnswer, mLayout);
        addView(mWidget, mLayout);
        // E.g. an optional question with no stored answer starts with the button; a required or
        // already answered one starts with the widget.
        showInput(prompt.isRequired() || prompt.getAnswerValue() != null);
    }

    private void showInput(boolean inputShown) {
        mInputShown = inputShown;
        mOptionalInputButton.setVisibility(inputShown ? View.GONE : View.VISIBLE);
        mWidget.setVisibility(inputShown ? View.VISIBLE : View.GONE);
    }

    @Override
    public IAnswerData getAnswer() {
        if (mInputShown) {
            return mWidget.getAnswer();
        }
        // E.g. after clearAnswer on an answered question, the stored date is still returned until
        // setAnswerEnteredByUser(true), then null.
        return mAnswerEnteredByUser ? null : mPrompt.getAnswerValue();
    }

    @Override
    public void clearAnswer() {
        mWidget.clearAnswer();
        showInput(false);
    }

    @Override
    public void setFocus(Context context) {
        mWidget.setFocus(context);
    }

    public TextView getStringAnswerTextView() {
        return mStringAnswer;
    }

    /**
     * @return the answer as the locale shows dates, or an empty text when unanswered
     */
    public String getLocaleFormattedDisplayText() {
        IAnswerData answer = getAnswer();
        if (answer == null) {
            return "";
        }
        DateFormat format = mPrompt.getDataType() == Constants.DATATYPE_DATE_TIME
                ? DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT) : DateFormat.getDateInstance();
        // The value is cast to Date, so the wrapped widget must answer with date data; date-time
        // uses a medium date with a short time.
        return format.format((Date) answer.getValue());
    }

    /**
     * A table cell shows the answer text and the button that opens the question, not the wrapped
     * widget.
     */
    public void adjustWidgetToTabularView() {
        // mInputShown is left unchanged, so getAnswer still reads the widget while it is hidden
        // here.
        mWidget.setVisibility(View.GONE);
        mStringAnswer.setVisibility(View.VISIBLE);
        mOptionalInputButton.setVisibility(View.VISIBLE);
    }

    public Button getOptionalInputButton() {
        return mOptionalInputButton;
    }

    public void setAnswerEnteredByUser(boolean answerEnteredByUser) {
        mAnswerEnteredByUser = answerEnteredByUser;
    }
}
