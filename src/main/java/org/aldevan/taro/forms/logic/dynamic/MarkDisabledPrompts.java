/*
 * Marks form questions as disabled while a FormIterator walks the form. For each question event it
 * looks up the question's name in the supplied metadata. When the matching entry is a calculation,
 * it sets the custom disabled attribute to true on the question's instance tree element.
 * Non-question events are ignored.
 */
package org.aldevan.taro.forms.logic.dynamic;

import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;

import java.util.List;

import org.aldevan.taro.forms.logic.FormIterator;
import org.aldevan.taro.forms.logic.ODKForms;
import org.aldevan.taro.forms.model.domain.QuestionMetadata;
import org.syterio.taro.commons.forms.logic.CustomXFormAttributes;
import org.javarosa.form.api.FormEntryController;
import org.javarosa.form.api.FormEntryPrompt;
import org.raltalor.collect.android.customization.forms.logic.helpers.JavaRosaHelper;
import org.raltalor.collect.android.logic.FormController;

public class MarkDisabledPrompts implements FormIterator.FormIndexHandler {

    /**
     * May be null, in which case no question is marked.
     */
    private final List<QuestionMetadata> mQuestionsMetadata;

    public MarkDisabledPrompts(List<QuestionMetadata> questionsMetadata) {
        mQuestionsMetadata = questionsMetadata;
    }

    @Override
    public void handle(int currentEvent, FormController formController) {
        if (currentEvent == FormEntryController.EVENT_QUESTION) {
            FormEntryPrompt prompt = formController.getQuestionPrompt();
            if (hasCalculation(ODKForms.getPromptName(prompt))) {
                JavaRosaHelper
                        .getTreeElementFromFormEntryPrompt(prompt)
                        .setAttribute("tw", CustomXFormAttributes.FormInstanceAttribute.DISABLED.getName(),
                                CustomXFormAttributes.Value.TRUE.getValue());
            }
        }
    }

    /**
     * True only when some metadata entry has exactly this name and the Calculation operation type;
     * an entry with the name but another type does not count.
     */
    private boolean hasCalculation(final String questionName) {
        return mQuestionsMetadata != null && Iterables.any(mQuestionsMetadata, new Predicate<QuestionMetadata>() {
                    @Override
                    public boolean apply(QuestionMetadata question) {
                        return question.getName().equals(questionName) && QuestionMetadata.OperationType.Calculation.equals(question.getOperationType());
                    }
                }
        );
    }
}
