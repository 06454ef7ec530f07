/*
 * Feeds five single-error responses to `ErrorDuplicatesResolver` and checks the result. Equal
 * errors must collapse to one, and the not-found errors must merge into a single error that lists
 * every missing endpoint.
 */
package org.aldevan.taro.logic.errors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.aldevan.taro.model.errors.Error;
import org.aldevan.taro.model.errors.NotFoundError;
import org.aldevan.taro.model.errors.ResponseError;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class ErrorDuplicatesResolverTest {
    @Test
    public void equalErrorsAreKeptOnceAndMissingEndpointsFoldIntoOneError() {
        // Storage is marked as mounted before the application is first created.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // With lazy loading on, this call is what creates the application, and the resolver runs
        // after it exists.
        RuntimeEnvironment.getApplication();
        // A second parse error with the same code and text is built separately below, so it can
        // only be dropped by equality, not by being the same object.
        Error parse = new Error("JSON_PARSER_ERROR", "End of input", null);
        Error form = new Error(20000, "Form FV-002 is not available", "FV-002");
        List<ResponseError> resolved = ErrorDuplicatesResolver.resolve(Arrays.asList(
                one(parse), one(new Error("JSON_PARSER_ERROR", "End of input", null)), one(form),
                one(new NotFoundError("No such URL /scoring", "/scoring")),
                one(new NotFoundError("No such URL /formDetails", "/formDetails"))));

        // All five responses end up in one response.
        assertEquals(1, resolved.size());
        Set<Error> errors = new HashSet<>(resolved.get(0).getErrors());
        // Three errors remain: the parse error, the form error, and one merged not-found error.
        assertEquals(3, errors.size());
        assertTrue(errors.contains(parse));
        assertTrue(errors.contains(form));
        for (Error error : errors) {
            // The merged not-found error is picked out by its code.
            if (error.getErrorCodeAsInteger() == 80005) {
                // Both endpoints appear one per line, and either order is accepted.
                assertTrue(error.getErrorMessage(), error.getErrorMessage().contains("/scoring\n/formDetails")
                        || error.getErrorMessage().contains("/formDetails\n/scoring"));
            }
        }
    }

    private static ResponseError one(Error error) {
        return ResponseError.createStaticResponseError(error);
    }
}
