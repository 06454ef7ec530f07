package org.aldevan.taro.network;

import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;
import com.google.gson.stream.MalformedJsonException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;

import org.aldevan.taro.exceptions.TaroUnexpectedException;
import org.aldevan.taro.exceptions.WebOperationException;
import org.aldevan.taro.model.errors.ResponseError;
import org.aldevan.taro.model.responses.Response;
import org.aldevan.taro.utilities.IOUtils.IOUtils;
import org.aldevan.taro.utilities.JsonUtils;
import org.syterio.taro.commons.application.logs.Logger;
import org.syterio.taro.commons.application.logs.TaroLoggerManager;

/**
 * A handler class to give basic handling for response from calls to the server, covering both successful
 * responses and error responses.
 */
public class TaroResponseHandler<T> {

    private static final String TAG = TaroResponseHandler.class.getSimpleName();
    /**
     * Null means the body is not read on success.
     */
    private final Class<T> mTargetType;
    private final Logger mLogger;

    /**
     * Required constructor, we require a class to deserialize into.
     *
     * @param targetType the class to deserialize into
     */
    public TaroResponseHandler(Class<T> targetType) {
        mTargetType = targetType;
        mLogger = TaroLoggerManager.getLogger();
    }

    /**
     * Handles the HTTP connection stream, deserializing it into the target type and placing the result into a
     * {@link Response} object.
     *
     * @param httpURLConnection the HTTP connection to deserialize
     * @return the result of the deserialization
     * @throws WebOperationException if there's a problem parsing the connection stream
     */
    public Response<T> handle(HttpURLConnection httpURLConnection) throws WebOperationException {
        try {
            Response.Basic basicResponse = createBasicResponse(httpURLConnection);

            Response<T> taroResponse;
            // The success branch reads getInputStream and the failure branch may fall back to
            // getErrorStream, so the status has to be known first.
            if (basicResponse.success()) {
                mLogger.logAction(TAG, "Response is successful.");
                T deserializedResponse = handleSuccess(httpURLConnection);
                taroResponse = Response.success(basicResponse, deserializedResponse);
            } else {
                mLogger.logAction(TAG, "Response is unsuccessful.");
                taroResponse = handleProblems(basicResponse, httpURLConnection);
            }
            return taroResponse;
        } catch (IOException e) {
            throw new WebOperationException(e);
        }
    }

    /**
     * This should be used when response has a large body that shouldn't be stored in the memory.
     * In this case the response body is stored in a stream.
     *
     * @param httpURLConnection the HTTP connection to read from
     * @param outputStream the stream the response body is copied into
     * @return the response
     * @throws WebOperationException if there's a problem reading the connection stream
     */
    public Response handleStream(HttpURLConnection httpURLConnection, OutputStream outputStream) throws WebOperationException {
        try {
            Response.Basic basicResponse = createBasicResponse(httpURLConnection);

            Response taroResponse;
            if (basicResponse.success()) {
                InputStream inputStream = null;
                try {
                    inputStream = httpURLConnection.getInputStream();
                    IOUtils.copyStreams(inputStream, outputStream);
                    // The body has already been written to outputStream, so the response carries
                    // no entity.
                    taroResponse = Response.success(basicResponse, null);
                } finally {
                    if (inputStream != null) {
                        inputStream.close();
                    }
                }
            } else {
                taroResponse = handleProblems(basicResponse, httpURLConnection);
            }
            return taroResponse;
        } catch (IOException e) {
            throw new WebOperationException(e);
        }
    }

    private Response.Basic createBasicResponse(HttpURLConnection httpURLConnection) throws IOException {
        int statusCode = HttpURLConnectionParamsExtractor.getStatusCode(httpURLConnection);
        String statusLine = HttpURLConnectionParamsExtractor.getResponseMessage(httpURLConnection);
        // Null when the server sends no submissionId header.
        String submissionId = httpURLConnection.getHeaderField("submissionId");
        String contentType = httpURLConnection.getContentType();
        Response.Basic basicResponse = new Response.Basic(statusCode, statusLine, submissionId, contentType);
        return basicResponse;
    }

    private T handleSuccess(HttpURLConnection httpURLConnection) throws IOException {
        mLogger.logAction(TAG, "Response deserialization started.");
        InputStream responseStream = httpURLConnection.getInputStream();
        Object entityObj = null;
        if (mTargetType != null) {
            try {
                // String targets are returned raw instead of parsed as JSON.
                if (mTargetType.equals(String.class)) {
                    entityObj = IOUtils.streamToString(responseStream);
                } else {
                    entityObj = JsonUtils.getObj(responseStream, mTargetType);
                }
            } catch (JsonSyntaxException e) {
                //depending on the state of the network and the server, reading the string from the stream might
                //throw an IOException because of not being able to finish while the JSON parsing of the partially read
                //stream expects a certain array bracket that doesn't come because of completing the read operation
                if (checkIfIsIOExceptionThrownDueToConnectionIssues(e.getCause())) {
                    // A dropped connection surfaces as a JSON syntax error; the underlying
                    // IOException is unwrapped so callers see it as a network failure.
                    throw (IOException) e.getCause();
                } else {
                    // A real malformed payload is not a network fault and is raised unchecked.
                    throw new TaroUnexpectedException(e);
                }
            } catch (JsonIOException e) {
                // Wrapped as IOException so handle converts it to WebOperationException.
                throw new IOException(e);
            } finally {
                if (responseStream != null) {
                    responseStream.close();
                }
            }
        }
        if (entityObj != null && ResponseError.class.equals(mTargetType)) {
            mLogger.logAction(TAG, entityObj.toString());
        } else if (ResponseError.class.equals(mTargetType)) {
            // A ResponseError target never returns null, even when there is no body or no target
            // was read.
            entityObj = new ResponseError();
        }
        mLogger.logAction(TAG, "Response deserialization finished.");
        // Unchecked cast; entityObj is either null or of mTargetType.
        return (T) entityObj;
    }

    /**
     * A try to catch scenario when network connection is broken.
     * In this scenario, it's ambiguous what the IO exception is being thrown of if the parsing process is interrupted
     * in the process.
     *
     * @param throwable the exception that ocurred during payload parsing
     * @return true if the exception is an IOException thrown due to network issues and false if not
     */
    private boolean checkIfIsIOExceptionThrownDueToConnectionIssues(Throwable throwable) {
        // MalformedJsonException extends IOException, so it has to be excluded to tell bad JSON
        // from a lost connection.
        return throwable instanceof IOException && !(throwable instanceof MalformedJsonException);
    }

    private Response handleProblems(Response.Basic basicResponse, HttpURLConnection httpURLConnection) throws IOException {
        InputStream responseStream = null;
        String body;
        mLogger.logAction(TAG, "Response Error fetching started.");
        try {
            // getInputStream throws for error statuses, which is what triggers the error-stream
            // fallback.
            responseStream = httpURLConnection.getInputStream();
            body = IOUtils.streamToString(responseStream);
        } catch (IOException e) {
            InputStream responseErrorStream = null;
            try {
                //not every status code error has content, so the error stream can be null as well
                responseErrorStream = httpURLConnection.getErrorStream();
                if (responseErrorStream != null) {
                    body = IOUtils.streamToString(responseErrorStream);
                } else {
                    // With neither stream available, the original IOException propagates and
                    // handle wraps it.
                    throw e;
                }
            } finally {
                if (responseErrorStream != null) {
                    responseErrorStream.close();
                }
            }
        } finally {
            if (responseStream != null) {
                responseStream.close();
            }
        }
        mLogger.logAction(TAG, "Response Error fetching finished.");

        TaroErrorParser taroErrorParser = new TaroErrorParser(basicResponse, body);
        ResponseError responseError = taroErrorParser.parse();
        mLogger.logAction(TAG, responseError.toString());
        return Response.failure(basicResponse, responseError);
    }
}
