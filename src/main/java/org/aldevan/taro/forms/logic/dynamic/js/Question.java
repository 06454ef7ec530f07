/*
 * Wraps a single form question for scripts. The constructor resolves the prompt at the given form
 * index through the form controller and caches its data type. The name, text, hasAnswer and value
 * properties read from that prompt on each access. Writing value converts the script value via
 * IAnswerDataFactory, saves it through the controller and turns any non-OK save status into an
 * exception.
 */
package org.aldevan.taro.forms.logic.dynamic.js;

import org.aldevan.taro.exceptions.TaroException;
import org.aldevan.taro.exceptions.TranslatableException;
import org.aldevan.taro.forms.logic.dynamic.IAnswerDataFactory;
import org.aldevan.taro.forms.logic.dynamic.exceptions.XFormRequiredButEmptyException;
import org.aldevan.taro.forms.logic.dynamic.exceptions.XFormUnknownException;
import org.aldevan.taro.forms.logic.dynamic.exceptions.XFormValidationConstraintViolatedException;
import org.javarosa.core.model.FormIndex;
import org.javarosa.core.model.data.IAnswerData;
import org.javarosa.form.api.FormEntryController;
import org.javarosa.form.api.FormEntryPrompt;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.annotations.JSGetter;
import org.mozilla.javascript.annotations.JSSetter;
import org.raltalor.collect.android.exception.JavaRosaException;
import org.raltalor.collect.android.logic.FormController;

/**
 * Represents one question in a form.
 * Questions can be of multiple data types (text, geo, select, etc).
 * They can be cascading from other questions. Questions can be part of a repeating subform.
 */
@SuppressWarnings({"UnusedDeclaration"})
public class Question extends ScriptableObject {

    protected final FormController mFormController;
    protected final FormEntryPrompt mFormEntryPrompt;
    protected final int mDataType;
    protected final String mName;

    public Question() {
        // blank constructor needed for Rhino Interpreter library
        mFormController = null;
        mFormEntryPrompt = null;
        mDataType = 0;
        mName = null;
    }

    // The arguments are cast, so they must be a FormController, a FormIndex and a String
    // respectively.
    public Question(Object formController, Object formIndex, Object name) {
        mFormController = (FormController) formController;
        mFormEntryPrompt = mFormController.getQuestionPrompt((FormIndex) formIndex);
        // The data type is fixed at construction and later decides how setValue converts script
        // values.
        mDataType = mFormEntryPrompt.getDataType();
        mName = (String) name;
    }

    @Override
    public String getClassName() {
        return getClass().getSimpleName();
    }

    @JSGetter("name")
    public String getName() {
        return mName;
    }

    @JSGetter("text")
    public String getText() {
        return mFormEntryPrompt.getLongText();
    }

    @JSGetter("hasAnswer")
    public Object getHasAnswer() {
        // An unanswered prompt has a null answer value; the result is boxed as a Boolean for the
        // script.
        boolean hasAnswer = mFormEntryPrompt.getAnswerValue() != null;
        return new Boolean(hasAnswer);
    }

    @JSGetter("value")
    public Object getValue() {
        IAnswerData answerData = mFormEntryPrompt.getAnswerValue();
        Object value = null;
        // The null check is needed because the factory reads the answer's value without checking
        // it, so unanswered questions read as null in scripts.
        if (answerData != null)
            value = IAnswerDataFactory.getJavascriptAnswerObjectFromFormEntryPrompt(Context.getCurrentContext(), getParentScope(), mFormEntryPrompt);

        return value;
    }

    @JSSetter("value")
    public void setValue(Object value) throws TranslatableException {
        IAnswerData answer = null;
        // A null script value skips conversion and saves a null answer.
        if (value != null) {
            answer = IAnswerDataFactory.getIAnswerDataFromJavascriptObject(value, mDataType, mFormEntryPrompt);
        }

        try {
            int saveStatus = mFormController.answerQuestion(mFormEntryPrompt.getIndex(), answer);
            // Required-but-empty and constraint-violated statuses get their own exceptions; any
            // other non-OK status becomes XFormUnknownException.
            if (saveStatus != FormEntryController.ANSWER_OK) {

                switch (saveStatus) {
                    case FormEntryController.ANSWER_REQUIRED_BUT_EMPTY:
                        throw new XFormRequiredButEmptyException();
                    case FormEntryController.ANSWER_CONSTRAINT_VIOLATED:
                        throw new XFormValidationConstraintViolatedException();
                    default:
                        throw new XFormUnknownException();
                }
            }
        } catch (JavaRosaException e) {
            // Controller failures are rethrown as TaroException wrapping the original.
            throw new TaroException(e);
        }
    }
}
