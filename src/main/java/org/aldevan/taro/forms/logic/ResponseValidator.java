/*
 * Checks answered form questions against regular-expression rules taken from question metadata.
 * The list method matches each answer to the first metadata entry that has a validation and the
 * same name, skips questions that any mapping names, and stops at the first failure. The
 * per-question check fails an empty required answer and passes an empty optional one. Otherwise it
 * compiles the regex with JavaScript-style flags converted to Pattern flags and requires a match
 * somewhere in the text. Result holds either success or the form index of the question that
 * failed.
 */
package org.aldevan.taro.forms.logic;

import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import org.aldevan.taro.dtos.MappingDto;
import org.aldevan.taro.forms.model.FormQuestionAnswer;
import org.aldevan.taro.forms.model.domain.QuestionMetadata;
import org.aldevan.taro.forms.model.domain.QuestionValidation;
import org.syterio.taro.commons.application.logs.Logger;
import org.syterio.taro.commons.application.logs.StubLogger;
import org.syterio.taro.commons.application.logs.TaroLoggerManager;
import org.javarosa.core.model.FormIndex;

public class ResponseValidator {

    private static final String TAG = ResponseValidator.class.getSimpleName();
    private final List<QuestionMetadata> mQuestionsMetadata;
    private final List<MappingDto> mQuestionsMapping;
    private final Logger mLogger;

    public ResponseValidator(List<QuestionMetadata> questionsMetadata, List<MappingDto> questionsMapping) {
        mQuestionsMetadata = questionsMetadata;
        // A null mapping list becomes empty, so the mapping check below finds no mappings instead
        // of throwing; the metadata list gets no such default.
        mQuestionsMapping = questionsMapping == null ? Collections.<MappingDto>emptyList() : questionsMapping;
        mLogger = TaroLoggerManager.getLogger();
    }

    public Result validate(final List<FormQuestionAnswer> answers) {
        Result result = Result.forSuccess();

        try {
            for (final FormQuestionAnswer question : answers) {
                // With a null default, Iterables.find returns the first entry that has a
                // validation and this question's name, or null, in which case the question is not
                // checked.
                QuestionMetadata questionMetadataForGivenQuestion = Iterables.find(mQuestionsMetadata, new Predicate<QuestionMetadata>() {
                    @Override
                    public boolean apply(QuestionMetadata input) {
                        boolean result = false;
                        if (input.hasValidation()) {
                            if (input.getName().equals(question.getQuestionName())) {
                                result = true;
                            }
                        }
                        return result;
                    }
                }, null);

                // A question named by any mapping entry is skipped even if it has a validation;
                // entries with a null question never match.
                final boolean questionHasMapping = Iterables.any(mQuestionsMapping, new Predicate<MappingDto>() {
                    @Override
                    public boolean apply(MappingDto input) {
                        return input.getQuestion() != null && input.getQuestion().equals(question.getQuestionName());
                    }
                });

                if (questionMetadataForGivenQuestion != null && !questionHasMapping) {
                    result = validate(question, questionMetadataForGivenQuestion.getValidation(), mLogger);
                    if (result.failure()) {
                        // The first failing answer ends the loop, so the returned Result names
                        // only that question's index.
                        break;
                    }
                }
            }
        } catch (RuntimeException e) {
            // The exception is logged and swallowed; the Result returned is then always a success,
            // because any failure ends the loop before another question is reached.
            mLogger.logAction(TAG, "Something went wrong during validating answers. Exception: " + e.getMessage());
        }

        return result;
    }

    public static Result validate(FormQuestionAnswer question, QuestionValidation validation) {
        // Same check as the three-argument form, logging to a StubLogger instead of the shared
        // logger.
        return validate(question, validation, new StubLogger());
    }

    public static Result validate(FormQuestionAnswer question, QuestionValidation validation, Logger logger) {
        Result result = Result.forSuccess();

        FormQuestionAnswer.Answer answer = question.getAnswer();
        boolean required = question.isRequired();

        boolean continueValidation = true;
        // Null answer, null text and empty text all count as unanswered: a required question with
        // text "" fails, and an optional one passes without the regex being applied.
        if (answer == null || answer.getText() == null || answer.getText().isEmpty()) {
            if (required) {
                result = Result.forFailure(question.getFormIndex());
            }

            continueValidation = false;
        }

        String validationRegex = validation.getRegex();
        String validationFlags = validation.getFlags();
        int flagsBitmask = convertJavascriptRegexFlagsIntoBitmask(validationFlags);

        if (continueValidation) {
            logger.logAction(TAG, "Validating question " + question.getQuestionName() + " against following regex: " + validationRegex);
            // The pattern is compiled on every call; an invalid regex throws
            // PatternSyntaxException, which the list validate catches as a RuntimeException and
            // logs.
            Pattern validationPattern = Pattern.compile(validationRegex, flagsBitmask);

            // find() accepts a match anywhere in the text, so the regex \d+ passes "ab12"; only
            // anchors such as ^ and $ force the whole answer to match.
            if (!validationPattern.matcher(answer.getText()).find()) {
                result = Result.forFailure(question.getFormIndex());
                logger.logAction(TAG, "Validation of question " + question.getQuestionName() + " failed.");
            }
        }

        return result;
    }

    /**
     * Duplicate letters collapse through the set before the flags are ORed together. The letter
     * 'i' adds CASE_INSENSITIVE and UNICODE_CASE, 'm' adds MULTILINE, and any other letter, such
     * as 'g', adds nothing. For "gim" the result is CASE_INSENSITIVE | UNICODE_CASE | MULTILINE,
     * and an empty string gives 0.
     */
    private static int convertJavascriptRegexFlagsIntoBitmask(String flags) {
        Set<Character> flagsSet = new HashSet<Character>();

        for (Character flag : flags.toCharArray()) {
            flagsSet.add(flag);
        }

        int flagsBitmask = 0;
        for (Character flag : flagsSet) {
            switch (flag) {
                case 'i':
                    flagsBitmask |= Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE;
                    break;

                case 'm':
                    flagsBitmask |= Pattern.MULTILINE;
                    break;
            }
        }

        return flagsBitmask;
    }

    /**
     * Immutable outcome built only through the two factories: forSuccess gives a null form index,
     * and forFailure gives the index of the question that failed.
     */
    public static final class Result {

        private final boolean mSuccess;
        private final FormIndex mFormIndex;

        public static Result forSuccess() {
            return new Result(true, null);
        }

        public static Result forFailure(FormIndex formIndex) {
            return new Result(false, formIndex);
        }

        private Result(boolean success, FormIndex formIndex) {
            mSuccess = success;
            mFormIndex = formIndex;
        }

        public boolean failure() {
            return !mSuccess;
        }

        public boolean success() {
            return mSuccess;
        }

        public FormIndex getFormIndex() {
            return mFormIndex;
        }

    }

}
