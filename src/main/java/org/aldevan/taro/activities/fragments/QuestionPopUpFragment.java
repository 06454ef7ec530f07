/*
 * Shows a floating dialog with a question's text and optional supporting text, closed by an OK
 * button. The text comes from the fragment arguments the first time and from the saved state after
 * recreation; both bundles use the same keys, and onSaveInstanceState writes the current values
 * back. The instance is retained, and onDestroyView detaches the dismiss listener of the retained
 * dialog.
 */
package org.aldevan.taro.activities.fragments;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Html;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import org.aldevan.taro.R;
import org.aldevan.taro.utilities.RobotoFonts;
import org.aldevan.taro.utilities.RobotoFontsUtil;

/**
 * A class to show a pop-up dialog with particular text.
 */
/*
 * A DialogFragment container. Shows a dialog (floating window) on top of the
 * current UI.
 */
public class QuestionPopUpFragment extends DialogFragment {
	
	/**
	 * These keys are used both in the arguments bundle and in the saved state bundle, so either
	 * can be read the same way.
	 */
	private static final String QUESTION_TEXT = "QuestionText"; 
	private static final String QUESTION_SUPPORTING_TEXT = "QuestionSupportingText";
	private String mQuestionText;
	private String mQuestionSupportingText;

	/*
	 * Factory constructor
	 */
	public static QuestionPopUpFragment newInstance(String questionText, String questionSupportingText) {
		QuestionPopUpFragment questionPopUp = new QuestionPopUpFragment();
		Bundle bundle = new Bundle();
		
		bundle.putString(QUESTION_TEXT, questionText);
		bundle.putString(QUESTION_SUPPORTING_TEXT, questionSupportingText);
		questionPopUp.setArguments(bundle);
		
		return questionPopUp;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRetainInstance(true);
	}

	/*
	 * (non-Javadoc)
	 * @see android.support.v4.app.DialogFragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Bundle savedInstanceStateToReadFrom = savedInstanceState;
		
		// read from the saved state if present, otherwise from the fragment arguments
		if(savedInstanceStateToReadFrom == null){
			// Saved state wins when present, because it holds the values written by
			// onSaveInstanceState.
			savedInstanceStateToReadFrom = getArguments();
		}

		// The question text must be non-null, because endsWith is called on it below.
		this.mQuestionText = savedInstanceStateToReadFrom.getString(QUESTION_TEXT);
		this.mQuestionSupportingText = savedInstanceStateToReadFrom.getString(QUESTION_SUPPORTING_TEXT);

		View answerLayout = inflater.inflate(R.layout.question_popup_layout, container, false);
		// setPadding takes pixels, so this spacing varies with screen density.
		answerLayout.setPadding(20, 20, 20, 20);
		
		// Requesting no title must happen before the dialog's content is set, which is why it is
		// done while the view is being built.
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		((TextView)answerLayout.findViewById(R.id.questionPopUpTextTitle)).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20.0f);
		TextView questionTextView = (TextView) answerLayout.findViewById(R.id.questionPopUpText);
		// For example "Name*" becomes "Name" with a superscript asterisk; replace removes every
		// asterisk, so "a*b*" shows "ab" plus one superscript. Only this branch interprets the
		// text as HTML.
		if(mQuestionText.endsWith("*")){
			questionTextView.setText(
					Html.fromHtml(mQuestionText.replace("*", "") + "<sup>*</sup>"));
		} else {
			questionTextView.setText(mQuestionText);
		}
			
		TextView questionSupportingTitleTextView = (TextView) answerLayout.findViewById(R.id.questionPopUpSupportingTextTitle);
		questionSupportingTitleTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20.0f);
		TextView questionSupportingTextView = (TextView) answerLayout.findViewById(R.id.questionPopUpSupportingText);
		// Without supporting text the title and body keep whatever visibility the layout gives
		// them.
		if(mQuestionSupportingText != null){
			questionSupportingTitleTextView.setVisibility(TextView.VISIBLE);
			questionSupportingTextView.setVisibility(TextView.VISIBLE);
			questionSupportingTextView.setText(mQuestionSupportingText);
		}
		
		Button okButton = (Button) answerLayout.findViewById(R.id.questionPopUpOkButton);
		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		
		RobotoFontsUtil.setRobotoFont(answerLayout, RobotoFonts.ROBOTO_MEDIUM);
		
		return answerLayout;
	}

	/*
	 * (non-Javadoc)
	 * @see android.support.v4.app.DialogFragment#onSaveInstanceState(android.os.Bundle)
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Store the dialog message so if we recreate this DialogFragment, we can access the info message.
		outState.putString(QUESTION_TEXT, this.mQuestionText);
		outState.putString(QUESTION_SUPPORTING_TEXT, this.mQuestionSupportingText);
		super.onSaveInstanceState(outState);
	}
	
	@Override
	public void onDestroyView() {
		// Clear the dismiss listener when the fragment is retained
		if (getDialog() != null && getRetainInstance()) {
			// Dropping the listener stops the view teardown of a retained dialog during a
			// configuration change from reaching the dismiss callback, so the dialog is not
			// removed when it is rebuilt.
			getDialog().setOnDismissListener(null);
		}
		
		super.onDestroyView();
	}
	

}
