package org.aldevan.taro.network;

import android.os.Build;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.aldevan.taro.application.Taro;
import org.aldevan.taro.exceptions.WebAuthorizationException;
import org.aldevan.taro.exceptions.WebOperationException;
import org.aldevan.taro.model.responses.Response;
import org.aldevan.taro.utilities.IOUtils.IOUtils;
import org.aldevan.taro.utilities.OutputStreamDecorator;
import org.syterio.taro.commons.application.logs.Logger;
import org.syterio.taro.commons.application.logs.TaroLoggerManager;

/**
 * The agent used to perform HTTP server interactions (i.e. sending HTTP requests and receiving HTTP responses
 * from the server)
 */
public class SimpleWebAgent extends WebAgent {

    /**
     * The tag is taken from the base class, so log lines from this agent carry the WebAgent name
     * rather than SimpleWebAgent.
     */
    private static final String TAG = WebAgent.class.getSimpleName();
    private final static int KITKAT_VERSION_CODE = 19;
    private final static String HTTP_POST = "POST";
    /**
     * Connect timeout in milliseconds (30 seconds); the read timeout is set separately to 60
     * seconds.
     */
    private static final int CONNECTION_TIMEOUT = 30000;
    private static final Taro TARO = Taro.getInstance();
    protected final Logger mLogger = TaroLoggerManager.getLogger();

    @Override
    public void stopConnectionIfPossible() {
        // Only logs; a request already running is never interrupted by this agent, so callers must
        // not rely on this to cancel work.
        mLogger.logAction(getClass().getSimpleName(), "Connection cannot be stopped. "
                + SimpleWebAgent.class.getSimpleName() + " is not able to stop connection.");
    }

    public URL getServerURL(String endpoint) throws MalformedURLException {
        return new URL(TARO.getServerURL() + endpoint);
    }

    public Response sendGetRequest(URL url, Map<String, String> requestHeaders) throws WebOperationException, WebAuthorizationException {
        return sendGetRequest(url, requestHeaders, null);
    }

    public <T> Response<T> sendGetRequest(URL url, Map<String, String> requestHeaders, Class<T> targetType) throws WebOperationException, WebAuthorizationException {
        // The cast picks the InputStream overload; a null body means no method is set here, so the
        // connection keeps its default GET.
        return sendRequestWithDeserializationDelegate(url, requestHeaders, (InputStream) null, targetType);
    }

    public <T> Response<T> sendPostRequest(URL url, Map<String, String> headers, Class<T> targetType) throws WebOperationException {
        // An empty string still produces a non-null stream, so the request becomes a POST with no
        // content.
        return sendRequestWithDeserializationDelegate(url, headers, "", targetType);
    }

    public <T> Response<T> sendPostRequest(URL url, Map<String, String> headers, String body, Class<T> targetType) throws WebOperationException {
        return sendRequestWithDeserializationDelegate(url, headers, body, targetType);
    }

    public <T> Response<T> sendPostRequest(URL url, Map<String, String> headers, InputStream body, Class<T> targetType) throws WebOperationException {
        return sendRequestWithDeserializationDelegate(url, headers, body, targetType);
    }

    public HttpURLConnection sendRequestWithOutputStreaming(URL url) throws WebOperationException {
        return sendRequestWithOutputStreamingDelegate(url, null, null);
    }

    public HttpURLConnection sendRequestWithOutputStreaming(URL url, Map<String, String> headers) throws WebOperationException {
        return sendRequestWithOutputStreamingDelegate(url, headers, null);
    }

    public HttpURLConnection sendRequestWithOutputStreaming(URL url, Map<String, String> headers, InputStream body) throws WebOperationException {
        return sendRequestWithOutputStreamingDelegate(url, headers, body);
    }

    public Response downloadFile(URL url, Map<String, String> headers, File file) throws WebOperationException {
        return downloadFileDelegate(url, headers, file, null);
    }

    /**
     * An intermediate delegate method to handle low level processing of the request/response (as opposed to having
     * the public/template method do this). Sending a request is a 2-step process: 1) connecting to the server and 2)
     * optionally sending content via the output stream.
     *
     * @param serverURL    the url
     * @param headers      the headers
     * @param body         the body
     * @param targetType the response object type that we deserialize the response json into
     * @return the response
     * @throws WebOperationException if there's a problem while executing the HTTP request
     */
    protected <T> Response<T> sendRequestWithDeserializationDelegate(URL serverURL, Map<String, String> headers, String body, Class<T> targetType) throws WebOperationException {
        // body must not be null; body.getBytes() would throw before any connection is opened.
        InputStream requestBody = null;
        try {
            // Encodes with the platform default charset.
            requestBody = new ByteArrayInputStream(body.getBytes());
            return sendRequestWithDeserializationDelegate(serverURL, headers, requestBody, targetType);
        } finally {
            try {
                if (requestBody != null) {
                    // Closing a ByteArrayInputStream has no effect, but the inner overload also
                    // closes it, so it is closed twice without harm.
                    requestBody.close();
                }
            } catch (IOException e) {
                // An exception thrown from finally replaces any exception or return value from the
                // try block.
                throw new WebOperationException(e);
            }
        }
    }
    /**
     * An intermediate delegate method to handle low level processing of the request/response (as opposed to having
     * the public/template method do this). Sending a request is a 2-step process: 1) connecting to the server and 2)
     * optionally sending content via the output stream.
     *
     * @param serverURL    the url
     * @param headers      the headers
     * @param body         the body
     * @param targetType the response object type that we deserialize the response json into
     * @return the response
     * @throws WebOperationException if there's a problem while executing the HTTP request
     */
    protected <T> Response<T> sendRequestWithDeserializationDelegate(URL serverURL, Map<String, String> headers, InputStream body, Class<T> targetType) throws WebOperationException {
        HttpURLConnection httpURLConnection = null;
        Response<T> taroResponse;
        try {
            // The connection is opened and any body is written before the handler reads the
            // status, which is what sends the request.
            httpURLConnection = sendRequestWithOutputStreamingDelegate(serverURL, headers, body);
            TaroResponseHandler<T> taroResponseHandler = new TaroResponseHandler<>(targetType);
            taroResponse = taroResponseHandler.handle(httpURLConnection);
        } finally {
            try {
                if (body != null) {
                    // The caller's stream is always closed here, even when the request fails;
                    // callers must not reuse it.
                    body.close();
                }
                if (httpURLConnection != null) {
                    // Disconnect runs only after the handler has fully read the response, since
                    // the returned Response no longer needs the connection.
                    httpURLConnection.disconnect();
                }
            } catch (IOException e) {
                throw new WebOperationException(e);
            }
        }
        return taroResponse;
    }

    /**
     * An intermediate delegate method to handle low level processing of the request/response (as opposed to having
     * the public/template method do this). Sending a request is a 2-step process: 1) connecting to the server and 2)
     * optionally sending content via the output stream.
     *
     * @param serverURL    the url
     * @param headers      the headers
     * @param body         the body
     * @return the response
     * @throws WebOperationException if there's a problem while executing the HTTP request
     */
    protected HttpURLConnection sendRequestWithOutputStreamingDelegate(URL serverURL, Map<String, String> headers, InputStream body) throws WebOperationException {
        try {
            //noinspection ConstantConditions
            HttpURLConnection httpURLConnection = (HttpURLConnection) serverURL.openConnection();
            httpURLConnection.setConnectTimeout(CONNECTION_TIMEOUT);
            // Read timeout in milliseconds (60 seconds).
            httpURLConnection.setReadTimeout(60000);

            // Headers must be added before any output is written; once the stream is opened,
            // request properties can no longer change.
            httpURLConnection = addHeaders(httpURLConnection, headers);

            int currentAPiVersion = Build.VERSION.SDK_INT;

            //custom TLS socket factory for HTTPS connections on KitKat
            if (currentAPiVersion == KITKAT_VERSION_CODE && httpURLConnection instanceof HttpsURLConnection) {
                try {
                    ((HttpsURLConnection) httpURLConnection).setSSLSocketFactory(TaroWorksTLSSocketFactory.getInstance());
                } catch (KeyManagementException e) {
                    mLogger.logAction(TAG, "Creating custom SSL socket factory failed: " + e.getMessage());
                } catch (NoSuchAlgorithmException e) {
                    mLogger.logAction(TAG, "Creating custom SSL socket factory failed: " + e.getMessage());
                }
            }

            if (body != null) {
                // Any non-null body, even an empty one, makes the request a POST.
                httpURLConnection.setRequestMethod(HTTP_POST);
                // available() is treated as the full body length, which holds for in-memory
                // streams such as ByteArrayInputStream but not for every stream.
                if (body.available() > 0) {
                    httpURLConnection.setDoOutput(true);
                    // A fixed length must be set before getOutputStream; it has to match the
                    // copied byte count exactly or the write fails.
                    httpURLConnection.setFixedLengthStreamingMode(body.available());
                    IOUtils.copyStreams(body, httpURLConnection.getOutputStream());
                } else {
                    // An empty POST writes no body, so on Gingerbread and lower an explicit
                    // Content-Length of 0 is set instead.
                    addContentLengthPropertyForGingerbreadAndLower(httpURLConnection, body.available());
                }
            }
            // The request is not executed until the caller reads the response; the caller owns the
            // connection and must disconnect it.
            return httpURLConnection;
        } catch (IOException e) {
            throw new WebOperationException(e);
        }
    }

    protected Response downloadFileDelegate(URL serverURL, Map<String, String> headers, File file, OutputStreamDecorator streamDecorator) throws WebOperationException {
        // A null body keeps this a GET request.
        HttpURLConnection httpURLConnection = sendRequestWithOutputStreamingDelegate(serverURL, headers, null);
        OutputStream outputStream = null;
        try {
            // getParentFile() returns null for a bare file name, so file must include a parent
            // directory.
            if (!file.getParentFile().exists()) {
                file.getParentFile().mkdirs();
            }
            try {
                // The result is ignored; an existing file is truncated when the FileOutputStream
                // opens it.
                file.createNewFile();
                if (streamDecorator != null) {
                    // The decorator wraps the file stream, so closing the returned stream is
                    // expected to close the file too.
                    outputStream = streamDecorator.decorate(new FileOutputStream(file));
                } else {
                    outputStream = new FileOutputStream(file);
                }
            } catch (IOException e) {
                throw new WebOperationException(e);
            }

            TaroResponseHandler<Void> taroResponseHandler = new TaroResponseHandler<>(null);
            // The connection is never disconnected here; only the file stream is closed.
            return taroResponseHandler.handleStream(httpURLConnection, outputStream);
        } finally {
            try {
                if (outputStream != null) {
                    // A close failure is logged and not rethrown, so a finished download still
                    // returns its response.
                    outputStream.close();
                }
            } catch (IOException ex) {
                //if stream can't be closed, we can't do anything about it
                mLogger.logException(TAG, ex);
            }
        }
    }

    /**
     * Adds all headers that are required for each request independent header collections (e.g. form-encoded, octet-
     * streamed).
     */
    private HttpURLConnection addHeaders(HttpURLConnection httpURLConnection, Map<String, String> headers) {
        // General headers go in first, so caller headers with the same key override them.
        Map<String, String> headersCombined = WebUtils.getGeneralHeaders();
        if (headers != null) {
            headersCombined.putAll(headers);
        }
        for (String key : headersCombined.keySet()) {
            // addRequestProperty appends rather than replaces, so keys already on the connection
            // end up sent more than once.
            httpURLConnection.addRequestProperty(key, headersCombined.get(key));
        }
        return httpURLConnection;
    }

    private void addContentLengthPropertyForGingerbreadAndLower(HttpURLConnection connection, long contentLength) {
        if (Taro.getInstance().isRunningGingerbreadVersion()) {
            connection.setRequestProperty("Content-Length", Long.toString(contentLength));
        }
    }
}
