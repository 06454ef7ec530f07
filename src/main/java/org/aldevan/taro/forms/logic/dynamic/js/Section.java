/*
 * Maps question names to Question objects so scripts can read a section's questions as properties.
 * A question added under an existing name replaces the earlier one. The local index records the
 * section's position, which RepeatSection checks when instances are appended.
 */
package org.aldevan.taro.forms.logic.dynamic.js;

import java.util.HashMap;
import java.util.Map;

import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

/**
 * Represents one subform in a form.
 */
@SuppressWarnings({"UnusedDeclaration"})
public class Section extends ScriptableObject {

    private final Map<String, Question> mQuestionMap;
    private int mLocalIndex;

    public Section() {
        // blank constructor needed for Rhino Interpreter library
        mQuestionMap = null;
    }

    public Section(int localIndex) {
        mQuestionMap = new HashMap<String, Question>();
        mLocalIndex = localIndex;
    }

    @Override
    public String getClassName() {
        return getClass().getSimpleName();
    }

    @Override
    public Object get(String s, Scriptable scriptable) {
        return mQuestionMap.get(s);
    }

    @Override
    public boolean has(String s, Scriptable scriptable) {
        return mQuestionMap.containsKey(s);
    }

    public boolean isRepeat() {
        return false;
    }

    // Valid only when isRepeat is true; otherwise the cast throws ClassCastException.
    public RepeatSection asRepeatSection() {
        return (RepeatSection) this;
    }

    public void addQuestion(Question question) {
        mQuestionMap.put(question.getName(), question);
    }

    public int getLocalIndex() {
        return mLocalIndex;
    }

    public void setLocalIndex(int localIndex) {
        mLocalIndex = localIndex;
    }
}
