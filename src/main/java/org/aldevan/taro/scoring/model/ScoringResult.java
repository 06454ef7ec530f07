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
        int hasPPI_sr1 = this.mIsPPI.compareTo(another.mIsPPI);
        int hasPPI_sr2 = another.mIsPPI.compareTo(this.mIsPPI);
        
        // both or none has PPI field
        if (hasPPI_sr1 == 0) { 
            //only one has PPI field
            if(hasPPI_sr2 != 0){
                // Not reached: when hasPPI_sr1 is 0, hasPPI_sr2 is also 0.
                return hasPPI_sr1;
            }
            
            // Dates must be strings DateTime can parse; a null date becomes the current time.
            DateTime sr1date = new DateTime(this.getCreatedDate());
            DateTime sr2date = new DateTime(another.getCreatedDate());
            
            return sr1date.compareTo(sr2date);    
        }
        
        // The reverse comparison, so with the flags different the result is the opposite of
        // hasPPI_sr1.
        return hasPPI_sr2;
    }
}
