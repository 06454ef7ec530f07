package org.aldevan.taro.forms.logic;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import org.aldevan.taro.dtos.MappingDto;
import org.aldevan.taro.exceptions.TaroException;
import org.aldevan.taro.forms.logic.dynamic.DynamicOpsContextFactory;
import org.aldevan.taro.forms.logic.dynamic.DynamicOpsContextInterface;
import org.aldevan.taro.forms.logic.dynamic.js.DynamicOpsResult;
import org.aldevan.taro.forms.model.FormQuestionAnswer;
import org.aldevan.taro.forms.model.domain.QuestionMetadata;
import org.syterio.taro.commons.application.logs.Logger;
import org.syterio.taro.commons.application.logs.TaroLoggerManager;
import org.syterio.taro.commons.forms.logic.CustomXFormAttributes;
import org.javarosa.core.model.Constants;
import org.javarosa.core.model.FormIndex;
import org.javarosa.core.model.GroupDef;
import org.javarosa.core.model.IFormElement;
import org.javarosa.core.model.data.StringData;
import org.javarosa.core.model.instance.AbstractTreeElement;
import org.javarosa.core.model.instance.TreeElement;
import org.javarosa.form.api.FormEntryController;
import org.javarosa.form.api.FormEntryPrompt;
import org.raltalor.collect.android.customization.utils.MediaSoftDeleter;
import org.raltalor.collect.android.exception.JavaRosaException;
import org.raltalor.collect.android.logic.FormController;

/**
 * Taro version of the ODK FormController.
 * When new instance of Taro FormController is required, it should be obtained using
 * method TaroFormController#fromODK
 */
public class TaroFormController extends FormController {
    private final static String TAG = TaroFormController.class.getSimpleName();

    /** Flag used during form initialization. */
    public final static int SCORING_FLAG = (1<<0);
    /** Flag used during form initialization. */
    public final static int PRINTING_FLAG = (1<<1);

    /** Indicates that form validation succeeded but dynamic ops validation failed. */
    public final static int DYNAMIC_OPS_VALIDATION_VIOLATED = 128;

    /** Indicates that dynamic ops calculation failed. */
    public final static int DYNAMIC_OPS_CALCULATION_VIOLATED = 129;

    /**
     * A list of end form core steps.
     * To understand whether we have to show Scoring, Printing, or just pass
     * through - we need to know if they should be shown or not. This is done at initialization
     * step.
     * And, of course, we need to have also ability to get back to form.
     */
    public enum EndFormSubFlowStep {
        BACK_TO_FORM,
        SCORING,
        PRINTING,
        END_OF_FORM
    }

    private final List<QuestionMetadata> mQuestionsMetadata;
    private final List<MappingDto> mQuestionsMapping;
    private final Logger mLogger;
    private final EndFormSubFlowNavigator mEndFormSubFlowNavigator;
    private final DynamicOpsContextInterface mDynamicOpsContext;

    private final int mTaroFormOptions;

    /**
     * Creates Taro form controller from ODK, carrying over the index waiting for data
     * and the itemset hashes.
     *
     * @param odkFormController an ODK form controller instance for which Taro form controller should be created.
     * @param optionsMask a mask of Taro options (scoring, printing).
     * @param questionsMetadata a list of taro questions metadata.
     * @param questionsMapping a list of question mappings.
     * @return a new instance of TaroFormController.
     */
    public static TaroFormController fromODK(FormController odkFormController, int optionsMask, List<QuestionMetadata> questionsMetadata, List<MappingDto> questionsMapping) {
        TaroFormController taroFormController = new TaroFormController(odkFormController, optionsMask, questionsMetadata, questionsMapping);
        // The constructor builds a fresh controller from the ODK one's entry controller, so
        // navigation state that lives outside it is copied across here.
        taroFormController.setIndexWaitingForData(odkFormController.getIndexWaitingForData());
        taroFormController.setItemsetHashes(odkFormController.getItemsetHashes());
        return taroFormController;
    }

    /**
     * Constructor which represents Taro form controller from parent ODK form controller.
     * Use static method {@link #fromODK(org.raltalor.collect.android.logic.FormController, int, java.util.List, java.util.List) TaroFormController.fromODK()} to create a controller.
     */
    protected TaroFormController(FormController odkFormController, int taroFormOptions, List<QuestionMetadata> questionsMetadata, List<MappingDto> questionsMapping) {
        super(odkFormController.getMediaFolder(), odkFormController.getFormEntryController(), odkFormController.getInstancePath());
        mTaroFormOptions = taroFormOptions;

        mQuestionsMetadata = questionsMetadata;
        mQuestionsMapping = questionsMapping;
        mLogger = TaroLoggerManager.getLogger();
        // Builds the flow BACK_TO_FORM, [SCORING], [PRINTING], END_OF_FORM. With options 3 (both
        // flags) this gives four steps; with 0 it gives two, and one forward move reaches
        // END_OF_FORM.
        List<EndFormSubFlowStep> flowSteps = new ArrayList<>(2);
        flowSteps.add(EndFormSubFlowStep.BACK_TO_FORM);
        if(hasScoring()) flowSteps.add(EndFormSubFlowStep.SCORING);
        if(hasPrinting()) flowSteps.add(EndFormSubFlowStep.PRINTING);
        flowSteps.add(EndFormSubFlowStep.END_OF_FORM);

        mEndFormSubFlowNavigator = new EndFormSubFlowNavigator(flowSteps.toArray(new EndFormSubFlowStep[flowSteps.size()]));
        mDynamicOpsContext = DynamicOpsContextFactory.createDynamicOpsContext(mQuestionsMetadata,
                this, mLogger);
        // Registers the dynamic ops insert action for "jr-insert" events on the form definition,
        // so it reacts when the form definition fires that event.
        getFormDef().registerEventListener("jr-insert",
                mDynamicOpsContext.getInsertAction());
    }

    private boolean hasScoring() {
        return (mTaroFormOptions & SCORING_FLAG) > 0;
    }

    private boolean hasPrinting() {
        return (mTaroFormOptions & PRINTING_FLAG) > 0;
    }

    /**
     * Overriding of a parent method to process movement through end form steps.
     */
    @Override
    public int stepToNextScreenEvent() throws JavaRosaException {
        int newEvent = super.stepToNextScreenEvent();
        // Each time ODK reports end of form, the sub-flow advances one step. Repeated forward
        // moves at the end therefore walk through scoring, printing and then END_OF_FORM, where
        // they stop.
        if(newEvent == FormEntryController.EVENT_END_OF_FORM) {
            mEndFormSubFlowNavigator.next();
        }
        return newEvent;
    }

    /**
     * Steps to prev event. Since now we have several steps on "End of form", we operate them here,
     * getting back to normal flow only when we are back from "End of form" sequence.
     */
    @Override
    public int stepToPreviousScreenEvent() throws JavaRosaException {
        // The sub-flow moves back first. The underlying form index moves back only once the
        // sub-flow has returned to BACK_TO_FORM. Until then, backward steps just walk back through
        // printing and scoring while the form stays at end of form.
        mEndFormSubFlowNavigator.prev();
        if(mEndFormSubFlowNavigator.currentStep() == EndFormSubFlowStep.BACK_TO_FORM) {
            super.stepToPreviousScreenEvent();
        }
        return super.getEvent();
    }

    /**
     * Jumps to the certain point inside form, or end of form, or the end of form sub-events.
     */
    @Override
    public int jumpToIndex(FormIndex index) {
        // Keeps the sub-flow cursor consistent with jumps. A jump to the end lands on the final
        // step, and a jump into or before the form resets to BACK_TO_FORM. Other indices leave the
        // cursor unchanged.
        if(index.isEndOfFormIndex()) {
            mEndFormSubFlowNavigator.jumpTo(EndFormSubFlowStep.END_OF_FORM);
        }
        if(index.isBeginningOfFormIndex() || index.isInForm()) {
            mEndFormSubFlowNavigator.jumpTo(EndFormSubFlowStep.BACK_TO_FORM);
        }
        return super.jumpToIndex(index);
    }

    /**
     * Over-written way of validating form results. In addition to standard ODK validations,
     * Taro also validates responses against question metadata and runs dynamic ops
     * calculation and validation.
     */
    @Override
    public int validateAnswers(Boolean markCompleted) {
        int result = super.validateAnswers(markCompleted);
        // The checks run in order, and each runs only if every earlier one passed and completion
        // was requested. The order is ODK validation, then metadata validation, then dynamic ops
        // calculation, then dynamic ops validation. On a failure the controller jumps to the
        // failing question, which also resets the sub-flow to BACK_TO_FORM for in-form indices.
        if(markCompleted && result == FormEntryController.ANSWER_OK) {
            ResponseValidator questionsValidator = new ResponseValidator(mQuestionsMetadata, mQuestionsMapping);
            // Runs on a copy so that walking the question list does not move this controller's
            // current index.
            ResponseValidator.Result validatorResult = questionsValidator.validate(ODKForms.getQuestionList(this.copy()));
            if(validatorResult.failure()) {
                jumpToIndex(validatorResult.getFormIndex());
                result = FormEntryController.ANSWER_CONSTRAINT_VIOLATED;
            }
        }
        if(markCompleted && result == FormEntryController.ANSWER_OK) {
            DynamicOpsResult dynamicOpsResult = calculateDynamicOps();
            if(dynamicOpsResult.failure()) {
                jumpToIndex(dynamicOpsResult.getFormIndex());
                result = DYNAMIC_OPS_CALCULATION_VIOLATED;
            } else {
                // Validation runs only after a successful calculation, so it sees calculated
                // values.
                DynamicOpsResult validationOpsResult = validateDynamicOps();
                if(validationOpsResult.failure()) {
                    jumpToIndex(validationOpsResult.getFormIndex());
                    result = DYNAMIC_OPS_VALIDATION_VIOLATED;
                }
            }
        }
        return result;
    }

    @Override
    public void newRepeat() {
        super.newRepeat();
    }

    @Override
    public void deleteRepeat() {
        deleteRepeat(getFormIndex());
    }

    @Override
    public void deleteRepeat(FormIndex formIndex) {
        // Attachments are collected before the repeat is removed, because afterwards the reference
        // no longer resolves to the removed section's children.
        prepareAttachmentsFromRemovedSectionToDelete(formIndex);
        super.deleteRepeat(formIndex);
        try {
            // A failure to update dynamic ops state is logged and not rethrown, so the repeat
            // stays deleted.
            mDynamicOpsContext.deleteRepeat(formIndex);
        } catch (TaroException e) {
            mLogger.logException(TAG, e);
        }
    }

    /**
     * Checks if question under particular index is hidden, basing on its metadata.
     * @param index an index for question for which visibility to be checked.
     * @return <code>true</code> if question should be hidden, else returns <code>false</code>
     */
    @Override
    protected boolean isQuestionHidden(FormIndex index) {
        TreeElement currentQuestion = getTreeElementForFormIndex(index);
        if (currentQuestion != null && mQuestionsMetadata != null && getEvent(index) == FormEntryController.EVENT_QUESTION) {
            String currentQuestionName = currentQuestion.getName();
            for (QuestionMetadata question : mQuestionsMetadata) {
                // The first metadata entry whose name matches decides visibility. A cascading
                // select child is also matched by its parent's name. Questions with no metadata
                // entry are treated as visible.
                if (question.getName().equals(currentQuestionName)) {
                    return question.getHidden();
                } else {
                    String currentQuestionParentName = currentQuestion.getParent().getName();
                    try {
                        if (isCascadingSelectQuestion(index) && question.getName().equals(currentQuestionParentName)) {
                            return question.getHidden();
                        }
                    } catch (JavaRosaException e) {
                        TaroLoggerManager.getLogger().logException(TAG, e);
                    }
                }
            }
        }
        return false;
    }

    private void prepareAttachmentsFromRemovedSectionToDelete(FormIndex formIndex) {
        try {
            AbstractTreeElement repeatSectionTreeElement;
            // Uses the controller's current event, not the event at formIndex. On a group the
            // element itself is the repeat section; on a question its parent is.
            if (getEvent() == FormEntryController.EVENT_GROUP) {
                repeatSectionTreeElement = getTreeElementForFormIndex(formIndex);
            } else {
                repeatSectionTreeElement = getTreeElementForFormIndex(formIndex).getParent();
            }
            for (int i = 0; i < repeatSectionTreeElement.getNumChildren(); i++) {
                AbstractTreeElement childTreeElement = repeatSectionTreeElement.getChildAt(i);
                // Only direct children with binary type are considered. Their string answer is a
                // file name relative to the instance folder, which is marked for soft deletion
                // rather than removed here.
                if (childTreeElement.getDataType() == Constants.DATATYPE_BINARY) {
                    if (childTreeElement.getValue() != null && childTreeElement.getValue() instanceof StringData) {
                        String answer = (String) childTreeElement.getValue().getValue();
                        String attachmentPath = getInstancePath().getParent() + File.separator + answer;
                        MediaSoftDeleter.getInstance().markLastFile(attachmentPath);
                    }
                }
            }
        } catch (RuntimeException e) {
            TaroLoggerManager.getLogger().logAction(TAG, "Something goes wrong with " +
                    "deleting attachments from removed section. Exception: " + e.getMessage());
        }
    }

    private TreeElement getTreeElementForFormIndex(FormIndex formIndex) {
        return getFormEntryController().getModel().getForm().getInstance()
                .resolveReference(formIndex.getReference());

    }

    /**
     * Get the current End form sub-event.
     */
    public EndFormSubFlowStep getCurrentEndFormSubEvent() {
        // Falls back to END_OF_FORM when the navigator is not yet assigned.
        EndFormSubFlowStep endFormSubFlowStep = EndFormSubFlowStep.END_OF_FORM;
        if(mEndFormSubFlowNavigator != null) {
            endFormSubFlowStep = mEndFormSubFlowNavigator.currentStep();
        }
        return endFormSubFlowStep;
    }

    /**
     * Jumps to the certain end form sub-event.
     * @param endFormSubEvent a sub-event where to jump. See {@link org.aldevan.taro.forms.logic.TaroFormController.EndFormSubFlowStep}
     */
    public void jumpToEndFormSubEvent(EndFormSubFlowStep endFormSubEvent) {
        mEndFormSubFlowNavigator.jumpTo(endFormSubEvent);
    }

    /**
     * Validates all form dynamic operations.
     * @return a validation result including form index where validation failed if any.
     */
    public DynamicOpsResult validateDynamicOps() {
        // Uses a new context, not the shared one, for the whole-form run.
        final DynamicOpsContextInterface dynamicOpsContext = DynamicOpsContextFactory.createDynamicOpsContext(mQuestionsMetadata,
                this, mLogger);
        final List<FormQuestionAnswer> answers = ODKForms.getQuestionList(this.copy());
        return dynamicOpsContext.runForQuestions(answers, QuestionMetadata.OperationType.Validation);
    }

    /**
     * Calculates all form context dynamic operations.
     * @return a calculation result including form index where calculation failed if any.
     */
    public DynamicOpsResult calculateDynamicOps() {
        final DynamicOpsContextInterface dynamicOpsContext = DynamicOpsContextFactory.createDynamicOpsContext(mQuestionsMetadata,
                this, mLogger);
        final List<FormQuestionAnswer> answers = ODKForms.getQuestionList(this.copy());
        return dynamicOpsContext.runForQuestions(answers, QuestionMetadata.OperationType.Calculation);
    }

    public DynamicOpsResult validateDynamicOpsForAnswers(List<FormQuestionAnswer> answers) {
        return mDynamicOpsContext.runForQuestions(answers, QuestionMetadata.OperationType.Validation);
    }

    @Override
    public boolean repeatsDrivenByHDD() {
        return repeatsDrivenByHDD(getFormIndex());
    }

    /**
     * Whether this is a repeating group driven by an HDD file.
     */
    public boolean repeatsDrivenByHDD(FormIndex repeatIndex) {
        boolean driven = false;
        // The HDD flag is read from the "tw" namespaced attribute of the repeat's instance node. A
        // missing attribute or any value other than "true" means not driven.
        if (indexIsInUnlimitedRepeatSection(repeatIndex) || getEvent(repeatIndex) == FormEntryController.EVENT_PROMPT_NEW_REPEAT) {
            FormIndex originalIndex = repeatIndex;

            // On a new repeat prompt, step back once to the last repeat.
            if (getEvent(originalIndex) == FormEntryController.EVENT_PROMPT_NEW_REPEAT) {
                // On a new-repeat prompt, steps back once to the last repeat.
                originalIndex = getFormEntryController().getModel().decrementIndex(repeatIndex);
            }

            // On a question, step out to the enclosing repeat.
            if (getEvent(originalIndex) == FormEntryController.EVENT_QUESTION) {
                // On a question, steps out to the enclosing repeat.
                originalIndex = stepIndexOut(originalIndex); // exit the group
            }

            TreeElement repeatElement = getFormDef().getMainInstance().resolveReference(originalIndex.getReference());
            TreeElement repeatDrivenByHDD =
                    (repeatElement != null) ? repeatElement.getAttribute("tw",
                            CustomXFormAttributes.FormInstanceAttribute.DRIVEN_BY_HDD.getName()) : null;
            driven = (repeatDrivenByHDD != null) && Boolean.parseBoolean(repeatDrivenByHDD.getAttributeValue());
        }

        return driven;
    }

    /**
     * Runs calculation dynamic ops for the current screen and the hidden questions next to it.
     * It takes into account if user is navigating backward or forward the form.
     */
    public DynamicOpsResult calculateDynamicOps(boolean forward) {
        // If the surrounding questions cannot be collected, the error is logged and success is
        // returned, so navigation is not blocked.
        DynamicOpsResult result = DynamicOpsResult.forSuccess();
        try {
            final List<FormQuestionAnswer> answers = getQuestionsAnswerListIncludingHidden(forward);
            result = mDynamicOpsContext.runForQuestions(answers,
                    QuestionMetadata.OperationType.Calculation);
        } catch (JavaRosaException e) {
            mLogger.logException(TAG, e);
        }
        return result;
    }

    private List<FormQuestionAnswer> getQuestionsAnswerListIncludingHidden(
            boolean forward) throws JavaRosaException {
        List<FormQuestionAnswer> answers = new ArrayList<>();
        for(FormEntryPrompt prompt : getQuestionPromptsIncludingHidden(
                getIndicesIncludingHiddenAndSkipEmptyCascadingSelectsIfAny(forward))) {
            FormQuestionAnswer answer = ODKForms.getFormQuestionAnswer(prompt, prompt.getAnswerValue(), prompt.getIndex());
            answers.add(answer);
        }
        return answers;
    }

    private List<FormEntryPrompt>  getQuestionPromptsIncludingHidden(
            List<FormIndex> indices) throws JavaRosaException {
        List<FormEntryPrompt> prompts = new ArrayList<>();
        for(FormIndex index: indices) {
            IFormElement element = getFormEntryController().getModel().getForm().getChild(index);
            if(element instanceof GroupDef) {
                GroupDef groupDef = (GroupDef) element;
                FormIndex childIndex = getFormEntryController().getModel().incrementIndex(index, true);

                /* "field-list" group inside of group - no point to wait till it gets back,
                since its questions should be treated as rows. this change is needed
                for dynamic ops to work properly */
                if(groupDef.getChildren().size() == 1 && getEvent(childIndex) == FormEntryController.EVENT_GROUP) {
                    IFormElement nestedElement = getFormEntryController().getModel().getForm().getChild(childIndex);
                    if (nestedElement instanceof GroupDef) {
                        GroupDef nestedGroupDef = (GroupDef) nestedElement;
                        if ("field-list".equalsIgnoreCase(nestedGroupDef.getAppearanceAttr())) {
                            groupDef = nestedGroupDef;
                            childIndex = getFormEntryController().getModel().incrementIndex(childIndex, true);
                        }
                    }
                }
                /* For table we have to handle prompts differently */
                if(indexIsInTable(index)) {
                    // Table rows come from getNewTablePrompts and are flattened in row order.
                    for (FormEntryPrompt[] promptsRow : getNewTablePrompts(true)) {
                        prompts.addAll(Arrays.asList(promptsRow));
                    }
                } else {
                    for (int i = 0; i < groupDef.getChildren().size(); i++) {
                        prompts.add(getQuestionPrompt(childIndex));
                        childIndex = getFormEntryController().getModel().incrementIndex(childIndex, false);
                    }
                }
            } else {
                prompts.add(getQuestionPrompt(index));
            }
        }
        return prompts;
    }

    private FormIndex skipEmptyCascadingSelectsIfAny(boolean forward) throws JavaRosaException {
        // A cascading select whose preceding question is unanswered is skipped by stepping the
        // real controller in the direction of travel. This moves the user's position and can loop
        // as long as such selects keep following each other.
        while(shouldCascadingSelectBeSkipped()) {
            if(forward) {
                stepToNextScreenEvent();
            } else {
                stepToPreviousScreenEvent();
            }
        }
        return getFormIndex();
    }

    private boolean shouldCascadingSelectBeSkipped() throws JavaRosaException {
        boolean skip = false;
        boolean result;
        final int event = getEvent();

        if(event != FormEntryController.EVENT_GROUP &&
                event != FormEntryController.EVENT_PROMPT_NEW_REPEAT &&
                    event != FormEntryController.EVENT_END_OF_FORM) {
            if (ODKForms.isCascadingSelect(getQuestionPrompt())) {
                FormIndex preserveIndex = getFormIndex();
                // Probes the previous screen's answer and then restores the index. The jumpToIndex
                // call also resets the end-form sub-flow.
                stepToPreviousScreenEvent(); // go back
                if (getQuestionPrompt().getAnswerValue() == null) {
                    result = true;
                } else {
                    result = false;
                }
                jumpToIndex(preserveIndex);
                skip = result;
            }
        }

        return skip;
    }

    /**
     * Starts from the current screen and walks against the direction of travel, collecting it and
     * then each adjacent hidden question. Group and repeat headers are skipped once. addFirst
     * keeps the result in form order when walking backward.
     */
    private LinkedList<FormIndex> getIndicesIncludingHiddenAndSkipEmptyCascadingSelectsIfAny(boolean forward) throws JavaRosaException {
        final LinkedList<FormIndex> indices = new LinkedList<>();
        FormIndex currentIndex = skipEmptyCascadingSelectsIfAny(forward);
        do {
            if(getEvent(currentIndex) == FormEntryController.EVENT_PROMPT_NEW_REPEAT) {
                // in case we stopped by a new repeat prompt, let's step past it
                // and start from there
                /* first we have to clone the form copy and
                not the form, otherwise we will be stuck forever */
                FormController formController = copy();
                formController.stepToNextScreenEvent();
                currentIndex = formController.getFormIndex();
            }
            // Only indices inside the form that are currently relevant are collected. The walk
            // stops at the first visible question or at the form boundary.
            if(currentIndex.isInForm() &&
                    getFormEntryController().getModel().isIndexRelevant(currentIndex)) {
                indices.addFirst(currentIndex);
            }
            currentIndex = moveIndex(!forward, currentIndex);
            if(getEvent(currentIndex) == FormEntryController.EVENT_GROUP ||
                    getEvent(currentIndex) == FormEntryController.EVENT_REPEAT) {
                currentIndex = moveIndex(!forward, currentIndex);
            }
        } while(currentIndex.isInForm() && isQuestionHidden(currentIndex));

        return indices;
    }

    private FormIndex moveIndex(boolean forward, FormIndex currentIndex) {
        return (forward ?
                getFormEntryController().getModel().incrementIndex(currentIndex) :
                        getFormEntryController().getModel().decrementIndex(currentIndex));
    }

    /**
     * Position-based cursor over a fixed sequence of end-of-form steps. The position is clamped to
     * the array bounds, so next() on the last step and prev() on the first step stay in place. A
     * flow of length zero would make every accessor throw.
     */
    public static class EndFormSubFlowNavigator {
        private final EndFormSubFlowStep[] mFlow;
        private int mPosition;

        public EndFormSubFlowNavigator(EndFormSubFlowStep ... flow) {
            mFlow = flow;
            mPosition = 0;
        }

        public EndFormSubFlowStep currentStep() {
            return mFlow[mPosition];
        }

        public EndFormSubFlowStep next() {
            if(mPosition < mFlow.length - 1) {
                mPosition++;
            }
            return mFlow[mPosition];
        }

        public EndFormSubFlowStep prev() {
            if(mPosition > 0) {
                mPosition--;
            }
            return mFlow[mPosition];
        }

        public EndFormSubFlowStep jumpTo(EndFormSubFlowStep step) {
            // If the step is not part of this flow, for example SCORING when scoring is disabled,
            // the cursor falls back to the first step rather than staying where it was.
            mPosition = Arrays.asList(mFlow).indexOf(step);
            if(mPosition < 0) {
                mPosition = 0;
            }
            return mFlow[mPosition];
        }
    }

}
