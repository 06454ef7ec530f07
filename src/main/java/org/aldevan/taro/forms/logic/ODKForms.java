package org.aldevan.taro.forms.logic;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.aldevan.taro.forms.model.FormQuestionAnswer;
import org.syterio.taro.commons.forms.logic.CustomXFormAttributes;
import org.javarosa.core.model.FormIndex;
import org.javarosa.core.model.GroupDef;
import org.javarosa.core.model.IFormElement;
import org.javarosa.core.model.data.IAnswerData;
import org.javarosa.form.api.FormEntryController;
import org.javarosa.form.api.FormEntryPrompt;
import org.raltalor.collect.android.customization.forms.logic.helpers.JavaRosaHelper;
import org.raltalor.collect.android.logic.FormController;

/**
 * Static helpers over a JavaRosa form held by a FormController; not instantiable.
 */
public final class ODKForms {

    private ODKForms() {

    }

    /**
     * Provides list of questions to be updated with appropriate answer.
     *
     * @param formControllerToBeProcessed an instance of {@link FormController} containing form
     *                                    that should be processed. Form controller object will be left
     *                                    with its state changed.
     * @return list of questions to answer, might be empty
     */
    public static List<FormQuestionAnswer> getQuestionList(FormController formControllerToBeProcessed) {
        List<FormQuestionAnswer> questions = new ArrayList<FormQuestionAnswer>();
        // Starts from the beginning so every question is collected regardless of where the
        // controller was; the controller is left at the end of the form afterwards.
        formControllerToBeProcessed.jumpToIndex(FormIndex.createBeginningOfFormIndex());
        while (true) {
            // Passing true steps into repeats and groups, so questions inside repeated sections
            // are collected once per instance.
            int event = formControllerToBeProcessed.stepToNextEvent(true);
            if (event == FormEntryController.EVENT_END_OF_FORM) {
                break;
            }

            // Only question events yield entries; groups, repeats and prompts for new repeats are
            // skipped.
            if (event == FormEntryController.EVENT_QUESTION) {
                FormEntryPrompt formEntryPrompt = formControllerToBeProcessed
                        .getQuestionPrompt();
                questions.add(getFormQuestionAnswer(formEntryPrompt,
                        formEntryPrompt.getAnswerValue(), formEntryPrompt.getIndex()));
            }
        }
        return questions;
    }

    /**
     * Provides list of questions with answers for a given answer map.
     *
     * @param formControllerToBeProcessed an instance of {@link FormController} containing form
     *                                    that should be processed
     * @param answers                     a map where key is the form index of a question and value
     *                                    is its answer
     * @return list of answered questions
     */
    public static List<FormQuestionAnswer> getQuestionList(FormController formControllerToBeProcessed,
                                                           Map<FormIndex, IAnswerData> answers) {
        List<FormQuestionAnswer> questionsAnswers = new ArrayList<>();
        // Output order follows the map's iteration order, not form order; an empty map gives an
        // empty list.
        for (Map.Entry<FormIndex, IAnswerData> answerEntry : answers.entrySet()) {
            questionsAnswers.add(getFormQuestionAnswer(formControllerToBeProcessed
                            .getQuestionPrompt(answerEntry.getKey()),
                    answerEntry.getValue(),
                    answerEntry.getKey()));
        }
        return questionsAnswers;
    }

    /**
     * A null answer value yields a question with a null Answer, which the validator treats as
     * unanswered.
     */
    public static FormQuestionAnswer getFormQuestionAnswer(FormEntryPrompt formEntryPrompt,
                                                           IAnswerData answerValue, FormIndex formIndex) {
        String questionName = getFormElementName(formEntryPrompt.getQuestion());
        int dataType = formEntryPrompt.getDataType();
        FormQuestionAnswer.Answer answer = null;
        if (answerValue != null) {
            String answerText = answerValue.getDisplayText();
            answer = new FormQuestionAnswer.Answer(answerValue, answerText);
        }

        // The mapped flag comes from the "tw" attribute on the instance node; an absent attribute
        // parses as false.
        boolean mapped = Boolean.parseBoolean(JavaRosaHelper.getTreeElementFromFormEntryPrompt(formEntryPrompt)
                .getAttributeValue("tw", CustomXFormAttributes.FormInstanceAttribute.MAPPED.getName()));

        return new FormQuestionAnswer(questionName, answer,
                dataType, formEntryPrompt.isRequired(), mapped, formIndex);
    }

    public static String getFormElementName(IFormElement formElement) {
        // Keeps the text after the last slash of the bind path, e.g. "/data/group/age" gives
        // "age"; a path without a slash is returned whole.
        final String bindValue = formElement.getBind().getReference().toString();
        return bindValue.substring(bindValue.lastIndexOf('/') + 1);
    }

    public static String getPromptName(final FormEntryPrompt prompt) {
        final String bindPath = prompt.getQuestion().getBind().getReference().toString();
        // Example: "/data/section/name/extra" splits into "", "data", "section", "name", "extra",
        // so index 3 gives "name"; "/data/age" has three pieces and gives "age".
        final String pieces[] = bindPath.split("/");
        // takes the segment at index 3 of the bind path, or the last one if the path is shorter
        final int index = Math.min(3, pieces.length - 1);
        return pieces[index];
    }

    /**
     * Either IFormElement contains at least one question with name from the questionNames list
     * assigned to it or IFormElement contains a single GroupDef inside that contains at least
     * one question with a name from the questionNames list.
     */
    public static boolean sectionContainsAtLeastOneQuestionWithGivenName(GroupDef repeatDef, String... questionNames) {
        List<String> questionNameList = Arrays.asList(questionNames);

        List<IFormElement> questions;
        // A repeat wrapping exactly one group is looked through, so the group's questions are
        // checked instead of the group itself; deeper nesting is not searched.
        if (repeatDef.getChildren().size() == 1 && repeatDef.getChild(0) instanceof GroupDef) {
            questions = repeatDef.getChildren().get(0).getChildren();
        } else {
            questions = repeatDef.getChildren();
        }

        for (IFormElement questionDef : questions) {
            if (questionNameList.contains(ODKForms.getFormElementName(questionDef))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks whether a repeat containing a given form index is removable or not.
     * Temporarily changes form index of a form controller to inspect the questions of the repeat
     * and restores it afterwards.
     *
     * @param formController     an instance of {@link FormController}
     * @param questionFormIndex  a formIndex for which repeat should be checked, should be any
     *                           children
     *                           of the repeat question
     * @return <code>true</code> if none of the questions in the repeat containing the form index
     * supplied as a parameter is mapped
     */
    public static boolean isRepeatRemovable(FormController formController,
                                            FormIndex questionFormIndex) {
        // Saved so the caller's position is restored after the inspection below.
        FormIndex preservedFormIndex = formController.getFormIndex();
        boolean repeatHasMapping = false;

        // Steps out to the enclosing repeat so getQuestionPrompts returns the questions of that
        // repeat instance.
        formController.jumpToIndex(formController.stepIndexOut(questionFormIndex));
        FormEntryPrompt[] formEntryPrompts = formController.getQuestionPrompts();
        for (FormEntryPrompt formEntryPrompt : formEntryPrompts) {
            // Stops at the first mapped question, since one mapping is enough to forbid removal.
            boolean isMapped = ODKForms.getFormQuestionAnswer(formEntryPrompt, formEntryPrompt.getAnswerValue(),
                    formEntryPrompt.getIndex()).isMapped();
            if (isMapped) {
                repeatHasMapping = true;
                break;
            }
        }

        // Runs only on the normal path; an exception above leaves the controller at the repeat.
        formController.jumpToIndex(preservedFormIndex);
        return !repeatHasMapping;
    }

    public static boolean isCascadingSelect(FormEntryPrompt prompt) {
        // The presence of a "query" attribute, whatever its value, marks the select as cascading.
        return prompt.getFormElement().getAdditionalAttribute(null, "query") != null;
    }
}
