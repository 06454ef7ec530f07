package org.aldevan.taro.activities.authentication;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.Editable;
import android.text.Selection;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Arrays;

import org.aldevan.taro.R;
import org.aldevan.taro.activities.TaroActivity;
import org.aldevan.taro.activities.fragments.CustomTaroDialogFragment;
import org.aldevan.taro.adapters.listeners.TaroViewOnClickAdapter;
import org.aldevan.taro.application.Taro;
import org.aldevan.taro.async.asynctasks.UrlServerValidatorAsyncTask;
import org.aldevan.taro.async.listeners.ActivityGoesToBackgroundListener;
import org.aldevan.taro.async.listeners.AsyncTaskListener;
import org.aldevan.taro.auth.DemoUrlAndCredsDownloadFragment;
import org.aldevan.taro.auth.OAuth2UrlSettingActivityHandler;
import org.aldevan.taro.bundle.CustomDialogBundle;
import org.aldevan.taro.model.errors.ResponseError;
import org.aldevan.taro.model.responses.Response;
import org.aldevan.taro.utilities.RobotoFonts;
import org.aldevan.taro.utilities.RobotoFontsUtil;
import org.aldevan.taro.validators.URLValidator;

public class OAuthUrlSettingActivity extends TaroActivity {


    /**
     * Tag string to attach and retrieve {@link org.aldevan.taro.activities.authentication.OAuthUrlSettingActivity.OnHttpResponseReceived} fragment.
     */
    private static final String ON_HTTP_RESPONSE_RECEIVED_FRAGMENT_TAG = "onHttpResponseReceivedFragmentTag";
    /**
     * The demo download fragment is added under this tag and found again by it, so a recreated
     * activity reuses it instead of adding a second one.
     */
    private static final String TAG_DEMO_URL_DOWNLOAD_FRAGMENT = "demo_url_download_fragment";
    
    /**
     * onPause sets this to true and onResume sets it to false;
     * OnHttpResponseReceived.isActivityInBackground reads it.
     */
    private boolean mActivityPaused;
    
    private Button mContinueButton;
    
    /**
     * The url entered by the user, cleaned up for validation.
     */
    private String mUrl;
    private EditText mUrlField;
    private DemoUrlAndCredsDownloadFragment mDemoUrlAndCredsDownloadFragment;

    /**
     * The part of the url after the https:// prefix, which is the only part the user edits.
     */
    private String mUserInput = "\n.force.com/taroworks";
    
    /**
     * Used to track the {@link org.aldevan.taro.async.asynctasks.UrlServerValidatorAsyncTask} which validates the server.
     */
    private OnHttpResponseReceived mOnHttpResponseReceived;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // mUrl is restored here, so onPause and handleResponse still have the last cleaned URL
        // after the activity is recreated.
        if (savedInstanceState != null) {
            mUrl = savedInstanceState.getString("url");
        }
        setContentView(R.layout.oauth_url_setting);


        // This is null unless an earlier instance started a server check; the found fragment is
        // retained, so the task still reports to it.
        mOnHttpResponseReceived = (OnHttpResponseReceived) mFragmentManager.findFragmentByTag(ON_HTTP_RESPONSE_RECEIVED_FRAGMENT_TAG);


            // Any dialog that getCurrentDialog returns is closed on every create, including one
            // restored from a previous instance.
            if (getCurrentDialog() != null) {
                getCurrentDialog().dismiss();
            }

        mUrlField = (EditText) findViewById(R.id.oAuthLoginUrl);


        // In developer mode the field can be edited freely, and onContinueCallback does not
        // require https.
        if(!Taro.getInstance().isDeveloperModeEnabled()) {

            customizeUrlField();
        }

        mContinueButton = (Button) findViewById(R.id.continueButton);
        mContinueButton.setOnClickListener(new TaroViewOnClickAdapter() {
            @Override
            public void onOneClick(View v) {
                onContinueCallback();
            }
        });

        // Set the version label of the application.
        String versionInfo = String.format(getString(R.string.login_version_code),
                Taro.getInstance().getAppVersionName());
        TextView taroVersionLabel = (TextView) findViewById(R.id.loginTaroVersionLabel);
        taroVersionLabel.setText(versionInfo);
        // RobotoFonts

        RobotoFontsUtil.setRobotoFont(findViewById(R.id.setUpDeviceLabel), RobotoFonts.ROBOTO_BOLD);
        RobotoFontsUtil.setRobotoFont(findViewById(R.id.continueButton), RobotoFonts.ROBOTO_BOLD);
        RobotoFontsUtil.setRobotoFont(findViewById(R.id.productSyteRioLabel), RobotoFonts.ROBOTO_REGULAR);


        FragmentManager fragmentManager = getSupportFragmentManager();
        // The fragment is looked up first and added only if it is missing, so rotation does not
        // stack duplicate download fragments.
        mDemoUrlAndCredsDownloadFragment = (DemoUrlAndCredsDownloadFragment) fragmentManager.findFragmentByTag(TAG_DEMO_URL_DOWNLOAD_FRAGMENT);
        if (mDemoUrlAndCredsDownloadFragment == null) {
            mDemoUrlAndCredsDownloadFragment = new DemoUrlAndCredsDownloadFragment();
            fragmentManager.beginTransaction().add(mDemoUrlAndCredsDownloadFragment, TAG_DEMO_URL_DOWNLOAD_FRAGMENT).commit();
        }

        new OAuth2UrlSettingActivityHandler().handleOAuth2UrlSettingActivityOnCreate(mUrlField);



    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // This is read back in onCreate under the same "url" key.
        outState.putString("url", mUrl);
    }

    /**
     * super is not called, so this screen is not finished; a home intent is sent instead.
     */
    @Override
    public void onBackPressed() {
        // Pressing 'back' on the activity should bring up the home screen as opposed to exiting the log in page.
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        // NEW_TASK is set because the home screen starts in its own task, not on top of this one.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    @Override
    protected void onPause() {
        super.onPause();
        mActivityPaused = true;
        // mUrl is non-null only after Continue was pressed or after a restore. The raw field text
        // is saved, not the cleaned mUrl.
        if (mUrl != null) {
            // Save the user entered url in a convenient prompt so that it's available the next time this view is loaded.
            Taro.getInstance().setUrlPrompt(mUrlField.getText().toString());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        mActivityPaused = false;
    }

    /**
     * The old fragment is removed and a new one is added under the same tag, in two separate
     * commits, which starts the demo download again.
     */
    public void redownloadDemoCreds() {
       FragmentManager fragmentManager = getSupportFragmentManager();
        fragmentManager.beginTransaction().remove(mDemoUrlAndCredsDownloadFragment).commit();
        mDemoUrlAndCredsDownloadFragment = new DemoUrlAndCredsDownloadFragment();
        fragmentManager.beginTransaction().add(mDemoUrlAndCredsDownloadFragment, TAG_DEMO_URL_DOWNLOAD_FRAGMENT).commit();
    }

    public void onContinueCallback() {

        mUrl = mUrlField.getText().toString();

        /** Perform Url Validation */
        mUrl = URLValidator.removeNewLineChar(mUrl);
        mUrl = URLValidator.trimTrailingSpaces(mUrl);
        mUrl = URLValidator.trimLastSlash(mUrl);

        // mUrl has now gone through the three URLValidator clean-up steps, in order, before it is
        // validated.
        URLValidator.URLValidationResult serverValidationResult = URLValidator.validateServerURL(mUrl);

        if (serverValidationResult.isURLValid()) {

            URLValidator.URLValidationResult secureValidationResult = URLValidator.validateSecureProtocol(mUrl);

            // https is enforced only outside developer mode; the server check runs only when both
            // local checks pass.
            if(!Taro.getInstance().isDeveloperModeEnabled() && !secureValidationResult.isURLValid()) {
                buildSecurityProtocolRequiredDialog();
            } else {
                // The raw field text is saved as the prompt here, the same as onPause saves it.
                Taro.getInstance().setUrlPrompt(mUrlField.getText().toString());
                buildProgressDialogWithCustomMessage(getResources().getString(R.string.progress_message_checking_url));
                // A new listener fragment is made for each check and passed as both listener
                // arguments. The task gets the URL from the validation result, not mUrl.
                mOnHttpResponseReceived = new OnHttpResponseReceived();
                new UrlServerValidatorAsyncTask(mOnHttpResponseReceived, mOnHttpResponseReceived).execute(serverValidationResult.getUrl());
                // The fragment is added under its tag so that onCreate in a recreated activity can
                // find it again.
                mFragmentManager.beginTransaction().add(mOnHttpResponseReceived, ON_HTTP_RESPONSE_RECEIVED_FRAGMENT_TAG).commit();
            }
        } else {
            // When the URL fails local validation, the same connection-failed dialog is shown as
            // for a failed server reply.
            buildServerConnectionFailedCustomDialog(mUrl);
        }
    }

    private void buildSecurityProtocolRequiredDialog() {

        String dialogMessage = getString(R.string.error_description_https_required);

        CustomDialogBundle.Builder customDialogBuilder = new CustomDialogBundle.Builder();
        // The dialog has one right-hand Continue button, which only dismisses it.
        customDialogBuilder.setTitleText(getString(R.string.error_title_bar)).
                setMessageText(dialogMessage).
                setLeftButtonVisible(false).
                setRightButtonVisible(true).
                setRightButtonText(getString(R.string.button_continue)).
                setRightButtonAction(CustomTaroDialogFragment.Action.DISMISS);

        CustomDialogBundle customDialogBundle = customDialogBuilder.build();
        buildCustomDialog(customDialogBundle);
    }

    /**
     * Keeps the https:// prefix fixed in the url field and lets the user edit only the part after it.
     */
    private void customizeUrlField() {

        // The text and spans are set before the watcher is attached, so setting the first text
        // does not run afterTextChanged.
        setUrlFieldText();

        setFlashingCursorPosition();
        mUrlField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {

                if(!s.toString().startsWith("https://")) {

                    mUrlField.setText("https://" + mUserInput);
                    Selection.setSelection(mUrlField.getText(), "https://".length());

                } else {
                    // The prefix is grayed, and the suffix is remembered so a broken prefix can be
                    // restored with it.
                    s.setSpan(new ForegroundColorSpan(Color.GRAY), 0, "https://".length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                    mUserInput = s.toString().substring("https://".length());
                }

                if (s.length() > "https://".length()) {
                    s.setSpan(new ForegroundColorSpan(Color.BLACK), "https://".length(), s.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                }

            }
        });


    }

    private void setUrlFieldText() {

        String urlPrompt = Taro.getInstance().getServerURLPrompt();

        if(urlPrompt == null || urlPrompt.isEmpty() || !urlPrompt.startsWith("https://")) {
            mUrlField.setText("https://" + mUserInput);
        } else {

            mUrlField.setText(urlPrompt);
            // A stored prompt reaching this branch always starts with the 8-character prefix.
            mUserInput = urlPrompt.substring("https://".length());
        }

        // The gray span is set here because the watcher that normally sets it is not attached yet.
        mUrlField.getEditableText().setSpan(new ForegroundColorSpan(Color.GRAY), 0, "https://".length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);

    }

    private void setFlashingCursorPosition() {


        // When no newline is found, the cursor goes at the end of the text.
        int pos = mUrlField.getText().length(); // Default position;

        int endIndex = mUrlField.getText().toString().indexOf('\n');

        if (endIndex > 0) {
            pos = endIndex;
        }

        Selection.setSelection(mUrlField.getText(), pos);

    }

    /**
     * Called when the {@link org.aldevan.taro.async.asynctasks.UrlServerValidatorAsyncTask} finishes.
     */
    public void handleResponse(Response response) {
        // dismiss() runs before any of the three outcomes.
        dismiss();
        // On status 200 the cleaned mUrl is sent back under "url" with result code 22, and the
        // activity finishes.
        if (response.basic().getStatusCode() == 200) {
                Intent intent = new Intent();
                intent.putExtra("url" , mUrl);
                setResult(22, intent);
                finish();
        } else if (response.hasErrors()) {
            buildErrorHandlerTaroPlatformCustomDialog(Arrays.asList(new ResponseError[]{response.getResponseError()}),
                    CustomTaroDialogFragment.Action.URL_CHECK_TRY_AGAIN,
                    CustomTaroDialogFragment.Action.DISMISS);
        } else {
            buildServerConnectionFailedCustomDialog(mUrl);
        }
    }
    public void setCommunityUrl(String url) {
        mUrlField.setText(url);
    }

    /**
     * A headless fragment that connects the async task to the activity across recreation. It is
     * static and has a public no-argument constructor, as Fragment requires.
     */
    public static class OnHttpResponseReceived extends Fragment implements ActivityGoesToBackgroundListener, AsyncTaskListener {
        public OnHttpResponseReceived() {
        }
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Retaining the instance keeps the task's listener alive across configuration changes;
            // getActivity then returns the new activity.
            setRetainInstance(true);
        }
        @Override
        public void onTaskCompleted(Object... onTaskCompletedArgs) {
            // If no activity is attached when the task finishes, the result is dropped.
            if (getActivity() != null) {
                ((OAuthUrlSettingActivity) getActivity()).handleResponse((Response) onTaskCompletedArgs[0]);
            }
        }
        @Override
        public boolean isActivityInBackground() {
            // With no activity attached, the screen is treated as being in the background.
            boolean isInBackground = true;
            if (getActivity() != null) {
                isInBackground = ((OAuthUrlSettingActivity) getActivity()).mActivityPaused;
            }
            return isInBackground;
        }
    }
}
