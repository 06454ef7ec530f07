/*
 * handle(ResponseError, Form) is called once per downloaded form. Errors with four codes are moved
 * out of the response into per-code buckets tagged with that form, and responses with errors left
 * over are kept. handle(List) collects corrupted-form records. getErrors appends one merged error
 * per non-empty bucket. If any corrupted records exist, it then appends one corrupted-form error.
 * The combined list is returned.
 */
package org.aldevan.taro.logic.errors;

import android.content.Context;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.List;

import org.aldevan.taro.forms.model.Form;
import org.aldevan.taro.model.errors.ResponseError;
import org.aldevan.taro.model.errors.XFormDownloadError;

/**
 * Handles Forms Net Service error by extracting errors with the same meaning,
 * but with different form titles into one error that has form title parameter.
 *
 */
public class FormsNetServiceErrorsHandler {

    private static final String LINE_SEPARATOR = System.getProperty("line.separator");
    /**
     * Public because CorruptedXFormErrorHelper formats with it as well. Example: title "Survey"
     * and version 3 give "Survey (v3)".
     */
    public static final String FORM_VERSION_NAME_AND_NUMBER_TEMPLATE = "%s (v%s)";

    /**
     * Must match the case labels in handle and the keys created at construction. getErrors follows
     * this array's order.
     */
    private static final int[] ERROR_CODES_WITH_LIST_OF_FORMS = {20000,
            20001,
            20002,
            20019};

    private final Context mContext;
    private final SparseArray<List<XFormDownloadError>> mErrorsWithListOfForms;
    private final List<ResponseError> mErrors;
    /**
     * Records pile up across handle(List) calls until getErrors turns them into one error.
     */
    private final List<CorruptedXFormErrorHelper.CorruptedXFormData> mCorruptedXFormDataList;

    public FormsNetServiceErrorsHandler(Context context) {
        this.mContext = context;
        this.mErrorsWithListOfForms = new SparseArray<>();
        this.mErrors = new ArrayList<>();
        this.mCorruptedXFormDataList = new ArrayList<>();

        initErrorsWithListOfFormsSparseArray();
    }

    public void handle(ResponseError error, Form form) {
        if (error.hasErrors()) {
            List<org.aldevan.taro.model.errors.Error> toBeDeleted = new ArrayList<>(error.getErrors().size());
            for (org.aldevan.taro.model.errors.Error e : error.getErrors()) {
                switch (e.getErrorCodeAsInteger()) {
                    case 20000:
                    case 20001:
                    case 20002:
                    case 20019:
                        // Tags the error with the form passed to this call. The bucket exists
                        // because every listed code was created at construction.
                        mErrorsWithListOfForms.get(e.getErrorCodeAsInteger()).add(XFormDownloadError.fromError(e, form));
                        toBeDeleted.add(e);
                        break;
                    default:
                        break;
                }
            }

            // Removal happens after the loop so the list is not changed during iteration.
            error.getErrors().removeAll(toBeDeleted);
            // A response whose errors were all grouped is dropped.
            if (error.hasErrors()) {
                mErrors.add(error);
            }
        }
    }

    /**
     * @param errors corrupted forms with related jobs and tasks
     */
    public void handle(List<CorruptedXFormErrorHelper.CorruptedXFormData> errors) {
        // The list keeps duplicates; CorruptedXFormData.equals has no effect on an ArrayList.
        mCorruptedXFormDataList.addAll(errors);
    }

    public List<ResponseError> getErrors() {
        for (int errorCode : ERROR_CODES_WITH_LIST_OF_FORMS) {
            ResponseError responseErrorWithListOfForms = handleErrorsWithFormVersion(mErrorsWithListOfForms.get(errorCode));
            if (responseErrorWithListOfForms != null) {
                mErrors.add(responseErrorWithListOfForms);
            }
        }

        // The corrupted-form error comes after all merged per-code errors.
        if (!mCorruptedXFormDataList.isEmpty()) {
            mErrors.add(CorruptedXFormErrorHelper.generateCorruptedXFormError(mContext, mCorruptedXFormDataList));
        }

        return mErrors;
    }

    /**
     * @param errorsWithTheSameErrorCode list of errors with the same error code
     * @return response error whose message lists the related forms, or null if the list is empty
     */
    private ResponseError handleErrorsWithFormVersion(List<XFormDownloadError> errorsWithTheSameErrorCode) {
        ResponseError result;
        // An empty bucket yields null, which getErrors skips.
        if (errorsWithTheSameErrorCode.isEmpty()) {
            result = null;
        } else {
            XFormDownloadError firstError = errorsWithTheSameErrorCode.get(0);
            // The first error's translation key gives the template for the whole bucket, since all
            // its errors share one code.
            final int errorMessageResId = mContext.getResources().getIdentifier(firstError.getErrorMessageTranslation(), "string", mContext.getPackageName());
            String errorMessageTemplate = mContext.getString(errorMessageResId);
            final StringBuilder formVersionBuilder = new StringBuilder("");

            // Forms are not deduplicated here, so a form reported twice is listed twice. Example:
            // errors for F1 v1 and F2 v4 give separator, "F1 (v1)", separator, "F2 (v4)",
            // separator.
            for (XFormDownloadError error : errorsWithTheSameErrorCode) {
                Form relatedForm = error.getRelatedForm();
                formVersionBuilder.append(LINE_SEPARATOR)
                        .append(String.format(FORM_VERSION_NAME_AND_NUMBER_TEMPLATE, relatedForm.getTitle(), relatedForm.getVersionNumber()));
            }
            formVersionBuilder.append(LINE_SEPARATOR);

            // The template's %s receives the form list.
            String errorMessage = String.format(errorMessageTemplate, formVersionBuilder.toString());
            final org.aldevan.taro.model.errors.Error errorWithListOfFormVersions =
                    new org.aldevan.taro.model.errors.Error(firstError.getErrorCode(), errorMessage, null);
            result = ResponseError.createStaticResponseError(errorWithListOfFormVersions);
        }
        return result;
    }

    private void initErrorsWithListOfFormsSparseArray() {
        for (int errorCode : ERROR_CODES_WITH_LIST_OF_FORMS) {
            // Keys are appended in ascending order, which SparseArray.append requires for its fast
            // path.
            mErrorsWithListOfForms.append(errorCode, new ArrayList<XFormDownloadError>());
        }
    }
}
