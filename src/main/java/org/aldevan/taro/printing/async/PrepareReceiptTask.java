/*
 * Builds a Receipt off the main thread from a filled-in form. Answers are pulled from the
 * FormController and formatted by ReceiptLogic using the form's question metadata. When scoring
 * data exists and has printing enabled, scoring results are added. The timestamp is formatted for
 * display. onPostExecute then passes the finished receipt to the listener on the UI thread, or
 * null when no controller was given.
 */
package org.aldevan.taro.printing.async;

import android.content.Context;
import android.os.AsyncTask;

import java.util.Collections;
import java.util.List;

import org.aldevan.taro.async.listeners.AsyncTaskListener;
import org.aldevan.taro.forms.logic.ODKForms;
import org.aldevan.taro.forms.model.FormQuestionAnswer;
import org.aldevan.taro.forms.model.domain.FormVersionMetadata;
import org.aldevan.taro.printing.logic.ReceiptLogic;
import org.aldevan.taro.printing.model.Receipt;
import org.aldevan.taro.printing.utils.DateTimeDisplay;
import org.aldevan.taro.scoring.logic.ScoringLogic;
import org.aldevan.taro.scoring.model.FormVersion;
import org.aldevan.taro.scoring.model.ScoringResult;
import org.raltalor.collect.android.logic.FormController;

public class PrepareReceiptTask extends AsyncTask<FormController, Void, Receipt> {

    /**
     * Gets the built Receipt, or null, as the first result.
     */
    private final AsyncTaskListener     mOnReceiptReady;

    private final Context               mContext;
    private final FormVersionMetadata   mFormVersionMetadata;
    private final FormVersion           mFormVersionScoringData;
    /**
     * Kept as a raw long and formatted only inside doInBackground.
     */
    private final long                  mTimeStamp;

    public PrepareReceiptTask(Context context,
                              FormVersionMetadata formVersionMetadata, FormVersion formVersionScoringData,
                              long timeStamp,
                              AsyncTaskListener onReceiptReady) {

        mOnReceiptReady = onReceiptReady;

        mContext = context;
        mTimeStamp = timeStamp;
        mFormVersionMetadata = formVersionMetadata;
        mFormVersionScoringData = formVersionScoringData;
    }


    @Override
    protected Receipt doInBackground(FormController... params) {
        Receipt receipt = null;

        // Only the first argument is used. Calling execute with no arguments would throw
        // ArrayIndexOutOfBoundsException here.
        FormController formController = params[0];
        if (formController != null) {
            // Extract user answers
            List<FormQuestionAnswer> answers = ODKForms.getQuestionList(formController);
            ReceiptLogic receiptLogic = new ReceiptLogic(mContext,
                                                         answers,
                                                         mFormVersionMetadata.getQuestionsMetadata());
            List<String> answersToBePrinted = receiptLogic.getAnswersForReceipt();

            // Defaults to an empty list, so the Receipt gets a non-null scoring list even when
            // scoring is skipped.
            List<String> scoringResultsToBePrinted = Collections.emptyList();
            if (mFormVersionScoringData != null && mFormVersionScoringData.isPrintingEnabled()) {

                // Score answers
                ScoringLogic scoringLogic = new ScoringLogic();
                // The question list given to scoring comes from the new ScoringLogic instance
                // itself, not from the answers extracted above.
                List<ScoringResult> scoringResults = scoringLogic.calculateScoreForForm(mFormVersionScoringData.getScoringGroups(),
                                                                                        scoringLogic.getQuestionList());

                // Prepare scoring results to printing format
                scoringResultsToBePrinted =
                        receiptLogic.convertScoringResultsToReceiptFormat(scoringResults);
            }

            // Prepare time stamp
            String timeStamp = DateTimeDisplay.toReceiptDateTimeFormat(mContext, mTimeStamp);

            // The receipt is created only when a controller was supplied, so the default result
            // stays null.
            receipt = new Receipt(timeStamp, answersToBePrinted, scoringResultsToBePrinted);
        }
        return receipt;
    }

    @Override
    protected void onPostExecute(Receipt receipt) {
        super.onPostExecute(receipt);
        // The listener runs on the UI thread and may get null, so it must handle a missing
        // receipt.
        mOnReceiptReady.onTaskCompleted(receipt);
    }
}
