/*
 * Builds a title-less dialog whose body is a form assembled at runtime. setDefaultContentView sets
 * the layout and caches the form container and the vertical buttons; each add or set method then
 * inflates a row and appends it to that container, so rows appear in call order. The layout holds
 * a vertical and a horizontal button set: setButtonsLayoutOrientation shows one set and records
 * the choice, and setPositiveButton and setNegativeButton take their button from the recorded set,
 * so orientation has to be chosen before the buttons are set. setBorderless gives the window a
 * transparent background and a width just under the display width, and back presses go to an
 * optional handler.
 */
package org.aldevan.taro.application;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.List;

import org.aldevan.taro.R;
import org.aldevan.taro.adapters.TaroAdapter;
import org.aldevan.taro.dtos.TaroListViewItemDto;
import org.aldevan.taro.logic.TaroDialogBackPressed;
import org.aldevan.taro.utilities.RobotoFonts;
import org.aldevan.taro.utilities.RobotoFontsUtil;

@Deprecated
public class TaroDialog extends Dialog {

	/**
	 * Label size in sp that addTextField(String) uses.
	 */
	private static final int DEFAULT_TEXT_SIZE_VALUE = 22;

	/**
	 * Margin in dp kept on each side of the window by setBorderless.
	 */
	private static final int TYPED_DIMENSION_VALUE = 10;

	/**
	 * Container that every add method and setCheckBox appends rows to; it stays null until
	 * setDefaultContentView runs, which only the one-argument constructor does for you.
	 */
	private LinearLayout mFieldsLayout;

	/**
	 * Starts as the vertical cancel button and is replaced by the button that setNegativeButton
	 * last used.
	 */
	private Button mNegativeButton;

	/**
	 * Starts as the vertical submit button and is replaced by the button that setPositiveButton
	 * last used.
	 */
	private Button mPositiveButton;

	private ListView mListView;

	/**
	 * When null, back presses fall through to the default Dialog behaviour.
	 */
	private TaroDialogBackPressed mBackPressed;

	/**
	 * Picks which button set the button setters look up; only setButtonsLayoutOrientation changes
	 * it.
	 */
	private int mOrientation = LinearLayout.VERTICAL;

	public TaroDialog(Context context, int customTheme) {
		super(context, customTheme);
		// The feature request has to run before any content view is set, which Android enforces,
		// so it sits here ahead of setDefaultContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	}

	public TaroDialog(Context context) {
		this(context, R.style.DialogTheme);
		// Uses the default layout, so mFieldsLayout and both button fields are filled before the
		// window is sized.
		setDefaultContentView(null);
		setBorderless();
	}

	public final void setDefaultContentView() {
		setDefaultContentView(null);
	}

	/**
	 * Null selects the default layout; a custom layout must use the same ids, or the cached views
	 * are null and later add calls fail.
	 */
	public final void setDefaultContentView(Integer contentViewId) {
		if (contentViewId == null) {
			setContentView(R.layout.taro_dialog_layout);
		} else {
			setContentView(contentViewId);
		}
		mFieldsLayout = (LinearLayout) findViewById(R.id.taroDialogForm);

		mPositiveButton = (Button) findViewById(R.id.taroDialogFormButtonsSubmitButton);

		mNegativeButton = (Button) findViewById(R.id.taroDialogFormButtonsCancelButton);
	}

	/**
	 * Width is derived from the current display width, so it is recomputed after rotation, but
	 * only while the dialog is showing.
	 */
	public void onScreenOrientationChanged() {
		if (isShowing()) {
			setBorderless();
		}
	}

	public EditText addEditTextField(String hint) {
		// The row is inflated without attaching it, so the lookup below searches only the new row,
		// and the row is then added to the form.
		LinearLayout linearLayout = (LinearLayout) getLayoutInflater()
				.inflate(R.layout.taro_edit_text_field, mFieldsLayout, false);
		mFieldsLayout.addView(linearLayout);

		EditText field = (EditText) linearLayout.findViewById(R.id.taroEditText);

		// A non-null hint is set as the field's text rather than as an Android hint, so getText()
		// returns it until the user edits it.
		if (hint != null) {
			field.setText(hint);
		}

		RobotoFontsUtil.setRobotoFont(field, RobotoFonts.ROBOTO_REGULAR);
		return field;
	}

	/**
	 * The label wraps across lines and spans the form width; the size is read in sp, so 22 scales
	 * with the user's font setting.
	 */
	public void addTextField (String label, int sizeTextLabel) {
		LinearLayout linearLayout = (LinearLayout) getLayoutInflater()
				.inflate(R.layout.taro_text_view_field, null);
		TextView textView = (TextView) linearLayout.findViewById(R.id.taroTextView);
		textView.setText(label);
		textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeTextLabel);
		textView.setSingleLine(false);
		android.view.ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		mFieldsLayout.addView(linearLayout,params);

		RobotoFontsUtil.setRobotoFont(textView, RobotoFonts.ROBOTO_REGULAR);
	}

	public void addTextField(String label) {
		addTextField(label, DEFAULT_TEXT_SIZE_VALUE);
	}

	public void addTitleBar(String title, View.OnClickListener backListener) {
		LinearLayout linearLayout = (LinearLayout) getLayoutInflater()
				.inflate(R.layout.taro_title_view_field, null);

		// Without a listener the back-button area keeps the visibility the layout gives it.
		if (backListener != null) {
			linearLayout.findViewById(R.id.titleFieldButtonLayout).setVisibility(View.VISIBLE);
			ImageButton backButton = (ImageButton) linearLayout.findViewById(R.id.titleFieldBackButton);
			backButton.setOnClickListener(backListener);
		}

		TextView textView = (TextView) linearLayout.findViewById(R.id.taroTitleView);
		textView.setText(title);
		textView.setSingleLine(true);
		android.view.ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		mFieldsLayout.addView(linearLayout, params);

		RobotoFontsUtil.setRobotoFont(textView, RobotoFonts.ROBOTO_BOLD);
	}

	public void addTitleBar(String title) {
		addTitleBar(title, null);
	}

	/**
	 * Hides the form and the vertical button set and shows the indeterminate progress area; the
	 * returned message view lets the caller change the progress text.
	 */
	public TextView addLoginProgressBar() {
		findViewById(R.id.taroDialogForm).setVisibility(View.GONE);
		findViewById(R.id.taroDialogFormButtons).setVisibility(View.GONE);

		LinearLayout progressLayout = (LinearLayout) findViewById(R.id.taroDialogLoginProgressLayout);
		ProgressBar progressBar = (ProgressBar) progressLayout
				.findViewById(R.id.taroDialogLoginProgressBar);
		TextView progressMessage = (TextView) progressLayout
				.findViewById(R.id.progressDialogMessage);

		RobotoFontsUtil.setRobotoFont(progressMessage, RobotoFonts.ROBOTO_BOLD);
		progressBar.setIndeterminate(true);
		progressLayout.setVisibility(View.VISIBLE);

		return progressMessage;
	}

	/**
	 * Wraps the items in a TaroAdapter that renders each one with the dialog_list_row layout.
	 */
	public void addListView(List<TaroListViewItemDto> messages, AdapterView.OnItemClickListener listener) {
		TaroAdapter adapter = new TaroAdapter(getContext(), R.layout.dialog_list_row,
				messages);
		addListView(adapter, listener);
	}

	public void addListView(TaroAdapter adapter, AdapterView.OnItemClickListener listener) {
		LinearLayout linearLayout = (LinearLayout) getLayoutInflater()
				.inflate(R.layout.taro_list_view_field, null);

		// mListView keeps only the most recently added list.
		mListView = (ListView) linearLayout.findViewById(R.id.taroListView);
		mListView.setAdapter(adapter);
		android.view.ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
		mFieldsLayout.addView(linearLayout, params);
		mListView.setOnItemClickListener(listener);
	}

	/**
	 * For example, after setButtonsLayoutOrientation(LinearLayout.HORIZONTAL) this labels the
	 * horizontal submit button, and getPositiveButton then returns that button.
	 */
	public void setPositiveButton(String positiveButtonMessage) {
		Button positiveButton;
		if (mOrientation == LinearLayout.VERTICAL) {
			positiveButton = (Button) findViewById(R.id.taroDialogFormButtonsSubmitButton);
		}
		else {
			positiveButton = (Button) findViewById(R.id.taroDialogFormButtonsHorizontalSubmitButton);
		}
		positiveButton.setText(positiveButtonMessage);
		setViewVisible(positiveButton, true);
		RobotoFontsUtil.setRobotoFont(positiveButton, RobotoFonts.ROBOTO_BOLD);
		mPositiveButton = positiveButton;
	}

	/**
	 * Mirrors setPositiveButton for the cancel button in the set chosen by mOrientation.
	 */
	public void setNegativeButton(String negativeButtonMessage) {
		Button negativeButton;
		if (mOrientation == LinearLayout.VERTICAL) {
			negativeButton = (Button) findViewById(R.id.taroDialogFormButtonsCancelButton);
		}
		else {
			negativeButton = (Button) findViewById(R.id.taroDialogFormButtonsHorizontalCancelButton);
		}
		negativeButton.setText(negativeButtonMessage);
		setViewVisible(negativeButton, true);
		RobotoFontsUtil.setRobotoFont(negativeButton, RobotoFonts.ROBOTO_BOLD);
		mNegativeButton = negativeButton;
	}

	/**
	 * Adds a full-width check box row that shows the given label.
	 */
	public void setCheckBox(String label) {
		LinearLayout linearLayout = (LinearLayout) getLayoutInflater()
				.inflate(R.layout.taro_check_box_field, null);
		TextView textView = (TextView) linearLayout.findViewById(R.id.taroCheckBoxLabel);
		textView.setText(label);
		android.view.ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
		mFieldsLayout.addView(linearLayout, params);

		RobotoFontsUtil.setRobotoFont(textView, RobotoFonts.ROBOTO_REGULAR);
	}

	private void setViewVisible (View view, boolean visibility) {
		if (visibility) {
			view.setVisibility(View.VISIBLE);
		} else {
			view.setVisibility(View.GONE);
		}
	}

	public Button getNegativeButton() {
		return mNegativeButton;
	}

	public Button getPositiveButton() {
		return mPositiveButton;
	}

	/**
	 * Width is the display width minus the margin on both sides. For example, on a 1080 px display
	 * at density 3, 10 dp becomes 30 px and the width is 1080 - 60 = 1020 px.
	 */
	public final void setBorderless() {
		getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		int dimensionPixelSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				TYPED_DIMENSION_VALUE, Taro.getInstance().getResources().getDisplayMetrics());
		Display display = getWindow().getWindowManager().getDefaultDisplay();
		int width = display.getWidth();

		WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
		layoutParams.width = width - (dimensionPixelSize * 2);

		getWindow().setAttributes(layoutParams);
	}

	/**
	 * Any value other than HORIZONTAL shows the vertical set, yet the value is stored as given.
	 */
	public void setButtonsLayoutOrientation(int orientation){
		if (orientation == LinearLayout.HORIZONTAL) {
			setViewVisible(findViewById(R.id.taroDialogFormButtons), false);
			setViewVisible(findViewById(R.id.taroDialogFormHorizontalButtons), true);
		}
		else {
			setViewVisible(findViewById(R.id.taroDialogFormButtons), true);
			setViewVisible(findViewById(R.id.taroDialogFormHorizontalButtons), false);
		}
		mOrientation = orientation;
	}

	/**
	 * A non-null handler replaces the default behaviour entirely, so the dialog is not dismissed
	 * unless that handler does it.
	 */
	@Override
	public void onBackPressed() {
		if (mBackPressed == null) {
			super.onBackPressed();
		} else {
			mBackPressed.onBackPressed();
		}
	}

	public void setBackPressed(TaroDialogBackPressed backPressed) {
		mBackPressed = backPressed;
	}
}
