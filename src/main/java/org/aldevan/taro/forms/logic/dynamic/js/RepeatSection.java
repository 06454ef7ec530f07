/*
 * A script-visible repeat group holding an ordered list of Section instances, one per repeat,
 * addressed by numeric index. It starts with instance 0 already present. newRepeat appends further
 * instances only in index order, and addQuestion always fills the most recent one. A
 * current-instance pointer set by setAsCurrentSection exposes one instance through the current and
 * currentIndex properties until unsetAsCurrentSection clears it.
 */
package org.aldevan.taro.forms.logic.dynamic.js;

import java.util.ArrayList;
import java.util.List;

import org.aldevan.taro.exceptions.TaroException;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.annotations.JSConstructor;

/**
 * Represents a repeatable subform.
 * Each item in the subform can have one or more questions.
 */
@SuppressWarnings({"UnusedDeclaration"})
public class RepeatSection extends Section {

    private static final String FIELDNAME_CURRENT = "current";
    private static final String FIELDNAME_CURRENT_INDEX = "currentIndex";
    private static final String FIELDNAME_LENGTH = "length";
    private final List<Section> mSections;
    // -1 means no current instance is selected.
    private int mCurrentSectionIndex;

    public RepeatSection() {
        // blank constructor needed for Rhino Interpreter library
        mSections = null;
    }

    @JSConstructor
    public RepeatSection(int localIndex) {
        super(localIndex);
        mSections = new ArrayList<Section>();
        mSections.add(new Section(0));
        mCurrentSectionIndex = -1;
    }

    @Override
    public Object get(int i, Scriptable scriptable) {
        // Indexes past the end give null instead of throwing.
        return i <= mSections.size() - 1 && mSections.get(i) != null ? mSections.get(i) : null;
    }

    @Override
    public Object get(String s, Scriptable scriptable) {
        // current gives the selected instance, or null when none is selected. currentIndex gives
        // its index, or 0 when none is selected. length gives the instance count, and any other
        // name falls back to the question lookup in Section.
        return FIELDNAME_CURRENT.equals(s) ? (mCurrentSectionIndex < 0 ? null
                : mSections.get(mCurrentSectionIndex)) : FIELDNAME_CURRENT_INDEX.equals(s) ? (mCurrentSectionIndex < 0 ? 0
                : mCurrentSectionIndex) : FIELDNAME_LENGTH.equals(s) ? mSections.size() : super.get(s, scriptable);
    }

    @Override
    public boolean isRepeat() {
        return true;
    }

    @Override
    public void addQuestion(Question question) {
        mSections.get(mSections.size() - 1).addQuestion(question);
    }

    public void newRepeat(Section section) {
        // Keeps indices contiguous: with instances 0 and 1 present, only a section whose local
        // index is 2 is accepted.
        if (section.getLocalIndex() != mSections.size()) {
            throw new TaroException("Adding repeat section with wrong index");
        } else {
            mSections.add(section);
        }
    }

    public int getRepeatCount() {
        return mSections.size();
    }

    // Rejects indices outside 0 to count minus 1, so only an existing instance can become current.
    public void setAsCurrentSection(int instanceIndex) {
        if (instanceIndex < 0 || instanceIndex >= mSections.size()) {
            throw new TaroException("failed to set current section");
        }
        mCurrentSectionIndex = instanceIndex;
    }

    public void unsetAsCurrentSection() {
        mCurrentSectionIndex = -1;
    }
}
