/*
 * Declares the request operations that the plain HTTP agent and its decorators all implement.
 * newWebAgent assembles the default stack, so callers depend only on this type. The GET and POST
 * methods return a parsed Response, while the streaming methods hand back the connection itself.
 */
package org.aldevan.taro.network;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;

import org.aldevan.taro.exceptions.WebAuthorizationException;
import org.aldevan.taro.exceptions.WebOperationException;
import org.aldevan.taro.model.responses.Response;

/**
 * The agent used to perform HTTP server interactions (i.e. sending HTTP requests and receiving HTTP responses
 * from the server)
 */
public abstract class WebAgent {

    /**
     * Creates a new instance of WebAgent.
     */
    public static WebAgent newWebAgent() {
        // The outermost wrapper receives each call first; every decorator stores the agent it
        // wraps in mDecoratedWebAgent.
        return new OAuth2WebAgentDecorator(new AttemptsRepeatingWebAgentDecorator(new SimpleWebAgent()));
    }

    public abstract void stopConnectionIfPossible();

    public abstract URL getServerURL(String endpoint) throws MalformedURLException;

    public abstract Response sendGetRequest(URL url, Map<String, String> requestHeaders) throws WebOperationException, WebAuthorizationException;

    public abstract <T> Response<T> sendGetRequest(URL url, Map<String, String> requestHeaders, Class<T> targetType) throws WebOperationException, WebAuthorizationException;

    public abstract <T> Response<T> sendPostRequest(URL url, Map<String, String> headers, Class<T> targetType) throws WebOperationException, WebAuthorizationException;

    public abstract <T> Response<T> sendPostRequest(URL url, Map<String, String> headers, String body, Class<T> targetType) throws WebOperationException, WebAuthorizationException;

    public abstract <T> Response<T> sendPostRequest(URL url, Map<String, String> headers, InputStream body, Class<T> targetType) throws WebOperationException, WebAuthorizationException;

    /**
     * SimpleWebAgent returns this connection without reading or disconnecting it, so the caller
     * owns it and must close it.
     */
    public abstract HttpURLConnection sendRequestWithOutputStreaming(URL url) throws WebOperationException;

    public abstract HttpURLConnection sendRequestWithOutputStreaming(URL url, Map<String, String> headers) throws WebOperationException;

    public abstract HttpURLConnection sendRequestWithOutputStreaming(URL url, Map<String, String> headers, InputStream body) throws WebOperationException;

    /**
     * In SimpleWebAgent the response body is copied into the file, and the returned Response
     * carries no deserialized value.
     */
    public abstract Response downloadFile(URL url, Map<String, String> headers, File file) throws WebOperationException, WebAuthorizationException;
}
