/*
 * Turns a list of response errors into a single response of distinct errors, with all "endpoint
 * not found" errors merged into one. resolve first drops responses that are equal under
 * ResponseError.equals. It then flattens the remaining errors into a set, and for code-80005
 * NotFoundError instances it gathers only their endpoints. generateError turns those endpoints
 * into one message. The endpoint set is static and is cleared at the start of each parse.
 */
package org.aldevan.taro.logic.errors;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.aldevan.taro.R;
import org.aldevan.taro.application.Taro;
import org.aldevan.taro.model.errors.NotFoundError;
import org.aldevan.taro.model.errors.ResponseError;

public final class ErrorDuplicatesResolver {

    private ErrorDuplicatesResolver() {}

    public static List<ResponseError> resolve(List<ResponseError> errorsList) {
        // The returned list always holds exactly one ResponseError, even for empty input; in that
        // case its error list is empty.
        List<ResponseError> errorsWithoutDuplicates = removeDuplicatedErrors(errorsList);
        return NotFoundErrorHandler.parseNotFoundErrors(errorsWithoutDuplicates);
    }

    private static List<ResponseError> removeDuplicatedErrors(List<ResponseError> responseErrors) {
        // Responses are deduplicated by equals and hashCode. Because a HashSet is used, the output
        // order is not the input order.
        Set<ResponseError> uniqueErrors = new HashSet<>();
        List<ResponseError> result = new ArrayList<>();

        for (ResponseError responseError : responseErrors) {
            uniqueErrors.add(responseError);
        }
        result.addAll(uniqueErrors);

        return result;
    }

    private static class NotFoundErrorHandler {
        // contains invalid endpoints url
        private static Set<String> invalidEndpoints = new HashSet<>();

        private static void addNotFoundError(NotFoundError error) {
            invalidEndpoints.add(error.getInvalidEndpoint());
        }

        private static boolean containsNotFoundError() {
            return !invalidEndpoints.isEmpty();
        }

        private static org.aldevan.taro.model.errors.Error generateError() {
            String errorMessage = Taro.getInstance().getString(R.string.endpoint_not_found);

            // Endpoints are filled in only if the template has %s. Each endpoint is followed by
            // '\n'. Example: endpoints a and b give "a\nb\n", in set order.
            if (errorMessage.contains("%s")) {
                StringBuilder invalidEndpointString = new StringBuilder("");
                for (String endpoint : invalidEndpoints) {
                    invalidEndpointString.append(endpoint);
                    invalidEndpointString.append('\n');
                }
                errorMessage = String.format(errorMessage, invalidEndpointString.toString());
            }
            // The merged error keeps code 80005.
            return new org.aldevan.taro.model.errors.Error(80005, errorMessage, null);
        }

        public static List<ResponseError> parseNotFoundErrors(List<ResponseError> errorList) {
            // clean the previous errors
            invalidEndpoints.clear();

            // Deduplicates individual errors by Error.equals across all responses, not just within
            // one response.
            Set<org.aldevan.taro.model.errors.Error> errorSet = new HashSet<>();
            for (ResponseError responseError : errorList) {
                for (org.aldevan.taro.model.errors.Error error : responseError.getErrors()) {
                    // Both conditions must hold. A NotFoundError with another code, or a plain
                    // error with code 80005, is kept as an ordinary error.
                    if ((80005 == error.getErrorCodeAsInteger()) && error instanceof NotFoundError) {
                        addNotFoundError((NotFoundError) error);
                    } else {
                        errorSet.add(error);
                    }
                }
            }
            // The merged error is added only when at least one NotFoundError was seen.
            if (containsNotFoundError()) {
                errorSet.add(generateError());
            }
            List<ResponseError> uniqueErrors = new ArrayList<>();
            List<org.aldevan.taro.model.errors.Error> errors = new ArrayList<>();
            errors.addAll(errorSet);
            ResponseError responseError = new ResponseError(errors);
            uniqueErrors.add(responseError);

            return uniqueErrors;
        }
    }

}
