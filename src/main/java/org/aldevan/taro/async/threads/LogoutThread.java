/*
 * Runs a logout as a chain of background operations: an app update check, a wait for geolocation,
 * an upload, and last the logout request. All of them share the inherited mErrors list. The update
 * check and the logout step add to it, and canLogout reads it to decide whether the logout request
 * is sent at all. When errors remain, the logout step is skipped but the chain still runs to its
 * end.
 */
package org.aldevan.taro.async.threads;

import android.os.Handler;

import com.google.common.collect.Iterables;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.aldevan.taro.dao.JobAndTaskActivitiesDao;
import org.aldevan.taro.exceptions.TaroUnexpectedException;
import org.aldevan.taro.exceptions.WebAuthorizationException;
import org.aldevan.taro.exceptions.WebOperationException;
import org.aldevan.taro.model.errors.ResponseError;
import org.aldevan.taro.model.responses.AppUpdateCheckResponse;
import org.aldevan.taro.model.responses.Response;
import org.aldevan.taro.netServices.authorization.AuthRequestResult;
import org.aldevan.taro.netServices.authorization.AuthorizationManager;

public class LogoutThread extends AbstractSyncThread {

	/**
	 * Result of the last logout request; stays null when the logout step was skipped.
	 */
	private AuthRequestResult mAuthResponse;

	public LogoutThread(Thread.UncaughtExceptionHandler uncaughtExceptionHandler, Handler handler) {
		super(uncaughtExceptionHandler, handler);
		initOperationList();
	}

	private void initOperationList() {
		/* Initialize list of operations */
		List<OperationCallback> operations = new ArrayList<OperationCallback>();
		operations.add(buildAppUpdateCheckOperation());
		operations.add(buildWaitForGeoLocationOperation());
		operations.add(buildUploadOperation());
		operations.add(buildLogoutOperation());
		setOperationList(operations);
	}

	private OperationCallback buildLogoutOperation() {
		return new OperationCallback() {

			@Override
			public boolean operate() {
				if (canLogout()) {
					// Code 109 is sent and cancelling is disabled before the network logout
					// starts.
					sendMessage(109);
					mLogger.logAction(mTag, "Performing logout Action");
					sendDisableCancelProcessMessage();
					mAuthResponse = new AuthorizationManager().logout();
					// A null result adds nothing; a failed one adds its authorization response
					// error to mErrors.
					if(mAuthResponse != null && !mAuthResponse.isSuccess()) {
						mErrors.add(mAuthResponse.getAuthorizationResponse().getResponseError());
					}
				}
				return true;
			}

			@Override
			public void interrupt() {
				/* There is nothing to do */
			}
		};
	}

	@Override
	protected final OperationCallback buildAppUpdateCheckOperation() {
		return new OperationCallback() {

			@Override
			public boolean operate() {
				sendMessage(101);
				try {
					Response<AppUpdateCheckResponse> appUpdateResponse = mAppUpdateNetService.checkForUpdate();
					if (appUpdateResponse.hasErrors()) {
						mErrors.add(appUpdateResponse.getResponseError());
						// The connection is aborted only when the recorded errors block logout.
						// canLogout may first drop an ignorable error with code 10018.
						if(!canLogout()) {
							interrupt();
						}
					} else {
						if (appUpdateResponse.get().isApplicationAvailable()) {
							handleAppUpdateRequiredBeforeSync(appUpdateResponse.get());
						}
					}
				} catch (WebOperationException e) {
					mErrors.add(new TaroUnexpectedException(e).getResponseError());
					interrupt();
				} catch (WebAuthorizationException e) {
					handleAuthenticationFailure();
				}
				// Returns true on every path, so the chain goes on even after an error or an
				// authorization failure.
				return true;
			}

			@Override
			public void interrupt() {
				/* Abort any connection attempt */
				mAppUpdateNetService.stopCurrentConnectionAttempt();
			}
		};
	}

	/**
	 * Example: mErrors holds only a 10018 error and no jobs wait for upload, so that error is
	 * removed and the result is true. If another error is also present, it stays and the result is
	 * false. If any job is still not uploaded, the result is false and the 10018 error is kept.
	 */
	private boolean canLogout() {
		boolean result = mErrors.isEmpty();
		if (!result) {
			ResponseError responseError = lookForError10018();
			if (responseError != null) {
				JobAndTaskActivitiesDao jobAndTaskActivitiesDao = new JobAndTaskActivitiesDao();
				result = jobAndTaskActivitiesDao.getAllNotUploadedJobs().size() == 0;
				if (result) {
					// Removing the error here means a later call sees only the remaining errors, so
					// repeated checks in the same run agree.
					Iterables.removeAll(mErrors, Collections.singletonList(responseError));
					result = mErrors.isEmpty();
				}
			}
		}
		return result;
	}

	private ResponseError lookForError10018() {
		return lookForErrorByErrorCode(Integer.toString(10018));
	}

}
