/*
 * Fills form questions with values from records picked in drill-downs, acting as a handler that
 * FormIterator calls for each form event. For a question event it finds the first mapping whose
 * question name equals the last step of the prompt's reference. It then fetches the matching
 * record through MappingHelper using the prompt's instance index, converts the mapped field to
 * answer data of the question's type, and stores it. Questions filled this way get the mapped and
 * disabled attributes in the instance tree, which ODKForms.getFormQuestionAnswer reads back as the
 * mapped flag.
 */
package org.aldevan.taro.forms.logic;

import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;

import java.util.List;

import org.aldevan.taro.dtos.MappingDto;
import org.aldevan.taro.dtos.Record;
import org.aldevan.taro.exceptions.TaroException;
import org.aldevan.taro.logic.hierarchy.SelectedHierarchyFromDrillDownData;
import org.syterio.taro.commons.forms.logic.CustomXFormAttributes;
import org.javarosa.core.model.FormIndex;
import org.javarosa.core.model.data.IAnswerData;
import org.javarosa.core.model.instance.TreeReference;
import org.javarosa.form.api.FormEntryController;
import org.javarosa.form.api.FormEntryPrompt;
import org.raltalor.collect.android.customization.forms.logic.helpers.JavaRosaHelper;
import org.raltalor.collect.android.exception.JavaRosaException;
import org.raltalor.collect.android.logic.FormController;

/**
 * Class intended to populate a form with the values from the HDD.
 */
public class PopulateValuesFromHDD implements FormIterator.FormIndexHandler {

    /**
     * Searched in list order by question name, so when two entries share a question name only the
     * first one is ever used.
     */
    private final List<MappingDto> mMapping;
    private final List<SelectedHierarchyFromDrillDownData> mSelectedDataFromAllDrillDowns;

    public PopulateValuesFromHDD(List<MappingDto> mapping,
                                 List<SelectedHierarchyFromDrillDownData> selectedDataFromAllDrillDowns) {
        mMapping = mapping;
        mSelectedDataFromAllDrillDowns = selectedDataFromAllDrillDowns;
    }

    @Override
    public void handle(final int currentEvent, final FormController formController) {
        // Only question events are handled; group, repeat and end-of-form events pass through. A
        // missing mapping, a missing record or a value that converts to null leaves the question
        // untouched and unmarked.
        if (currentEvent == FormEntryController.EVENT_QUESTION) {
            final FormEntryPrompt questionPrompt = formController.getQuestionPrompt();

            final MappingDto mappingDto = getMappingForQuestionIfAny(questionPrompt);
            if (mappingDto != null) {
                // The prompt's instance index is passed along so the chosen record can depend on
                // which repeat instance the question sits in.
                final Record record = MappingHelper.getRecordForGivenMappingFromSelectedDataFromAllHDD(
                        mappingDto, mSelectedDataFromAllDrillDowns,
                        questionPrompt.getIndex().getInstanceIndex());
                if (record != null) {

                    try {
                        final String answer = record.getValue(mappingDto.getField());

                        final IAnswerData answerData = MappingHelper.castStringToAnswerData(
                                answer, questionPrompt.getDataType());

                        if (answerData != null) {
                            populateAnswer(questionPrompt, answerData, formController);
                        }
                    } catch (JavaRosaException e) {
                        // Failures from answering the question leave handle as an unchecked
                        // TaroException instead of skipping the question.
                        throw new TaroException(e);
                    }

                }
            }

        }
    }

    private MappingDto getMappingForQuestionIfAny(final FormEntryPrompt prompt) {
        final String questionName = getQuestionName(prompt);
        return Iterables.tryFind(mMapping, new Predicate<MappingDto>() {
            @Override
            public boolean apply(MappingDto input) {
                return questionName.equals(input.getQuestion());
            }
        }).orNull();
    }

    private String getQuestionName(FormEntryPrompt prompt) {
        FormIndex formIndex = prompt.getIndex();
        TreeReference reference = formIndex.getReference();
        final int refLvl = reference.getRefLevel();
        final int size = reference.size();
        // For an absolute JavaRosa reference the ref level is -1, so this reads step size - 1, the
        // last one: /data/grp/age has size 3 and yields step 2, "age".
        return reference.getName(refLvl + size);
    }

    private void populateAnswer(FormEntryPrompt questionPrompt, IAnswerData answer, FormController formController) throws JavaRosaException {
        // check whether question is already answered
        // we don't want to answer question if that was already answered
        if (questionPrompt.getAnswerValue() == null || questionPrompt.getAnswerValue().getValue() == null) {
            // An existing answer is kept; no answer, or an answer whose value is null, counts as
            // empty and is overwritten.
            formController.answerQuestion(questionPrompt.getIndex(), answer);
        }
        // mark the question as mapped and disabled
        JavaRosaHelper.getTreeElementFromFormEntryPrompt(questionPrompt).setAttribute(
                "tw",
                CustomXFormAttributes.FormInstanceAttribute.MAPPED.getName(),
                CustomXFormAttributes.Value.TRUE.getValue());
        // Both attributes are set even when an existing answer was kept, so any question with a
        // mapping and a record ends up mapped and disabled.
        JavaRosaHelper.getTreeElementFromFormEntryPrompt(questionPrompt).setAttribute(
                "tw",
                CustomXFormAttributes.FormInstanceAttribute.DISABLED.getName(),
                CustomXFormAttributes.Value.TRUE.getValue());
    }

}
