/*
 * Prepares sync errors in three steps called in order: pooling response errors into a set of
 * distinct errors, grouping that set by template into display rows, and inflating one view per
 * row. Grouping relies on Error's compareTo, which compares the item last. Clearing the item
 * therefore gives errors that differ only in their item one shared key.
 */
package org.aldevan.taro.logic.errors;

import android.content.Context;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.aldevan.taro.R;
import org.aldevan.taro.model.errors.Error;
import org.aldevan.taro.model.errors.ResponseError;
import org.aldevan.taro.utilities.ErrorHelper;
import org.aldevan.taro.utilities.RobotoFonts;
import org.aldevan.taro.utilities.RobotoFontsUtil;
import org.aldevan.taro.utilities.StringUtils;

/**
 * Turns response errors into rows for display: duplicates are dropped, and errors that differ
 * only in their item become one row listing the related job activities.
 */
public final class ResponseErrorDisplayLogic {

    private ResponseErrorDisplayLogic() {}

    /**
     * Duplicates are resolved by ErrorDuplicatesResolver first; the set then keeps one of any
     * errors equal in code, message, translation and item.
     */
    public static Set<Error> convertResponseErrorsListToErrorsSet(List<ResponseError> responseErrors) {
        Set<Error> errors = new HashSet<>();
        for (ResponseError responseError : ErrorDuplicatesResolver.resolve(responseErrors)) {
            errors.addAll(responseError.getErrors());
        }
        return errors;
    }

    /**
     * Rows come out in the Error ordering.
     */
    public static List<ErrorDisplay> prepareErrorSetForDisplay(Set<Error> errors) {
        // The TreeMap merges equal templates through compareTo. For example, two 80013 errors with
        // one message and items A and B map to a single template with no item. A later put for the
        // same template replaces the earlier set.
        Map<Error, Set<String>> errorsWithRelatedJobActivities = new TreeMap<>();
        for (Error error : errors) {
            errorsWithRelatedJobActivities.put(Error.templateForError(error),
                    ErrorHelper.getRelatedJobActivitiesForErrorCode(error.getErrorCodeAsInteger(), errors));
        }

        List<ErrorDisplay> errorsForDisplay = new ArrayList<>();
        // Entries come out in ascending numeric code, so rows with lower codes come first.
        for (Map.Entry<Error, Set<String>> entry : errorsWithRelatedJobActivities.entrySet()) {
            errorsForDisplay.add(new ErrorDisplay(entry));
        }
        return errorsForDisplay;
    }

    /**
     * One row: the code label with the code, and the message, whose links can be clicked.
     */
    public static ViewGroup createErrorViewGroup(Context context, ErrorDisplay errorDisplay) {
        // With no parent given, the root's layout parameters from the XML are not applied; the
        // caller places the returned group.
        ViewGroup errorLayout = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.taro_error_layout, null);

        TextView errorCodeTextView = (TextView) errorLayout.findViewById(R.id.errorCode);
        // The raw code is shown, so a platform error reads as its name, such as NOT_FOUND, not as
        // its number.
        errorCodeTextView.setText(context.getString(R.string.error_code_label) + " " + errorDisplay.mEntry.getKey().getErrorCode());
        errorCodeTextView.setSingleLine(true);

        String errorMessage = ErrorMessageResolver.getErrorMessage(context, errorDisplay.mEntry);
        TextView errorMessageTextView = (TextView) errorLayout.findViewById(R.id.errorMessage);
        errorMessageTextView.setSingleLine(false);
        // Only messages with a link tag are parsed as HTML; any other message is shown literally,
        // tags included.
        if (StringUtils.containsHtmlLinkTag(errorMessage)) {
            errorMessageTextView.setText(Html.fromHtml(errorMessage));
            // Without this movement method the parsed links would show but not respond to taps.
            errorMessageTextView.setMovementMethod(LinkMovementMethod.getInstance());
        } else {
            errorMessageTextView.setText(errorMessage);
        }

        // Applied to every text in the inflated layout.
        RobotoFontsUtil.setRobotoFont(errorLayout, RobotoFonts.ROBOTO_REGULAR);
        return errorLayout;
    }

    /**
     * An error template with the ids of its related job activities.
     */
    public static class ErrorDisplay {

        private final Map.Entry<Error, Set<String>> mEntry;

        /**
         * Private, so rows are made only by prepareErrorSetForDisplay.
         */
        private ErrorDisplay(Map.Entry<Error, Set<String>> entry) {
            // SimpleImmutableEntry keeps the same key and set but makes setValue throw; the set
            // itself is shared, not copied.
            mEntry = new AbstractMap.SimpleImmutableEntry<>(entry);
        }
    }
}
