/*
 * Scores a filled-in form against scoring groups. getQuestionList walks a copy of the app's form
 * controller and builds one FormQuestion per editable question. calculateScoreForForm then takes
 * each group in turn and sums the values of its score values whose option matches an answered
 * question by name, position and option ID. It returns one ScoringResult per group, sorted.
 */
package org.aldevan.taro.scoring.logic;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.aldevan.taro.application.Taro;
import org.aldevan.taro.scoring.model.FormQuestion;
import org.aldevan.taro.scoring.model.Option;
import org.aldevan.taro.scoring.model.Question;
import org.aldevan.taro.scoring.model.ScoreValue;
import org.aldevan.taro.scoring.model.ScoringGroup;
import org.aldevan.taro.scoring.model.ScoringResult;
import org.javarosa.core.model.FormIndex;
import org.javarosa.form.api.FormEntryController;
import org.raltalor.collect.android.logic.FormController;

public class ScoringLogic {

    /**
     * Each group is scored over the whole question list on its own, so a group with no matches
     * still yields a result with score 0.
     */
    public List<ScoringResult> calculateScoreForForm(List<ScoringGroup> scoringGroups, List<FormQuestion> formQuestions) {
        List<ScoringResult> results = new ArrayList<>();

        for (ScoringGroup scoringGroup : scoringGroups) {

            int score = 0;

            for (FormQuestion question : formQuestions) {
                //calculate score via scoring group list
                if(question.hasAnswers()) {
                    score += calculateScore(scoringGroup.getScoreValues(), question);
                }
            }

            ScoringResult result = new ScoringResult(scoringGroup.getCaption(), score, scoringGroup.isPPI(), scoringGroup.getCreatedDate());
            results.add(result);
        }

        // ScoringResult.compareTo puts PPI groups before the rest and orders groups with the same
        // flag by parsed creation date, oldest first.
        Collections.sort(results);

        return results;
    }

    /**
     * A question can have several score values, one per option; all whose question shares the form
     * question's name are summed, and positions are checked later in sumScore.
     */
    private int calculateScore(List<ScoreValue> scoreValues, FormQuestion formQuestion) {
        int score = 0;

        for(ScoreValue value : scoreValues) {

            Option option = value.getOption();
            Question question = option.getQuestion();

            if(formQuestion.getQuestionName().equals(question.getQuestionName())) {
                score += sumScore(formQuestion, value, option, question);
            }
        }

        return score;
    }

    /**
     * Adds the value once per chosen answer whose option ID equals this value's option, and only
     * when the positions also match. Example: value 5 for option "b" at section 1, position 2,
     * with answers "a" and "b" at index (1, 2), gives 5.
     */
    private int sumScore(FormQuestion formQuestion, ScoreValue value, Option option, Question question) {
        int score = 0;

        for(FormQuestion.Answer answer : formQuestion.getAnswers()) {
            if(validateAnswer(answer, option) && validateIndexes(formQuestion.getIndex(), question)) {
                score += value.getValue();
            }
        }
        return score;
    }

    private boolean validateAnswer(FormQuestion.Answer answer, Option option) {
        return answer.getOptionID().equals(option.getOptionID());
    }

    private boolean validateIndexes(FormQuestion.Index index, Question question) {
        return index.getSectionIndex() == question.getSectionPosition() && index.getQuestionIndex() == question.getPosition();
    }

    public List<FormQuestion> getQuestionList() {
        // Works on a copy so that stepping through the form does not move the shared controller's
        // position.
        FormController formControllerToBeProcessed = Taro.getInstance().getFormController().copy();

        List<FormQuestion> questionList = new ArrayList<>();
        FormIndex nextQuestion;
        formControllerToBeProcessed.jumpToIndex(FormIndex.createBeginningOfFormIndex());
        int event;

        while(true) {
            // The loop ends only at the end-of-form event; stepping into groups also reaches
            // nested questions.
            event = formControllerToBeProcessed.stepToNextEvent(FormController.STEP_INTO_GROUP);

            if(event == FormEntryController.EVENT_END_OF_FORM)
                break;

            if(event == FormEntryController.EVENT_QUESTION) {

                if(!formControllerToBeProcessed.getQuestionPrompt().isReadOnly()) {
                    nextQuestion = formControllerToBeProcessed.getFormIndex();
                    String completeIdentifier = formControllerToBeProcessed.getQuestionPrompt().getQuestion().getBind().getReference().toString();
                    // Keeps what follows the last character with code 47; if there is none,
                    // lastIndexOf returns -1 and the whole reference is kept.
                    String questionName = completeIdentifier.substring(completeIdentifier.lastIndexOf(47) + 1);
                    if (formControllerToBeProcessed.getQuestionPrompt().getAnswerValue() != null) {
                        // Answer IDs come from the display text split on ", " and names from the
                        // answer text split on single spaces, paired by position.
                        String[] answersId = formControllerToBeProcessed.getQuestionPrompt().getAnswerValue().getDisplayText().split(", ");
                        String[] answerName = formControllerToBeProcessed.getQuestionPrompt().getAnswerText().split(" ");
                        List<FormQuestion.Answer> answerList = new ArrayList<>();
                        for(int i = 0 ; i < answersId.length; i++) {
                            FormQuestion.Answer answer = new FormQuestion.Answer(answerName[i], answersId[i]);
                            answerList.add(i, answer);
                        }
                        FormQuestion formQuestion = new FormQuestion(questionName, nextQuestion, answerList);
                        questionList.add(formQuestion);
                    }
                    else {
                        // Unanswered questions are still listed, with null answers, which
                        // hasAnswers reports as unanswered.
                        FormQuestion formQuestion = new FormQuestion(questionName, nextQuestion, null);
                        questionList.add(formQuestion);
                    }
                }

            }
        }

        return questionList;
    }

}
