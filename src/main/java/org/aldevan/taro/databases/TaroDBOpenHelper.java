/*
 * Keeps one process-wide instance that owns eight SQLite helpers, one per data area. Each helper
 * is created eagerly with the object returned by Taro.getInstance() as its context. Callers reach
 * the instance through getInstance, which creates it on first use just as init does, and then
 * reach each helper through its getter. closeDatabases closes the helpers it lists, and afterwards
 * the instance keeps the same helper objects.
 */
package org.aldevan.taro.databases;

import org.aldevan.taro.application.Taro;
import org.aldevan.taro.databases.SQLhelpers.IndicatorSQLiteHelper;
import org.aldevan.taro.databases.SQLhelpers.JobTemplatesSQLiteHelper;
import org.aldevan.taro.databases.SQLhelpers.MediaResourcesSQLiteHelper;
import org.aldevan.taro.databases.SQLhelpers.SubmissionSQLiteHelper;
import org.aldevan.taro.databases.SQLhelpers.TargetSQLiteHelper;
import org.aldevan.taro.databases.SQLhelpers.TaroLogsSQLiteHelper;
import org.aldevan.taro.forms.database.FormsMetadataSQLiteHelper;
import org.aldevan.taro.scoring.databases.ScoringSQLiteHelper;

public class TaroDBOpenHelper {
    /**
     * Assigned only by init when still null, so every caller after the first shares the same
     * instance and helpers.
     */
    private static TaroDBOpenHelper sInstance;
    private final TargetSQLiteHelper mTargetSQLiteHelper;
    private final IndicatorSQLiteHelper mIndicatorSQLiteHelper;
    private final SubmissionSQLiteHelper mSubmissionSQLiteHelper;
    private final TaroLogsSQLiteHelper mTaroLogsSQLiteHelper;
    private final JobTemplatesSQLiteHelper mJobTemplatesSQLiteHelper;
    private final MediaResourcesSQLiteHelper mMediaResourcesSQLiteHelper;
    private final ScoringSQLiteHelper mScoringSQLiteHelper;
    private final FormsMetadataSQLiteHelper mFormsMetadataSQLiteHelper;

    /**
     * All eight helpers are built here, so the first init or getInstance call creates each of them
     * at once, each given what Taro.getInstance() returns at that moment.
     */
    public TaroDBOpenHelper(){
        mTargetSQLiteHelper = new TargetSQLiteHelper(Taro.getInstance());
        mIndicatorSQLiteHelper = new IndicatorSQLiteHelper(Taro.getInstance());
        mSubmissionSQLiteHelper = new SubmissionSQLiteHelper(Taro.getInstance());
        mTaroLogsSQLiteHelper = new TaroLogsSQLiteHelper(Taro.getInstance());
        mJobTemplatesSQLiteHelper = new JobTemplatesSQLiteHelper(Taro.getInstance());
        mMediaResourcesSQLiteHelper = new MediaResourcesSQLiteHelper(Taro.getInstance());
        mScoringSQLiteHelper = new ScoringSQLiteHelper(Taro.getInstance());
        mFormsMetadataSQLiteHelper = new FormsMetadataSQLiteHelper(Taro.getInstance());
    }


    public static void init() {
        // Creates the instance only when none exists; later calls do nothing.
        if (sInstance == null) {
            sInstance = new TaroDBOpenHelper();
        }
    }

    public static TaroDBOpenHelper getInstance() {
        // Falls back to init, so callers need not call init first.
        if (sInstance == null) {
            init();
        }
        return sInstance;
    }

    public void closeDatabases() {
        // Closes the target, indicator, submission, job template, media resource, scoring and
        // forms metadata helpers in that order; the logs helper is not in this list.
        mTargetSQLiteHelper.close();
        mIndicatorSQLiteHelper.close();
        mSubmissionSQLiteHelper.close();
        mJobTemplatesSQLiteHelper.close();
        mMediaResourcesSQLiteHelper.close();
        mScoringSQLiteHelper.close();
        mFormsMetadataSQLiteHelper.close();
    }

    public TargetSQLiteHelper getTargetSQLiteHelper() {
        return mTargetSQLiteHelper;
    }

    public IndicatorSQLiteHelper getIndicatorSQLiteHelper() {
        return mIndicatorSQLiteHelper;
    }

    public SubmissionSQLiteHelper getSubmissionSQLiteHelper() {
        return mSubmissionSQLiteHelper;
    }

    public TaroLogsSQLiteHelper getTaroLogsSQLiteHelper() {
        return mTaroLogsSQLiteHelper;
    }

    public ScoringSQLiteHelper getScoringSQLiteHelper() {
        return mScoringSQLiteHelper;
    }

    public JobTemplatesSQLiteHelper getJobTemplatesSQLiteHelper() {
        return mJobTemplatesSQLiteHelper;
    }

    public MediaResourcesSQLiteHelper getMediaResourcesSQLiteHelper() {
        return mMediaResourcesSQLiteHelper;
    }

    public FormsMetadataSQLiteHelper getFormsMetadataSQLiteHelper() {
        return mFormsMetadataSQLiteHelper;
    }
}
