/*
 * Gathers upload failures across calls to handle, one call per form, for reading with getErrors.
 */
package org.aldevan.taro.logic.errors;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.aldevan.taro.model.FormInfo;
import org.aldevan.taro.model.errors.ResponseError;

/**
 * Collects the errors of the form uploads, form by form. No upload error code is grouped by form,
 * so every response error that holds errors is kept as it is.
 */
public class UploadJsonNetServiceErrorsHandler {

    private final List<ResponseError> mErrors;

    public UploadJsonNetServiceErrorsHandler(Context context) {
        this.mErrors = new ArrayList<>();
    }

    public void handle(ResponseError error, FormInfo formInfo) {
        // A response without errors is not kept.
        if (error.hasErrors()) {
            mErrors.add(error);
        }
    }

    public List<ResponseError> getErrors() {
        // The stored list itself is returned, so callers see later additions and their own changes
        // reach it.
        return mErrors;
    }
}
