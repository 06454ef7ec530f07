package org.aldevan.taro.network;

import java.io.IOException;
import java.net.HttpURLConnection;

/**
 * Work around for HttpUrlConnection throwing an IOException when it gets a 401 response.
 * This class retries the call, and if it fails again after an "authentication challenge" error,
 * reports the 401 Response Code and an empty Response Message. In all other cases it rethrows the exception.
 */
public final class HttpURLConnectionParamsExtractor {
	private HttpURLConnectionParamsExtractor() { }
	
	public static int getStatusCode(HttpURLConnection httpURLConnection) throws IOException {
		int statusCode;
		try {
			statusCode = httpURLConnection.getResponseCode();
		} catch (IOException e) {
			// The second call is the retry. The 401 fallback depends on the message of the first
			// exception, but it is the second exception that gets rethrown.
			try {
				statusCode = httpURLConnection.getResponseCode();
			} catch (IOException ioe) {
				if (e.getMessage() != null && e.getMessage().contains("authentication challenge")) {
					// Reported as 401 so callers can treat it as an authorization failure instead
					// of an I/O error.
					statusCode = 401;
				} else {
					throw ioe;
				}
			}
		}
		
		return statusCode;
	}
	
	public static String getResponseMessage(HttpURLConnection httpURLConnection) throws IOException {
		String responseMessage;
		try {
			responseMessage = httpURLConnection.getResponseMessage();
		} catch (IOException e) {
			try {
				responseMessage = httpURLConnection.getResponseMessage();
			} catch (IOException ioe) {
				if (e.getMessage() != null && e.getMessage().contains("authentication challenge")) {
					// Empty message is the matching fallback for the 401 given by getStatusCode.
					responseMessage = "";
				} else {
					throw ioe;
				}
			}
		}
		
		return responseMessage;
	}
}
