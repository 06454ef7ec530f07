/*
 * Selects the form answers that belong on a printed receipt and renders each one as a line of
 * text, and separately renders one line per scoring result. getAnswersForReceipt keeps only
 * answered questions whose name matches a metadata entry flagged for printing, as checked by
 * validateQuestion. It then hands them to convertAnswersToReceiptFormat, which formats each answer
 * by its data type. Output keeps the input order, and the Context is held only for the date
 * formatting helpers.
 */
package org.aldevan.taro.printing.logic;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.aldevan.taro.forms.model.FormQuestionAnswer;
import org.aldevan.taro.forms.model.domain.QuestionMetadata;
import org.aldevan.taro.printing.utils.DateTimeDisplay;
import org.aldevan.taro.scoring.model.ScoringResult;
import org.javarosa.core.model.Constants;
import org.javarosa.core.model.data.IAnswerData;
import org.javarosa.core.model.data.SelectMultiData;
import org.javarosa.core.model.data.SelectOneData;
import org.javarosa.core.model.data.helper.Selection;
import org.joda.time.DateTime;

public class ReceiptLogic {

    private final Context mContext;
    private final List<FormQuestionAnswer> mAllAnswers;
    private final List<QuestionMetadata> mQuestionsMetadata;

    public ReceiptLogic(Context context, List<FormQuestionAnswer> allAnswers,
        List<QuestionMetadata> questionsMetadata) {

        mContext = context;
        mAllAnswers = allAnswers;
        mQuestionsMetadata = questionsMetadata;
    }

    /**
     *
     * @return A list of String representing the answers on the Receipt.
     */
    public List<String> getAnswersForReceipt() {

        List<FormQuestionAnswer> result = new ArrayList<>();

        // Output keeps the order of mAllAnswers, and each answer is added at most once however
        // many metadata entries match it.
        for (FormQuestionAnswer question : mAllAnswers) {

            // hasAnswer is checked first, so the metadata list is only scanned for answered
            // questions.
            if (question.hasAnswer() && validateQuestion(question, mQuestionsMetadata)) {
                result.add(question);
            }
        }

        return convertAnswersToReceiptFormat(result);
    }

    /**
     * From a list of questions containing answers, it converts them to a printable string on
     * Receipt format.
     *
     * @param questions The list of questions with answers
     * @return A list of questions printable on a receipt.
     */
    public List<String> convertAnswersToReceiptFormat(List<FormQuestionAnswer> questions) {

        List<String> answersToBePrinted = new ArrayList<>();

        for (FormQuestionAnswer formQuestionAnswer : questions) {

            if (formQuestionAnswer.hasAnswer() == false) {
                // An unanswered entry still yields an empty line, so output index i always belongs
                // to input i: for inputs a, unanswered, c the result is [a, "", c].
                answersToBePrinted.add("");
            } else {

                // A date prints as date, a date-time as date and time, single and multiple choices
                // as choice labels, anything else as its display text.
                switch (formQuestionAnswer.getDataType()) {
                    case Constants.DATATYPE_DATE: // date

                        IAnswerData dateAnswer = formQuestionAnswer.getAnswer().getValue();
                        // The raw value object is handed to Joda's DateTime, which turns it into
                        // an instant in the default zone, and only the date part is printed.
                        DateTime date = new DateTime(dateAnswer.getValue());

                        // Only print date
                        answersToBePrinted.add(DateTimeDisplay.toReceiptDateFormat(mContext, date));
                        break;

                    case Constants.DATATYPE_DATE_TIME: // date and time

                        IAnswerData dateTimeAnswer = formQuestionAnswer.getAnswer().getValue();
                        // Same conversion as the date case, but the time is printed as well.
                        DateTime dateTime = new DateTime(dateTimeAnswer.getValue());

                        // Print date time
                        answersToBePrinted.add(
                            DateTimeDisplay.toReceiptDateTimeFormat(mContext, dateTime));
                        break;

                    case Constants.DATATYPE_CHOICE: // single choice

                        String selectionLabel;
                        // When the value is SelectOneData the label comes from the chosen item,
                        // and any other value falls back to the answer's text.
                        if (formQuestionAnswer.getAnswer().getValue() instanceof SelectOneData) {

                            SelectOneData selectOneData =
                                (SelectOneData) formQuestionAnswer.getAnswer().getValue();
                            Selection selection = (Selection) selectOneData.getValue();

                            selectionLabel = selection.choice.getLabelInnerText();
                        } else {
                            selectionLabel = formQuestionAnswer.getAnswer().getText();
                        }

                        answersToBePrinted.add(selectionLabel);
                        break;

                    case Constants.DATATYPE_CHOICE_LIST: // multiple choice

                        String[] selectionsLabels;
                        if (formQuestionAnswer.getAnswer().getValue() instanceof SelectMultiData) {

                            SelectMultiData multiSelectAnswerData =
                                (SelectMultiData) formQuestionAnswer.getAnswer().getValue();
                            // Labels are collected in the order of this selection list.
                            List<Selection> selectionsList = (List<Selection>) multiSelectAnswerData.getValue();
                            selectionsLabels = new String[selectionsList.size()];

                            for (int i = 0; i < selectionsList.size(); i++) {
                                selectionsLabels[i] = selectionsList.get(i).choice.getLabelInnerText();
                            }
                        } else {
                            // In the fallback the answer text is split on single spaces, so "red
                            // blue" becomes [red, blue].
                            selectionsLabels = formQuestionAnswer.getAnswer().getText().split(" ");
                        }

                        // Labels are joined with a comma and a space, so [Yes, Maybe] gives "Yes,
                        // Maybe", and an empty selection gives an empty line.
                        answersToBePrinted.add(TextUtils.join(", ", selectionsLabels));
                        break;

                    default:
                        // Every other data type prints the display text of its answer value.
                        answersToBePrinted.add(formQuestionAnswer.getAnswer().getValue().getDisplayText());
                        break;
                }
            }
        }

        return answersToBePrinted;
    }

    /**
     *
     * @param scoringResults The scoring results.
     * @return The printable results on a Receipt.
     */
    public List<String> convertScoringResultsToReceiptFormat(List<ScoringResult> scoringResults) {

        List<String> scoringResultsToBePrinted = new ArrayList<>();

        for (ScoringResult scoringResult : scoringResults) {
            // Each result gives one line, with name and score separated by a single space: group
            // "Health" with score 12 gives "Health 12".
            scoringResultsToBePrinted.add(
                scoringResult.getScoringGroupName() + " " + scoringResult.getScore());
        }

        return scoringResultsToBePrinted;
    }

    /**
     * Returns true when any metadata entry has the print flag set and a name equal to the question
     * name. The comparison is case-sensitive, and an empty metadata list means nothing is printed.
     */
    private static boolean validateQuestion(FormQuestionAnswer formQuestionAnswer,
        List<QuestionMetadata> questionsMetadata){

        boolean result = false;

        for (QuestionMetadata questionMetadata : questionsMetadata) {
            if (questionMetadata.isPrint() &&
                formQuestionAnswer.getQuestionName().equals(questionMetadata.getName())) {

                result = true;
                // The first match decides, so later entries with the same name are not inspected.
                break;
            }
        }

        return result;
    }

}
