/*
 * Collects error responses from cascading-select downloads and merges four error codes into one
 * error per code, whose message lists every affected form. handle is called once per response.
 * Errors with those codes are moved out of the response into per-code buckets, and the rest of the
 * response is kept unchanged. getErrors then turns each non-empty bucket into one error and
 * appends it to the kept list. Buckets and the list live as long as the handler, so call getErrors
 * after the last handle.
 */
package org.aldevan.taro.logic.errors;

import android.content.Context;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.List;

import org.aldevan.taro.forms.model.Form;
import org.aldevan.taro.model.errors.CascadingSelectDownloadError;
import org.aldevan.taro.model.errors.ResponseError;

public class CascadingSelectsNetServiceErrorsHandler {

    /**
     * Must match both the case labels in handle and the keys created in
     * initErrorsWithListOfFormsSparseArray. getErrors also walks this array, so its order sets the
     * output order.
     */
    private static final int[] ERROR_CODES_WITH_LIST_OF_FORMS = {20022,
            20023,
            20024,
            20025};
    private static final String FORM_VERSION_NAME_AND_NUMBER_TEMPLATE = "%s (v%s)";
    private static final String LINE_SEPARATOR = System.getProperty("line.separator");

    private final Context mContext;
    /**
     * Every code in ERROR_CODES_WITH_LIST_OF_FORMS gets a list at construction, so get in handle
     * always finds a bucket for those codes.
     */
    private final SparseArray<List<CascadingSelectDownloadError>> mErrorsWithListOfForms;
    /**
     * Holds responses that still have errors after grouping. getErrors appends the merged errors
     * to this same list and returns it.
     */
    private final List<ResponseError> mErrors;

    public CascadingSelectsNetServiceErrorsHandler(Context context) {
        this.mContext = context;
        this.mErrorsWithListOfForms = new SparseArray<>();
        this.mErrors = new ArrayList<>();

        initErrorsWithListOfFormsSparseArray();
    }

    /**
     * Modifies the given response's error list in place. forms is passed to
     * CascadingSelectDownloadError.fromError for each grouped error.
     */
    public void handle(ResponseError error, List<Form> forms) {
        if (error.hasErrors()) {
            // Matching errors are collected first and removed after the loop, so the list is not
            // changed while it is being iterated.
            List<org.aldevan.taro.model.errors.Error> toBeDeleted = new ArrayList<>(error.getErrors().size());
            for (org.aldevan.taro.model.errors.Error e : error.getErrors()) {
                switch (e.getErrorCodeAsInteger()) {
                    case 20022:
                    case 20023:
                    case 20024:
                    case 20025:
                        mErrorsWithListOfForms.get(e.getErrorCodeAsInteger()).add(CascadingSelectDownloadError.fromError(e, forms));
                        toBeDeleted.add(e);
                        break;
                    default:
                        break;
                }
            }

            error.getErrors().removeAll(toBeDeleted);
            // If every error in a response was grouped, the whole response is dropped here.
            if (error.hasErrors()) {
                mErrors.add(error);
            }
        }
    }

    public List<ResponseError> getErrors() {
        for (int errorCode : ERROR_CODES_WITH_LIST_OF_FORMS) {
            ResponseError responseErrorWithListOfForms = handleErrorsWithFormVersion(mErrorsWithListOfForms.get(errorCode));
            if (responseErrorWithListOfForms != null) {
                mErrors.add(responseErrorWithListOfForms);
            }
        }
        return mErrors;
    }

    /**
     * @param errorsWithTheSameErrorCode list of errors with the same error code
     * @return response error whose message lists the related forms, or null if the list is empty
     */
    private ResponseError handleErrorsWithFormVersion(List<CascadingSelectDownloadError> errorsWithTheSameErrorCode) {
        ResponseError result;
        // An empty bucket yields null, and getErrors skips it.
        if (errorsWithTheSameErrorCode.isEmpty()) {
            result = null;
        } else {
            CascadingSelectDownloadError firstError = errorsWithTheSameErrorCode.get(0);
            // All errors in a bucket share one code, so the first error's translation key names
            // the string resource used as the message template for the whole bucket.
            final int errorMessageResId = mContext.getResources().getIdentifier(firstError.getErrorMessageTranslation(), "string", mContext.getPackageName());
            String errorMessageTemplate = mContext.getString(errorMessageResId);
            final StringBuilder formVersionBuilder = new StringBuilder("");

            List<Form> addedForms = new ArrayList<Form>();
            for (CascadingSelectDownloadError error : errorsWithTheSameErrorCode) {
                List<Form> relatedForms = error.getRelatedForms();
                for (Form relatedForm : relatedForms) {
                    // A form related to several errors is listed only once, based on Form.equals.
                    // Example: error A relates to [F1 v2] and error B to [F1 v2, F2 v3]; the
                    // result is separator, "F1 (v2)", separator, "F2 (v3)".
                    if (!addedForms.contains(relatedForm)) {
                        addedForms.add(relatedForm);
                        formVersionBuilder.append(LINE_SEPARATOR)
                                .append(String.format(FORM_VERSION_NAME_AND_NUMBER_TEMPLATE, relatedForm.getTitle(), relatedForm.getVersionNumber()));
                    }
                }
            }
            // Closes the list with a trailing separator, so the list starts and ends on its own
            // lines inside the message.
            formVersionBuilder.append(LINE_SEPARATOR);

            // The template's %s receives the whole form list.
            String errorMessage = String.format(errorMessageTemplate, formVersionBuilder.toString());
            final org.aldevan.taro.model.errors.Error errorWithListOfFormVersions =
                    new org.aldevan.taro.model.errors.Error(firstError.getErrorCode(), errorMessage, null);
            result = ResponseError.createStaticResponseError(errorWithListOfFormVersions);
        }
        return result;
    }

    private void initErrorsWithListOfFormsSparseArray() {
        for (int errorCode : ERROR_CODES_WITH_LIST_OF_FORMS) {
            // append is valid here because the keys are added in ascending order.
            mErrorsWithListOfForms.append(errorCode, new ArrayList<CascadingSelectDownloadError>());
        }
    }
}
