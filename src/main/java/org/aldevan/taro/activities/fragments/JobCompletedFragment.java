/*
 * Shows the form displayed after a job finishes: a message naming the job, an editable save name
 * prefilled from the arguments, and buttons to sync now, sync later or repeat the job. Each button
 * passes the current text of the save name field to a listener taken from TaskListActivity in
 * onAttach and dropped in onDetach. The repeat button is hidden and disabled for continued jobs,
 * and the host must call onBackPressed itself, which is treated as sync later.
 */
package org.aldevan.taro.activities.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.aldevan.taro.R;
import org.aldevan.taro.activities.TaskListActivity;
import org.aldevan.taro.utilities.RobotoFonts;
import org.aldevan.taro.utilities.RobotoFontsUtil;

/**
 * A simple subclass of {@link Fragment}.
 * 
 */
public class JobCompletedFragment extends Fragment {

	private EditText mJobCompletedFormEditText;
	/**
	 * Null before attach and after detach, and also when the activity returns no listener, so
	 * every call is guarded.
	 */
	private JobCompletedCallbackListener mResultListener;
	
	public interface JobCompletedCallbackListener {
		public void onResultSyncNow(String jobSaveName);
		public void onResultSyncLater(String jobSaveName);
		public void onResultRepeatJob(String jobSaveName);
	}
	
	/**
	 * Use this factory method to create a new instance of this fragment using
	 * the provided parameters.
	 * 
	 * @param jobName
	 *            Name of the completed job.
	 * @param jobSaveName
	 *            Initial save name shown in the form.
	 * @param isJobContinued
	 *            Whether the repeat button should be hidden.
	 * @return A new instance of fragment JobCompletedFragment.
	 */
	public static JobCompletedFragment newInstance(String jobName, String jobSaveName, boolean isJobContinued) {
		JobCompletedFragment jobCompletedFragment = new JobCompletedFragment();
		// The 1 is only a capacity hint; the Bundle grows to hold all three entries.
		Bundle bundle = new Bundle(1);
		bundle.putString("jobName", jobName);
		bundle.putString("jobSaveNameKey", jobSaveName);
		bundle.putBoolean("isJobContinued", isJobContinued);
		jobCompletedFragment.setArguments(bundle);
		// The instance is kept across configuration changes, so the arguments and listener fields
		// persist while the view is rebuilt.
		jobCompletedFragment.setRetainInstance(true);
		
		return jobCompletedFragment;
	}

	public JobCompletedFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View view = inflater.inflate(R.layout.fragment_job_completed,
				container, false);
		
	    final String completedJobSaveName = getArguments().getString("jobSaveNameKey");
	    
	    ((TextView) view.findViewById(R.id.jobCompletedFormText)).setText(
	    		String.format(getString(R.string.job_completed_body), getArguments().getString("jobName")));
	    
		// The handlers read mJobCompletedFormEditText when clicked, which is after it is assigned
		// below, so they send the user's edited name rather than the initial one.
		view.findViewById(R.id.repeatJobButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mResultListener != null) {
					mResultListener.onResultRepeatJob(mJobCompletedFormEditText.getText().toString());
				}
			}
		});

		view.findViewById(R.id.syncNowButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mResultListener != null) {
					mResultListener.onResultSyncNow(mJobCompletedFormEditText.getText().toString());
				}
			}
		});

		view.findViewById(R.id.syncLaterButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mResultListener != null) {
					mResultListener.onResultSyncLater(mJobCompletedFormEditText.getText().toString());
				}
			}
		});

		mJobCompletedFormEditText = (EditText) view.findViewById(R.id.jobCompletedFormEditText);
		mJobCompletedFormEditText.setText(completedJobSaveName);
		
		// A missing flag defaults to false, leaving the repeat button shown; invisible still keeps
		// its layout space.
		if (getArguments().getBoolean("isJobContinued", false)) {
			view.findViewById(R.id.repeatJobButton).setVisibility(View.INVISIBLE);
			view.findViewById(R.id.repeatJobButton).setEnabled(false);
		}
		
		// Assign fonts
		RobotoFontsUtil.setRobotoFont(view.findViewById(R.id.jobCompletedHeader), RobotoFonts.ROBOTO_BOLD_CONDENSED);
		RobotoFontsUtil.setRobotoFont(view.findViewById(R.id.jobCompletedFormText), RobotoFonts.ROBOTO_REGULAR);
		RobotoFontsUtil.setRobotoFont(view.findViewById(R.id.syncNowButton), RobotoFonts.ROBOTO_MEDIUM);
		RobotoFontsUtil.setRobotoFont(view.findViewById(R.id.syncLaterButton), RobotoFonts.ROBOTO_MEDIUM);
		RobotoFontsUtil.setRobotoFont(view.findViewById(R.id.repeatJobButton), RobotoFonts.ROBOTO_MEDIUM);
		
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
		// Any other host makes attachment fail immediately instead of leaving the buttons without
		// a listener.
		if (activity instanceof TaskListActivity) {
			mResultListener = ((TaskListActivity)activity).getJobCompletedCallbackListener();
		}
		else {
			throw new ClassCastException(TaskListActivity.class.getSimpleName() + " expected.");
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		mResultListener = null;
	}
	
	/**
	 * Not a Fragment callback; it needs the view to have been created, because it reads the save
	 * name field.
	 */
	public void onBackPressed() {
		if (mResultListener != null) {
			mResultListener.onResultSyncLater(mJobCompletedFormEditText.getText().toString());
		}
	}
}
