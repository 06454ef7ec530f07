/*
 * Lays out a receipt as plain text: the timestamp line, then the answer lines, then the score
 * lines, with one entry per line.
 */
package org.aldevan.taro.printing.model;

import java.util.List;

public class Receipt {

    private final List<String> mAnswers;
    private final String mCreationTimeStamp;
    private final List<String> mScores;

    public Receipt(String creationTimeStamp, List<String> answers, List<String> scores) {

        mAnswers = answers;
        mCreationTimeStamp = creationTimeStamp;
        mScores = scores;
    }

    /**
     * @return A {@link String} with the answers and scores to print.
     */
    @Override
    public String toString(){

        StringBuilder receipt = new StringBuilder(mCreationTimeStamp).append("\n");

        // A block is written, with a blank line before it, only when its list is non-empty:
        // timestamp "T", answers [a] and no scores give "T\n\na\n".
        if (!mAnswers.isEmpty()) {

            receipt.append("\n"); // extra line
            for (String answer : mAnswers) {
                receipt.append(answer).append("\n");
            }
        }

        if (!mScores.isEmpty()) {

            receipt.append("\n"); // extra line
            for (String score : mScores) {
                receipt.append(score).append("\n");
            }
        }

        return receipt.toString();
    }
}
