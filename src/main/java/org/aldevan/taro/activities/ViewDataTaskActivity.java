/*
 * Shows the detail fields of one record picked in earlier hierarchy drill-downs and reports the
 * user's next step to the calling activity through result codes and finish(). onCreate unpacks the
 * ViewDataTaskFlowBundle from the intent extras, flattens the chosen records into
 * mSelectedRecords, and sets the header texts and which footer and drill-down views show. onResume
 * then fills the data table once, reveals the hidden buttons, attaches their listeners and sets
 * mIsDataLoaded; back presses and flings do nothing until that flag is set. Buttons, the back key,
 * the leave-job menu item and a leftward fling each end the screen with their own result code.
 */
package org.aldevan.taro.activities;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mapswithme.maps.api.MWMPoint;
import com.mapswithme.maps.api.MapsWithMeApi;

import java.util.ArrayList;
import java.util.List;

import org.aldevan.taro.R;
import org.aldevan.taro.activities.fragments.CustomTaroDialogFragment;
import org.aldevan.taro.application.TaroInflater;
import org.aldevan.taro.dtos.JobActivityItemDto;
import org.aldevan.taro.dtos.Record;
import org.aldevan.taro.dtos.TaskItemDto;
import org.aldevan.taro.logic.hierarchy.GeolocationFieldChecker;
import org.aldevan.taro.logic.hierarchy.SelectedHierarchyFromDrillDownData;
import org.aldevan.taro.logic.tasks.TaskFlowResultEnum;
import org.aldevan.taro.logic.tasks.ViewDataTaskFlowBundle;
import org.aldevan.taro.utilities.IOUtils.IOUtils;
import org.aldevan.taro.utilities.RobotoFonts;
import org.aldevan.taro.utilities.RobotoFontsUtil;

public class ViewDataTaskActivity extends TaroActivity implements GestureDetector.OnGestureListener {
	
    /**
     * Gets every touch from dispatchTouchEvent before the views do; of the listener methods below,
     * only onFling ever reports an event as handled.
     */
    private GestureDetector mGestureScanner;
	
	private View mNextButton;
	private ImageButton mChangeViewArrow; 
	private FrameLayout mChangeViewButton; 
	
	/**
	 * Set only at the end of a successful loadViewDataContent; it stops reloading on later resumes
	 * and keeps back and fling inactive while the table is still empty.
	 */
	private boolean mIsDataLoaded;
	
	private JobActivityItemDto mJobActivityItemDto;
	
	/**
	 * Records from all drill-downs in drill-down order; the shown record is either matched here by
	 * hierarchy id or is the last element.
	 */
	private List<Record> mSelectedRecords;
	/**
	 * Decides which record is shown, which result code backToDrillDown uses and whether leave-job
	 * opens the quit dialog or just cancels.
	 */
	private TaskFlowResultEnum mTaskFlowResult;
	
	private boolean mIsAllowMultipleRecords;
	private boolean mIsLastHierarchyLevelSelected;
	
    private ProgressBar mLoadingSpinner;
    private View mGoToDrillDownDialog;
    private TextView mObjectName;
    
    private TaskItemDto mSelectedTask;
    private boolean mFirstDataTask;
    private boolean mJobNotStarted;
    private boolean mJobInEditState;
    private boolean mJobSaved;
    
    /**
     * Read from the quit dialog's text field in onSaveJobClick and sent back by saveAndQuit.
     */
    private String mSaveUnderName;
    
    /**
     * Geolocation of the shown record, stored in loadViewDataContent before the map button gets
     * its listener, so the click handler can read it.
     */
    private MWMPoint mPoint;
    
    private View mViewRecordOnMapButton;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_data_task_layout);
        mIsDataLoaded = false;
        mGestureScanner = new GestureDetector(this);
        mLoadingSpinner = (ProgressBar) findViewById(R.id.loadingSpinner);
        
        View footerLayout = findViewById(R.id.formEntryFooter);
        footerLayout.setBackgroundColor(getResources().getColor(R.color.aldevanGray));
        mNextButton = findViewById(R.id.footerNextButton);
        // Starts INVISIBLE on purpose: addNextButtonCallback shows it and attaches its listener
        // only while it is still INVISIBLE.
        mNextButton.setVisibility(View.INVISIBLE);
        
        mViewRecordOnMapButton = findViewById(R.id.viewRecordOnMapButton);
        // Stays GONE unless loadViewDataContent finds a geolocation in the shown record.
        mViewRecordOnMapButton.setVisibility(View.GONE);
        
        TextView taskName = (TextView) findViewById(R.id.taroActionBarTitle);
        TextView hierarchyName = (TextView) findViewById(R.id.hierarchyNameLabel);
        
        mChangeViewButton = (FrameLayout)findViewById(R.id.changeViewButton);
        mChangeViewArrow = (ImageButton)findViewById(R.id.changeViewArrow);
        
        mGoToDrillDownDialog = findViewById(R.id.goToHierarchyDrillDownLayout);
        mObjectName = (TextView)findViewById(R.id.drillDownObjectName);
        // Same INVISIBLE gate as the next button, checked later by addDrillDownButtonCallback.
        mObjectName.setVisibility(View.INVISIBLE);
        
        Bundle bundle = getIntent().getExtras();
        // The flow bundle is expected under "taskFlowDataBundle"; every read below assumes it is
        // present.
        ViewDataTaskFlowBundle dataTaskFlowBundle = (ViewDataTaskFlowBundle) bundle.getSerializable("taskFlowDataBundle");
        
        mTaskFlowResult = dataTaskFlowBundle.getTaskFlowResult();
        mJobSaved = dataTaskFlowBundle.isSavedJob();
        mFirstDataTask = dataTaskFlowBundle.isFirstDataTask();
        mJobNotStarted = dataTaskFlowBundle.isNotStartedJob();
        mJobInEditState = bundle.getBoolean("editingJob");
        
        mIsAllowMultipleRecords = bundle.getBoolean("isAllowMultipleRecords");
        List<SelectedHierarchyFromDrillDownData> selectedHierarchiesFromDrillDownData = dataTaskFlowBundle.getSelectedHierarchyFromAllDrillDownsData();
        
        // Flattened before removeDrillDownBarIfEmpty and the record lookups below, which all read
        // mSelectedRecords.
        mSelectedRecords = flatChosenRecordsFromAllDrillDownsIntoOneList(selectedHierarchiesFromDrillDownData);
        mJobActivityItemDto = dataTaskFlowBundle.getJobActivity();
        String name = bundle.getString("endObjectName");
        
        mSelectedTask = dataTaskFlowBundle.getTask();
        mIsLastHierarchyLevelSelected = dataTaskFlowBundle.hasLastInstanceInHierarchySelected();

        removeDrillDownBarIfEmpty();
        
        // With multiple records allowed at the last hierarchy level the link offers to go back;
        // otherwise it names the object, so a name Pump 4 gives the first string, then "Pump 4" in
        // quotes, then the second string.
        if(mIsAllowMultipleRecords == true && mIsLastHierarchyLevelSelected == true){
        	mObjectName.setText(R.string.go_back_to_hierarchy_drill_down);
        }else{
            mObjectName.setText(getString(R.string.go_to_hierarchy_drill_down_1) + " \"" + name + "\" " + getString(R.string.go_to_hierarchy_drill_down_2));
        }
        
        setTaskName(taskName, mSelectedTask);        
        
        Record selectedRecord;
        // Same choice as loadViewDataContent: the VIEW_DATA_TASK flow looks up the record whose
        // hierarchy id equals the task's object id and throws if none matches; other flows take
        // the last flattened record, which needs a non-empty list.
        if(mTaskFlowResult == TaskFlowResultEnum.VIEW_DATA_TASK){
        	selectedRecord = getInstanceFromHierarchy(mSelectedTask.getObjectId());
        }else{
        	selectedRecord = getLastSelectedRecord();
        }
        
        if(selectedRecord != null){
            hierarchyName.setText(IOUtils.trimStringToLengthIfNeeded(selectedRecord.getName()));
        }
        
        lastHierarchyItemViewResolver();
        
        // Hiding it as GONE rather than INVISIBLE keeps addChangeHierarchyCallback, which acts
        // only on INVISIBLE, from showing it again in onResume.
        if(savedAndStartedJobOrNotFirstViewDataTask()){
        	mChangeViewButton.setVisibility(View.GONE);
        }
        
        setFontsStyles(taskName, hierarchyName);
    }
    
    /**
     * Concatenates each drill-down's selected records in list order, so [A, B] and [C] give [A, B,
     * C] and C counts as the last selected record; an empty input gives an empty list.
     */
    private List<Record> flatChosenRecordsFromAllDrillDownsIntoOneList(List<SelectedHierarchyFromDrillDownData> selectedHierarchiesFromDrillDownData){
        List<Record> selectedRecords = new ArrayList<Record>();
        
        for(SelectedHierarchyFromDrillDownData selectedHierarchyFromDrillDownData : selectedHierarchiesFromDrillDownData){
            selectedRecords.addAll(selectedHierarchyFromDrillDownData.getSelectedRecords());
        }
        
        return selectedRecords;
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The inflated menu is shared; these five items are hidden here and any other item stays
        // as inflated.
        MenuItem viewIndex = menu.findItem(R.id.view_index);
        MenuItem formVersion = menu.findItem(R.id.survey_version);
        MenuItem goToStart = menu.findItem(R.id.go_to_start);
        MenuItem goToEnd = menu.findItem(R.id.go_to_end);
        MenuItem deleteJob = menu.findItem(R.id.delete_job);
        
        viewIndex.setVisible(false);
        formVersion.setVisible(false);
        goToStart.setVisible(false);
        goToEnd.setVisible(false);
        deleteJob.setVisible(false);
        
        return true;
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
 	   MenuInflater inflater = getMenuInflater();
       inflater.inflate(R.menu.form_entry_actions, menu);
       return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retValue = true;
        
        switch (item.getItemId()) {
            case R.id.leave_job:
            	// In the VIEW_DATA_TASK flow leaving asks whether to save or discard the job; in
            	// other flows it cancels straight back to the caller.
            	if(mTaskFlowResult == TaskFlowResultEnum.VIEW_DATA_TASK){
            		onQuitTaskCallback();
            	}else{
                    onBackCallback();
            	}
                break;
            default:
                // Unhandled ids return false, so the item is not reported as consumed.
                retValue = false;
                break;
        }
        
        return retValue;
    }
    
	/**
	 * True when the job is saved and already started, when this is not the first data task, or
	 * when the job is being edited. In that case the change-view button is hidden and the back key
	 * opens the quit dialog instead of returning to the drill-down. Example: a saved but not
	 * started job, on its first task and not being edited, gives false.
	 */
	private boolean savedAndStartedJobOrNotFirstViewDataTask() {
		return (mJobSaved && !mJobNotStarted) || (!mFirstDataTask || mJobInEditState);
	}
	
	private void setTaskName(TextView taskName, TaskItemDto selectedTask){
        // A null name leaves the title view as laid out.
        if(selectedTask.getName() != null){
            taskName.setText(selectedTask.getName());
        }
	}
	
	private void lastHierarchyItemViewResolver(){
		View bottom = (View) findViewById(R.id.detailsGoToNext);
		// Last level with multiple records hides the next-step bar; last level with a single
		// record keeps it but hides the previous button and the drill-down link; any other level
		// hides the bar and zeroes the scroll view's padding.
		if(mIsLastHierarchyLevelSelected){
			if(mIsAllowMultipleRecords){
	        	bottom.setVisibility(View.GONE);
	        }else{
	        	findViewById(R.id.footerPreviousButton).setVisibility(View.GONE);
	        	mGoToDrillDownDialog.setVisibility(View.GONE);
	        }
		}else{
        	bottom.setVisibility(View.GONE);
        	View hierarchyContentScrollView = findViewById(R.id.hierarchyContentDataScrollView);
        	hierarchyContentScrollView.setPadding(0, 0, 0, 0);
		}
	}
	
	private void setFontsStyles(TextView taskName, TextView hierarchyName){
        
        RobotoFontsUtil.setRobotoFont(taskName, RobotoFonts.ROBOTO_BOLD);
        RobotoFontsUtil.setRobotoFont(hierarchyName, RobotoFonts.ROBOTO_BOLD);
        RobotoFontsUtil.setRobotoFont(mNextButton, RobotoFonts.ROBOTO_BOLD);
        RobotoFontsUtil.setRobotoFont(mViewRecordOnMapButton, RobotoFonts.ROBOTO_BOLD);
        RobotoFontsUtil.setRobotoFont(mGoToDrillDownDialog, RobotoFonts.ROBOTO_REGULAR);
        
	}
	
	private void removeDrillDownBarIfEmpty(){
		// An empty selection hides the drill-down header; the null check allows layouts without
		// that view.
		if(mSelectedRecords.isEmpty()){
			View drillDown = findViewById(R.id.drillDownHeaderInForm);
			if(drillDown != null){
				drillDown.setVisibility(View.GONE);
			}
		}
	}
	
	private Record getInstanceFromHierarchy(String hierarchyObjectId){
		// Linear scan returning the first record whose hierarchy id equals the given id; the id
		// must not be null because equals is called on it, and no match throws
		// IllegalArgumentException.
		for(Record record : mSelectedRecords){
			if(hierarchyObjectId.equals(record.getHierarchyId())){
				return record;
			}
		}
		
		throw new IllegalArgumentException("There is no matching instance for given hierarchy object id");
	}

	private Record getLastSelectedRecord(){
		int selectedInstanceListSize = mSelectedRecords.size();
		
		// Returns the final element; an empty list makes the index -1, and get throws.
		return mSelectedRecords.get(selectedInstanceListSize - 1);
	}
	
	public void onQuitTaskCallback() {
	    String jobName = mJobActivityItemDto.getVisibleName();
	    
	    // The completed flag only picks the dialog variant; both receive the view-data save and
	    // discard actions.
	    if (mJobActivityItemDto.isCompleted()) {
	    	buildQuitCompleteTaskDialog(jobName, CustomTaroDialogFragment.Action.SAVE_FROM_VIEW_DATA, CustomTaroDialogFragment.Action.DISCARD_FROM_VIEW_DATA);
	    } else {
	    	buildQuitIncompleteTaskDialog(jobName, CustomTaroDialogFragment.Action.SAVE_FROM_VIEW_DATA, CustomTaroDialogFragment.Action.DISCARD_FROM_VIEW_DATA);
	    }
	}
	
	public void onSaveJobClick(){
		// The typed name is read before the dialog is dismissed, then sent back by saveAndQuit.
		mSaveUnderName = getCurrentDialog().getEditTextField().getText().toString();
		getCurrentDialog().dismiss();
		
		saveAndQuit();
	}

	public void onDiscardJobClick(){
		// Cancels and finishes first; the dialog is dismissed afterwards.
		onBackCallback();
		getCurrentDialog().dismiss();
	}

    private void backToDrillDown(){
    	Intent it = new Intent();
    	// result codes are interpreted by the calling activity
        if (mTaskFlowResult == TaskFlowResultEnum.VIEW_DATA_TASK){
        	// The intent carries no extras, only the code.
        	setResult(30, it);
        } else {
        	setResult(12, it);
        }
        
        finish();
    }
    
    private void saveAndQuit() {
        Bundle saveJobBundle = new Bundle();
        saveJobBundle.putString("jobActivityVisibleName", mSaveUnderName);

        Intent original  = getIntent();
        // The reply reuses the launching intent's action and carries the typed name under
        // "jobActivityVisibleName" with result code 18.
        Intent i = new Intent(original.getAction());
        i.putExtras(saveJobBundle);
        setResult(18, i);
        finish();
    }
    
	public void onBackCallback(){
		Intent original  = getIntent();
		Intent i = new Intent(original.getAction());
		// Cancels with the launching intent's action and no extras.
		setResult(RESULT_CANCELED, i);
		finish();
	}
	
    private void onFinishTaskCallBack(){
    	Bundle bundle = new Bundle();
    	Intent it = new Intent();
    	it.putExtras(bundle);
    	// Success is RESULT_OK with an empty extras bundle, reached from the next button or a
    	// leftward fling.
    	setResult(RESULT_OK, it);
    	finish();
    }
    
	@Override
	public void onBackPressed() {
	    // The back key is ignored until the table has loaded; after that it opens the quit dialog
	    // or returns to the drill-down, as savedAndStartedJobOrNotFirstViewDataTask decides.
	    if(mIsDataLoaded){
	    	if(savedAndStartedJobOrNotFirstViewDataTask()){
	    		onQuitTaskCallback();
	    	}else{
	    		backToDrillDown();
	    	}
	    }
	}
	
    @Override
    public boolean onTouchEvent(MotionEvent me) {
        // Touches that reach the activity itself are also given to the detector.
        return mGestureScanner.onTouchEvent(me);
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The detector sees each event first; when it reports the event handled, which here means
        // a recognised fling, the views never receive it.
        if (mGestureScanner != null) {
            if (mGestureScanner.onTouchEvent(ev)) {
                return true;
            }
        }

        return super.dispatchTouchEvent(ev);
    }
    
    @Override
    public void onLongPress(MotionEvent e) {
        
    }
    
    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
    	
    	if(mIsDataLoaded){
    		// Only the VIEW_DATA_TASK and VIEW_INSTANCE_DETAILS flows react to swipes.
    		if(TaskFlowResultEnum.VIEW_DATA_TASK == mTaskFlowResult || TaskFlowResultEnum.VIEW_INSTANCE_DETAILS == mTaskFlowResult){
    			DisplayMetrics dm = new DisplayMetrics();
    			getWindowManager().getDefaultDisplay().getMetrics(dm);
    			
    			// swipe thresholds: a quarter inch on each axis
    			int xLimit = (int)(dm.xdpi * 0.25);
    			// Example: at 320 dpi on both axes each limit is 80 px.
    			int yLimit = (int)(dm.ydpi * 0.25);
    			
    			boolean isGesture = false;
    			
    			// A swipe counts if it moves more than xLimit across while moving less than yLimit
    			// vertically, or more than twice xLimit across at any slope; at 320 dpi, 100 px
    			// across with 30 px down qualifies, and so does 170 px across with 200 px down.
    			if(((Math.abs(e1.getX() - e2.getX()) > xLimit) && (Math.abs(e1.getY() - e2.getY()) < yLimit))
    					|| (Math.abs(e1.getX() - e2.getX()) > xLimit * 2)){
    				// With either velocity sign, only a right-to-left movement (start x greater
    				// than end x) finishes the task; a qualifying rightward swipe is still
    				// returned as handled, so it is consumed without action.
    				if (velocityX > 0) {
    					if(e1.getX() > e2.getX()){
    						onFinishTaskCallBack();
    					}
    				} else {
    					if(e1.getX() > e2.getX()){
    						onFinishTaskCallBack();
    					}
    				}
    				isGesture = true;
    			}
    			
    			return isGesture;
    		}
    	}
		return false;
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
    	// Loads once; if the table layout is missing the flag stays false and the next resume
    	// tries again.
    	if(!mIsDataLoaded){
    		loadViewDataContent();
    	}
    }
    
    private void loadViewDataContent(){
        Record selectedRecord; 
        if(mTaskFlowResult == TaskFlowResultEnum.VIEW_DATA_TASK){
            selectedRecord = getInstanceFromHierarchy(mSelectedTask.getObjectId());
        }else{
            selectedRecord = getLastSelectedRecord();
        }
        
        TaroInflater taroInflater = new TaroInflater(this.getLayoutInflater());
        ViewGroup hierarchyDataTableLayout = (ViewGroup) findViewById(R.id.hierarchyDataTableLayout);
        
        if(hierarchyDataTableLayout != null){
        	// The chosen record's detail fields are rendered into the table, and the spinner is
        	// hidden only after that.
        	taroInflater.createStringViews(hierarchyDataTableLayout, selectedRecord.getDetailFields(), true);
        	
            mLoadingSpinner.setVisibility(View.GONE);
            
            // The first three add methods act only while their view is still INVISIBLE, so a view
            // hidden in onCreate with GONE is left alone.
            addChangeHierarchyCallback();
            addNextButtonCallback();
            addDrillDownButtonCallback();

            // The map button is offered only on API level 15 (ICE_CREAM_SANDWICH_MR1) or newer,
            // and only when GeolocationFieldChecker reports a point for the record.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1 ){
            	GeolocationFieldChecker.Result geoFieldCheckResult = GeolocationFieldChecker.check(selectedRecord);
            	
            	if (geoFieldCheckResult.hasIt()){
            		this.mPoint = geoFieldCheckResult.getGeoPoint();
            		addViewRecordOnMapButtonCallback();
            	}
            }
            
            mIsDataLoaded = true;
        }
    }

    private void addChangeHierarchyCallback() {
        if(mChangeViewButton.getVisibility() == View.INVISIBLE){
            mChangeViewButton.setVisibility(View.VISIBLE);
            mChangeViewArrow.setOnClickListener(new OnChangeCallback());
        }
    }
    
    private void addNextButtonCallback() {
        if(mNextButton.getVisibility() == View.INVISIBLE){
            mNextButton.setVisibility(View.VISIBLE);
            mNextButton.setOnClickListener(new OnNextButtonCallback());
        }
    }
    
    private void addDrillDownButtonCallback() {
        if(mObjectName.getVisibility() == View.INVISIBLE){
            mObjectName.setVisibility(View.VISIBLE);

            // Matches the label chosen in onCreate: going back uses backToDrillDown, otherwise the
            // link finishes with result code 13.
            if(mIsAllowMultipleRecords == true && mIsLastHierarchyLevelSelected == true){
            	mGoToDrillDownDialog.setOnClickListener(new OnChangeCallback());
            }else{
            	mGoToDrillDownDialog.setOnClickListener(new GoToHierarchyDrillDownCallback());	
            }
        }
    }
    
    private void addViewRecordOnMapButtonCallback(){
    	mViewRecordOnMapButton.setVisibility(View.VISIBLE);
    	mViewRecordOnMapButton.setOnClickListener(new OnViewRecordOnMapButtonCallback());
    }
    
    //====HANDLERS====
    class OnViewRecordOnMapButtonCallback implements View.OnClickListener{

		@Override
		public void onClick(View v) {
			// Passes the stored point's latitude, longitude and name to MapsWithMeApi, with this
			// activity as the context.
			MapsWithMeApi.showPointOnMap(
					ViewDataTaskActivity.this,
					mPoint.getLat(),
					mPoint.getLon(),
					mPoint.getName()
			);
		}
    	
    }
    
    class OnChangeCallback implements View.OnClickListener{
    	@Override
        public void onClick(View view) {
			backToDrillDown();
        }
    }
    
    class OnNextButtonCallback implements View.OnClickListener{
    	@Override
    	public void onClick(View view){
    		onFinishTaskCallBack();
    	}
    }
    
    class GoToHierarchyDrillDownCallback implements View.OnClickListener{
        @Override
        public void onClick(View view) {
            Intent it = new Intent();
            // Ends with result code 13 and an intent without extras.
            setResult(13, it);
            finish();
        }
    }


}
