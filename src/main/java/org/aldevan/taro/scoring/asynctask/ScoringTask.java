/*
 * Computes scores for a form off the main thread and reports them to a listener from
 * FormEntryActivity. The question list is read in onPreExecute, on the main thread, before the
 * background step uses it. The result is passed to the listener in onPostExecute.
 */
package org.aldevan.taro.scoring.asynctask;

import android.os.AsyncTask;

import java.util.List;

import org.aldevan.taro.activities.FormEntryActivity;
import org.aldevan.taro.scoring.logic.ScoringLogic;
import org.aldevan.taro.scoring.model.FormQuestion;
import org.aldevan.taro.scoring.model.ScoringGroup;
import org.aldevan.taro.scoring.model.ScoringResult;

public class ScoringTask extends AsyncTask<List<ScoringGroup>, Void, List<ScoringResult>> {

    private FormEntryActivity.OnScoringCalculated mOnScoringCalculated;
    private ScoringLogic mScoringLogic;
    private List<FormQuestion> mFormQuestions;

    public ScoringTask(FormEntryActivity.OnScoringCalculated taskListener) {
        this.mOnScoringCalculated = taskListener;
        mScoringLogic = new ScoringLogic();
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        mFormQuestions = mScoringLogic.getQuestionList();
    }

    @Override
    protected List<ScoringResult> doInBackground(List<ScoringGroup>... params) {
        // Only the first argument given to execute is used, so calling it with no arguments fails
        // here.
        return mScoringLogic.calculateScoreForForm(params[0], mFormQuestions);
    }

    @Override
    protected void onPostExecute(List<ScoringResult> scoringResults) {
        super.onPostExecute(scoringResults);
        mOnScoringCalculated.onTaskCompleted(scoringResults);
    }
}
