package org.aldevan.taro.forms.logic.jractions;

import java.util.List;

import org.aldevan.taro.dtos.MappingDto;
import org.aldevan.taro.dtos.Record;
import org.aldevan.taro.forms.logic.MappingHelper;
import org.aldevan.taro.logic.hierarchy.SelectedHierarchyFromDrillDownData;
import org.syterio.taro.commons.forms.logic.CustomXFormAttributes;
import org.javarosa.core.model.Action;
import org.javarosa.core.model.FormDef;
import org.javarosa.core.model.data.IAnswerData;
import org.javarosa.core.model.instance.FormInstance;
import org.javarosa.core.model.instance.TreeElement;
import org.javarosa.core.model.instance.TreeReference;

/**
 * Handles populating questions with data from Hierarchy drill
 * down
 */
public class PopulateValuesFromHDDAction extends Action {

   /**
    * Each mapping names a question in the newest repeat and a record field whose value fills that
    * question.
    */
   private final List<MappingDto> mMapping;
   private final List<SelectedHierarchyFromDrillDownData> mSelectedDataFromAllDrillDowns;

   public PopulateValuesFromHDDAction(List<MappingDto> mapping, List<SelectedHierarchyFromDrillDownData> selectedDataFromAllDrillDowns) {
      mMapping = mapping;
      mSelectedDataFromAllDrillDowns = selectedDataFromAllDrillDowns;
   }

   /**
    * Takes the repeat's index and name from the last step of the context reference, then fills the
    * newest repeat of that name under the root.
    */
   @Override
   public void processAction(FormDef model, TreeReference context) {
      super.processAction(model, context);

      // Get sectionIndex
      int sectionIndex = context.getMultLast();
      // Get section name
      String sectionName = context.getNameLast();

      // Get form instance
      FormInstance mainInstance = model.getMainInstance();
      // Get repeat sections with given section name
      List<TreeElement> repeatSections = mainInstance.getRoot().getChildrenWithName(sectionName);
      // Get the most recently created repeat
      TreeElement newestRepeat = repeatSections.get(repeatSections.size() - 1);


      // Loop through list of mappings
      for (MappingDto mapping : mMapping) {
         // Find question with given mapping
         List<TreeElement> questionsWithMapping = newestRepeat.getChildrenWithName(mapping.getQuestion());
         // A mapping whose question is absent from the repeat is skipped; when several children
         // share the name, only the first is filled.
         if (questionsWithMapping != null && questionsWithMapping.size() > 0) {
            TreeElement questionWithMapping = questionsWithMapping.get(0);

            // Get record from selected data
            Record record = MappingHelper.getRecordForGivenMappingFromSelectedDataFromAllHDD(mapping, mSelectedDataFromAllDrillDowns, sectionIndex);
            // No record for this mapping and section index leaves the question untouched.
            if (record != null) {
               // Found a record with mapping, get answer value
               String answer = record.getValue(mapping.getField());

               // Cast answer to answer data with the question's data type
               IAnswerData answerData = MappingHelper.castStringToAnswerData(answer, questionWithMapping.getDataType());
               // A value that cannot be cast to the question's data type is dropped, so the
               // question keeps its old answer and is neither marked mapped nor disabled.
               if (answerData != null) {
                  // Answer data created successfully

                  // Set answer with the question
                  questionWithMapping.setAnswer(answerData);
                  // Mark the question as mapped
                  questionWithMapping.setAttribute("tw", CustomXFormAttributes.FormInstanceAttribute.MAPPED.getName(), CustomXFormAttributes.Value.TRUE.getValue());
                  // Mark the question as disabled
                  questionWithMapping.setAttribute("tw", CustomXFormAttributes.FormInstanceAttribute.DISABLED.getName(), CustomXFormAttributes.Value.TRUE.getValue());
               }
            }
         }
      }
   }
}
