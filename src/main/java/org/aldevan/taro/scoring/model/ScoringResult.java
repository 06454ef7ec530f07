package org.aldevan.taro.scoring.model;

import java.io.Serializable;

import org.joda.time.DateTime;

/**
 * Scoring outcome shown for one group; the score is exposed as text.
 */
public class ScoringResult implements Serializable, Comparable<ScoringResult>{
    
    private String mSgName;
    private int mScore;
    private Boolean mIsPPI;
    private String mCreatedDate;
    
    public ScoringResult (String scoringGroupName, int score, boolean isPPI, String date) {
        this.mSgName = scoringGroupName;
        this.mScore = score;
        this.mIsPPI = isPPI;
        this.mCreatedDate = date;
    }

    public String getScoringGroupName() {
        return mSgName;
    }

    public String getScore() {
        return String.valueOf(mScore);
    }

    public String getCreatedDate() {
        return mCreatedDate;
    }
    
    @Override

    public int compareTo(ScoringResult another) {
        
        // Boolean order puts false before true, so non-PPI results sort first.
        int ppiComparison = this.mIsPPI.compareTo(another.mIsPPI);
        int reversePpiComparison = another.mIsPPI.compareTo(this.mIsPPI);
        
        // both or none has PPI field
        if (ppiComparison == 0) { 
            //only one has PPI field
            if(reversePpiComparison != 0){
                // Not reached: when ppiComparison is 0, reversePpiComparison is also 0.
                return ppiComparison;
            }
            
            // Dates must be strings DateTime can parse; a null date becomes the current time.
            DateTime thisCreatedDate = new DateTime(this.getCreatedDate());
            DateTime otherCreatedDate = new DateTime(another.getCreatedDate());
            
            return thisCreatedDate.compareTo(otherCreatedDate);    
        }
        
        // The reverse comparison, so with the flags different the result is the opposite of
        // ppiComparison.
        return reversePpiComparison;
    }
}
