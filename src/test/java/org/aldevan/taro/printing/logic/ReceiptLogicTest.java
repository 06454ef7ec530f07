/*
 * Builds `ReceiptLogic` from answers and question metadata. It checks which answers reach the
 * receipt and in what format, and how a scoring result is printed.
 */
package org.aldevan.taro.printing.logic;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Collections;

import org.aldevan.taro.forms.model.FormQuestionAnswer;
import org.aldevan.taro.forms.model.domain.QuestionMetadata;
import org.aldevan.taro.scoring.model.ScoringResult;
import org.javarosa.core.model.data.IntegerData;
import org.javarosa.core.model.data.StringData;
import org.junit.Test;

public class ReceiptLogicTest {

    /**
     * Integer values become `IntegerData` and everything else becomes `StringData` from the text.
     * The form index is left null.
     */
    private static FormQuestionAnswer answer(String name, int type, Object value, String text) {
        return new FormQuestionAnswer(name, new FormQuestionAnswer.Answer(
                value instanceof Integer ? new IntegerData((Integer) value) : new StringData(text), text), type, false, false, null);
    }

    @Test
    public void onlyAnswersOfPrintedQuestionsGoOnTheReceiptInTheirOwnFormat() {
        // The first argument is null because these two methods do not use it.
        ReceiptLogic logic = new ReceiptLogic(null, Arrays.asList(
                answer("farmer_name", 1, null, "Jane Wanjiru"),
                answer("phone", 1, null, "+254711222333"),
                answer("household_size", 2, 6, "6"),
                answer("other_crops", 8, null, "tea bananas"),
                new FormQuestionAnswer("main_crop", null, 7, false, false, null)), Arrays.asList(
                new QuestionMetadata.Builder().setName("farmer_name").setPrint(true).build(),
                new QuestionMetadata.Builder().setName("phone").setPrint(false).build(),
                new QuestionMetadata.Builder().setName("household_size").setPrint(true).build(),
                new QuestionMetadata.Builder().setName("other_crops").setPrint(true).build(),
                new QuestionMetadata.Builder().setName("main_crop").setPrint(true).build()));
        // "phone" is not printed, the space-separated "other_crops" answer is shown with commas,
        // and the unanswered "main_crop" is left out.
        assertEquals(Arrays.asList("Jane Wanjiru", "6", "tea, bananas"), logic.getAnswersForReceipt());
        // A scoring result is printed as its group name, a space and its score.
        assertEquals(Collections.singletonList("Crops 3"), logic.convertScoringResultsToReceiptFormat(
                Collections.singletonList(new ScoringResult("Crops", 3, false, null))));
    }
}
