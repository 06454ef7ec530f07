/*
 * Holds the outcome of a save: a status code, an instance row id and a backup flag, built only
 * through two static factories. errorResult always stores a null row id and a false backup flag.
 */
package org.raltalor.collect.android.customization.utils;

/**
 *
 * Value object that holds the result of saving to disk.
 *
 */
public class SaveToDiskTaskResult {

    private final Integer statusCode;
    private final Long instanceRowId;
    private final boolean backupSuccessful;

    /**
     * Build a successful {@link SaveToDiskTaskResult}
     */
    public static SaveToDiskTaskResult savedResult(Integer resultCode, Long instanceRowId, boolean backupSuccessful) {
        return new SaveToDiskTaskResult(resultCode, instanceRowId, backupSuccessful);
    }

    /**
     * Build an error {@link SaveToDiskTaskResult}
     */
    public static SaveToDiskTaskResult errorResult(Integer resultCode) {
        return new SaveToDiskTaskResult(resultCode, null, false);
    }

    /**
     * Private so that results come only from savedResult or errorResult.
     */
    private SaveToDiskTaskResult(Integer resultCode, Long instanceRowId, boolean backupSuccessful) {
        this.statusCode = resultCode;
        this.instanceRowId = instanceRowId;
        this.backupSuccessful = backupSuccessful;
    }

    public Integer getStatusCode() {
        return statusCode;
    }

    public Long getInstanceRowId() {
        return instanceRowId;
    }

    public boolean isBackupSuccessful() {
        return backupSuccessful;
    }
}
