/*
 * Shows a configurable dialog whose content, buttons and click behaviour all come from a
 * serialized CustomDialogBundle passed in through newInstance. onCreate reads the bundle and picks
 * a theme, and onCreateView inflates one of two layouts and finds the two buttons.
 * buildCustomDialog then appends title, progress, message, input, list and error rows to the form
 * layout in a fixed order. Button clicks, list item clicks and the back key are mapped from Action
 * values to calls on the hosting activity, which is cast to the activity type each action expects.
 * The instance is retained across configuration changes, so fields such as the message view
 * outlive a single view hierarchy, and the window is resized to the screen width minus fixed
 * margins on creation and on each configuration change.
 */
package org.aldevan.taro.activities.fragments;

import android.content.DialogInterface;
import android.content.DialogInterface.OnKeyListener;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TreeMap;

import org.aldevan.taro.R;
import org.aldevan.taro.activities.BackgroundServiceActivity;
import org.aldevan.taro.activities.DashboardActivity;
import org.aldevan.taro.activities.JobListActivity;
import org.aldevan.taro.activities.LogoutActivity;
import org.aldevan.taro.activities.ReDownloadJobsActivity;
import org.aldevan.taro.activities.SavedJobsActivity;
import org.aldevan.taro.activities.SettingsActivity;
import org.aldevan.taro.activities.TaroActivity;
import org.aldevan.taro.activities.TaskListActivity;
import org.aldevan.taro.activities.ViewDataTaskActivity;
import org.aldevan.taro.activities.ViewImageActivity;
import org.aldevan.taro.activities.ViewResourceActivity;
import org.aldevan.taro.activities.authentication.OAuthLoginActivity;
import org.aldevan.taro.activities.authentication.OAuthUrlSettingActivity;
import org.aldevan.taro.adapters.TaroAdapter;
import org.aldevan.taro.adapters.listeners.TaroViewOnClickAdapter;
import org.aldevan.taro.application.Taro;
import org.aldevan.taro.bundle.CustomDialogBundle;
import org.aldevan.taro.bundle.CustomErrorDialogBundle;
import org.aldevan.taro.dtos.TaroListViewItemDto;
import org.aldevan.taro.exceptions.DialogAlreadyExistException;
import org.aldevan.taro.logic.errors.ErrorMessageResolver;
import org.aldevan.taro.logic.errors.ResponseErrorDisplayLogic;
import org.aldevan.taro.logic.errors.ResponseErrorHandler;
import org.aldevan.taro.model.errors.Error;
import org.aldevan.taro.model.errors.ResponseError;
import org.aldevan.taro.utilities.ErrorHelper;
import org.aldevan.taro.utilities.RobotoFonts;
import org.aldevan.taro.utilities.RobotoFontsUtil;
import org.aldevan.taro.utilities.StringUtils;
import org.syterio.taro.commons.application.logs.TaroLoggerManager;

/**
 * CustomTaroDialogFragment is a generic dialog fragment that allows display
 * general custom messages
 */
public class CustomTaroDialogFragment extends DialogFragment {

	/**
	 * Predefined button actions Actions:
	 * <p/>
	 * - DISMISS - Dismiss dialog
	 * <p/>
	 * - FINISH - Dismiss dialog and finish activity
	 * <p/>
	 * - GO_TO_DASHBOARD - Continue to dashboard
	 * <p/>
	 * - RUN_LOGOUT_TASK - Runs logout task
	 * <p/>
	 * - DELETE_JOB - Deletes job
	 * <p/>
	 * - STOP_SYNC - Stops synchronization process
	 * 
	 * - SYNC_NOW - Starts sync process
	 * 
	 * - SYNC_LATER - Closes the job and syncs later
	 * 
	 * - DISCARD_FROM_DRILL_DOWN_MISSING_REQUIRED_RECORD - Discards changes on
	 * job when there is required child record missing
	 * 
	 * - SAVE_FROM_VIEW_DATA - Save data and leave Activity
	 * 
	 * - DISCARD_FROM_VIEW_DATA - Discard data and leave Activity
	 * 
	 * - SAVE_FROM_VIEW_RESOURCE - Save data and leave Activity
	 * 
	 * - DISCARD_FROM_VIEW_RESOURCE - Discard data and leave Activity
	 * 
	 * - OPEN_JOB - Opens the selected job
	 * 
	 * - SYNC_NOW_FROM_DASHBOARD - Starts sync process
	 * 
	 * - GO_TO_LOCATION_PROVIDERS_SETTINGS - Redirects to Location Providers
	 * Settings
	 * 
	 * - DISCARD_GEO_LOCATION_TRACKING - Discards location tracking process
	 * 
	 * - GO_TO_URL_SETTINGS - Redirects URL settings activity
	 * 
	 * - PERFORM_LOGIN_PROCESS - Performs login process
	 * 
	 * - URL_CHECK_TRY_AGAIN - Tries to check URL again
	 * 
	 * - LOGOUT_TRY_AGAIN - Tries logout process again
	 * 
	 * - REDOWNLOAD_JOBS_TRY_AGAIN - Tries to redownload jobs again
	 * 
	 * - CANCEL_LOGOUT_SYNC - Cancels logout sync process for logout activity
	 * 
	 * - LOGOUT_SYNC_COMPLETED - Closes logout dialog and goes to dashboard
	 * 
	 * - DOWNLOAD_APPLICATION_UPDATE - Download new app version
	 * 
	 * - REDOWNLOAD_DEMO_CREDS - Performs redownloading demo credentials
	 * 
	 * - ERROR_RETRY - Dismisses dialog and hands the retry to the response
	 * error handler
	 * 
	 * - DELETE_SYNCED_JOBS - Deletes synced jobs from device
	 */
	public enum Action {
		/**
		 * These values are read only by resolveButtonListener, resolveListListener and
		 * resolveOnKeyListener. OPEN_JOB is acted on only for list item clicks, every other value
		 * only by buttons, and just seven of them by the back key. An action given to a listener
		 * that has no case for it does nothing.
		 */
		DISMISS, FINISH, GO_TO_DASHBOARD, RUN_LOGOUT_TASK, DELETE_JOB, OPEN_JOB, STOP_SYNC, DISCARD_FROM_DRILL_DOWN_MISSING_REQUIRED_RECORD, SAVE_FROM_VIEW_DATA, SYNC_LATER, DISCARD_FROM_VIEW_DATA, SAVE_FROM_VIEW_RESOURCE, DISCARD_FROM_VIEW_RESOURCE,
		SYNC_NOW, SYNC_NOW_FROM_DASHBOARD, GO_TO_LOCATION_PROVIDERS_SETTINGS, DISCARD_GEO_LOCATION_TRACKING, GO_TO_URL_SETTINGS, PERFORM_LOGIN_PROCESS, URL_CHECK_TRY_AGAIN, LOGOUT_TRY_AGAIN, ERROR_RETRY, REDOWNLOAD_JOBS_TRY_AGAIN, CANCEL_LOGOUT_SYNC, LOGOUT_SYNC_COMPLETED,
		SAVE_FROM_VIEW_IMAGE, DISCARD_FROM_VIEW_IMAGE, DOWNLOAD_APPLICATION_UPDATE, REDOWNLOAD_DEMO_CREDS, DELETE_SYNCED_JOBS
	}

	// creates a new fragment instance
	public static CustomTaroDialogFragment newInstance(CustomDialogBundle customDialogBundle) {
		// Always build through this factory, because onCreate reads the bundle back from the
		// arguments and a fragment created any other way has none.
		CustomTaroDialogFragment fragment = new CustomTaroDialogFragment();

		// Supply the dialog bundle as an argument.
		Bundle args = new Bundle();
		// The key must match the one read in onCreate. Keeping the bundle in the arguments lets it
		// be restored when the framework re-creates the fragment.
		args.putSerializable("customDialogBundle", customDialogBundle);
		fragment.setArguments(args);

		return fragment;
	}

	// persistent data hold objects
	private CustomDialogBundle mCustomDialogBundle;
	/**
	 * Copied from the bundle in onCreate. The value 22 selects the progress theme and the dark
	 * progress layout, and 11 selects the non-scrolling layout.
	 */
	protected int mDialogID;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// getArguments() is null for a fragment not built by newInstance, so this line would then
		// throw NullPointerException.
		mCustomDialogBundle = (CustomDialogBundle) getArguments().getSerializable("customDialogBundle");
		mDialogID = mCustomDialogBundle.getDialogId();

		// Dialog id 22 is the only one given the progress theme; buildCustomDialog later switches
		// the same id to the dark progress views.
		if (mDialogID == 22) {
			// progress dialog uses its own theme
			setStyle(DialogFragment.STYLE_NO_TITLE, R.style.ProgressDialogTheme);
		} else {
			setStyle(DialogFragment.STYLE_NO_TITLE, R.style.DialogTheme);
		}
		// Keeps this instance, with its bundle and view fields, across activity re-creation. That
		// is why onDestroyView clears the dismiss message and why buildCustomDialog can reuse an
		// earlier message view.
		setRetainInstance(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// Stored first because dialogLayoutMatcher and every add method inflate through it.
		this.mInflater = inflater;

		View dialogLayout = dialogLayoutMatcher();

		// Every add method appends to this form layout, so it must be found before
		// buildCustomDialog runs.
		mFieldsLayout = (LinearLayout) dialogLayout.findViewById(R.id.taroDialogForm);
		// Both buttons are looked up before buildCustomDialog, which then sets their text,
		// listeners and visibility.
		setRightButton(dialogLayout);
		setLeftButton(dialogLayout);

		// Only a TaroActivity host is told about this dialog; other hosts are not.
		if (getActivity() instanceof TaroActivity) {
			((TaroActivity) getActivity()).setCurrentDialog(this);
		}

		buildCustomDialog(dialogLayout);
		return dialogLayout;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// getDialog() is null when the fragment is not shown as a dialog, and setBorderless would
		// then fail on the missing window.
		if (isDialogAvailable()) {
			setBorderless();
		}

		// Logs creation under the fragment tag, matching the message written in dismiss.
		TaroLoggerManager.getLogger().logAction(this.getClass().getSimpleName(), this.getTag() + " has been created.");
	}

	@Override
	public void onDestroyView() {
		// onCreate always sets retention, so in practice this depends only on a dialog existing
		// when the view is torn down.
		if (getDialog() != null && getRetainInstance()) {
			// Keeps the retained dialog from sending its dismiss message
			// when the view is destroyed.
			getDialog().setDismissMessage(null);
		}

		super.onDestroyView();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// Recomputes the width after rotation, because setBorderless derives it from the current
		// display width.
		if (isDialogAvailable()) {
			setBorderless();
		}
	}

	@Override
	public void dismiss() {
		// The log line is written after the dismissal is requested. It therefore records every
		// call to this method, including the calls made by the action listeners.
		super.dismiss();

		TaroLoggerManager.getLogger().logAction(this.getClass().getSimpleName(), this.getTag() + " has been dismissed.");
	}

	@Override
	public void show(FragmentManager manager, String tag) {
		// A fragment already registered under the same tag blocks a second dialog instead of
		// stacking two copies. Callers must pick a unique tag or handle
		// DialogAlreadyExistException.
		Fragment oldFragment = manager.findFragmentByTag(tag);

		if (oldFragment != null) {
			throw new DialogAlreadyExistException(tag + " already exists!");
		}

		// Adds the fragment directly, allowing state loss
		manager.beginTransaction().add(this, tag).commitAllowingStateLoss();
	}

	/*************************
	 * Gui building methods
	 ***************************/

	// layout inflater object
	protected LayoutInflater mInflater;

	// layout objects
	protected LinearLayout mFieldsLayout;
	/**
	 * Holds the last edit field added. When both edit message options are set, this ends up as the
	 * no-keyboard field.
	 */
	protected EditText mEditText;
	/**
	 * Because the instance is retained, mTextView survives re-creation of the view, and
	 * buildCustomDialog reads its old text to rebuild the message.
	 */
	protected TextView mTextView, mTitleTextView;

	/**
	 * Returns null when the bundle asked for no edit field.
	 */
	public EditText getEditTextField() {
		return mEditText;
	}

	public TextView getTextView() {
		return mTextView;
	}

	private View dialogLayoutMatcher() {
		View dialogLayout;
		// Dialog id 11 gets the plain layout. All other ids, including 22, get the scrolling
		// layout. Both layouts must contain the form, button and progress views looked up later.
		if (mDialogID == 11) {
			dialogLayout = mInflater.inflate(R.layout.taro_fragment_dialog_layout, null, false);
		} else {
			dialogLayout = mInflater.inflate(R.layout.taro_fragment_dialog_scroll_layout, null, false);
		}
		return dialogLayout;
	}

	private void buildCustomDialog(View dialogLayout) {

		// Rows are appended to the form in this order: title, progress bar, message, edit fields,
		// list, then errors. Moving a block changes where its row appears.
		if (mCustomDialogBundle.getTitleText() != null) {
			mTitleTextView = addTitleBar(mCustomDialogBundle.getTitleText());
		}

		if (mCustomDialogBundle.isProgressBar()) {
			addProgressBar();
		}

		// On a retained instance the previous message view still exists. Its current text,
		// possibly changed by the host through getTextView, replaces the bundle text in the new
		// view.
		if (getTextView() != null) {
			mTextView = addTextField(getTextView().getText().toString(), mCustomDialogBundle.isHtmlFormatMessageText());
		} else if (mCustomDialogBundle.getMessageText() != null) {
			mTextView = addTextField(mCustomDialogBundle.getMessageText(), mCustomDialogBundle.isHtmlFormatMessageText());
		}

		// When the bundle says not cancelable, the back key and outside touches no longer cancel
		// the dialog.
		setCancelable(mCustomDialogBundle.isCancelable());

		// For id 22 the form and buttons are hidden and mTextView is repointed at the progress
		// message. Any message view built above stays hidden inside the form.
		if (mCustomDialogBundle.getDialogId() == 22) {
			mTextView = addDarkProgressBar(dialogLayout);
			mTextView.setText(mCustomDialogBundle.getMessageText());
		}

		// Setting text also makes the button visible, but the visibility flag applied a few lines
		// below has the final say.
		if (mCustomDialogBundle.getLeftButtonText() != null) {
			setLeftButton(mCustomDialogBundle.getLeftButtonText());

		}

		// Without an action the button gets no click listener here, so tapping it does nothing.
		if (mCustomDialogBundle.getLeftButtonAction() != null) {
			getLeftButton().setOnClickListener(resolveButtonListener(mCustomDialogBundle.getLeftButtonAction()));
		}

		// Example: a bundle with left text set but isLeftButtonVisible false leaves the button
		// GONE, even though setLeftButton has shown it.
		int leftButtonVisibility = mCustomDialogBundle.isLeftButtonVisible() ? View.VISIBLE : View.GONE;

		getLeftButton().setVisibility(leftButtonVisibility);

		if (mCustomDialogBundle.getRightButtonText() != null) {
			setRightButton(mCustomDialogBundle.getRightButtonText());
		}

		if (mCustomDialogBundle.getRightButtonAction() != null) {
			getRightButton().setOnClickListener(resolveButtonListener(mCustomDialogBundle.getRightButtonAction()));
		}

		int rightButtonVisibility = mCustomDialogBundle.isRightButtonVisible() ? View.VISIBLE : View.GONE;

		getRightButton().setVisibility(rightButtonVisibility);

		if (mCustomDialogBundle.getOnBackKeyAction() != null) {
			// The dialog exists by the time onCreateView runs, so its key listener can be set
			// here. With no back action, the default back behaviour stays in place.
			getDialog().setOnKeyListener(resolveOnKeyListener(mCustomDialogBundle.getOnBackKeyAction()));
		}

		if (mCustomDialogBundle.getEditTextMessage() != null) {
			mEditText = addEditTextField(mCustomDialogBundle.getEditTextMessage());
		}

		// This adds a second field if the plain edit message is also set. The soft keyboard stays
		// hidden when the dialog opens.
		if (mCustomDialogBundle.getEditTextMessageNoKeyboard() != null) {
			mEditText = addEditTextField(mCustomDialogBundle.getEditTextMessageNoKeyboard());
			if (getDialog().getWindow() != null) {
				getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
			}
		}

		// A list is added only when both content and action are given; content alone shows
		// nothing.
		if (mCustomDialogBundle.getListContent() != null && mCustomDialogBundle.getListAction() != null) {
			addListView(mCustomDialogBundle.getListContent(), resolveListListener(mCustomDialogBundle.getListAction()));
		}

		// Error bundles add one row per distinct error after every other row.
		if (mCustomDialogBundle instanceof CustomErrorDialogBundle) {

			if (((CustomErrorDialogBundle) mCustomDialogBundle).getResponseErrors() != null) {
				handleResponseErrorList(((CustomErrorDialogBundle) mCustomDialogBundle).getResponseErrors());
			}
		}

	}

	private OnClickListener resolveButtonListener(final Action action) {
		// Each branch casts the host activity to the type its action belongs to. An action must
		// only be used from that activity, or the cast throws ClassCastException.
		return new TaroViewOnClickAdapter() {

			@Override
			public void onOneClick(View view) {
				switch (action) {
				case DISMISS:
					dismiss();
					break;
				case FINISH:
					dismiss();
					getActivity().finish();
					break;
				// FLAG_ACTIVITY_CLEAR_TOP closes the activities above an existing dashboard in the
				// task instead of starting another copy on top of them.
				case GO_TO_DASHBOARD:
					dismiss();

					Intent i = new Intent(Taro.getInstance(), DashboardActivity.class);
					i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(i);

					break;
				// This case and several below do not call dismiss, so the dialog stays shown
				// unless the called method closes it.
				case RUN_LOGOUT_TASK:
					((SettingsActivity) getActivity()).runLogoutTask();
					break;
				case DELETE_JOB:
					((TaskListActivity) getActivity()).onDeleteJobClick();
					break;
				case STOP_SYNC:
					((BackgroundServiceActivity) getActivity()).cancelSync();
					break;
				case DISCARD_FROM_DRILL_DOWN_MISSING_REQUIRED_RECORD:
					((TaskListActivity) getActivity()).onQuitJobClickWhenRequiredRecordIsMissing();
					break;
				case SAVE_FROM_VIEW_DATA:
					((ViewDataTaskActivity) getActivity()).onSaveJobClick();
					break;
				case DISCARD_FROM_VIEW_DATA:
					((ViewDataTaskActivity) getActivity()).onDiscardJobClick();
					break;
				case SAVE_FROM_VIEW_RESOURCE:
					((ViewResourceActivity) getActivity()).onSaveJobClick();
					break;
				case DISCARD_FROM_VIEW_RESOURCE:
					((ViewResourceActivity) getActivity()).onDiscardJobClick();
					break;
				case SAVE_FROM_VIEW_IMAGE:
					((ViewImageActivity) getActivity()).onSaveJobClick();
					break;
				case DISCARD_FROM_VIEW_IMAGE:
					((ViewImageActivity) getActivity()).onDiscardJobClick();
					break;
				case SYNC_NOW:
					((TaskListActivity) getActivity()).onSyncNowCallback(null);
					break;
				case SYNC_NOW_FROM_DASHBOARD:
					((DashboardActivity) getActivity()).onSyncCallback(null);
					break;
				case SYNC_LATER:
					((TaskListActivity) getActivity()).onCloseAndSyncLaterCallback(null);
					break;
				case GO_TO_LOCATION_PROVIDERS_SETTINGS:
					((DashboardActivity) getActivity()).goToLocationProvidersSettings();
					break;
				// The tracking is discarded before the dialog is dismissed. Every other case that
				// dismisses does so first.
				case DISCARD_GEO_LOCATION_TRACKING:
					((DashboardActivity) getActivity()).discardGeoLocationTracking();
					dismiss();
					break;
				case GO_TO_URL_SETTINGS:
					dismiss();
					((OAuthLoginActivity) getActivity()).moveToUrlSettingActivity(null);
					break;
				case PERFORM_LOGIN_PROCESS:
					dismiss();
					((BackgroundServiceActivity) getActivity()).performLoginProcess();
					break;
				case URL_CHECK_TRY_AGAIN:
					dismiss();
					((OAuthUrlSettingActivity) getActivity()).onContinueCallback();
					break;
				case LOGOUT_TRY_AGAIN:
					dismiss();
					((LogoutActivity) getActivity()).runLogoutTask();
					break;
				case REDOWNLOAD_JOBS_TRY_AGAIN:
					dismiss();
					((ReDownloadJobsActivity) getActivity()).onContinueCallback(null);
					break;
				case CANCEL_LOGOUT_SYNC:
					((BackgroundServiceActivity) getActivity()).cancelSync();
					break;
				case LOGOUT_SYNC_COMPLETED:
					((LogoutActivity) getActivity()).dismissLogoutDialogAndGoToDashboard();
					break;
				case DOWNLOAD_APPLICATION_UPDATE:
					dismiss();
					((BackgroundServiceActivity) getActivity()).startDownloadAppTask(mCustomDialogBundle.getUrl());
					break;
				case REDOWNLOAD_DEMO_CREDS:
					dismiss();
					((OAuthUrlSettingActivity) getActivity()).redownloadDemoCreds();
					break;
				case ERROR_RETRY:
					dismiss();
					// The retry goes to the shared response error handler with whatever activity
					// hosts the dialog, so this action needs no specific host type.
					ResponseErrorHandler.onRetryButtonClick(getActivity());
					break;
				case DELETE_SYNCED_JOBS:
					dismiss();
					((SavedJobsActivity) getActivity()).onDeleteSyncedJobsConfirm();
					break;
				// OPEN_JOB reaches here and does nothing; only resolveListListener acts on it.
				default:
					break;
				}
			}
		};
	}

	private OnItemClickListener resolveListListener(final Action action) {
		return new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				// Only OPEN_JOB does anything. The clicked row position is passed to the host,
				// which must be a JobListActivity.
				if (action.equals(Action.OPEN_JOB)) {
					((JobListActivity) getActivity()).onJobOpenDialogClick(position);
				}
			}
		};
	}

	private OnKeyListener resolveOnKeyListener(final Action action) {
		return new OnKeyListener() {

			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				// Acts only when the back key is released, so one press runs the action once
				// instead of on both down and up.
				if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
					switch (action) {
					case FINISH:
						dismiss();
						getActivity().finish();
						break;
					case DISMISS:
						dismiss();
						break;
					case STOP_SYNC:
						((BackgroundServiceActivity) getActivity()).cancelSync();
						break;
					case GO_TO_URL_SETTINGS:
						dismiss();
						((OAuthLoginActivity) getActivity()).moveToUrlSettingActivity(null);
						break;
					case PERFORM_LOGIN_PROCESS:
						dismiss();
						((BackgroundServiceActivity) getActivity()).performLoginProcess();
						break;
					case CANCEL_LOGOUT_SYNC:
						((BackgroundServiceActivity) getActivity()).cancelSync();
						break;
					case LOGOUT_SYNC_COMPLETED:
						((LogoutActivity) getActivity()).dismissLogoutDialogAndGoToDashboard();
						break;
					default:
						break;
					}

				}
				// Returns true for every key, acted on or not. The dialog's own back handling
				// therefore never runs while this listener is set, even for actions with no case
				// here.
				return true;
			}
		};
	}

	private Map<Error, Set<String>> generateErrorsWithRelatedJobActivities(Set<Error> errorsSet, List<ResponseError> listOfResponseError) {

		// The TreeMap orders error rows by Error's natural order, so Error must be comparable.
		// Templates that compare equal collapse into one row holding the last related set.
		Map<Error, Set<String>> errorsWithRelatedJobActivities = new TreeMap<Error, Set<String>>();

		// A null set yields an empty map, and no error rows are shown.
		if (errorsSet != null) {
			for (Error error : errorsSet) {

				// Related job activity names are looked up for this code across the full,
				// undeduplicated response list.
				Set<String> relatedJobActivitiesSet = ErrorHelper.getRelatedJobActivitiesForErrorCode(error.getErrorCodeAsInteger(), listOfResponseError);

				errorsWithRelatedJobActivities.put(Error.templateForError(error), relatedJobActivitiesSet);
			}
		}

		return errorsWithRelatedJobActivities;
	}

	/**
	 * Margin in density-independent pixels that setBorderless keeps on each side of the dialog.
	 */
	private static final int TYPED_DIMENSION_VALUE = 10;

	private void handleResponseErrorList(List<ResponseError> listOfResponseErrors) {
		// filter out duplicate error codes from the list of response errors

		Set<Error> errorsSet = ResponseErrorDisplayLogic.convertResponseErrorsListToErrorsSet(listOfResponseErrors);

		// Each entry pairs an error with its related job activities, and both are used to build
		// that error's row.
		Map<Error, Set<String>> errorsWithRelatedJobActivities = generateErrorsWithRelatedJobActivities(errorsSet, listOfResponseErrors);

		for (Entry<Error, Set<String>> entry : errorsWithRelatedJobActivities.entrySet()) {
			constructErrorTextField(entry);
		}

	}

	private void constructErrorTextField(Entry<org.aldevan.taro.model.errors.Error, Set<String>> entry) {
		// The code row shows the localized label, a space and the error code. The message is
		// resolved from the whole entry, including its related job activities.
		addError(getString(R.string.error_code_label) + " " + entry.getKey().getErrorCode(), ErrorMessageResolver.getErrorMessage(getActivity(), entry));
	}

	private EditText addEditTextField(String editTextMessage) {
		// The field is inflated with no parent, so its XML root layout attributes are dropped and
		// the form applies default params when it is added.
		LinearLayout emailLayout = (LinearLayout) mInflater.inflate(R.layout.taro_edit_text_field, null);

		EditText emailEditText = (EditText) emailLayout.findViewById(R.id.taroEditText);

		// A null message leaves the field empty.
		if (editTextMessage != null) {
			emailEditText.setText(editTextMessage);
		}

		RobotoFontsUtil.setRobotoFont(emailEditText, RobotoFonts.ROBOTO_REGULAR);

		mFieldsLayout.addView(emailLayout);

		return emailEditText;
	}

	private TextView addTextField(String textMessage, boolean isHtmlMessageText) {
		LinearLayout messageLayout = (LinearLayout) mInflater.inflate(R.layout.taro_text_view_field, null);

		TextView messageTextView = (TextView) messageLayout.findViewById(R.id.taroTextView);

		// HTML messages are parsed into spans and LinkMovementMethod makes their links tappable;
		// plain messages are shown as given.
		if (isHtmlMessageText) {
			messageTextView.setText(Html.fromHtml(textMessage));
			messageTextView.setMovementMethod(LinkMovementMethod.getInstance());
		} else {
			messageTextView.setText(textMessage);
		}
		// Lets long messages wrap onto several lines.
		messageTextView.setSingleLine(false);

		mFieldsLayout.addView(messageLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

		RobotoFontsUtil.setRobotoFont(messageTextView, RobotoFonts.ROBOTO_REGULAR);

		return messageTextView;
	}

	private ViewGroup mTitleBarViewGroup;

	/**
	 * Reached here only through the one-argument overload with a null listener. The back-button
	 * branch is skipped and the title row gets no click listener.
	 */
	private TextView addTitleBar(String textMessage, View.OnClickListener buttonListener) {
		LinearLayout titleLayout = (LinearLayout) mInflater.inflate(R.layout.taro_title_view_field, null);

		if (buttonListener != null) {
			mTitleBarViewGroup = (ViewGroup) titleLayout.findViewById(R.id.titleFieldButtonLayout);
			mTitleBarViewGroup.setVisibility(View.GONE);
			ImageButton backButton = (ImageButton) titleLayout.findViewById(R.id.titleFieldBackButton);
			backButton.setOnClickListener(buttonListener);
		}

		TextView titleTextView = (TextView) titleLayout.findViewById(R.id.taroTitleView);

		titleTextView.setText(textMessage);
		// Titles are held to one line.
		titleTextView.setSingleLine(true);

		titleLayout.setOnClickListener(buttonListener);

		mFieldsLayout.addView(titleLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		RobotoFontsUtil.setRobotoFont(titleTextView, RobotoFonts.ROBOTO_BOLD);

		return titleTextView;
	}

	private TextView addTitleBar(String textMessage) {
		return addTitleBar(textMessage, null);
	}

	private TextView addDarkProgressBar(View dialogLayout) {
		// Reuses views already in the dialog layout instead of inflating new ones. The form and
		// button rows are hidden so only the spinner and its message show.
		dialogLayout.findViewById(R.id.taroDialogForm).setVisibility(View.GONE);
		dialogLayout.findViewById(R.id.taroDialogFormButtons).setVisibility(View.GONE);

		LinearLayout progressBarLayout = (LinearLayout) dialogLayout.findViewById(R.id.taroDialogLoginProgressLayout);
		ProgressBar progressBar = (ProgressBar) progressBarLayout.findViewById(R.id.taroDialogLoginProgressBar);

		TextView loginMessageTextView = (TextView) progressBarLayout.findViewById(R.id.progressDialogMessage);

		RobotoFontsUtil.setRobotoFont(loginMessageTextView, RobotoFonts.ROBOTO_BOLD);

		// Indeterminate because no progress amount is ever reported to it.
		progressBar.setIndeterminate(true);
		progressBarLayout.setVisibility(View.VISIBLE);
		return loginMessageTextView;
	}

	private void addProgressBar() {

		// This progress row sits inside the form, unlike the dark progress views used for id 22.
		RelativeLayout progressLayout = (RelativeLayout) mInflater.inflate(R.layout.taro_dialog_progress_bar, null);

		mFieldsLayout.addView(progressLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

	}

	// list view objects
	private ListView mListView;

	/**
	 * Wraps the items in a TaroAdapter with the dialog row layout before adding the list.
	 */
	private void addListView(List<TaroListViewItemDto> objectList, OnItemClickListener onItemClickListener) {
		TaroAdapter lvAdapter = new TaroAdapter(getActivity(), R.layout.dialog_list_row, objectList);
		addListView(lvAdapter, onItemClickListener);
	}

	private void addListView(TaroAdapter taroAdapter, OnItemClickListener onItemClickListener) {
		LinearLayout listViewLayout = (LinearLayout) mInflater.inflate(R.layout.taro_list_view_field, null);

		mListView = (ListView) listViewLayout.findViewById(R.id.taroListView);

		mListView.setAdapter(taroAdapter);

		mFieldsLayout.addView(listViewLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

		mListView.setOnItemClickListener(onItemClickListener);

	}

	// dialog buttons layout objects
	private Button mLeftButton, mRightButton;

	/**
	 * Needs mLeftButton from setLeftButton(View), which onCreateView runs before
	 * buildCustomDialog; otherwise this throws NullPointerException.
	 */
	private void setLeftButton(String buttonText) {
		mLeftButton.setText(buttonText);
		setViewVisible(mLeftButton, true);

		RobotoFontsUtil.setRobotoFont(mLeftButton, RobotoFonts.ROBOTO_BOLD);

	}

	private void setRightButton(String buttonText) {
		mRightButton.setText(buttonText);
		setViewVisible(mRightButton, true);

		RobotoFontsUtil.setRobotoFont(mRightButton, RobotoFonts.ROBOTO_BOLD);

	}

	private void setViewVisible(View view, boolean isVisible) {
		if (isVisible) {
			view.setVisibility(View.VISIBLE);
		} else {
			view.setVisibility(View.GONE);
		}
	}

	/**
	 * Public, unlike getLeftButton, so code outside this class can reach the right button.
	 */
	public Button getRightButton() {
		return mRightButton;
	}

	/**
	 * Only looks up the button, and must run before the text setter of the same name.
	 */
	private void setRightButton(View dialogLayout) {
		mRightButton = (Button) dialogLayout.findViewById(R.id.taroDialogFormButtonsSubmitButton);
	}

	private Button getLeftButton() {
		return mLeftButton;

	}

	/**
	 * Only looks up the button, and must run before the text setter of the same name.
	 */
	private void setLeftButton(View dialogLayout) {
		mLeftButton = (Button) dialogLayout.findViewById(R.id.taroDialogFormButtonsCancelButton);
	}

	/**
	 * Method that sets dialog with no border.
	 */
	private void setBorderless() {
		// A transparent window background removes the default dialog frame.
		getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

		// Example: at a density of 2.0 the 10 dip margin is 20 px, so on a 1080 px wide display
		// the dialog is 1080 - 2 * 20 = 1040 px wide.
		int marginWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, TYPED_DIMENSION_VALUE, Taro.getInstance().getResources()
				.getDisplayMetrics());
		Display display = getDialog().getWindow().getWindowManager().getDefaultDisplay();
		// The display width in pixels follows the current orientation, which is why
		// onConfigurationChanged calls this method again.
		int width = display.getWidth();
		WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
		params.width = (width - (marginWidth * 2));
		getDialog().getWindow().setAttributes(params);
	}

	// error textviews
	private void addError(String errorCode, String errorMessageTranslation) {

		LinearLayout errorLayout = (LinearLayout) mInflater.inflate(R.layout.taro_error_layout, null);

		TextView errorCodeTextView = (TextView) errorLayout.findViewById(R.id.errorCode);
		errorCodeTextView.setText(errorCode);
		errorCodeTextView.setSingleLine(true);

		TextView errorMessageTextView = (TextView) errorLayout.findViewById(R.id.errorMessage);
		errorMessageTextView.setText(errorMessageTranslation);
		errorMessageTextView.setSingleLine(false);

		// Only messages with an HTML link tag are parsed as HTML with tappable links; all others
		// are set as plain text.
		if (StringUtils.containsHtmlLinkTag(errorMessageTranslation)) {
			errorMessageTextView.setText(Html.fromHtml(errorMessageTranslation));
			errorMessageTextView.setMovementMethod(LinkMovementMethod.getInstance());
		} else {
			errorMessageTextView.setText(errorMessageTranslation);
		}

		// add error field to layout
		mFieldsLayout.addView(errorLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

		RobotoFontsUtil.setRobotoFont(errorCodeTextView, RobotoFonts.ROBOTO_REGULAR);
		RobotoFontsUtil.setRobotoFont(errorMessageTextView, RobotoFonts.ROBOTO_REGULAR);

	}

	/**
	 * False when the fragment is not shown as a dialog, or when its dialog has already been torn
	 * down.
	 */
	private boolean isDialogAvailable() {
		return getDialog() != null;
	}
}
