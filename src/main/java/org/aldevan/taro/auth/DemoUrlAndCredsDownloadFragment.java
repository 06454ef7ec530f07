/*
 * Retained fragment that fetches a three-line text file in the background, holding a community
 * URL, a demo user name and a demo password. On success the URL goes to the hosting activity and
 * the user name and password are saved on the Taro instance. Because the instance is retained, the
 * AsyncTask and any fetched values outlive activity recreation. onAttach and onDetach swap the
 * activity reference, and onActivityCreated either starts the task or applies a result that
 * arrived while no activity was attached.
 */
package org.aldevan.taro.auth;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;

import java.net.URL;

import org.aldevan.taro.R;
import org.aldevan.taro.activities.authentication.OAuthUrlSettingActivity;
import org.aldevan.taro.activities.fragments.CustomTaroDialogFragment;
import org.aldevan.taro.application.Taro;
import org.aldevan.taro.bundle.CustomDialogBundle;
import org.aldevan.taro.model.responses.Response;
import org.aldevan.taro.network.SimpleWebAgent;
import org.aldevan.taro.network.WebAgent;
import org.aldevan.taro.network.WebUtils;
import org.syterio.taro.commons.application.logs.Logger;
import org.syterio.taro.commons.application.logs.TaroLoggerManager;
import org.syterio.taro.commons.exception.TaroUnforeseenException;

public class DemoUrlAndCredsDownloadFragment extends Fragment {
	
	private static final String TAG = DemoUrlAndCredsDownloadFragment.class.getSimpleName();
	private Logger mLogger = TaroLoggerManager.getLogger();
	/**
	 * Null between onDetach and the next onAttach; the task callbacks check it before touching the
	 * UI.
	 */
	private OAuthUrlSettingActivity mOAuthUrlSettingActivity;
	private DemoUrlDownloader mDemoUrlAndCredsDownloader;
	private WebAgent mWebAgent = new SimpleWebAgent();
	private String[] mUrlAndCreds;
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The cast throws ClassCastException if the host is any other activity.
		mOAuthUrlSettingActivity = (OAuthUrlSettingActivity)activity; 
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// FINISHED means the task ended while detached, so onPostExecute skipped the UI; the
		// progress dialog is dismissed and the kept result applied here. PENDING means first
		// creation, so the task is started. RUNNING needs nothing, as onPostExecute will finish
		// the job.
		if (mDemoUrlAndCredsDownloader != null && mDemoUrlAndCredsDownloader.getStatus() == AsyncTask.Status.FINISHED) {
			mOAuthUrlSettingActivity.dismiss();
			saveDemoUrlAndCreds();
		} else if (mDemoUrlAndCredsDownloader != null && mDemoUrlAndCredsDownloader.getStatus() == AsyncTask.Status.PENDING) {
			mDemoUrlAndCredsDownloader.execute();
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		mOAuthUrlSettingActivity = null;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// With the instance retained, onCreate runs once per fragment, so the task and result are
		// not reset on rotation.
		setRetainInstance(true);
		mUrlAndCreds = null;
		mDemoUrlAndCredsDownloader = new DemoUrlDownloader();
	}
	
	private void saveDemoUrlAndCreds() {
		// Set only after a successful download: index 0 is the URL, 1 the user name, 2 the
		// password.
		if (mUrlAndCreds != null) {
			mOAuthUrlSettingActivity.setCommunityUrl(mUrlAndCreds[0]);
			Taro.getInstance().saveDemoUser(mUrlAndCreds[1]);
			Taro.getInstance().saveDemoPass(mUrlAndCreds[2]);
		}
	}
	
	private void buildReDownloadingFileWithURLDialog() {
		CustomDialogBundle.Builder customDialogBuilder = new CustomDialogBundle.Builder(22, "progressDialog");
		customDialogBuilder.setMessageText(mOAuthUrlSettingActivity.getString(R.string.download_file_with_url_dialog_message)).setProgressBar(true);
		CustomDialogBundle customDialogBundle = customDialogBuilder.build();
		mOAuthUrlSettingActivity.buildCustomDialog(customDialogBundle);
	}
	
	private void buildUnableToRetrieveDemoCredsDialog() {
		CustomDialogBundle.Builder customDialogBuilder = new CustomDialogBundle.Builder();
		// The dialog cannot be cancelled; its only button triggers a new download attempt.
		customDialogBuilder.setTitleText(mOAuthUrlSettingActivity.getString(R.string.connection_failed_title)).setMessageText(mOAuthUrlSettingActivity.getString(R.string.unable_to_retrieve_demo_creds_message))
			.setLeftButtonText(mOAuthUrlSettingActivity.getString(R.string.try_again)).setLeftButtonVisible(true).setLeftButtonAction(CustomTaroDialogFragment.Action.REDOWNLOAD_DEMO_CREDS).setCancelable(false);
		CustomDialogBundle customDialogBundle = customDialogBuilder.build();
		mOAuthUrlSettingActivity.buildCustomDialog(customDialogBundle);
	}
	
	private class DemoUrlDownloader extends AsyncTask<Void, Void, String[]> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (mOAuthUrlSettingActivity != null) {
				buildReDownloadingFileWithURLDialog();
			}
		}
		
		@Override
		protected String[] doInBackground(Void... params) {
			String[] urlAndCreds = null;
			try {
				// The file location can be overridden by the taro.demo.credentials.url system
				// property.
				String urlAndCredsFileUrlString = System.getProperty("taro.demo.credentials.url", "https://files.example/demo/creds.txt");
				Response<String> result = mWebAgent.sendGetRequest(new URL(urlAndCredsFileUrlString), WebUtils.getEmptyHeaders(), String.class);
				if (result.basic().success()) {
					String resultBody = result.get();
					// Example: body a\nb\nc with separator \n gives three parts. A trailing
					// newline adds nothing, since split drops trailing empty strings. If the
					// response is not a success, the result stays null.
					urlAndCreds =  resultBody.split(System.getProperty("line.separator"));
					if(urlAndCreds.length != 3) {
						// The exception is caught below, where urlAndCreds is reset so that the
						// wrong-length array is not returned.
						throw new TaroUnforeseenException("Wrong response received from " + urlAndCredsFileUrlString);
					}
				}
			} catch (Exception e) {
				// Any failure, whether a bad URL, a network error or the wrong line count, yields
				// null.
				urlAndCreds = null;
				mLogger.logAction(TAG, "There was a problem when downloading demo url and credentials: " + Log.getStackTraceString(e));
			}
			return urlAndCreds;
		}

		@Override
		protected void onPostExecute(String... urlAndCreds) {
			// A null result leaves any earlier stored values in place.
			if (urlAndCreds != null) {
				mUrlAndCreds = urlAndCreds;
			}
			if (mOAuthUrlSettingActivity != null) {
				mOAuthUrlSettingActivity.dismiss();
				// On failure the error dialog is shown, and saveDemoUrlAndCreds then applies only
				// values from an earlier success, if any.
				if (urlAndCreds == null) {
					buildUnableToRetrieveDemoCredsDialog();
				}
				saveDemoUrlAndCreds();
				
			}
		}
	}

}
