/*
 * Turns a failure into a ResponseError holding one Error picked by the failure's type, or takes a
 * ready ResponseError, and logs the result as a warning on construction. A web operation failure
 * is classified by the class in its top stack frame and by its cause, unwrapping nested
 * WebOperationExceptions recursively. IO failures are classified by subclass, and anything else
 * becomes the unknown error.
 */
package org.aldevan.taro.exceptions;

import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLException;

import org.aldevan.taro.async.asynctasks.UrlServerValidatorAsyncTask;
import org.aldevan.taro.model.errors.ResponseError;
import org.aldevan.taro.network.SimpleWebAgent;
import org.syterio.taro.commons.application.logs.TaroLoggerManager;

public class TaroUnexpectedException extends TaroException {

    private static final String TAG = TaroUnexpectedException.class.getSimpleName();
    private ResponseError responseError;

    public TaroUnexpectedException(WebOperationException e) {
        this(e, createWebOperationError(e));
    }

    public TaroUnexpectedException(java.io.IOException ex) {
        this(ex, createIOExceptionError(ex));
    }

    public TaroUnexpectedException(Exception ex) {
        this(ex, org.aldevan.taro.model.errors.Error.createTaroUnknownError());
    }

    public TaroUnexpectedException(Exception ex, org.aldevan.taro.model.errors.Error error) {
        super(ex);
        initResponseError(error);
    }

    public TaroUnexpectedException(org.aldevan.taro.model.errors.Error error) {
        initResponseError(error);
    }

    /**
     * Stored as given rather than wrapped, so a ResponseError with several errors passes through
     * unchanged; its toString is called here for the warning.
     */
    public TaroUnexpectedException(ResponseError error) {
        this.responseError = error;
        TaroLoggerManager.getLogger().warn(TAG, this.responseError.toString());
    }

    /**
     * Every Error-based constructor funnels through here, so the ResponseError built from them
     * holds exactly one Error.
     */
    private void initResponseError(org.aldevan.taro.model.errors.Error error) {
        List<org.aldevan.taro.model.errors.Error> errorList = new ArrayList<>();
        errorList.add(error);
        this.responseError = new ResponseError(errorList);
        TaroLoggerManager.getLogger().warn(TAG, this.responseError.toString());
    }

    public ResponseError getResponseError() {

        return this.responseError;
    }

    // HELPER METHODS

    public static TaroUnexpectedException createNoInternetConnectionException() {
        return new TaroUnexpectedException(org.aldevan.taro.model.errors.Error.createNoInternetConnectionError());
    }

    public static TaroUnexpectedException createSalesForceUnexpectedException() {
        return new TaroUnexpectedException(org.aldevan.taro.model.errors.Error.createSalesForceUnexpectedException());
    }

    /**
     * Specific subtypes are tested first: an UnknownHostException maps to the syncing-time
     * unknown-host error, and any other IOException that is not an SSLException falls back to the
     * generic IO error.
     */
    private static org.aldevan.taro.model.errors.Error createIOExceptionError(IOException ex) {
        if (ex instanceof UnknownHostException)
            return org.aldevan.taro.model.errors.Error.createTaroUnknownHostErrorWhileSyncing();
        else if (ex instanceof SSLException)
            return org.aldevan.taro.model.errors.Error.createTaroSSLError();
        else
            return org.aldevan.taro.model.errors.Error.createTaroIOError();
    }

    private static org.aldevan.taro.model.errors.Error createWebOperationError(WebOperationException ex) {
        // Failures thrown by the URL validator are tested first. A refused connection or a timeout
        // gives the URL verification error, and an unknown host gives the login-time error. Any
        // other cause falls through to the general checks below.
        if (isExceptionThrownByClass(ex, UrlServerValidatorAsyncTask.class.getName())) {
            if (ex.getCause() instanceof ConnectException || ex.getCause() instanceof SocketTimeoutException)
                return org.aldevan.taro.model.errors.Error.createTaroUrlVerificationError();
            else if (ex.getCause() instanceof UnknownHostException)
                return org.aldevan.taro.model.errors.Error.createTaroUnknownHostErrorWhileLoggingIn();
        }
        // Reached only if the validator branch returned nothing. For example, a
        // WebOperationException whose cause is another WebOperationException wrapping an
        // SSLException recurses once, then maps to the SSL error through createIOExceptionError.
        if (isExceptionThrownByClass(ex, SimpleWebAgent.class.getName()) &&
                ex.getCause() instanceof UnknownHostException) {
            return org.aldevan.taro.model.errors.Error.createTaroUnknownHostErrorWhileSyncing();
            // Recursion handles a WebOperationException or an IOException wrapped within a WebOperationException
        } else if (ex.getCause() instanceof WebOperationException)
            return createWebOperationError((WebOperationException) ex.getCause());
        else if (ex.getCause() instanceof IOException)
            return createIOExceptionError((IOException) ex.getCause());
        else
            return org.aldevan.taro.model.errors.Error.createTaroUnknownError();
    }

    /**
     * Looks only at the top stack frame, where the exception was created; an empty trace yields
     * false instead of an index error.
     */
    private static boolean isExceptionThrownByClass(Exception ex, String classpath) {
        return ex.getStackTrace().length > 0 && classpath.equals(ex.getStackTrace()[0].getClassName());
    }
}
