/*
 * Wraps another WebAgent so that each request, and any custom WebOperation given to the static
 * helpers, runs through repeatAttempts. That method retries on WebOperationException with a
 * growing wait, and rethrows once the attempt limit is reached. An instance counts consecutive
 * calls that used up all their attempts, and by default the third such call in a row becomes
 * WebContinuousOperationFailureException. stopConnectionIfPossible, called from another thread,
 * wakes a waiting retry and makes the next failure final.
 */
package org.aldevan.taro.network;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;

import org.aldevan.taro.exceptions.TaroUnexpectedException;
import org.aldevan.taro.exceptions.WebAuthorizationException;
import org.aldevan.taro.exceptions.WebContinuousOperationFailureException;
import org.aldevan.taro.exceptions.WebOperationException;
import org.aldevan.taro.model.responses.Response;

/**
 * This class is a WebAgent that repeats requests if they fail.
 * Number of attempts and interval can be specified.
 */
public class AttemptsRepeatingWebAgentDecorator extends WebAgentDecorator {
	/**
	 * Number of consecutive exhausted calls on this instance before the failure is reported as
	 * continuous.
	 */
	public static final int DEFAULT_MAX_FAILS_IN_ROW = 3;
	public static final int DEFAULT_MAX_ATTEMPTS = 4;
	/**
	 * Base wait in milliseconds; the wait after the n-th failure is n times this, so the defaults
	 * give 4000, 8000 and 12000 ms before the second, third and fourth attempts.
	 */
	public static final long DEFAULT_INTERVAL = 4_000;
	
	private static final String TAG = AttemptsRepeatingWebAgentDecorator.class.getSimpleName();
	
	/**
	 * Attempts end only when the counter equals this value, so 0 or a negative value keeps
	 * retrying until stopConnectionIfPossible clears mKeepTrying.
	 */
	private int mMaxAttempts;
	private long mInterval;
	private int mMaxFailsInRow;
	/**
	 * Reset to 0 on any success and after the continuous failure exception is thrown.
	 */
	private int mFailsInRow;
	/**
	 * Set to true at the start of every repeatAttempts call, so a stop requested before a call
	 * does not carry over to it.
	 */
	private boolean mKeepTrying;
	
	public AttemptsRepeatingWebAgentDecorator(WebAgent decoratedWebAgent) {
		this(decoratedWebAgent, DEFAULT_MAX_ATTEMPTS, DEFAULT_INTERVAL, DEFAULT_MAX_FAILS_IN_ROW);
	}

	public AttemptsRepeatingWebAgentDecorator(WebAgent decoratedWebAgent, 
			int maxAttempts, long interval, int maxFailsInRow) {
		super(decoratedWebAgent);
		mMaxAttempts = maxAttempts;
		mInterval = interval;
		mMaxFailsInRow = maxFailsInRow;
	}
	
	/**
	 * Synchronized because notify needs this object's monitor. The notify ends a wait inside
	 * repeatAttempts early, and the cleared flag makes the following failure throw instead of
	 * waiting again.
	 */
	@Override
	public synchronized void stopConnectionIfPossible() {
		mDecoratedWebAgent.stopConnectionIfPossible();
		mKeepTrying = false;
		notify();
	}
	
	@Override
	public URL getServerURL(String servlet) throws MalformedURLException {
		return mDecoratedWebAgent.getServerURL(servlet);
	}
	
	@Override
	public Response sendGetRequest(final URL url, final Map<String, String> headers) 
			throws WebOperationException, WebAuthorizationException {
		return repeatAttempts(new WebOperation<Response>(){
			@Override
			public Response execute() throws WebOperationException, WebAuthorizationException {
				return mDecoratedWebAgent.sendGetRequest(url, headers);
			}
		});
	}
	
	@Override
	public <T> Response<T> sendGetRequest(final URL url, final Map<String, String> headers, 
			final Class<T> responseType) throws WebOperationException, WebAuthorizationException {
		return repeatAttempts(new WebOperation<Response<T>>(){
			@Override
			public Response<T> execute() throws WebOperationException, WebAuthorizationException {
				return mDecoratedWebAgent.sendGetRequest(url, headers, responseType);
			}
		});
	}

	@Override
	public <T> Response<T> sendPostRequest(final URL url, final Map<String, String> headers,
			final Class<T> responseType) throws WebOperationException, WebAuthorizationException {
		return repeatAttempts(new WebOperation<Response<T>>(){
			@Override
			public Response<T> execute() throws WebOperationException, WebAuthorizationException {
				return mDecoratedWebAgent.sendPostRequest(url, headers, responseType);
			}
		});
	}

	@Override
	public <T> Response<T> sendPostRequest(final URL url, final Map<String, String> headers,
			final String content, final Class<T> responseType) throws WebOperationException, 
			WebAuthorizationException {
		return repeatAttempts(new WebOperation<Response<T>>(){
			@Override
			public Response<T> execute() throws WebOperationException, WebAuthorizationException {
				return mDecoratedWebAgent.sendPostRequest(url, headers, content, responseType);
			}
		});
	}

	@Override
	public <T> Response<T> sendPostRequest(final URL url, final Map<String, String> headers,
			final InputStream content, final Class<T> responseType) throws WebOperationException, 
			WebAuthorizationException {
		// The stream is read into memory once, before the first attempt, so every retry sends a
		// fresh ByteArrayInputStream holding the same bytes; a null stream stays null.
		final byte[] body = OAuth2WebAgentDecorator.readFully(content);
		return repeatAttempts(new WebOperation<Response<T>>(){
			@Override
			public Response<T> execute() throws WebOperationException, WebAuthorizationException {
				return mDecoratedWebAgent.sendPostRequest(url, headers,
						body == null ? null : new ByteArrayInputStream(body), responseType);
			}
		});
	}
	
	@Override
	public HttpURLConnection sendRequestWithOutputStreaming(final URL url) throws WebOperationException {
		try {
			return repeatAttempts(new WebOperation<HttpURLConnection>(){
				@Override
				public HttpURLConnection execute() throws WebOperationException {
					return mDecoratedWebAgent.sendRequestWithOutputStreaming(url);
				}
			});
		} catch (WebAuthorizationException e) {
			//if mDecoratedWebAgent throws WebAuthorizationException, something strange is happening
			throw new TaroUnexpectedException(e);
		}
	}

	@Override
	public HttpURLConnection sendRequestWithOutputStreaming(final URL url, 
			final Map<String, String> headers) throws WebOperationException {
		try {
			return repeatAttempts(new WebOperation<HttpURLConnection>(){
				@Override
				public HttpURLConnection execute() throws WebOperationException {
					return mDecoratedWebAgent.sendRequestWithOutputStreaming(url, headers);
				}
			});
		} catch (WebAuthorizationException e) {
			//if mDecoratedWebAgent throws WebAuthorizationException, something strange is happening
			throw new TaroUnexpectedException(e);
		}
	}
	
	@Override
	public HttpURLConnection sendRequestWithOutputStreaming(final URL url, 
			final Map<String, String> headers, final InputStream body) throws WebOperationException {
		try {
			return repeatAttempts(new WebOperation<HttpURLConnection>(){
				@Override
				public HttpURLConnection execute() throws WebOperationException {
					return mDecoratedWebAgent.sendRequestWithOutputStreaming(url, headers, body);
				}
			});
		} catch (WebAuthorizationException e) {
			//if mDecoratedWebAgent throws WebAuthorizationException, something strange is happening
			throw new TaroUnexpectedException(e);
		}
	}

	@Override
	public Response downloadFile(final URL url, final Map<String, String> headers, 
			final File destination) throws WebOperationException, WebAuthorizationException {
		return repeatAttempts(new WebOperation<Response>(){
			@Override
			public Response execute() throws WebOperationException, WebAuthorizationException {
				return mDecoratedWebAgent.downloadFile(url, headers, destination);
			}
		});
	}
	
	/**
	 * Executes a custom web operation repeating it up to 4 times if it fails.
	 * @param operation Operation to be executed.
	 */
	public static <R> R repeatCustomOperation(WebOperation<R> operation) throws WebOperationException, 
		WebAuthorizationException {
		// The null agent is never used because the operation carries its own work. A new instance
		// per call means the fail count starts at 0 and one call can only raise it to 1, so with
		// the default limit of 3 the caller gets the original WebOperationException.
		return new AttemptsRepeatingWebAgentDecorator(null).repeatAttempts(operation);
	}
	
	/**
	 * Executes a custom web operation.
	 * @param operation Operation to be executed.
	 * @param maxAttempts Max attempts to repeat the operation.
	 * @param interval Interval between attempts in milliseconds.
	 */
	public static <R> R repeatCustomOperation(WebOperation<R> operation,
			int maxAttempts, long interval) throws WebOperationException, WebAuthorizationException {
		return new AttemptsRepeatingWebAgentDecorator(null, maxAttempts, interval, 
				DEFAULT_MAX_FAILS_IN_ROW).repeatAttempts(operation);
	}
	
	/**
	 * Only WebOperationException is retried; WebAuthorizationException and other exceptions leave
	 * at once, with no retry and no change to mFailsInRow. With the defaults, failures at attempts
	 * 1 to 3 wait 4000, 8000 and 12000 ms, and a fourth failure makes attempt equal 4, so the
	 * exception is thrown.
	 */
	private <R> R repeatAttempts(WebOperation<R> operation) throws WebOperationException, 
			WebAuthorizationException{
		mKeepTrying = true;
		
		int attempt = 0;
		while (true) {
			try {
				mLogger.logAction(TAG, "Trying to perform a request (attempt " + (attempt + 1) + ").");
				R ret = operation.execute();
				
				mLogger.logAction(TAG, "Attempt successful!");
				
				mFailsInRow = 0;
				return ret;	
			} catch (WebOperationException e) {
				attempt++;
				// A stop via stopConnectionIfPossible turns the current failure into the final
				// one, even when attempts remain.
				if (attempt != mMaxAttempts && mKeepTrying) {
					mLogger.logAction(TAG, "Attempt failed. Sleeping for " + 
							(mInterval * attempt) + "ms.");
					// The wait runs under this object's lock so stopConnectionIfPossible can
					// notify it; the lock is released while waiting.
					synchronized (this) {
						try {
							wait(mInterval * attempt);
						} catch (InterruptedException ie) {
							// An interrupt only cuts the wait short; it is logged and the next
							// attempt runs.
							mLogger.logException(TAG, ie);
						}
					}
				} else {
					// Counts this call as one exhausted call; with a limit of 3, the third
					// exhausted call in a row throws the wrapping exception and restarts the count
					// from 0.
					if (++mFailsInRow == mMaxFailsInRow) {
						mFailsInRow = 0;
						mLogger.logAction(TAG, attempt + " attempts to perform the"
								+ " request have failed. " + mMaxFailsInRow + 
								" subsequent request have failed. Throwing exception.");
						throw new WebContinuousOperationFailureException(mMaxFailsInRow + 
							" subsequent web requests have failed", e);
					}
					
					mLogger.logAction(TAG, attempt + " attempts to perform the"
							+ " request have failed. Throwing exception.");
					throw e;
				}
			}
		}
	}
}
