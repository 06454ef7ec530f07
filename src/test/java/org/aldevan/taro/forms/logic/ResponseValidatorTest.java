/*
 * Builds single-answer lists and runs them through ResponseValidator against two question
 * definitions with regular expressions, one of them with flag i. answer wraps the text in
 * StringData, or leaves the answer null, and sets the required flag and form index. valid checks
 * one answer with no mappings. The second test checks that a mapped question skips validation and
 * that the result reports where the first failure was.
 */
package org.aldevan.taro.forms.logic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;

import org.aldevan.taro.forms.model.FormQuestionAnswer;
import org.aldevan.taro.forms.model.domain.QuestionMetadata;
import org.aldevan.taro.forms.model.domain.QuestionValidation;
import org.aldevan.taro.dtos.MappingDto;
import org.javarosa.core.model.FormIndex;
import org.javarosa.core.model.data.StringData;
import org.junit.Test;

public class ResponseValidatorTest {

    /**
     * Allows an optional plus sign followed by 9 to 13 digits, so 12 fails on length.
     */
    private static final QuestionMetadata PHONE = new QuestionMetadata.Builder().setName("phone")
            .setValidation(new QuestionValidation("^\\+?[0-9]{9,13}$", "")).build();
    /**
     * Matches text that starts with ab; with flag i, ABc also matches.
     */
    private static final QuestionMetadata CODE = new QuestionMetadata.Builder().setName("code")
            .setValidation(new QuestionValidation("^ab", "i")).build();

    private static FormQuestionAnswer answer(String name, String text, boolean required, int index) {
        return new FormQuestionAnswer(name, text == null ? null : new FormQuestionAnswer.Answer(new StringData(text), text),
                1, required, false, new FormIndex(index, 0, null));
    }

    private static boolean valid(FormQuestionAnswer answer) {
        return new ResponseValidator(Arrays.asList(PHONE, CODE), null).validate(Collections.singletonList(answer)).success();
    }

    @Test
    public void theRegexDecidesAndAnEmptyAnswerFailsOnlyWhenRequired() {
        assertTrue(valid(answer("phone", "+254711222333", false, 0)));
        assertTrue(!valid(answer("phone", "12", false, 0)));
        assertTrue(valid(answer("phone", null, false, 0)));
        assertTrue(!valid(answer("phone", null, true, 0)));
        assertTrue(valid(answer("code", "ABc", false, 0)));   // flag i
        // A question with no matching metadata is not checked.
        assertTrue(valid(answer("other", "anything", false, 0)));
    }

    @Test
    public void mappedQuestionsAreExemptAndTheFirstFailureIsReported() {
        ResponseValidator mapped = new ResponseValidator(Arrays.asList(PHONE), Arrays.asList(new MappingDto("HL", "Phone__c", "phone")));
        // The mapping names the phone question, so its too-short answer still passes.
        assertTrue(mapped.validate(Collections.singletonList(answer("phone", "12", false, 0))).success());
        ResponseValidator.Result result = new ResponseValidator(Arrays.asList(PHONE, CODE), null)
                .validate(Arrays.asList(answer("phone", "+254711222333", false, 1), answer("code", "x", false, 2), answer("phone", "1", false, 3)));
        // The answers sit at indexes 1, 2 and 3. code fails at 2 before the second phone answer
        // fails at 3, so 2 is reported.
        assertEquals(2, result.getFormIndex().getLocalIndex());
    }
}
