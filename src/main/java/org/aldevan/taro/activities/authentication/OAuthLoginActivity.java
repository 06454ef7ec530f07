/*
 * Shows an OAuth login web page for a community URL and hands the login outcome back to the
 * calling screen. On create, the activity uses either the restored URL or the last one used to log
 * in; with neither, it sends the user to the URL settings screen (request 21), whose returned
 * "url" restarts the page. The retained LoginPageFragment first fetches the authorize page over
 * HTTP, shows it in a WebView, and passes every navigation to the authorization manager. A
 * successful login stores or clears the remembered user name and finishes the activity with result
 * code 1 or 2. A JavaScript bridge registered as "TW" copies the typed user name and the remember
 * checkbox state into the fragment before that happens. Load and login errors show a dialog whose
 * action leads back to URL settings, plus a notification when the activity is paused.
 */
package org.aldevan.taro.activities.authentication;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.Map;

import org.aldevan.taro.R;
import org.aldevan.taro.activities.TaroActivity;
import org.aldevan.taro.activities.fragments.CustomTaroDialogFragment;
import org.aldevan.taro.application.Taro;
import org.aldevan.taro.async.asynctasks.HttpRequestAsyncTask;
import org.aldevan.taro.async.listeners.ActivityGoesToBackgroundListener;
import org.aldevan.taro.auth.OAuth2LoginActivityHandler;
import org.aldevan.taro.model.errors.LoginError;
import org.aldevan.taro.model.errors.ResponseError;
import org.aldevan.taro.model.responses.Response;
import org.aldevan.taro.netServices.authorization.AuthorizationManager;
import org.aldevan.taro.netServices.authorization.OAuth2LoginResult;
import org.aldevan.taro.network.WebUtils;
import org.aldevan.taro.utilities.NotificationHelper;
import org.syterio.taro.commons.application.logs.Logger;
import org.syterio.taro.commons.application.logs.TaroLoggerManager;

/**
 * Owns the community URL and a pending-move flag that survive recreation through the saved state
 * bundle, and reports its paused state to the page-load task so errors can also raise a
 * notification.
 */
public class OAuthLoginActivity extends TaroActivity implements ActivityGoesToBackgroundListener {
    /**
     * The tag for this class.  Used for the logger.
     */
    private static final String TAG = OAuthLoginActivity.class.getSimpleName();

    /**
     * Key for the added {@link android.support.v4.app.Fragment} {@link LoginPageFragment}.
     * Used for its retrieval.
     */
    private static final String LOGIN_PAGE_FRAGMENT_TAG = "LoginPageFragmentTag";

    /**
     * Key for saving and restoring the community url.
     *
     * @see #onSaveInstanceState(android.os.Bundle)
     * @see #onCreate(android.os.Bundle)
     */
    private static final String URL_COMMUNITY_STATE = "UrlCommunityState";

    /**
     * Key for saving and restoring whether a move to the url settings is pending.
     *
     * @see #onSaveInstanceState(android.os.Bundle)
     * @see #onCreate(android.os.Bundle)
     */
    private static final String OAUTH_FLOW_STATE = "OAuthFlowState";

    /**
     * The label that shows the community url.
     */
    private TextView mUrlText;

    /**
     * The community url.
     */
    private String mCommunityUrl;

    /**
     * The indicator that a move to the {@link org.aldevan.taro.activities.authentication.OAuthUrlSettingActivity} should be
     * initiated.
     */
    private boolean mShouldMoveToUrlSettings;

    /**
     * An indicator that this activity is currently paused.
     */
    private boolean mActivityPaused;

    /**
     * The {@link android.support.v4.app.Fragment} object that handles the OAuth flow.
     */
    private LoginPageFragment mLoginPageFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_oauth_login);

        mUrlText = (TextView) findViewById(R.id.urlLabel);
        // A dialog the base activity still reports from before recreation is dismissed here so it
        // does not reappear over the new layout.
        if (getCurrentDialog() != null) {
            getCurrentDialog().dismiss();
        }

        // Restoring first matters: a restored true flag skips every URL lookup below, and onResume
        // then opens the settings screen.
        if (savedInstanceState != null) {
            mCommunityUrl = savedInstanceState.getString(URL_COMMUNITY_STATE);
            mShouldMoveToUrlSettings = savedInstanceState.getBoolean(OAUTH_FLOW_STATE);
        }

        /**
         * If the OAuth flow is going to be moving to the {@link OAuthUrlSettingActivity},
         * there is no need to set 'mCommunityUrl'.
         */
        if (!mShouldMoveToUrlSettings) {
            // Example: first launch with no saved state and no stored URL gives a null URL twice,
            // so the flag becomes true and no fragment is created; with a stored URL the page
            // loads right away.
            if (isCommunityUrlInvalid()) {
                // No community URL restored through onSaveInstanceState(Bundle outState).
                // Attempt to pre-populate with the last community url used to log in.
                mCommunityUrl = Taro.getInstance().getCommunityURL();
                if (isCommunityUrlInvalid()) {
                    // Taro does not know of any previous urls.
                    // Move to OAuthUrlSettingActivity.
                    mShouldMoveToUrlSettings = true;
                } else {
                    // Taro knows about a previously used url.
                    // Bypass OAuthUrlSettingActivity and load the login page.
                    startWebView(false);
                }
            } else {
                // The fragment keeps its instance across configuration changes, so it is looked up
                // by tag and reused rather than created again.
                mUrlText.setText(mCommunityUrl, TextView.BufferType.EDITABLE);
                mLoginPageFragment = (LoginPageFragment) getSupportFragmentManager().findFragmentByTag(LOGIN_PAGE_FRAGMENT_TAG);
            }
        }
    }

    /**
     * Both null and the empty string count as having no usable URL.
     */
    private boolean isCommunityUrlInvalid() {
        return (mCommunityUrl == null || mCommunityUrl.isEmpty());
    }

    @Override
    protected void onResume() {
        super.onResume();
        mActivityPaused = false;
        // The flag stays true until onActivityResult receives a URL, so each resume while it is
        // set starts the settings screen again.
        if (mShouldMoveToUrlSettings) {
            mLogger.logAction(mTag, "Moving to OAuthUrlSettingActivity.");
            moveToUrlSettingActivity(null);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Read through isActivityInBackground by the page-load listener to decide whether a
        // connection error also needs a notification.
        mActivityPaused = true;
    }

    @Override
    public void onBackPressed() {
        // Back does not finish the login screen; it halts any page load and request in flight and
        // returns to URL selection instead.
        if (mLoginPageFragment != null) {
            mLoginPageFragment.stopLoading();
        }

        moveToUrlSettingActivity(null);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saving both values lets a rotated activity keep its URL and still perform a pending move
        // to URL settings.
        outState.putString(URL_COMMUNITY_STATE, mCommunityUrl);        //During any onConfigurationChange
        // (including rotation), ensure that the data is saved for quick retrieval and plug back
        // into the InputText after it's recreated.
        outState.putBoolean(OAUTH_FLOW_STATE, mShouldMoveToUrlSettings);
    }

    @Override
    protected void onActivityResult(final int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Only request 21, the code used by moveToUrlSettingActivity, is handled; a result without
        // an intent changes nothing and leaves the flag as it was.
        switch (requestCode) {
            case 21: {
                if (intent != null) {
                    mCommunityUrl = intent.getExtras().getString("url");
                    mShouldMoveToUrlSettings = false;
                    // Passing true resets the user name and remember choice kept in an existing
                    // fragment, since they belonged to the page of the previous URL.
                    startWebView(true);
                }
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The label is refilled after a configuration change so it matches the URL field.
        mUrlText.setText(mCommunityUrl, TextView.BufferType.EDITABLE);
        hideSoftKeyboard();
    }

    /**
     * On click listener responsible for starting the {@link org.aldevan.taro.activities.authentication.OAuthUrlSettingActivity}.
     */
    public void moveToUrlSettingActivity(View v) {
        // Cache, history and cookies are cleared before URL selection so the next community page
        // starts without the previous session's data.
        if (mLoginPageFragment != null) {
            mLoginPageFragment.clearWebViewData();
        }
        // 80019 is the same id the page-load listener uses when posting its connection error
        // notification.
        clearNotification(80019);
        Intent settingActivityIntent = new Intent(this, OAuthUrlSettingActivity.class);
        startActivityForResult(settingActivityIntent, 21);
    }

    /**
     * Starts the webView and loads it with the given community url.
     */
    private void startWebView(boolean cameFromUrlSettings) {
        // Either creates the fragment with the URL in its arguments, or points an existing one at
        // the new URL and reloads it.
        mUrlText.setText(mCommunityUrl, TextView.BufferType.EDITABLE);
        // A fragment may already exist from an earlier load or a retained instance, so it is
        // reused when found.
        mLoginPageFragment = (LoginPageFragment) mFragmentManager.findFragmentByTag(LOGIN_PAGE_FRAGMENT_TAG);

        if (mLoginPageFragment == null) {
            mLoginPageFragment = LoginPageFragment.addInstance(mCommunityUrl);
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container, mLoginPageFragment, LOGIN_PAGE_FRAGMENT_TAG)
                    .commit();
        } else {
            // Blanking first keeps the old community's page from staying visible while the new
            // request runs.
            mLoginPageFragment.mEngine.loadUrl("about:blank");

            if (cameFromUrlSettings) {
                mLoginPageFragment.mUserNameEnteredByUser = null;
                mLoginPageFragment.mRememberUserNameCheckedByUser = false;
            }
            // The fragment builds its request URL from its own field, so it must be updated before
            // loadWebViewURL.
            mLoginPageFragment.mCommunityUrl = mCommunityUrl;
            mLoginPageFragment.stopLoading();
            mLoginPageFragment.loadWebViewURL();
        }
    }

    @Override
    public boolean isActivityInBackground() {
        // True between onPause and the next onResume.
        return mActivityPaused;
    }

    /**
     * The {@link android.support.v4.app.Fragment} that supports the OAuth login flow.
     */
    @SuppressLint({"SetJavaScriptEnabled"})
    public static class LoginPageFragment extends Fragment {
        /**
         * A pattern that searches for a String containing one instance of error and error_description.
         */
        private static final String SINGLE_ERROR_PATTERN = "error=[^&]+&error_description=[^&]+";

        // Boxed so null can mean the checkbox state was never reported; only a non-null value is
        // saved, and only TRUE makes a login store the user name.
        private Boolean mRememberUserNameCheckedByUser;

        // Read from shared preferences on every create and passed to the page-finished handler
        // with the other values.
        private boolean mRememberUserNamePreviouslyChecked;

        private String mUserNameEnteredByUser;

        private String mUserNamePreviouslyRemembered;

        private String mCommunityUrl;

        private WebView mEngine;

        private HttpRequestAsyncTask mHttpRequestAsyncTask;

        private Logger mLogger;

        private AuthorizationManager mAuthorizationManager;

        // Both helpers are created per instance; since the instance is retained, they also survive
        // rotation.
        public LoginPageFragment() {
            mAuthorizationManager = new AuthorizationManager();
            mLogger = TaroLoggerManager.getLogger();
        }

        // The URL goes into the arguments bundle, which the fragment can read again in onCreate or
        // onCreateView.
        public static LoginPageFragment addInstance(String url) {
            LoginPageFragment loginPageFragment = new LoginPageFragment();
            Bundle args = new Bundle();
            args.putString("url", url);
            loginPageFragment.setArguments(args);
            return loginPageFragment;
        }

        // Stops the page render and cancels the HTTP request task, which loadWebViewURL sets up.
        private void stopLoading() {
            if (mEngine != null) {
                mEngine.stopLoading();
            }
            mHttpRequestAsyncTask.cancel(true);
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // A retained instance keeps its fields across configuration changes, so the values
            // restored below matter only when the fragment is truly recreated.
            setRetainInstance(true);

            // A saved URL takes priority over the one given at creation through the arguments.
            if (savedInstanceState != null && savedInstanceState.containsKey("url")) {
                mCommunityUrl = savedInstanceState.getString("url");
            } else {
                if (getArguments() != null) {
                    mCommunityUrl = getArguments().getString("url");
                }
            }

            // Restored only when saved, keeping null when the user never touched the checkbox.
            if (savedInstanceState != null && savedInstanceState.containsKey("shouldRememberUserName")) {
                mRememberUserNameCheckedByUser = savedInstanceState.getBoolean("shouldRememberUserName", false);
            }

            mRememberUserNamePreviouslyChecked = Taro.getInstance().getTaroSharedPreferences().getBoolean("shouldRememberUserName", false);

            if (savedInstanceState != null && savedInstanceState.containsKey("oAuth2UserName")) {
                mUserNameEnteredByUser = savedInstanceState.getString("oAuth2UserName");
            }

            mUserNamePreviouslyRemembered = Taro.getInstance().getPreferenceString("oAuth2UserName");
        }

        @Override
        public void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);
            outState.putString("url", mCommunityUrl);
            if (mUserNameEnteredByUser != null) {
                outState.putString("oAuth2UserName", mUserNameEnteredByUser);
            }
            if (mRememberUserNameCheckedByUser != null) {
                outState.putBoolean("shouldRememberUserName", mRememberUserNameCheckedByUser);
            }
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // Fallback for an instance whose URL was not set in onCreate.
            if (mCommunityUrl == null) {
                mCommunityUrl = getArguments().getString("url");
            }

            View rootView = inflater.inflate(R.layout.fragment_oauth_login, container, false);
            mEngine = (WebView) rootView.findViewById(R.id.web_engine);
            mEngine.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // Every navigation is passed to the authorization manager; returning true
                    // stops the WebView from loading that URL, so handled redirects never reach
                    // the page.
                    OAuth2LoginResult loginResult = mAuthorizationManager.loginWithOAuth(url, mCommunityUrl);
                    if (loginResult.isLoginAttemptTaken()) {
                        if (loginResult.isLoginSuccessful()) {
                            view.setVisibility(View.GONE);
                            // Null-safe check: an unreported checkbox (null) falls to the else
                            // branch and removes both remembered entries.
                            if (Boolean.TRUE.equals(mRememberUserNameCheckedByUser)) {
                                Taro.getInstance().setPreferenceString("oAuth2UserName", mUserNameEnteredByUser);
                                Taro.getInstance().getSharedPreferenceEditor().putBoolean("shouldRememberUserName", true).commit();
                            } else {
                                Taro.getInstance().removePreferenceEntry("oAuth2UserName");
                                Taro.getInstance().removePreferenceEntry("shouldRememberUserName");
                            }
                            moveToDashboardActivity(loginResult);
                        } else if (loginResult.hasLoginError()) {
                            // The page is hidden, and the dialog offers only the move back to URL
                            // settings for both of its actions.
                            view.setVisibility(View.GONE);

                            OAuthLoginActivity activity = (OAuthLoginActivity) getActivity();
                            activity.buildShowErrorWithCustomActionDialog(Arrays.asList(new ResponseError[]{loginResult.getLoginError().internationalize(activity).toResponseError()}), CustomTaroDialogFragment.Action.GO_TO_URL_SETTINGS, CustomTaroDialogFragment.Action.GO_TO_URL_SETTINGS);
                        }
                    }

                    return loginResult.isLoginAttemptTaken();
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);

                    // Injected after every finished page, so a page reloaded after a failed
                    // attempt gets the click listener again.
                    view.loadUrl(SalesforceLoginPageHelper.saveAllInputsJavascriptEventListener());

                    OAuth2LoginActivityHandler oAuth2LoginActivityHandler = new OAuth2LoginActivityHandler();
                    oAuth2LoginActivityHandler.handleOAuth2LoginPageFinished(view, mUserNameEnteredByUser, mUserNamePreviouslyRemembered, mRememberUserNameCheckedByUser, mRememberUserNamePreviouslyChecked, mCommunityUrl);
                }
            });
            // JavaScript must be on both for the injected listener and for the "TW" bridge it
            // calls.
            mEngine.getSettings().setJavaScriptEnabled(true);               //Enable JavaScript.
            mEngine.getSettings().setSaveFormData(false);
            mEngine.getSettings().setSavePassword(false);                   //Disallow save password, forcing user to re-enter.
            mEngine.getSettings().setAppCacheEnabled(false);                //Disable the application cache.
            // The bridge name must match the "TW." prefix used inside the injected script.
            mEngine.addJavascriptInterface(new TaroWorksJavaScriptInterface(this), SalesforceLoginPageHelper.TW_NAMESPACE);

            loadWebViewURL();

            // Set once per created view, after the first load has been started.
            workaroundForAndroidBugWithKeyboardNotShowingForInputOnWebView(mEngine);

            return rootView;
        }

        /**
         * Loads the community url into the {@link #mEngine}.
         */
        private void loadWebViewURL() {
            // The page is first fetched by the async task rather than loaded straight into the
            // WebView, so HTTP status and body can be inspected for errors.
            final String url = getLoginPageUrl();

            final OAuthLoginActivity activity = (OAuthLoginActivity) getActivity();
            // Clears an earlier error dialog before the progress dialog appears, so a retried load
            // does not stack dialogs.
            activity.dismissNamedDialog("showErrorWithCustomActionDialog");
            activity.buildProgressDialogWithCustomMessage(getResources().getString(R.string.progress_message_loading_page));
            mHttpRequestAsyncTask = new HttpRequestAsyncTask(new HttpRequestAsyncTask.HttpRequestAsyncTaskListener<OAuthLoginActivity>(activity) {
                @Override
                public void onTaskCompleted(Object... results) {
                    LoginError error = null;
                    Response response = (Response) results[0];

                    if (response != null) {
                        // Only a non-200 status is parsed for an error; the body is still rendered
                        // below, and the error dialog then hides the WebView.
                        if (response.basic().getStatusCode() != 200) {
                            try {
                                error = parseForErrors(response.getBody());
                            } catch (UnsupportedEncodingException e) {
                                mLogger.logException(TAG, e);
                                error = LoginError.createUnexpectedError();
                            }
                        }

                        String body = response.getBody();
                        if (body != null && body.length() > 0) {
                            // Giving the request URL as base lets relative links and form posts in
                            // the fetched HTML resolve against the community host.
                            mEngine.loadDataWithBaseURL(url, response.getBody(), "text/html", "UTF-8", url);
                        } else {
                            // An empty body falls back to a direct load of the same URL by the
                            // WebView.
                            mEngine.loadUrl(url);
                        }
                    } else {
                        // A null response means the request did not complete, reported as a
                        // connection error.
                        error = LoginError.createConnectionError();
                    }

                    // mContext is the activity passed to the listener's constructor.
                    mContext.dismiss();

                    if (error != null) {
                        // In the background both a notification and the dialog are raised, so the
                        // user sees the error on return.
                        if (mContext.isActivityInBackground()) {
                            showErrorNotification();
                        }
                        showErrorDialog(error);
                    } else {
                        mEngine.setVisibility(View.VISIBLE);
                    }
                }

                private void showErrorNotification() {
                    Notification notification = NotificationHelper.getNotification(
                            mContext.getString(R.string.notification_connection_error_text));
                    notification.setLatestEventInfo(Taro.getInstance(),
                            mContext.getString(R.string.notification_connection_error),
                            mContext.getString(R.string.notification_connection_error_text),
                            NotificationHelper.getBringToForegroundIntent(mContext.getApplicationContext()));
                    // Id 80019 lets moveToUrlSettingActivity cancel this notification.
                    mNotificationManager.notify(80019, notification);
                }

                private void showErrorDialog(LoginError error) {
                    // Hiding the WebView keeps a partly rendered error page out of sight behind
                    // the dialog.
                    mEngine.setVisibility(View.GONE);

                    OAuthLoginActivity activity = (OAuthLoginActivity) getActivity();
                    activity.buildShowErrorWithCustomActionDialog(Arrays.asList(new ResponseError[]{error.internationalize(activity).toResponseError()}),
                            CustomTaroDialogFragment.Action.GO_TO_URL_SETTINGS,
                            CustomTaroDialogFragment.Action.GO_TO_URL_SETTINGS);
                }
            });

            mHttpRequestAsyncTask.execute(url);
        }

        /**
         * Builds the OAuth authorization page url for the community url.
         *
         * @return The url from which a page can be requested.
         */
        private String getLoginPageUrl() {
            // The community URL is joined as-is, so a trailing slash in it gives a double slash;
            // the token response type sends the result to the custom-scheme redirect caught in
            // shouldOverrideUrlLoading.
            return mCommunityUrl + "/services/oauth2/authorize?response_type=token&client_id=YOUR_OAUTH_CLIENT_ID&redirect_uri=taroworks://authentication/success";
        }

        /**
         * Parses the given 'body' for errors and returns a {@link LoginError}.
         *
         * @param body The body to parse to for errors.
         * @return The {@link LoginError}. {@code null} if there is no error in the given body.
         * @throws UnsupportedEncodingException
         */
        private LoginError parseForErrors(String body) throws UnsupportedEncodingException {
            LoginError error = null;

            try {
                // A decode failure leaves the raw body in place and the check below still runs on
                // it.
                body = URLDecoder.decode(body, "UTF-8");
            } catch (Exception e) {
                // Ignore.
            }

            // matches needs the whole body to fit: for example
            // "error=invalid_client&error_description=bad" gives a LoginError, while the same text
            // followed by any other parameter or HTML returns null.
            if (body != null && body.matches(SINGLE_ERROR_PATTERN)) {
                Map<String, String> loginError = WebUtils.convertFormPayloadToMap(body);
                error = new LoginError(loginError.get("error"), loginError.get("error_description"));
            }

            return error;
        }

        /**
         * Clears the web view data and finishes the activity with a result carrying the
         * "startSyncTask" extra set to true. The result code marks whether the user is new.
         */
        private void moveToDashboardActivity(OAuth2LoginResult loginResult) {
            clearWebViewData();
            // 1 marks an existing user; 2 replaces it when the login result reports a new user.
            int resultCode = 1;

            Intent data = new Intent();
            // The caller receives "startSyncTask" as true with both result codes.
            data.putExtra("startSyncTask", true);
            if (loginResult.isNewUser()){
               resultCode = 2;
            }

            getActivity().setResult(resultCode, data);
            getActivity().finish();
        }

        /**
         * Clears the {@link android.webkit.WebView mEngine}'s cache and history.  Also attempts to clear
         * the cookies related to the community url before any additional calls to the community url
         * are made.
         */
        @SuppressWarnings("deprecation")
        private void clearWebViewData() {
            if (mEngine != null) {
                mEngine.clearCache(true);
                mEngine.clearHistory();
            }
            // Cookie and database clearing runs even when the WebView was never created.
            WebUtils.clearCookiesAndWebViewDatabaseIfUsingOAuth2(getActivity().getApplicationContext());
        }

        // TODO: Remove workaround when Android bug gets fixed.
        private void workaroundForAndroidBugWithKeyboardNotShowingForInputOnWebView(WebView webView) {
            // Focus is taken at setup, and each touch press or release clicks and refocuses the
            // view; returning false lets the WebView still handle the touch itself.
            webView.requestFocus(View.FOCUS_DOWN);
            webView.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                        case MotionEvent.ACTION_UP:
                            v.performClick();
                            if (!v.hasFocus()) {
                                v.requestFocus();
                            }
                            break;
                    }
                    return false;
                }
            });
        }

        private static class SalesforceLoginPageHelper {
            private static final String LOGIN_BUTTON_ID = "Login";

            private static final String REMEMBER_USER_NAME_CHECKBOX_ID = "rememberUn";

            /**
             * The three placeholders are filled with the login button, user name field and
             * checkbox ids; a click on the button sends the field value and checkbox state through
             * the TW bridge.
             */
            private static final String SAVE_ALL_INPUTS_JAVASCRIPT_EVENT_LISTENER_TEMPLATE = "javascript:document.getElementById('%s').addEventListener('click', function() {TW.saveUserName(document.getElementById('%s').value);TW.saveRememberUserNameCheckboxState(document.getElementById('%s').checked) });";

            private static final String TW_NAMESPACE = "TW";

            private static final String USERNAME_INPUT_ID = "username";

            public static String saveAllInputsJavascriptEventListener() {
                // Called from onPageFinished and given to loadUrl as a javascript: URL.
                return String.format(SAVE_ALL_INPUTS_JAVASCRIPT_EVENT_LISTENER_TEMPLATE, LOGIN_BUTTON_ID, USERNAME_INPUT_ID, REMEMBER_USER_NAME_CHECKBOX_ID);
            }
        }

        public static class TaroWorksJavaScriptInterface {
            /**
             * Weak so the bridge object held by the WebView does not keep the fragment alive;
             * get() returns null once the fragment is collected.
             */
            private final WeakReference<LoginPageFragment> mLoginPageFragment;

            public TaroWorksJavaScriptInterface(LoginPageFragment loginpageFragment) {
                mLoginPageFragment = new WeakReference<>(loginpageFragment);
            }

            public void saveUserName(String username) {
                LoginPageFragment loginPageFragment = mLoginPageFragment.get();
                // The page script sends the text "undefined" when the field is missing; that, null
                // and a collected fragment all leave the stored name unchanged.
                if (loginPageFragment != null && username != null && !"undefined".equals(username)) {
                    loginPageFragment.mUserNameEnteredByUser = username;
                }
            }

            public void saveRememberUserNameCheckboxState(boolean shouldRemember) {
                LoginPageFragment loginPageFragment = mLoginPageFragment.get();
                if (loginPageFragment != null) {
                    // Sets the boxed field to a non-null value, which then decides at login
                    // success whether the user name is remembered.
                    loginPageFragment.mRememberUserNameCheckedByUser = shouldRemember;
                }
            }
        }
    }
}
