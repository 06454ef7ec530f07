/*
 * Shows one image resource, read by resource id from the media resources directory, and returns
 * the user's direction to the calling activity as a result code. The bitmap loads on a
 * BitmapWorkerAsyncTask while a progress dialog is shown. A left swipe or the next handler ends
 * with 27; a right swipe, the previous handler or the back key ends with 28. The leave-job menu
 * item opens a quit dialog whose save path returns 18 with the typed name and whose discard path
 * returns 29.
 */
package org.aldevan.taro.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;

import org.aldevan.taro.R;
import org.aldevan.taro.activities.fragments.CustomTaroDialogFragment;
import org.aldevan.taro.application.Directory;
import org.aldevan.taro.async.asynctasks.BitmapWorkerAsyncTask;
import org.aldevan.taro.async.listeners.AsyncTaskListener;
import org.aldevan.taro.async.listeners.OnSwipeTouchListener;
import org.aldevan.taro.utilities.RobotoFonts;
import org.aldevan.taro.utilities.RobotoFontsUtil;

public class ViewImageActivity extends TaroActivity {
	
	private String mSaveUnderName;
	/**
	 * Job name and completion flag come from the extras and are used only to build the quit
	 * dialog.
	 */
	private String mJobActivityVisibleName;
	private boolean mJobCompleted;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.view_image_task_layout);
		Bundle bundle = getIntent().getExtras();

		String resourceId = bundle.getString("resourceId");
		String taskName = bundle.getString("taskName");
		
		mJobActivityVisibleName = bundle.getString("jobSaveNameKey");
		mJobCompleted = bundle.getBoolean("jobCompleted");
		
		// Joins the media resources directory, the platform separator and the resource id.
		String imagePathForResourceId = Directory.getInstance().getMediaResourcesPath() + File.separator + resourceId;
		
		ImageView imageView = (ImageView) findViewById(R.id.imageView);
		
		View footerLayout = findViewById(R.id.formEntryFooter);
		footerLayout.setBackgroundColor(getResources().getColor(R.color.aldevanGray));
		
		View nextButton = findViewById(R.id.footerNextButton);
		View prevButton = findViewById(R.id.footerPreviousButton);
		TextView taskNameTV = (TextView) findViewById(R.id.taroActionBarTitle);
		
		
		loadBitmap(imagePathForResourceId, imageView);
		
		// A left swipe means next (finishTask(true), code 27); a right swipe means previous
		// (finishTask(false), code 28).
		imageView.setOnTouchListener(new OnSwipeTouchListener(ViewImageActivity.this) {
			public void onSwipeRight() {
				finishTask(false);
		    }
			
		    public void onSwipeLeft() {
		    	finishTask(true);
		    }

		});
		
		taskNameTV.setText(taskName);
		
		RobotoFontsUtil.setRobotoFont(taskNameTV, RobotoFonts.ROBOTO_BOLD);
		RobotoFontsUtil.setRobotoFont(nextButton, RobotoFonts.ROBOTO_BOLD);
		RobotoFontsUtil.setRobotoFont(prevButton, RobotoFonts.ROBOTO_BOLD);
		
	}
	
	private void loadBitmap(String imagePathForResourceId, ImageView imageView){
		// The progress dialog opens before the task starts; the listener calls dismiss() when the
		// task reports completion.
		buildProgressDialogWithCustomMessage(getResources().getString(R.string.view_resource_loading_image));
		AsyncTaskListener listener = new AsyncTaskListener() {
			@Override
			public void onTaskCompleted(Object... result) {
				dismiss();
			}
		};
		
		BitmapWorkerAsyncTask task = new BitmapWorkerAsyncTask(listener, imageView);
		task.execute(imagePathForResourceId);
	}
	
	/**
	 * Takes the clicked View and ignores it.
	 */
	public void onNextCallback(View v){
		finishTask(true);
	}
	
	public void onPrevCallback(View v){
		finishTask(false);
	}
	
	private void finishTask(boolean result){
		// result codes are interpreted by the calling activity
		if(result){
			// No intent data is attached, only the code.
			setResult(27);
		}else{
			setResult(28);
		}
		finish();
	}
	
	@Override
	public void onBackPressed() {
		// Back behaves like the previous handler and returns 28.
		setResult(28);
		finish();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.simple_actions, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retValue = true;

		switch (item.getItemId()) {
		case R.id.leave_job:
			onQuitTaskCallback();
			break;

		default:
			// Unhandled ids return false, so the item is not reported as consumed.
			retValue = false;
				break;
		}

		return retValue;
	}
	
	public void onQuitTaskCallback() {
	    String jobName = mJobActivityVisibleName;
	    
	    // The completion flag from the extras picks the dialog variant; both get the view-image
	    // save and discard actions.
	    if (mJobCompleted) {
	    	buildQuitCompleteTaskDialog(jobName, CustomTaroDialogFragment.Action.SAVE_FROM_VIEW_IMAGE, CustomTaroDialogFragment.Action.DISCARD_FROM_VIEW_IMAGE);
	    } else {
	    	buildQuitIncompleteTaskDialog(jobName, CustomTaroDialogFragment.Action.SAVE_FROM_VIEW_IMAGE, CustomTaroDialogFragment.Action.DISCARD_FROM_VIEW_IMAGE);
	    }
	}
	
	public void onSaveJobClick(){
		// The typed name is read before the dialog is dismissed, then sent back by saveAndQuit.
		mSaveUnderName = getCurrentDialog().getEditTextField().getText().toString();
		getCurrentDialog().dismiss();
		
		saveAndQuit();
	}

	public void onDiscardJobClick() {
		// Result 29 is set and the activity finished before the dialog is dismissed.
		onDiscardCallback();
		getCurrentDialog().dismiss();
	}
	
	public void onDiscardCallback(){
		Intent original  = getIntent();
		// Reuses the launching intent's action and adds no extras.
		Intent it = new Intent(original.getAction());
		setResult(29, it);
		finish();
	}
	
    private void saveAndQuit() {
        Bundle saveJobBundle = new Bundle();
        saveJobBundle.putString("jobActivityVisibleName", mSaveUnderName);

        Intent original  = getIntent();
        Intent i = new Intent(original.getAction());
        // Carries the typed name under "jobActivityVisibleName" with code 18, the same key and
        // code the view-data screen uses.
        i.putExtras(saveJobBundle);
        setResult(18, i);
        finish();
    }
	
}
