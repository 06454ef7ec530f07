/*
 * Records the outcome of a process as named entries in one map, keyed by the class's string
 * constants. Flags are written by putField(name), which maps the name to true, and read by
 * hasField, so a flag counts as set as soon as its key is present. Nothing here removes keys, so a
 * flag stays set for the life of the object. Sync errors, the update URL and the auth result are
 * stored under their own keys and read back with casts.
 */
package org.aldevan.taro.bundle;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.aldevan.taro.model.errors.ResponseError;
import org.aldevan.taro.netServices.authorization.AuthRequestResult;

public class ProcessResultBundle implements Serializable {
    public static final String SYNC_ERRORS = "syncErrors";
    public static final String SYNC_INTERRUPTED = "syncInterrupted";
    public static final String SYNC_INTERRUPTED_BY_USER = "syncInterruptedByUser";
    public static final String SYNC_REDOWNLOADED = "syncRedownloaded";
    public static final String AUTHENTICATION_ERROR = "authenticationError";
    public static final String APP_UPDATE_AVAILABLE = "appUpdateAvailable";
    public static final String APP_DOWNGRADE_REQUIRED = "appDowngradeRequired";
    public static final String APP_UPDATE_DOWNLOAD_URL = "appUpdateDownloadUrl";
    public static final String AUTH_REQUEST_RESULT = "authRequestResult";

    /**
     * HashMap accepts null values, so a key put with null makes hasField return true while
     * getField returns null.
     */
    private Map<String, Serializable> fields = new HashMap<>();

    public boolean hasField(String fieldName) {
        return fields.containsKey(fieldName);
    }

    public Serializable getField(String fieldName) {
        return fields.get(fieldName);
    }

    public void putField(String fieldName, Serializable value) {
        fields.put(fieldName, value);
    }

    public void putField(String fieldName) {
        fields.put(fieldName, true);
    }

    public boolean hasNonNullSyncErrorsField() {
        return getField(SYNC_ERRORS) != null;
    }

    public boolean hasSyncErrors() {
        // Returns false when the key is absent, when its value is null, or when the list is empty.
        // It is true only when at least one error is present.
        return hasNonNullSyncErrorsField() && !getSyncErrors().isEmpty();
    }

    public List<ResponseError> getSyncErrors() {
        // The cast is unchecked here. Reading the list as ResponseError fails with
        // ClassCastException if putField stored something else under this key.
        return (List<ResponseError>) getField(SYNC_ERRORS);
    }

    public void putSyncErrors(List<ResponseError> syncErrors) {
        // Rejects null as well, since null fails the instanceof test. An ArrayList passes, but any
        // List implementation that does not implement Serializable is refused.
        if (!(syncErrors instanceof Serializable)) {
            throw new IllegalArgumentException(SYNC_ERRORS + " must implements Serializable");
        }
        putField(SYNC_ERRORS, (Serializable) syncErrors);
    }

    public boolean isSyncInterrupted() {
        return hasField(SYNC_INTERRUPTED);
    }

    public void setSyncInterrupted() {
        putField(SYNC_INTERRUPTED);
    }

    public void setSyncInterruptedByUser() {
        // Sets both keys, so isSyncInterrupted also reports true after this call.
        setSyncInterrupted();
        putField(SYNC_INTERRUPTED_BY_USER);
    }

    public boolean isSyncInterruptedByUser() {
        return hasField(SYNC_INTERRUPTED_BY_USER);
    }

    public void setAppUpdateAvailable() {
        putField(APP_UPDATE_AVAILABLE);
    }

    public boolean isAppUpdateAvailable() {
        return hasField(APP_UPDATE_AVAILABLE);
    }

    public void setAppDowngradeRequired(){
        putField(APP_DOWNGRADE_REQUIRED);
    }

    public boolean isAppDowngradeRequired() {
        return hasField(APP_DOWNGRADE_REQUIRED);
    }

    public String getAppUpdateDownloadUrl() {
        // Returns null when no URL was set. It throws ClassCastException if a non-String value was
        // stored under this key.
        return (String) getField(APP_UPDATE_DOWNLOAD_URL);
    }

    public void setAppUpdateDownloadUrl(String appUpdateDownloadUrl) {
        putField(APP_UPDATE_DOWNLOAD_URL, appUpdateDownloadUrl);
    }

    public void setResultRedownloaded() {
        putField(SYNC_REDOWNLOADED);
    }

    public boolean isRedownloaded() {
        return hasField(SYNC_REDOWNLOADED);
    }

    public AuthRequestResult getAuthRequestResult() {
        return (AuthRequestResult) getField(AUTH_REQUEST_RESULT);
    }

    public void setAuthRequestResult(AuthRequestResult authRequestResult) {
        putField(AUTH_REQUEST_RESULT, authRequestResult);
    }

    public boolean isAuthenticationError() {
        return hasField(AUTHENTICATION_ERROR);
    }

    public void setAuthenticationError() {
        putField(AUTHENTICATION_ERROR);
    }
}
