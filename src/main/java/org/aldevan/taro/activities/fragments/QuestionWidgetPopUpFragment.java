/*
 * Shows one cell of a tabular form question grid in a dialog, where the user can edit it and step
 * to the previous or next cell. The row index, column index, row count and column count live in
 * mTableIndicators. They come from the newInstance arguments or from saved state, the prev/next
 * handlers move them, and setupPopupLayout uses them to build the widget for the current cell from
 * the form controller's questions table. Before moving, refreshing or pausing, the current
 * widget's answer is saved through the hosting FormEntryActivity, which is also told to scroll its
 * table to follow the popup.
 */
package org.aldevan.taro.activities.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Html;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.LinearLayout;

import java.util.HashMap;

import org.aldevan.taro.R;
import org.aldevan.taro.activities.FormEntryActivity;
import org.aldevan.taro.utilities.RobotoFonts;
import org.aldevan.taro.utilities.RobotoFontsUtil;
import org.syterio.taro.commons.application.logs.Logger;
import org.syterio.taro.commons.application.logs.TaroLoggerManager;
import org.javarosa.form.api.FormEntryPrompt;
import org.raltalor.collect.android.application.Collect;
import org.raltalor.collect.android.exception.JavaRosaException;
import org.raltalor.collect.android.widgets.QuestionWidget;
import org.raltalor.collect.android.widgets.StringWidget;
import org.raltalor.collect.android.widgets.WidgetFactory;

/**
 * Pop up window containing an interactive Question Widget
 */
public class QuestionWidgetPopUpFragment extends DialogFragment {
    /**
     * Tag passed to the logger for each caught JavaRosaException.
     */
    private static final String TAG = QuestionWidgetPopUpFragment
            .class.getSimpleName();

    /**
     * Bundle keys, also used as the keys of mTableIndicators.
     */
    private static final String CURRENT_ROW_INDEX = "currentRowIndex";
    private static final String CURRENT_COLUMN_INDEX= "currentColumnIndex";
    private static final String ROW_COUNT = "rowCount";
    private static final String COLUMN_COUNT = "columnCount";

    private LinearLayout mQuestionWidgetLayout;
    private QuestionWidget mQuestionWidget;
    /**
     * Records whether this fragment has shown the soft keyboard. toggleSoftInput flips the
     * keyboard's state, so this flag decides whether a toggle opens or closes it; it is set and
     * cleared in setupPopupLayout and cleared when back is pressed in an editable text answer.
     */
    private boolean mIsKeyboardOpen;
    private Button mPrevButton;
    private Button mNextButton;
    /**
     * The hosting activity, cast in onCreateView, so hosting this popup in any other activity
     * throws ClassCastException there.
     */
    private FormEntryActivity mCallback;
    private Logger mLogger;
    /**
     * Current zero-based position and table size, keyed by the four bundle keys; the prev/next
     * handlers change the position.
     */
    private HashMap<String, Integer> mTableIndicators;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The instance survives configuration changes, so mTableIndicators and mQuestionWidget
        // persist across rotation.
        this.setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
	    Bundle savedInstanceState) {
	// A fresh popup reads its position from the newInstance arguments, and a recreated one reads
	// the position last written by onSaveInstanceState; a missing key reads as 0.
	if (savedInstanceState == null) {
	    savedInstanceState = getArguments();
	}

	mTableIndicators = new HashMap<String, Integer>();
	mTableIndicators.put(CURRENT_ROW_INDEX, savedInstanceState.getInt(CURRENT_ROW_INDEX));
	mTableIndicators.put(CURRENT_COLUMN_INDEX, savedInstanceState.getInt(CURRENT_COLUMN_INDEX));
	mTableIndicators.put(ROW_COUNT, savedInstanceState.getInt(ROW_COUNT));
	mTableIndicators.put(COLUMN_COUNT, savedInstanceState.getInt(COLUMN_COUNT));

	mCallback = (FormEntryActivity) getActivity();

	mLogger = TaroLoggerManager.getLogger();

	View questionWidgetView = inflater.inflate(
		R.layout.question_widget_popup_layout, container, false);

	questionWidgetView.setPadding(10, 10, 10, 10);
	// Requesting a window feature must happen before the dialog's content is set, which happens
	// after onCreateView returns.
	getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

	mQuestionWidgetLayout = (LinearLayout) questionWidgetView
		.findViewById(R.id.widgetLayout);

	mPrevButton = (Button) questionWidgetView
		.findViewById(R.id.questionWidgetPopUpPrevButton);

	mNextButton = (Button) questionWidgetView
		.findViewById(R.id.questionWidgetPopUpNextButton);

	Button okButton = (Button) questionWidgetView
		.findViewById(R.id.questionWidgetPopUpOkButton);
	okButton.setOnClickListener(new View.OnClickListener() {
	    @Override
	    public void onClick(View v) {
		QuestionWidgetPopUpFragment.this.dismiss();
	    }
	});
	RobotoFontsUtil.setRobotoFont(okButton, RobotoFonts.ROBOTO_MEDIUM);

	// If the widget cannot be built, the error is only logged and mQuestionWidget stays null, so
	// onPause and onDismiss skip the widget.
	try {
	    setupPopupLayout();
	} catch (JavaRosaException e) {
	    mLogger.logAction(TAG, e.getMessage());
	}
        return questionWidgetView;
    }

    @Override
    public void onPause() {
	super.onPause();

	// If keyboard is open, close it
	if (mIsKeyboardOpen) {
	    ((InputMethodManager) getActivity().getSystemService(
		    Context.INPUT_METHOD_SERVICE)).toggleSoftInput(
		    InputMethodManager.SHOW_IMPLICIT, 0);
	}

	try // Ensuring that the latest value is saved before moving out
	{
	    if (mQuestionWidget != null)
	    mCallback.saveAnswer(mQuestionWidget.getAnswer(), mQuestionWidget
		    .getPrompt().getIndex(), false);
	} catch (JavaRosaException e) {
	    mLogger.logAction(TAG, e.getMessage());
	}

	// After the save, the activity redraws its table so the grid shows what was typed in the
	// popup, and may then write a save point.
	mCallback.refreshCurrentView();
	mCallback.createSavePointDataIfNeeded();
    }
    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        // The widget is null when building it failed; otherwise the table scrolls to the cell the
        // popup ended on, which after prev/next moves can differ from the one it opened on.
        if (mQuestionWidget != null)
            mCallback.scrollTableToSpecificWidget(mQuestionWidget.getPrompt().getIndex());
        mCallback.markPopupAsInvisible();
    }

    @Override
    public void onDestroyView() {
        // With a retained instance the dialog is torn down with the view on rotation; removing the
        // dismiss listener keeps that teardown from reaching onDismiss, so rotation alone neither
        // scrolls the table nor marks the popup invisible.
        if (getDialog() != null && getRetainInstance())
            getDialog().setOnDismissListener(null);
        super.onDestroyView();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
	// Writes the current position, not the original arguments, so after recreation the popup
	// reopens on the cell the user navigated to.
	outState.putInt(CURRENT_ROW_INDEX, mTableIndicators.get(CURRENT_ROW_INDEX));
	outState.putInt(CURRENT_COLUMN_INDEX, mTableIndicators.get(CURRENT_COLUMN_INDEX));
	outState.putInt(ROW_COUNT, mTableIndicators.get(ROW_COUNT));
	outState.putInt(COLUMN_COUNT, mTableIndicators.get(COLUMN_COUNT));
        super.onSaveInstanceState(outState);
    }

    /**
     * Indices are zero-based; rowCount and columnCount must match the questions table, since
     * setupPopupLayout indexes it directly and uses them to hide the next button.
     */
    public static QuestionWidgetPopUpFragment newInstance(int currentRowIndex, int currentColumnIndex, int rowCount, int columnCount) {
        QuestionWidgetPopUpFragment questionWidgetPopUp = new QuestionWidgetPopUpFragment();

        Bundle bundle = new Bundle();
	bundle.putInt(CURRENT_ROW_INDEX, currentRowIndex);
	bundle.putInt(CURRENT_COLUMN_INDEX, currentColumnIndex);
        bundle.putInt(ROW_COUNT, rowCount);
        bundle.putInt(COLUMN_COUNT, columnCount);
        questionWidgetPopUp.setArguments(bundle);

        return questionWidgetPopUp;
    }

    /**
     * Refresh the populated QuestionWidget with changes in the data model
     */
    public void refreshPopupLayout() {
	// The old widget is removed so setupPopupLayout adds its replacement to an empty layout, and
	// the typed answer is saved before the widget is rebuilt.
	mQuestionWidgetLayout.removeAllViews();
	try {
	    mCallback.saveAnswer(mQuestionWidget.getAnswer(), mQuestionWidget
		    .getPrompt().getIndex(), false);
	    setupPopupLayout();
	} catch (JavaRosaException e) {
	    mLogger.logAction(TAG, e.getMessage());
	}
    }
    public QuestionWidget getQuestionWidget() {
        return mQuestionWidget;
    }

    /**
     * Going back from column 0 wraps to the last column of the previous row and scrolls the table
     * up; otherwise the column drops by one, scrolling left only when the old column was above 1.
     * With 4 columns, (row 2, col 0) becomes (row 1, col 3), and (row 2, col 1) becomes (row 2,
     * col 0) with no horizontal scroll.
     */
    private void onPrevButtonClick() throws JavaRosaException {
	mCallback.createSavePointDataIfNeeded();
	mCallback.saveAnswer(mQuestionWidget.getAnswer(), mQuestionWidget
		.getPrompt().getIndex(), false);
	if (mTableIndicators.get(CURRENT_COLUMN_INDEX) == 0) {
	    mTableIndicators.put(CURRENT_ROW_INDEX, mTableIndicators.get(CURRENT_ROW_INDEX) - 1);
	    mTableIndicators.put(CURRENT_COLUMN_INDEX, mTableIndicators.get(COLUMN_COUNT) - 1);
	    mCallback.scrollTabularView(Movement.UP);
	} else {
	    if (mTableIndicators.get(CURRENT_COLUMN_INDEX) > 1) {
	        mCallback.scrollTabularView(Movement.LEFT);
	    }
	    mTableIndicators.put(CURRENT_COLUMN_INDEX, mTableIndicators.get(CURRENT_COLUMN_INDEX) - 1);
	}
	((ViewGroup) mQuestionWidget.getParent()).removeView(mQuestionWidget);
	setupPopupLayout();
    }

    /**
     * From the last column it wraps to column 0 of the next row and scrolls down; otherwise the
     * column rises by one and the table scrolls right, or back to its horizontal start when the
     * new column is 1. With 4 columns, (row 0, col 3) becomes (row 1, col 0), and (row 0, col 0)
     * becomes (row 0, col 1) with START_X.
     */
    private void onNextButtonClick() throws JavaRosaException {
	mCallback.createSavePointDataIfNeeded();
	mCallback.saveAnswer(mQuestionWidget.getAnswer(), mQuestionWidget.getPrompt().getIndex(), false);
	if (mTableIndicators.get(CURRENT_COLUMN_INDEX) == mTableIndicators.get(COLUMN_COUNT) - 1) {
	    mTableIndicators.put(CURRENT_ROW_INDEX, mTableIndicators.get(CURRENT_ROW_INDEX) + 1);
	    mTableIndicators.put(CURRENT_COLUMN_INDEX, 0);
	    mCallback.scrollTabularView(Movement.DOWN);
	} else {
	    mTableIndicators.put(CURRENT_COLUMN_INDEX, mTableIndicators.get(CURRENT_COLUMN_INDEX) + 1);
	    if (mTableIndicators.get(CURRENT_COLUMN_INDEX) > 1) {
	        mCallback.scrollTabularView(Movement.RIGHT);
	    } else {
	        mCallback.scrollTabularView(Movement.START_X);
	    }
	}
	((ViewGroup) mQuestionWidget.getParent()).removeView(mQuestionWidget);
	setupPopupLayout();
    }

    private void setupPopupLayout() throws JavaRosaException {

	// Each row of the questions table is an array of prompts, one per column, so the cell's prompt
	// is taken by row and then by column; indices outside the table throw.
	mQuestionWidget = WidgetFactory.createWidgetFromPrompt(((FormEntryPrompt[]) Collect
		.getInstance().getFormController().getQuestionsTable().get(mTableIndicators.get(CURRENT_ROW_INDEX)))
		[mTableIndicators.get(CURRENT_COLUMN_INDEX)], getActivity(), false);

	// The offset added to the base reduces to row * columnCount + column, so each cell gets its
	// own id; with 4 columns, row 2 and column 1 give base + 9.
	mQuestionWidget.setId(12345 + mTableIndicators.get(CURRENT_ROW_INDEX) + mTableIndicators.get(CURRENT_COLUMN_INDEX) + mTableIndicators.get(CURRENT_ROW_INDEX) * (mTableIndicators.get(COLUMN_COUNT) - 1));
	mQuestionWidgetLayout.addView(mQuestionWidget);

	mCallback.applyTaroWorksStyleToODKViews(mQuestionWidgetLayout, true);

	setupQuestionText();

	RobotoFontsUtil.setRobotoFont(mPrevButton, RobotoFonts.ROBOTO_MEDIUM);
	RobotoFontsUtil.setRobotoFont(mNextButton, RobotoFonts.ROBOTO_MEDIUM);

	// Prev is hidden only on the first cell, (0, 0).
	if (mTableIndicators.get(CURRENT_ROW_INDEX) == 0 && mTableIndicators.get(CURRENT_COLUMN_INDEX) == 0) {
	    mPrevButton.setVisibility(View.INVISIBLE);
	} else {
	    mPrevButton.setVisibility(View.VISIBLE);
	}
	// Because row + 1 is at most rowCount and column + 1 is at most columnCount, the products
	// match only on the last cell; with 3 rows and 4 columns, next is hidden at (2, 3), where 3 *
	// 4 = 12.
	if ((mTableIndicators.get(CURRENT_ROW_INDEX) + 1) * (mTableIndicators.get(CURRENT_COLUMN_INDEX) + 1) ==
		mTableIndicators.get(ROW_COUNT) * mTableIndicators.get(COLUMN_COUNT)) {
	    mNextButton.setVisibility(View.INVISIBLE);
	} else {
	    mNextButton.setVisibility(View.VISIBLE);
	}

	// Editable text answers get focus with the cursor after the existing text, and the keyboard is
	// shown for them.
	if (mQuestionWidget instanceof StringWidget && !((StringWidget) mQuestionWidget).isReadOnly()) {
	    ((StringWidget) mQuestionWidget).getAnswerEditText().requestFocus();
	    ((StringWidget) mQuestionWidget).getAnswerEditText().setSelection(((StringWidget) mQuestionWidget).
		    getAnswerEditText().getText().length());
	    ((StringWidget) mQuestionWidget).getAnswerEditText().setOnKeyListener(new View.OnKeyListener() {
		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {
		    // Returning false leaves the back press to normal handling; the flag is cleared
		    // because that press closes the keyboard.
		    if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			mIsKeyboardOpen = false;
		    }
		    return false;
		}
	    });
	    // When the keyboard is already open from the previous cell, it is hidden against the new
	    // field's window and toggled with SHOW_FORCED so that it stays open on the new field.
	    if (mIsKeyboardOpen) {
		InputMethodManager imm =  (InputMethodManager) getActivity()
			.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(((StringWidget) mQuestionWidget).
			getAnswerEditText().getWindowToken(), 0);
		imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
	    } else {
		InputMethodManager imm =  (InputMethodManager) getActivity()
			.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
		mIsKeyboardOpen = true;
	    }
	} else {
	    // A non-text or read-only cell toggles closed any keyboard left open by the previous cell.
	    if (mIsKeyboardOpen) {
		InputMethodManager imm =  (InputMethodManager) getActivity()
			.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
		mIsKeyboardOpen = false;
	    }
	}

	// The listeners are set again on each build, and both handlers log a JavaRosaException instead
	// of throwing it.
	mPrevButton.setOnClickListener(new View.OnClickListener() {
	    @Override
	    public void onClick(View v) {
	        try {
		    onPrevButtonClick();
		} catch (JavaRosaException e) {
		    mLogger.logAction(TAG, e.getMessage());
		}
	    }
	});
	mNextButton.setOnClickListener(new View.OnClickListener() {
	    @Override
	    public void onClick(View v) {
		try {
		    onNextButtonClick();
		} catch (JavaRosaException e) {
		    mLogger.logAction(TAG, e.getMessage());
		}
	    }
	});
    }

    /**
     * Only tables of more than one row add the one-based row number to the label, so row index 2
     * gives " (3)"; a required question also gets a superscript asterisk before it, which needs
     * the text parsed as HTML.
     */
    private void setupQuestionText() {
	if (mTableIndicators.get(ROW_COUNT) > 1) {
	    StringBuilder questionText = new StringBuilder(mQuestionWidget.getPrompt().getQuestionText());
	    StringBuilder rowNumber = new StringBuilder();
	    rowNumber.append(" (").append(
		    String.valueOf(mTableIndicators.get(CURRENT_ROW_INDEX) + 1)).append(")");
	    if (mQuestionWidget.getPrompt().isRequired()) {
		mQuestionWidget.mQuestionText.setText(Html.fromHtml(questionText + "<sup>*</sup>" + rowNumber));
	    } else {
		mQuestionWidget.mQuestionText.setText(questionText.append(rowNumber));
	    }
	}
    }

    /**
     * Directions passed to the activity's scrollTabularView: UP and DOWN on row wraps, LEFT and
     * RIGHT within a row, and START_X when moving onto column 1.
     */
    public enum Movement {
        RIGHT,
        LEFT,
        UP,
        DOWN,
        START_X
    }
}
