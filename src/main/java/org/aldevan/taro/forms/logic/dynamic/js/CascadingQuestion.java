/*
 * A question that also acts as a container of child questions, which scripts reach by name or by
 * numeric position in the order they were added. Only the three-argument constructor creates the
 * map and list that get, has and addCascadingSelectQuestion rely on.
 */
package org.aldevan.taro.forms.logic.dynamic.js;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.mozilla.javascript.Scriptable;

@SuppressWarnings({"UnusedDeclaration"})
public class CascadingQuestion extends Question {

    private final Map<String, Question> mQuestionMap;
    private final List<Question> mQuestionList;

    public CascadingQuestion() {
        // blank constructor needed for Rhino Interpreter library
		mQuestionMap = null;
        mQuestionList = null;
    }

    public CascadingQuestion(Object formController, Object formIndex, Object name) {
        super(formController, formIndex, name);
        mQuestionMap = new HashMap<String, Question>(2);
        mQuestionList = new ArrayList<Question>(2);
    }

    @Override
    public Object get(String s, Scriptable scriptable) {
        return mQuestionMap.get(s);
    }

    @Override
    public Object get(int i, Scriptable scriptable) {
        // Positions out of range, negative ones included, give null instead of throwing.
        return i >= 0 && i < mQuestionList.size() ? mQuestionList.get(i) : null;
    }

    @Override
    public boolean has(String s, Scriptable scriptable) {
        return	mQuestionMap.containsKey(s);
    }

    @Override
    public boolean has(int i, Scriptable scriptable) {
        return i >= 0 && i < mQuestionList.size();
    }

    // Registers the child in both structures. Reusing a name replaces the map entry but still
    // appends to the list, so the list can then hold more entries than the map.
    public void addCascadingSelectQuestion(String name, Question question) {
        mQuestionMap.put(name, question);
        mQuestionList.add(question);
    }
}
