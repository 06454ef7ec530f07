/*
 * Builds scoring groups from JSON and form questions with real indexes, then checks how
 * `calculateScoreForForm()` matches points to answered options. A point counts only for the
 * question's name, section and position.
 */
package org.aldevan.taro.scoring.logic;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.List;

import com.google.gson.Gson;

import org.aldevan.taro.scoring.model.FormQuestion;
import org.aldevan.taro.scoring.model.ScoringGroup;
import org.aldevan.taro.scoring.model.ScoringResult;
import org.javarosa.core.model.FormIndex;
import org.junit.Test;

public class ScoringLogicTest {

    /**
     * Builds the group through Gson, so the test uses the same field names as the JSON that is
     * parsed into `ScoringGroup`.
     */
    private static ScoringGroup group(String caption, boolean ppi, String date, String values) {
        return new Gson().fromJson("{\"caption\": \"" + caption + "\", \"isPPI\": " + ppi + ", \"createdDate\": \"" + date
                + "\", \"scoreValues\": [" + values + "]}", ScoringGroup.class);
    }

    /**
     * One score value: the points for an option of the question at a 1-based section and position.
     */
    private static String value(int points, String option, String question, int section, int position) {
        return "{\"value\": " + points + ", \"option\": {\"id\": \"" + option + "\", \"question\": {\"name\": \"" + question
                + "\", \"sectionPosition\": " + section + ", \"position\": " + position + "}}}";
    }

    private static FormQuestion question(String name, int section, int position, String... values) {
        // The outer index step is the section and the inner one is the position, both 0-based, so
        // section 1 and position 5 become 0 and 4.
        FormIndex index = new FormIndex(new FormIndex(position - 1, 0, null), section - 1, 0, null);
        FormQuestion.Answer[] answers = new FormQuestion.Answer[values.length];
        for (int i = 0; i < values.length; i++) {
            answers[i] = new FormQuestion.Answer(values[i], values[i]);
        }
        // A question with no values gets a null answer list instead of an empty one.
        return new FormQuestion(name, index, values.length == 0 ? null : Arrays.asList(answers));
    }

    @Test
    public void pointsCountForTheChosenOptionsOfTheQuestionAtItsPositionPerGroup() {
        ScoringGroup crops = group("Crops", false, "2024-05-02T08:00:00.000Z",
                value(2, "maize", "main_crop", 1, 5) + "," + value(1, "tea", "other_crops", 1, 6) + ","
                        + value(4, "bananas", "other_crops", 1, 6));
        // This "main_crop" value is for section 2, and the answered "main_crop" is in section 1,
        // so nothing in this group matches.
        ScoringGroup ppi = group("Poverty", true, "2024-05-01T08:00:00.000Z", value(7, "maize", "main_crop", 2, 5));
        // A group with no score values, created at the same time as the poverty group.
        ScoringGroup early = group("Early", false, "2024-05-01T08:00:00.000Z", "");
        // The second "main_crop" sits at position 9, where no value points, and "phone" has no
        // answers.
        List<ScoringResult> results = new ScoringLogic().calculateScoreForForm(Arrays.asList(ppi, crops, early), Arrays.asList(
                question("main_crop", 1, 5, "maize"),
                question("other_crops", 1, 6, "tea", "bananas", "potatoes"),
                question("main_crop", 1, 9, "maize"),
                question("phone", 1, 2)));
        // PPI groups first, then by creation date
        assertEquals("Poverty", results.get(0).getScoringGroupName());
        // The poverty group scores 0 because its only value is for section 2.
        assertEquals("0", results.get(0).getScore());
        assertEquals("Early", results.get(1).getScoringGroupName());
        // The group with no score values scores 0 and is listed second, because it was created
        // before the crops group.
        assertEquals("0", results.get(1).getScore());
        // For the crops group, maize 2, tea 1 and bananas 4 give 7, and potatoes adds nothing.
        assertEquals("7", results.get(2).getScore());
    }
}
