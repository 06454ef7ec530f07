/*
 * Calls the private `handleSubmissionError()` by reflection with one error per code. It records
 * the method's continue-or-stop answer and the errors it passes on to be shown.
 */
package org.aldevan.taro.logic.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.aldevan.taro.dtos.JobActivityItemDto;
import org.aldevan.taro.model.errors.Error;
import org.aldevan.taro.model.errors.ResponseError;
import org.junit.Test;

/** The codes of a refused form part decide whether the job's upload goes on (handleSubmissionError). */
public class SubmissionErrorCodesTest {
    /**
     * Collects every error passed on for showing, across all `handle()` calls in one test.
     */
    private final List<ResponseError> mShown = new ArrayList<>();

    /**
     * Each code becomes an error with message "m" and a null item id, so any item id seen later
     * was filled in by the method.
     */
    private boolean handle(String... codes) throws Exception {
        List<Error> errors = new ArrayList<>();
        for (String code : codes) {
            errors.add(new Error(code, "m", null));
        }
        // The job has id "7" and a display name. The other collaborators are null because this
        // method does not reach them here.
        DefaultOngoingSubmissionUploader uploader = new DefaultOngoingSubmissionUploader(null,
                new JobActivityItemDto.Builder("7", "", "Central - Jane").build(), null, null, null, null);
        // Reflection is needed because the method is private.
        Method method = DefaultOngoingSubmissionUploader.class.getDeclaredMethod("handleSubmissionError", ResponseError.class, List.class);
        method.setAccessible(true);
        return (Boolean) method.invoke(uploader, new ResponseError(errors), mShown);
    }

    private String shown() {
        StringBuilder text = new StringBuilder();
        for (ResponseError responseError : mShown) {
            for (Error error : responseError.getErrors()) {
                text.append(error.getErrorCode()).append(':').append(error.getItemId()).append(' ');
            }
        }
        return text.toString().trim();
    }

    @Test
    public void toleratedCodesContinueAndTheHiddenOnesAreNotShown() throws Exception {
        // Both codes let the upload go on, and neither is shown.
        assertTrue(handle("20007", "40000"));
        assertEquals("", shown());
        assertTrue(handle("20004", "20007", "20009"));
        // The job id is filled into 20004's item id, 20009 is shown with its id still null, and
        // 20007 stays hidden.
        assertEquals("20004:7 20009:null", shown());
    }

    @Test
    public void anyOtherCodeStopsTheJob() throws Exception {
        // Each stopping code is paired with the tolerated 20009, so a stop is caused by that code
        // alone.
        for (String code : new String[] {"20006", "20011", "20018", "20013", "INVALID_SESSION_ID"}) {
            assertFalse(code, handle("20009", code));
        }
        // 20006 and 20011 get the job id, 20018 gets the job's display name, and 20013 and the
        // session code keep null. Each 20009 before them is still shown.
        assertEquals("20009:null 20006:7 20009:null 20011:7 20009:null 20018:Central - Jane 20009:null 20013:null 20009:null INVALID_SESSION_ID:null", shown());
    }
}
