/*
 * Sits between the form screens and the JavaRosa FormEntryController and turns event-by-event
 * steps into screen-sized steps. The navigation methods walk the engine's events and use
 * getScreenGroup to fold everything inside a field-list group, or inside a table, into one screen,
 * passing over questions that the isQuestionHidden hook hides. The answer methods forward to the
 * engine and wrap its runtime failures in JavaRosaException. All methods share the engine's
 * current index, so any call that steps or jumps changes what the later getters return. copy
 * builds a second controller over the same FormDef that keeps its own index.
 */
package org.raltalor.collect.android.logic;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.javarosa.core.model.FormDef;
import org.javarosa.core.model.FormIndex;
import org.javarosa.core.model.GroupDef;
import org.javarosa.core.model.IFormElement;
import org.javarosa.core.model.ValidateOutcome;
import org.javarosa.core.model.data.IAnswerData;
import org.javarosa.form.api.FormEntryCaption;
import org.javarosa.form.api.FormEntryController;
import org.javarosa.form.api.FormEntryModel;
import org.javarosa.form.api.FormEntryPrompt;
import org.raltalor.collect.android.exception.JavaRosaException;

/**
 * Wraps the JavaRosa form entry controller and adds screen navigation. A screen is a single
 * question, a "field-list" group (all its questions at once), a new-repeat prompt, or a table: a
 * top-level repeat whose appearance contains "table", shown with all its rows at once (each row is
 * a repeat instance, normally holding one group with the questions).
 */
public class FormController {

    /**
     * Passed to stepToNextEvent to descend into a group instead of passing over it.
     */
    public static final boolean STEP_INTO_GROUP = true;

    /**
     * Compared with the whole appearance, ignoring case, so an appearance that merely contains
     * "field-list" among other words does not make a field list.
     */
    private static final String FIELD_LIST = "field-list";
    /**
     * Matched as a substring of the lowercased appearance, so "TABLE" and "table-list" both mark a
     * table.
     */
    private static final String TABLE = "table";

    private final File mMediaFolder;
    private final FormEntryController mFormEntryController;
    private final File mInstancePath;

    private FormIndex mIndexWaitingForData;
    private HashMap<String, String> mItemsetHashes;

    /**
     * Failure of {@link #saveAllScreenAnswers}: the question and the ANSWER_* status.
     */
    public static class FailedConstraint {
        public final FormIndex index;
        public final int status;

        FailedConstraint(FormIndex index, int status) {
            this.index = index;
            this.status = status;
        }
    }

    /**
     * For a new instance the file does not exist yet; FormLoaderTask only creates its folder, and
     * the file is written when the form is saved.
     */
    public FormController(File mediaFolder, FormEntryController formEntryController, File instancePath) {
        mMediaFolder = mediaFolder;
        mFormEntryController = formEntryController;
        mInstancePath = instancePath;
    }

    public File getMediaFolder() {
        return mMediaFolder;
    }

    public FormEntryController getFormEntryController() {
        return mFormEntryController;
    }

    public File getInstancePath() {
        return mInstancePath;
    }

    public FormDef getFormDef() {
        return model().getForm();
    }

    public FormIndex getIndexWaitingForData() {
        return mIndexWaitingForData;
    }

    public void setIndexWaitingForData(FormIndex index) {
        mIndexWaitingForData = index;
    }

    public HashMap<String, String> getItemsetHashes() {
        return mItemsetHashes;
    }

    public void setItemsetHashes(HashMap<String, String> itemsetHashes) {
        mItemsetHashes = itemsetHashes;
    }

    private FormEntryModel model() {
        return mFormEntryController.getModel();
    }

    public int getEvent() {
        return model().getEvent();
    }

    public int getEvent(FormIndex index) {
        return model().getEvent(index);
    }

    public FormIndex getFormIndex() {
        return model().getFormIndex();
    }

    public int jumpToIndex(FormIndex index) {
        return mFormEntryController.jumpToIndex(index);
    }

    /**
     * Moves to the next screen. Steps below go to the engine directly, not through
     * {@link #jumpToIndex}, so a subclass sees only jumps made from outside.
     */
    public int stepToNextScreenEvent() throws JavaRosaException {
        try {
            int event = getEvent();
            // At the end of the form there is nothing further, so the engine is not stepped.
            if (event == FormEntryController.EVENT_END_OF_FORM) {
                return event;
            }
            // The screen group that the current screen covers, or null on a plain question; the
            // loop below passes over its members.
            FormIndex screen = getScreenGroup(getFormIndex());
            // A table screen spans all its rows, so in table mode only the top-level position is
            // compared.
            boolean table = screen != null && indexIsInTable(screen);
            while (true) {
                event = mFormEntryController.stepToNextEvent();
                FormIndex index = getFormIndex();
                if (event == FormEntryController.EVENT_END_OF_FORM) {
                    return event;
                }
                // In a table, every event at the table's top-level position is passed over except
                // its new-repeat prompt, so the next stop is that prompt or whatever follows the
                // table; otherwise every descendant of the field-list group is passed over.
                if (screen != null && (table ? index.getLocalIndex() == screen.getLocalIndex()
                        && event != FormEntryController.EVENT_PROMPT_NEW_REPEAT : isDescendant(screen, index))) {
                    continue;
                }
                if (event == FormEntryController.EVENT_PROMPT_NEW_REPEAT) {
                    return event;
                }
                // A visible question inside a field-list group returns the jump to the outermost
                // such group, so the whole group is shown as one screen.
                if (event == FormEntryController.EVENT_QUESTION && !isQuestionHidden(index)) {
                    FormIndex group = getScreenGroup(index);
                    return group == null ? event : mFormEntryController.jumpToIndex(group);
                }
                // A group or repeat is a stop only when it is itself a screen group and has
                // something to show; a field-list with no relevant visible questions is passed
                // over, while a table row group always stops.
                if ((event == FormEntryController.EVENT_GROUP || event == FormEntryController.EVENT_REPEAT)
                        && index.equals(getScreenGroup(index))
                        && (indexIsInTable(index) || !getPromptsWithin(index).isEmpty())) {
                    return event;
                }
            }
        } catch (RuntimeException e) {
            // The engine may already have moved by the time it throws, so after this exception the
            // current index can lie part way along the walk.
            throw new JavaRosaException(e);
        }
    }

    /**
     * Moves to the previous screen, passing over new-repeat prompts.
     */
    public int stepToPreviousScreenEvent() throws JavaRosaException {
        try {
            int event = getEvent();
            if (event == FormEntryController.EVENT_BEGINNING_OF_FORM) {
                return event;
            }
            FormIndex screen = getScreenGroup(getFormIndex());
            boolean table = screen != null && indexIsInTable(screen);
            // Starting from the screen group's own index makes the first step land before the
            // whole field-list, not on one of its earlier questions.
            if (screen != null) {
                mFormEntryController.jumpToIndex(screen);
            }
            while (true) {
                event = mFormEntryController.stepToPreviousEvent();
                FormIndex index = getFormIndex();
                if (event == FormEntryController.EVENT_BEGINNING_OF_FORM) {
                    return event;
                }
                // Every index at the table's top-level position is passed over, so stepping back
                // from a table leaves it entirely.
                if (table && index.getLocalIndex() == screen.getLocalIndex()) {
                    continue;
                }
                // Only visible questions stop the backward walk, so groups and new-repeat prompts
                // are never stops; a question inside a screen group resolves to that group.
                if (event == FormEntryController.EVENT_QUESTION && !isQuestionHidden(index)) {
                    FormIndex group = getScreenGroup(index);
                    return group == null ? event : mFormEntryController.jumpToIndex(group);
                }
            }
        } catch (RuntimeException e) {
            throw new JavaRosaException(e);
        }
    }

    /**
     * One relevant event forward. Without stepping into a group, the group at the current index is
     * passed over.
     */
    public int stepToNextEvent(boolean stepIntoGroup) {
        FormIndex group = getFormIndex();
        // The skip is decided at the starting index, so stepping from a group or repeat header
        // passes over all of its descendants.
        boolean skip = !stepIntoGroup && (getEvent() == FormEntryController.EVENT_GROUP
                || getEvent() == FormEntryController.EVENT_REPEAT);
        int event;
        do {
            event = mFormEntryController.stepToNextEvent();
        } while (skip && isDescendant(group, getFormIndex()));
        return event;
    }

    public int stepToPreviousEvent() {
        return mFormEntryController.stepToPreviousEvent();
    }

    /**
     * Next index whether relevant or not, hidden questions included.
     */
    public int stepToNextEventIncludeNotRelevantAndHiddenIndices() {
        // incrementIndex follows the form structure regardless of relevance, and jumpToIndex then
        // moves the engine there and returns the event found.
        return mFormEntryController.jumpToIndex(model().incrementIndex(getFormIndex()));
    }

    /**
     * The index one level up, or null when the index has no enclosing group.
     */
    public FormIndex stepIndexOut(FormIndex index) {
        // A terminal index has only one level, so there is nothing to strip. The recursion
        // rebuilds the index without its innermost level; for example, a three-level index 3/0/1
        // becomes 3/0.
        if (index.isTerminal()) {
            return null;
        }
        return new FormIndex(stepIndexOut(index.getNextLevel()), index);
    }

    /**
     * Hook: a hidden question is passed over by screen navigation.
     */
    protected boolean isQuestionHidden(FormIndex index) {
        // Returning true for a question also drops it from getQuestionPrompts and from table rows,
        // unless hidden questions are asked for.
        return false;
    }

    public FormEntryPrompt getQuestionPrompt() {
        return model().getQuestionPrompt();
    }

    public FormEntryPrompt getQuestionPrompt(FormIndex index) {
        return model().getQuestionPrompt(index);
    }

    /**
     * The questions of the current screen: the question itself, or the relevant, not hidden
     * questions inside the group or repeat instance at the current index.
     */
    public FormEntryPrompt[] getQuestionPrompts() {
        List<FormEntryPrompt> prompts;
        int event = getEvent();
        if (event == FormEntryController.EVENT_QUESTION) {
            prompts = new ArrayList<>();
            prompts.add(getQuestionPrompt());
        } else if (event == FormEntryController.EVENT_GROUP || event == FormEntryController.EVENT_REPEAT) {
            // On a group or repeat the screen is made of its relevant, visible questions at any
            // depth below it.
            prompts = getPromptsWithin(getFormIndex());
        } else {
            // Any other event, such as a new-repeat prompt or the end of the form, yields an empty
            // array, never null.
            prompts = new ArrayList<>();
        }
        return prompts.toArray(new FormEntryPrompt[prompts.size()]);
    }

    public FormEntryCaption getCaptionPrompt() {
        return model().getCaptionPrompt();
    }

    public FormEntryCaption getCaptionPrompt(FormIndex index) {
        return model().getCaptionPrompt(index);
    }

    /**
     * Captions of the groups around the current index, outermost first; a group screen includes
     * its own group.
     */
    public FormEntryCaption[] getGroupsForCurrentIndex() {
        List<FormEntryCaption> groups = new ArrayList<>();
        // Only group and repeat captions are kept; the caption of the question itself is dropped.
        for (FormEntryCaption caption : model().getCaptionHierarchy()) {
            if (caption.getFormElement() instanceof GroupDef) {
                groups.add(caption);
            }
        }
        return groups.toArray(new FormEntryCaption[groups.size()]);
    }

    public boolean currentPromptIsQuestion() {
        int event = getEvent();
        // A group counts as a question only when it is a screen group, that is a field list or a
        // table row.
        return event == FormEntryController.EVENT_QUESTION
                || ((event == FormEntryController.EVENT_GROUP || event == FormEntryController.EVENT_REPEAT)
                && getScreenGroup(getFormIndex()) != null);
    }

    public boolean currentCaptionPromptIsQuestion() {
        return getEvent() == FormEntryController.EVENT_QUESTION;
    }

    public boolean indexIsInFieldList() {
        return getFieldListGroup(getFormIndex()) != null;
    }

    public boolean indexIsInUnlimitedRepeatSection() {
        return indexIsInUnlimitedRepeatSection(getFormIndex());
    }

    /**
     * The innermost repeat around (or at) the index has no fixed count.
     */
    public boolean indexIsInUnlimitedRepeatSection(FormIndex index) {
        GroupDef repeat = null;
        if (index.isInForm()) {
            // explodeIndex lists the elements outermost first, so the last repeat assigned is the
            // innermost one.
            for (IFormElement element : getFormDef().explodeIndex(index)) {
                if (element instanceof GroupDef && ((GroupDef) element).getRepeat()) {
                    repeat = (GroupDef) element;
                }
            }
        }
        // A count reference fixes the number of instances. For example, an unlimited inner repeat
        // inside a counted outer repeat still gives true.
        return repeat != null && repeat.getCountReference() == null;
    }

    public boolean indexContainsRepeatableGroup() {
        return indexContainsRepeatableGroup(getFormIndex());
    }

    public boolean indexContainsRepeatableGroup(FormIndex index) {
        if (index.isInForm()) {
            for (IFormElement element : getFormDef().explodeIndex(index)) {
                // True as soon as any level is a repeat, not only the innermost one.
                if (element instanceof GroupDef && ((GroupDef) element).getRepeat()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The index belongs to a top-level repeat whose appearance contains "table".
     */
    public boolean indexIsInTable(FormIndex index) {
        // Only the top-level child is checked, so a table repeat must sit directly under the form
        // root.
        if (index == null || !index.isInForm()) {
            return false;
        }
        IFormElement element = getFormDef().getChild(index.getLocalIndex());
        if (!(element instanceof GroupDef) || !((GroupDef) element).getRepeat()) {
            return false;
        }
        String appearance = ((GroupDef) element).getAppearanceAttr();
        return appearance != null && appearance.toLowerCase(Locale.ENGLISH).contains(TABLE);
    }

    /**
     * The table at the current index: one array per row, the row's questions in form order.
     */
    public List<FormEntryPrompt[]> getQuestionsTable() throws JavaRosaException {
        // Throws a checked exception, rather than returning an empty list, when the current index
        // is outside a table.
        if (!indexIsInTable(getFormIndex())) {
            throw new JavaRosaException("The current screen is not a table: " + getFormIndex());
        }
        try {
            return getNewTablePrompts(false);
        } catch (RuntimeException e) {
            throw new JavaRosaException(e);
        }
    }

    /**
     * Rows of the table at the current index; hidden questions only when asked for. Relevance
     * does not filter cells, so every row has the same columns.
     */
    public List<FormEntryPrompt[]> getNewTablePrompts(boolean includeHidden) {
        List<FormEntryPrompt[]> rows = new ArrayList<>();
        List<FormEntryPrompt> row = new ArrayList<>();
        // The table's position under the root; every index in its rows shares it.
        int table = getFormIndex().getLocalIndex();
        int instance = -1;
        // Starts at the first element and, with descent turned off, jumps whole top-level siblings
        // until it reaches the table.
        FormIndex index = model().incrementIndex(FormIndex.createBeginningOfFormIndex());
        while (index.isInForm() && index.getLocalIndex() != table) {
            index = model().incrementIndex(index, false);
        }
        // Visits every index inside the table, relevant or not, until the walk leaves that
        // top-level position.
        for (; index.isInForm() && index.getLocalIndex() == table; index = model().incrementIndex(index)) {
            if (getEvent(index) == FormEntryController.EVENT_QUESTION && (includeHidden || !isQuestionHidden(index))) {
                // A change of repeat instance closes the previous row. For example, questions at
                // instances 0, 0 and 1 give one row of two prompts and one row of one.
                if (index.getInstanceIndex() != instance && !row.isEmpty()) {
                    rows.add(row.toArray(new FormEntryPrompt[row.size()]));
                    row.clear();
                }
                instance = index.getInstanceIndex();
                row.add(getQuestionPrompt(index));
            }
        }
        // The last row has no later instance change to close it, so it is added here; a table with
        // no questions gives an empty list.
        if (!row.isEmpty()) {
            rows.add(row.toArray(new FormEntryPrompt[row.size()]));
        }
        return rows;
    }

    /**
     * A select whose choices come from a cascading-select list ("query" attribute).
     */
    public boolean isCascadingSelectQuestion(FormIndex index) throws JavaRosaException {
        try {
            // The && short-circuits, so only a question index is ever asked for its prompt.
            return getEvent(index) == FormEntryController.EVENT_QUESTION
                    && getQuestionPrompt(index).getFormElement().getAdditionalAttribute(null, "query") != null;
        } catch (RuntimeException e) {
            throw new JavaRosaException(e);
        }
    }

    /**
     * Hook: rows of the repeat come from drill-down data.
     */
    public boolean repeatsDrivenByHDD() {
        return false;
    }

    /**
     * Text of the innermost group or repeat around the current index.
     */
    public String getLastGroupText() {
        FormEntryCaption[] groups = getGroupsForCurrentIndex();
        // The search goes innermost first and skips groups without text, so an untitled inner
        // group yields its parent's text.
        for (int i = groups.length - 1; i >= 0; i--) {
            if (groups[i].getLongText() != null) {
                return groups[i].getLongText();
            }
        }
        return null;
    }

    /**
     * At a new-repeat prompt: the number of instances that exist.
     */
    public int getLastRepeatCount() {
        return getCaptionPrompt().getNumRepetitions();
    }

    /**
     * The 0-based instance of the innermost repeat containing the index.
     */
    public int getRepeatCountForIndex(FormIndex index) {
        int count = 0;
        FormIndex level = index;
        // explodeIndex returns one element per index level, so level moves in step with the
        // elements and holds the matching instance number. For example, instance 2 of an outer
        // repeat holding instance 1 of an inner repeat gives 1.
        for (IFormElement element : getFormDef().explodeIndex(index)) {
            if (element instanceof GroupDef && ((GroupDef) element).getRepeat()) {
                count = level.getInstanceIndex();
            }
            level = level.getNextLevel();
        }
        return count;
    }

    /**
     * Checks the constraints and saves the answer when they hold.
     *
     * @return an ANSWER_* status of {@link FormEntryController}
     */
    public int answerQuestion(FormIndex index, IAnswerData data) throws JavaRosaException {
        try {
            return mFormEntryController.answerQuestion(index, data, true);
        } catch (RuntimeException e) {
            throw new JavaRosaException(e);
        }
    }

    /**
     * Saves the answers of a screen, in order.
     *
     * @return null when all were saved, otherwise the first question that failed its constraints
     */
    public FailedConstraint saveAllScreenAnswers(LinkedHashMap<FormIndex, IAnswerData> answers,
                                                 boolean evaluateConstraints) throws JavaRosaException {
        try {
            for (Map.Entry<FormIndex, IAnswerData> answer : answers.entrySet()) {
                FormIndex index = answer.getKey();
                // Entries whose index is not a question are skipped without any error.
                if (getEvent(index) != FormEntryController.EVENT_QUESTION) {
                    continue;
                }
                if (evaluateConstraints) {
                    // Answers are applied in map order and the loop stops at the first failure;
                    // answers saved before it stay saved.
                    int status = mFormEntryController.answerQuestion(index, answer.getValue(), true);
                    if (status != FormEntryController.ANSWER_OK) {
                        return new FailedConstraint(index, status);
                    }
                } else {
                    // Without constraint checks, every question's answer is stored, even one that
                    // breaks its constraint.
                    mFormEntryController.saveAnswer(index, answer.getValue(), true);
                }
            }
            return null;
        } catch (RuntimeException e) {
            throw new JavaRosaException(e);
        }
    }

    /**
     * Checks every relevant question; on failure moves to it.
     *
     * @return ANSWER_OK or the failing ANSWER_* status
     */
    public int validateAnswers(Boolean markCompleted) {
        ValidateOutcome outcome = getFormDef().validate(markCompleted);
        // A null outcome means every relevant question passed.
        if (outcome == null) {
            return FormEntryController.ANSWER_OK;
        }
        // Moves the engine to the failing question, so that the caller's next screen shows it.
        jumpToIndex(outcome.failedPrompt);
        return outcome.outcome;
    }

    /**
     * Adds an instance at the current new-repeat prompt; the index then refers to it.
     */
    public void newRepeat() {
        mFormEntryController.newRepeat();
    }

    public void deleteRepeat() {
        deleteRepeat(getFormIndex());
    }

    /**
     * Deletes the repeat instance holding the index. In a table the index is left after the
     * remaining rows, so that stepping back shows the table again.
     */
    public void deleteRepeat(FormIndex index) {
        // The engine returns the index from which to continue after the deletion.
        FormIndex next = mFormEntryController.deleteRepeat(index);
        if (indexIsInTable(next)) {
            // Walks past the remaining rows of the same table to its new-repeat prompt, or on past
            // the table if no prompt is met.
            while (next.isInForm() && next.getLocalIndex() == index.getLocalIndex()
                    && getEvent(next) != FormEntryController.EVENT_PROMPT_NEW_REPEAT) {
                next = model().incrementIndex(next);
            }
        }
        // Jumps through the engine rather than jumpToIndex, so an override of jumpToIndex does not
        // see this move.
        mFormEntryController.jumpToIndex(next);
    }

    /**
     * A controller over the same form data at the same index, navigating on its own.
     */
    public FormController copy() {
        FormController copy = new FormController(mMediaFolder,
                new FormEntryController(new FormEntryModel(getFormDef())), mInstancePath);
        copy.mFormEntryController.jumpToIndex(getFormIndex());
        return copy;
    }

    /**
     * The screen holding the index: the level-one index of a table row, the outermost
     * field-list group, or null for a plain question.
     */
    private FormIndex getScreenGroup(FormIndex index) {
        if (indexIsInTable(index)) {
            // A one-level index is the table repeat itself rather than a member of a row, so it
            // gets no screen group.
            if (index.isTerminal()) {
                return null;
            }
            // Deeper indices are cut down to their first two levels, so a question nested anywhere
            // in a row maps to the same index as the row's inner group.
            while (index.getDepth() > 2) {
                index = stepIndexOut(index);
            }
            return index;
        }
        return getFieldListGroup(index);
    }

    private FormIndex getFieldListGroup(FormIndex index) {
        FormIndex group = null;
        // Walks from the index out to the root and overwrites group at each match, so the
        // outermost field-list group wins; an index outside the form gives null.
        for (FormIndex level = index.isInForm() ? index : null; level != null; level = stepIndexOut(level)) {
            IFormElement element = getFormDef().getChild(level);
            if (element instanceof GroupDef && FIELD_LIST.equalsIgnoreCase(((GroupDef) element).getAppearanceAttr())) {
                group = level;
            }
        }
        return group;
    }

    private List<FormEntryPrompt> getPromptsWithin(FormIndex group) {
        List<FormEntryPrompt> prompts = new ArrayList<>();
        // incrementIndex descends into children and ignores relevance; the loop ends at the first
        // index that leaves the group.
        for (FormIndex index = model().incrementIndex(group); isDescendant(group, index); index = model().incrementIndex(index)) {
            // Unlike table rows, non-relevant questions are dropped here.
            if (getEvent(index) == FormEntryController.EVENT_QUESTION && model().isIndexRelevant(index)
                    && !isQuestionHidden(index)) {
                prompts.add(getQuestionPrompt(index));
            }
        }
        return prompts;
    }

    private static boolean isDescendant(FormIndex parent, FormIndex child) {
        // Positions before or after the form belong to no group.
        if (!parent.isInForm() || !child.isInForm()) {
            return false;
        }
        // Compares the two indices level by level on both the local and the instance index; any
        // mismatch, or a child with fewer levels, means false.
        for (FormIndex p = parent; p != null; p = p.getNextLevel(), child = child.getNextLevel()) {
            if (child == null || p.getLocalIndex() != child.getLocalIndex()
                    || p.getInstanceIndex() != child.getInstanceIndex()) {
                return false;
            }
        }
        // The child must have at least one level more than the parent. For example, parent 2 and
        // child 2/0 give true, while 2 and 2 give false, so an index is not its own descendant.
        return child != null;
    }
}
