/*
 * Acts as a form-iteration handler that grows repeat sections to match how many last-level records
 * were chosen in hierarchy drill-downs. The constructor precomputes, for each drill-down whose
 * last level allows multiple records, the question names mapped to that level and its selected
 * record count. On each new-repeat prompt that follows an unlimited repeat section, handle
 * computes that section's target row count once and caches it by section name. It then adds one
 * repeat when fewer rows exist and marks the instance nodes with a driven-by-HDD attribute.
 */
package org.aldevan.taro.forms.logic;

import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.aldevan.taro.dtos.HierarchyItemDto;
import org.aldevan.taro.dtos.MappingDto;
import org.aldevan.taro.logic.hierarchy.SelectedHierarchyFromDrillDownData;
import org.syterio.taro.commons.forms.logic.CustomXFormAttributes;
import org.javarosa.core.model.FormIndex;
import org.javarosa.core.model.GroupDef;
import org.javarosa.core.model.instance.FormInstance;
import org.javarosa.core.model.instance.TreeElement;
import org.javarosa.form.api.FormEntryController;
import org.raltalor.collect.android.logic.FormController;

/**
 * Detects whether a form contains sections with at least one input mapped to a certain dimension the user has associated with the form and
 *  created more than one record for and creates repeats up to the total number of records created for that dimension so the repeat
 * section can be populated with the values from these records.
 */
public class AddRepeatsToMatchMultipleRecordsFromHDD implements FormIterator.FormIndexHandler {
    private final List<SelectedHierarchyFromDrillDownData> mSelectedDataFromAllDrillDowns;
    private final List<MappingDto> mMappingData;
    
    /**
     * One entry per drill-down whose last level allows multiple records; filled once by init.
     */
    private final List<LastHDDLevelMappedQuestions> mLastHDDLevelMappedQuestionsList;
    
    /**
     * Target row count per repeat section name, filled on the first prompt for that section and
     * reused for later prompts.
     */
    private final Map<String, Integer> mRepeatNumberMap;

	/**
	 * Both lists are read only here, through init, so later changes to them do not affect the
	 * computed targets.
	 */
	public AddRepeatsToMatchMultipleRecordsFromHDD(List<SelectedHierarchyFromDrillDownData> selectedDataFromAllDrillDowns
    		, List<MappingDto> mappingData
    ) {
    	mSelectedDataFromAllDrillDowns = selectedDataFromAllDrillDowns;
    	mMappingData = mappingData;
    	
    	mRepeatNumberMap = new HashMap<String, Integer>();

    	mLastHDDLevelMappedQuestionsList = new ArrayList<AddRepeatsToMatchMultipleRecordsFromHDD.LastHDDLevelMappedQuestions>();

        init();
	}
	
	@Override
	public void handle(int currentEvent, FormController formController) {
        switch (currentEvent) {
            // Only the new-repeat prompt is acted on; every other event is ignored.
            case FormEntryController.EVENT_PROMPT_NEW_REPEAT:
            	// Acts only when the index just before the prompt, found through decrementIndex,
            	// lies in an unlimited repeat section.
            	if(
            		isPreviousIndexInUnlimitedRepeatSectionIncludeNotRelevant(formController)
            	) {
            		String repeatSectionName = ODKForms.getFormElementName(formController.getCaptionPrompt().getFormElement());
            		
                	if(!mRepeatNumberMap.containsKey(repeatSectionName)) {
                		GroupDef repeatDef = (GroupDef)formController.getCaptionPrompt().getFormElement();
                		
                		mRepeatNumberMap.put(repeatSectionName, getTargetNumberOfRows(repeatDef));
                	}

            		// Example: with a target of 3, the prompt seen with 1 row marks the first
            		// instance and adds a second; seen with 2 rows it adds a third; seen with 3
            		// rows it does nothing. Each call adds at most one repeat, and a target of 0
            		// leaves the section untouched.
            		int rows = formController.getLastRepeatCount();
                	int targetAmountOfRows = mRepeatNumberMap.get(repeatSectionName);
                    if(targetAmountOfRows > 0 && rows == 1) {
                    	//first repeat exists in the form definition, but we should mark it
                    	markFirstRepeatInstanceAsDrivenByHDD(formController, repeatSectionName);
                    }
                    if(rows < targetAmountOfRows) {
                    	formController.newRepeat();

                    	// Marks the node at the controller's current index in the main instance.
                    	markRepeatSectionInFormInstanceAsDrivenByHDD(formController.getFormIndex(), formController.getFormDef().getMainInstance());
                    }
            	}
                break;
        }
	}
	
	private void markFirstRepeatInstanceAsDrivenByHDD(FormController formController, String repeatSectionName) {
		// Looks up only direct children of the main instance root with this name and takes the
		// first; get(0) throws when there is none.
		TreeElement firstRepeatSection = (TreeElement)formController.getFormDef().getMainInstance().getRoot().getChildrenWithName(repeatSectionName).get(0);
		markRepeatSectionInFormInstanceAsDrivenByHDD(firstRepeatSection);
	}
	
    /**
     * For each last level HDD this adds data about what goes where in a list so when displaying a question these variables are
     * not initialized again and again from the RecordMetaData and Mapping arrays.
     */
	private boolean init() {
		for(final SelectedHierarchyFromDrillDownData hddData : mSelectedDataFromAllDrillDowns) {
			HierarchyItemDto lastHDDLevel = hddData.getSelectedHierarchy().getLast();
			
			boolean allowMultipleRecords = lastHDDLevel.isAllowMultipleRecords();
			
			// Drill-downs without multiple records add no entry, so sections mapped only to them
			// get a target of 0.
			if(allowMultipleRecords) {
				Iterable<MappingDto> mappingsForLastHDDLevel = Iterables.filter(
						mMappingData,
						new Predicate<MappingDto>() {
							@Override
							public boolean apply(MappingDto input) {
								// Keeps mappings whose object id equals the last level's object
								// id; the question names of those mappings are collected below.
								return input.getObjectId().equals(lastHDDLevel.getObjectId());
							}
						}
				);
				Iterable<String> questionsWithMapping = Iterables.transform(
						mappingsForLastHDDLevel,
						new Function<MappingDto, String>() {
							@Override
							public String apply(MappingDto input) {
								return input.getQuestion();
							}
						});
				// Lists.newArrayList copies the lazy filter and transform views now, so the entry
				// holds a fixed list of names.
				mLastHDDLevelMappedQuestionsList.add(new LastHDDLevelMappedQuestions(
						Lists.newArrayList(questionsWithMapping),
						hddData.getLastLevelSelectedRecords().size()
				));
			}
		}
		
		return false;
	}

    /**
     * Returns the largest record count among entries with at least one mapped question inside this
     * section, or 0 when none match. Example: entries with 2 and 4 records that both match give 4.
     */
    private int getTargetNumberOfRows(GroupDef repeatDef) {
    	int targetNumberOfRows = 0;
    	for(LastHDDLevelMappedQuestions levelWithMultipleRecordsSelected : mLastHDDLevelMappedQuestionsList) {
    		if(ODKForms.sectionContainsAtLeastOneQuestionWithGivenName(repeatDef, levelWithMultipleRecordsSelected.mQuestionsWithMapping)) {
    			if(levelWithMultipleRecordsSelected.mNumberOfRecordsChosen > targetNumberOfRows) {
    				targetNumberOfRows = levelWithMultipleRecordsSelected.mNumberOfRecordsChosen;
    			}
    		}
    	}
    	
		return targetNumberOfRows;
	}

	private boolean isPreviousIndexInUnlimitedRepeatSectionIncludeNotRelevant(FormController formController) {
		FormIndex currentFormIndex = formController.getFormIndex();
		
		FormIndex previousIndex = formController.getFormEntryController().getModel().decrementIndex(currentFormIndex);
		return formController.indexIsInUnlimitedRepeatSection(previousIndex);
	}
	
    private void markRepeatSectionInFormInstanceAsDrivenByHDD(FormIndex repeatIndex, FormInstance formInstance) {
    	// Resolves the index's reference to the matching node of the given instance.
    	markRepeatSectionInFormInstanceAsDrivenByHDD(formInstance.resolveReference(repeatIndex.getReference()));
    }

	private void markRepeatSectionInFormInstanceAsDrivenByHDD(TreeElement repeatSectionInstance) {
		// The attribute is set with the namespace tw and the name and value from
		// CustomXFormAttributes.
		repeatSectionInstance.setAttribute("tw", CustomXFormAttributes.FormInstanceAttribute.DRIVEN_BY_HDD.getName(), CustomXFormAttributes.Value.TRUE.getValue());
    }

	/**
	 * Names are kept as an array, the form passed to
	 * ODKForms.sectionContainsAtLeastOneQuestionWithGivenName.
	 */
	private static final class LastHDDLevelMappedQuestions {
		private final String[] mQuestionsWithMapping;
		private final int mNumberOfRecordsChosen;
		
		private LastHDDLevelMappedQuestions(List<String> questionsWithMapping, int numberOfRecordsChosen) {
			this.mQuestionsWithMapping = questionsWithMapping.toArray(new String[questionsWithMapping.size()]);
			this.mNumberOfRecordsChosen = numberOfRecordsChosen;
		}
		
	}
}
