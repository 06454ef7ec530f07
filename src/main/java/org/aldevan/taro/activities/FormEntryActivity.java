/*
 * Extends the collect form-entry screen to run one task of a job. onCreate reads a
 * TaskFlowDataBundle from the launching intent, loads the task's field mapping, scoring data and
 * question metadata, and registers handlers to run over the loaded form. When loading ends, the
 * collect controller is wrapped in a TaroFormController whose end-of-form sub-steps (scoring,
 * printing, end view) pick the final screens. Navigation overrides add required-answer, response
 * and dynamic-ops checks, skip empty cascading selects, and record answer snapshots in a
 * BackButtonNavigationController that decides whether the quit dialog appears. Save results notify
 * task and job observers, and the activity finishes with a result code and the form instance id.
 */
package org.aldevan.taro.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Html;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.aldevan.taro.R;
import org.aldevan.taro.activities.fragments.QuestionPopUpFragment;
import org.aldevan.taro.activities.fragments.QuestionWidgetPopUpFragment;
import org.aldevan.taro.application.Taro;
import org.aldevan.taro.application.TaroDialog;
import org.aldevan.taro.application.TaroInflater;
import org.aldevan.taro.async.listeners.AsyncTaskListener;
import org.aldevan.taro.dao.FormsDao;
import org.aldevan.taro.dao.JobAndTaskActivitiesDao;
import org.aldevan.taro.dao.TasksDao;
import org.aldevan.taro.dtos.JobActivityItemDto;
import org.aldevan.taro.dtos.MappingDto;
import org.aldevan.taro.dtos.TaroListViewItemDto;
import org.aldevan.taro.dtos.TaskItemDto;
import org.aldevan.taro.forms.dao.FormsMetadataDAO;
import org.aldevan.taro.forms.display.DynamicOpsResultDisplayer;
import org.aldevan.taro.forms.display.ResponseValidationResultDisplayer;
import org.aldevan.taro.forms.logic.AddRepeatsToMatchMultipleRecordsFromHDD;
import org.aldevan.taro.forms.logic.FormIterator;
import org.aldevan.taro.forms.logic.HDDHelper;
import org.aldevan.taro.forms.logic.ODKForms;
import org.aldevan.taro.forms.logic.PopulateValuesFromHDD;
import org.aldevan.taro.forms.logic.ResponseValidator;
import org.aldevan.taro.forms.logic.TaroFormController;
import org.aldevan.taro.forms.logic.dynamic.MarkDisabledPrompts;
import org.aldevan.taro.forms.logic.dynamic.js.DynamicOpsResult;
import org.aldevan.taro.forms.logic.jractions.PopulateValuesFromHDDAction;
import org.aldevan.taro.forms.logic.jractions.TaroActionDecorator;
import org.aldevan.taro.forms.model.FormQuestionAnswer;
import org.aldevan.taro.forms.model.domain.FormVersionMetadata;
import org.aldevan.taro.forms.model.domain.QuestionMetadata;
import org.aldevan.taro.logic.TaroDialogBackPressed;
import org.aldevan.taro.logic.hierarchy.SelectedHierarchyFromDrillDownData;
import org.aldevan.taro.logic.navigation.BackButtonNavigationController;
import org.aldevan.taro.logic.observers.EventObservers;
import org.aldevan.taro.logic.tasks.TaskFlowDataBundle;
import org.aldevan.taro.model.FormInfo;
import org.aldevan.taro.model.JobActivityStatus;
import org.aldevan.taro.printing.helpers.PrintHandHelper;
import org.aldevan.taro.printing.helpers.ReceiptViewHelper;
import org.aldevan.taro.scoring.asynctask.ScoringTask;
import org.aldevan.taro.scoring.dao.ScoringDAO;
import org.aldevan.taro.scoring.model.FormVersion;
import org.aldevan.taro.scoring.model.ScoringResult;
import org.aldevan.taro.utilities.ImageUtils;
import org.aldevan.taro.utilities.RobotoFonts;
import org.aldevan.taro.utilities.RobotoFontsUtil;
import org.aldevan.taro.view.DrillDownHeaderInFormView;
import org.syterio.taro.commons.application.logs.TaroLoggerManager;
import org.syterio.taro.commons.utils.TabularViewIndicators;
import org.syterio.taro.commons.views.TableFixHeaders;
import org.javarosa.core.model.Constants;
import org.javarosa.core.model.FormIndex;
import org.javarosa.core.model.data.IAnswerData;
import org.javarosa.form.api.FormEntryController;
import org.javarosa.form.api.FormEntryPrompt;
import org.joda.time.DateTime;
import org.raltalor.collect.android.adapters.MatrixTableAdapter;
import org.raltalor.collect.android.application.Collect;
import org.raltalor.collect.android.customization.utils.MediaSoftDeleter;
import org.raltalor.collect.android.customization.utils.SaveToDiskTaskResult;
import org.raltalor.collect.android.customization.widgets.TaroNotRequiredWidgetDecorator;
import org.raltalor.collect.android.exception.JavaRosaException;
import org.raltalor.collect.android.logic.FormController;
import org.raltalor.collect.android.tasks.FormLoaderTask;
import org.raltalor.collect.android.tasks.SaveToDiskTask;
import org.raltalor.collect.android.views.ODKTabularView;
import org.raltalor.collect.android.views.ODKView;
import org.raltalor.collect.android.widgets.IBinaryWidget;
import org.raltalor.collect.android.widgets.ImageWidget;
import org.raltalor.collect.android.widgets.ItemsetWidget;
import org.raltalor.collect.android.widgets.QuestionWidget;
import org.raltalor.collect.android.widgets.SelectMultiWidget;
import org.raltalor.collect.android.widgets.SelectOneAutoAdvanceWidget;
import org.raltalor.collect.android.widgets.SelectOneWidget;
import org.raltalor.collect.android.widgets.StringWidget;

@SuppressWarnings({ "ResourceType", "deprecation" })
public class FormEntryActivity extends org.raltalor.collect.android.activities.FormEntryActivity {

    // Fragment tags; onRestoreInstanceState finds the widget popup again through the support
    // fragment manager by QUESTION_WIDGET_POPUP.
    private static final String QUESTION_POPUP = "QuestionPopup";
    private static final String QUESTION_WIDGET_POPUP = "QuestionWidgetPopup";
    // Tags carried by the ImageWidget buttons; applyChooseImageListener and
    // applyCaptureImageListener find the buttons with findViewWithTag and replace their click
    // listeners.
    private static final int CHOOSE_IMAGE_BUTTON_TAG = 9999999;
    private static final int CAPTURE_IMAGE_BUTTON_TAG = 9999998;
    // Positions in the list built by showChooseImageDialog, 0 for the file manager entry and 1 for
    // the gallery entry. The same values are stored as the default choice and switched on in
    // itemClickSolver, and GALLERY_EVENT is also the request code of the camera intent.
    private static final int FILE_MANAGER_EVENT = 0;
    private static final int GALLERY_EVENT = 1;
    // Dialog ids for showDialog and onCreateDialog; both build a one-button message dialog through
    // initDialogWithCustomMessage. The loading and saving progress dialogs use the literal ids 1
    // and 2.
    private static final int CANNOT_GET_LOCATION_DIALOG = 5;
    private static final int GPS_LOCATION_REQUIRED_DIALOG = 6;
    // Bundle keys written in onSaveInstanceState and read back in onRestoreInstanceState, except
    // CURRENT_VIEW_ID_FLAG and IS_HEADER_EXPANDED, which handleSavedInstanceState reads in
    // onCreate before super.onCreate.
    private static final String IS_CHOOSE_IMAGE_DIALOG_VISIBLE = "IsChooseImageDialogVisible";
    private static final String IS_CHECKBOX_IN_CHOOSE_IMAGE_DIALOG_CHECKED = "IsCheckboxInChooseImageDialogChecked";
    private static final int NEXT_TASK_VIEW_TAG = 9999997;
    private static final String TYPE_OF_DIALOG = "typeOfDialog";
    // Stored under TYPE_OF_DIALOG when the quit dialog was open at save time, so
    // onRestoreInstanceState shows it again.
    private static final int ON_QUIT_TASK_DIALOG = 3;
    private static final String SAVED_DIALOG_DATA = "savedDialogData";
    private static final String TABULAR_VIEW_INDICATORS = "TabularViewIndicators";
    private static final String FORM_INSTANCE_SAVED_FLAG = "formInstanceSavedFlag";
    private static final String CURRENT_VIEW_ID_FLAG = "currentViewId";
    private static final String NEXT_TASK_VIEW_FLAG = "nextTaskViewFlag";
    private static final String FORM_INSTANCE_ID = "formInstanceId";
    private static final String BACK_BUTTON_NAVIGATION_CONTROLLER = "backButtonNavigationController";
    private static final String IS_HEADER_EXPANDED = "IsHeaderExpanded";
    private static final String TAG = FormEntryActivity.class.getSimpleName();

    // Time in milliseconds printed on the receipt; zero means no receipt has been built yet.
    // handleEndOfFormEvent stamps it on the first printing view, handleEvent resets it to zero
    // when the new view is not a receipt, and it is kept in the saved state so a receipt rebuilt
    // after recreation shows the same time.
    private long mReceiptCreationTimeStamp;

    // Direction of the last navigation. showNextView sets NEXT unless at end of form,
    // showPreviousView sets PREVIOUS unless the previous screen is the form's beginning, and the
    // cascading-select skipping in createView and showView reads it.
    private enum SwipeDirection {
        PREVIOUS, NEXT, NOT_SET
    }

    private TextView mTaskNameView;
    private View mNextButton;
    private View mPrevButton;
    // Field mapping of the current task from TasksDao, passed to the drill-down handlers, the
    // response validator and the TaroFormController.
    private List<MappingDto> mMapping;
    private DrillDownHeaderInFormView mDrillDownHeader;

    // Read from the saved state in handleSavedInstanceState and written back in
    // onSaveInstanceState; nothing else in this class changes it.
    private boolean mIsHeaderExpanded;
    private JobActivityItemDto mJobActivityItemDto;
    private EditText mOnQuitTaskEditText;
    // True once createFormSavedView has built the form-saved view. From then on the back key quits
    // with the job's visible name, createView keeps that view, the navigation menu items are
    // hidden, and getFormInstanceIdFromResult no longer changes the id.
    private boolean mNextTaskViewFlag;
    // Starts as the bundle's saved-job flag. While false, loadingComplete saves a first copy of
    // the instance and a SAVED result only notifies job observers and sets it true; once true, a
    // SAVED result completes the task.
    private boolean mFormInstanceSaved;
    private boolean mSavedJobActivity;
    private TaroDialog mOnQuitTaskDialog;
    private String mOnQuitTaskSavedText;
    // Visible job name returned by quitTaskActivity; the quit dialogs set it from their text
    // field, and the back key on the form-saved view sets it from the job.
    private String mSaveUnderName = "";
    private TaskItemDto mCurrentTask;
    private Bitmap mSectionHeaderBitmap;
    private QuestionWidgetPopUpFragment mQuestionWidgetPopUpFragment;
    private TaroDialog mChooseImageDialog;
    // Prompt the choose-image dialog acts on when an entry is picked.
    private FormEntryPrompt mPrompt;
    private TaroDialog mProgressDialog;
    private FormVersionMetadata mFormVersionMetadata;
    private FormVersion mFormVersionScoringData;
    private TaroDialog mDialogWithCustomMessage;
    // Holds answer snapshots taken on entering (STATE_ON_START) and leaving (STATE_ON_EXIT) a
    // screen and decides whether the quit dialog is shown; it is kept in the saved state.
    private BackButtonNavigationController mBackButtonNavigationController;
    // Id of the view last shown; kept in the saved state and read back before super.onCreate.
    // onViewIndexCallback sets it to 0.
    private int mCurrentViewId;
    // Cleared by each navigation step so the next createView records its view as the
    // STATE_ON_START baseline; set on recreation, so the first view rebuilt from saved state
    // records none.
    private boolean mReCreationFlag;
    // Row id of the saved form instance. It stays 0 until a save result carries a row id, and is
    // returned in every result bundle under FORM_INSTANCE_ID.
    private long mFormInstanceId;
    // Dialog that gets onScreenOrientationChanged on a configuration change; set when a progress
    // or message dialog is built and cleared in onPause.
    private TaroDialog mCurrentDialog;
    private SwipeDirection mSwipeDirection = SwipeDirection.NOT_SET;
    // True only while savingComplete passes a required-answer or constraint failure to the base
    // class. During that call showNextView looks for the first required unanswered question, and
    // handleCustomEventsForCurrentView does not mark widgets as entered by the user.
    private boolean mAnswerValidatingFlag;
    // Set when the back key leaves the form from a screen with no visible previous button, without
    // the quit dialog; finishReturnInstance then uses result code 23 in place of RESULT_OK.
    private boolean mBackButtonPressed;
    private String mTaskName;
    // Drill-down selections from the task-flow bundle; null or empty makes jobWithHierarchy false.
    private List<SelectedHierarchyFromDrillDownData> mSelectedDataFromAllDrillDowns;

    // Builds the task state before super.onCreate runs: task, job, mapping, scoring data,
    // metadata, cascading-select ids, the post-load iterator and the insert action. After the base
    // creation it finds the question holder and styles the header views.
    @Override
    public void onCreate(Bundle savedInstanceState) {

        // The intent must carry a TaskFlowDataBundle under taskFlowDataBundle; its task, job
        // activity and task activity are dereferenced without null checks.
        TaskFlowDataBundle collectDataTaskFlowBundle = (TaskFlowDataBundle) getIntent().getExtras().getSerializable("taskFlowDataBundle");
        mSelectedDataFromAllDrillDowns = collectDataTaskFlowBundle.getSelectedHierarchyFromAllDrillDownsData();
        mCurrentTask = collectDataTaskFlowBundle.getTask();
        mJobActivityItemDto = collectDataTaskFlowBundle.getJobActivity();
        mSavedJobActivity = collectDataTaskFlowBundle.isSavedJob();
        // A saved job's instance already exists, so it starts as saved and loadingComplete does
        // not write a first copy.
        mFormInstanceSaved = mSavedJobActivity;
        mTabularViewIndicators = new TabularViewIndicators();
        // Observers are attached only when one is registered for the event type; savingComplete
        // notifies the task observer on completion and the job observer on the first save.
        if (EventObservers.getEventObserver(EventObservers.EventType.TASK_COMPLETED) != null) {
            mCurrentTask.getTaskObservable().addObserver(EventObservers.getEventObserver(EventObservers.EventType.TASK_COMPLETED));
        }
        if (EventObservers.getEventObserver(EventObservers.EventType.JOB_SAVED) != null) {
            mJobActivityItemDto.getSavingJobObservable().addObserver(EventObservers.getEventObserver(EventObservers.EventType.JOB_SAVED));
        }
        TasksDao tasksDao = new TasksDao();
        mMapping = tasksDao.getMappingForTask(mCurrentTask.getId());
        mBackButtonNavigationController = new BackButtonNavigationController();

        // A saved job with an instance id loads the form version recorded for that instance;
        // otherwise the task's current form id is used, so scoring data and metadata match the
        // version being edited.
        Long formInstanceId = collectDataTaskFlowBundle.getTaskActivity().getFormInstanceId();

        String formVersionId;
        if(mSavedJobActivity && formInstanceId != null) {
            FormsDao formsDao = new FormsDao();
            formVersionId = formsDao.getFormIdByFormInstanceId(formInstanceId.toString());
        } else {
            formVersionId = mCurrentTask.getFormId();
        }

        ScoringDAO scoringDAO = new ScoringDAO();
        mFormVersionScoringData = scoringDAO.getFormVersionScoringData(formVersionId);
        FormsMetadataDAO formsMetadataDAO = new FormsMetadataDAO();
        mFormVersionMetadata = formsMetadataDAO.getFormVersionMetadata(formVersionId);
        // Only the view id and header state come back here; the rest of the saved state is read in
        // onRestoreInstanceState.
        handleSavedInstanceState(savedInstanceState);
        // Maps question names to their cascading-select ids, leaving out questions whose id is
        // null or empty.
        mCascadingSelectIds = getCascadingSelectIdsForForm();

        // Handlers are added in this order: AddRepeatsToMatchMultipleRecordsFromHDD only when some
        // drill-down has last-level records selected, then PopulateValuesFromHDD with the mapping,
        // then MarkDisabledPrompts from the question metadata.
        List<FormIterator.FormIndexHandler> handlers = new ArrayList<FormIterator.FormIndexHandler>();
        if(HDDHelper.atLeastOneHDDWithLastLevelRecordsSelected(mSelectedDataFromAllDrillDowns)) {
            handlers.add(new AddRepeatsToMatchMultipleRecordsFromHDD(mSelectedDataFromAllDrillDowns, mMapping));
        }

        handlers.add(new PopulateValuesFromHDD(mMapping, mSelectedDataFromAllDrillDowns));
        handlers.add(new MarkDisabledPrompts(mFormVersionMetadata.getQuestionsMetadata()));
        mPostFormLoaderIterator = new FormIterator(handlers);
        // The same population logic as a JavaRosa action, wrapped in TaroActionDecorator with the
        // app logger.
        mJRInsertAction = new TaroActionDecorator(new PopulateValuesFromHDDAction(mMapping, mSelectedDataFromAllDrillDowns),
                TaroLoggerManager.getLogger());
        super.onCreate(savedInstanceState);
        mQuestionHolder = (LinearLayout) findViewById(R.id.questionholder);

        mFormLoaderListener = this;
        // updateViewResources uses the views found in setViewResources, so it runs once the base
        // creation is done.
        updateViewResources();
    }

    // Decodes the divider bitmap shared by every section header, sets the layout and keeps the
    // title and footer buttons; onDestroy recycles the bitmap.
    @Override
    protected void setViewResources() {
        mSectionHeaderBitmap = ImageUtils.decodeBitmapFromResource(Taro.getInstance().getResources(), R.drawable.divider_horizontal_dim_light);
        setContentView(R.layout.form_entry_layout);
        mTaskNameView = (TextView) findViewById(R.id.taroActionBarTitle);
        mNextButton = findViewById(R.id.footerNextButton);
        mPrevButton = findViewById(R.id.footerPreviousButton);
        findViewById(R.id.formEntryFooter).setBackgroundColor(getResources().getColor(R.color.aldevanGray));
    }

    // Styles the title and footer buttons, shows the task name when it is not null, and fills the
    // drill-down header from the selections.
    private void updateViewResources() {

        RobotoFontsUtil.setRobotoFont(mTaskNameView, RobotoFonts.ROBOTO_BOLD);
        RobotoFontsUtil.setRobotoFont(mNextButton, RobotoFonts.ROBOTO_BOLD);
        RobotoFontsUtil.setRobotoFont(mPrevButton, RobotoFonts.ROBOTO_BOLD);

        if (mCurrentTask.getName() != null) {
            mTaskName = mCurrentTask.getName();
            mTaskNameView.setText(mTaskName);
        }

        mDrillDownHeader = (DrillDownHeaderInFormView) findViewById(R.id.drillDownHeaderInForm);
        mDrillDownHeader.init(mSelectedDataFromAllDrillDowns);
    }

    // A non-null bundle means the activity is being recreated, so mReCreationFlag is set and the
    // first rebuilt view does not replace the STATE_ON_START snapshot.
    private void handleSavedInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            mReCreationFlag = true;
            mCurrentViewId = savedInstanceState.getInt(CURRENT_VIEW_ID_FLAG);
            mIsHeaderExpanded = savedInstanceState.getBoolean(IS_HEADER_EXPANDED);
        }
    }

    // The open quit dialog is dismissed and its text kept, so onRestoreInstanceState reopens it
    // with that text through mOnQuitTaskSavedText.
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        if (mOnQuitTaskDialog != null && mOnQuitTaskDialog.isShowing()) {
            outState.putString(SAVED_DIALOG_DATA, mOnQuitTaskEditText.getText().toString());
            mOnQuitTaskDialog.dismiss();
            outState.putInt(TYPE_OF_DIALOG, ON_QUIT_TASK_DIALOG);
        }
        // Only the visible state and a checked box are written; a missing key reads as false on
        // restore.
        if (mChooseImageDialog != null && mChooseImageDialog.isShowing()) {
            outState.putBoolean(IS_CHOOSE_IMAGE_DIALOG_VISIBLE, true);
            if (((CheckBox) mChooseImageDialog.findViewById(R.id.taroCheckBoxField)).isChecked()) {
                outState.putBoolean(IS_CHECKBOX_IN_CHOOSE_IMAGE_DIALOG_CHECKED, true);
            }
        }
        // While no popup is open, the table's scroll position is captured into
        // mTabularViewIndicators before they are saved.
        if (isTabularView() && !mTabularViewIndicators.isPopupVisible()) {
            setupTabularViewScrollingValues();
        }
        outState.putSerializable(TABULAR_VIEW_INDICATORS, mTabularViewIndicators);
        outState.putBoolean(NEXT_TASK_VIEW_FLAG, mNextTaskViewFlag);
        outState.putBoolean(FORM_INSTANCE_SAVED_FLAG, mFormInstanceSaved);
        outState.putInt(CURRENT_VIEW_ID_FLAG, mCurrentViewId);
        outState.putSerializable(BACK_BUTTON_NAVIGATION_CONTROLLER, mBackButtonNavigationController);
        outState.putLong(FORM_INSTANCE_ID, mFormInstanceId);
        outState.putLong("receiptCreationTimeStamp", mReceiptCreationTimeStamp);
        outState.putBoolean(IS_HEADER_EXPANDED, mIsHeaderExpanded);
        // Reset so that views rebuilt after recreation skip no cascading selects in either
        // direction.
        mSwipeDirection = SwipeDirection.NOT_SET;
        super.onSaveInstanceState(outState);
    }

    // Hands binary data to the widget shown in the question popup; that widget must implement
    // IBinaryWidget and the popup fragment must be set.
    @Override
    public void saveAnswerInPopup(Object data) {
        ((IBinaryWidget) mQuestionWidgetPopUpFragment.getQuestionWidget()).setBinaryData(data);
    }

    // Reopens the quit dialog with the text saved from it, always in its incomplete-job variant
    // whatever the job's status.
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState.getInt(TYPE_OF_DIALOG) == ON_QUIT_TASK_DIALOG) {
            mOnQuitTaskSavedText = savedInstanceState.getString(SAVED_DIALOG_DATA);
            showOnQuitIncompleteTaskDialog();
        }
        // The choose-image dialog is rebuilt and shown, and its checkbox is cleared when it was
        // not checked at save time.
        if (savedInstanceState.getBoolean(IS_CHOOSE_IMAGE_DIALOG_VISIBLE)) {
            showChooseImageDialog();
            if (!savedInstanceState.getBoolean(IS_CHECKBOX_IN_CHOOSE_IMAGE_DIALOG_CHECKED)) {
                ((CheckBox) mChooseImageDialog.findViewById(R.id.taroCheckBoxField)).setChecked(false);
            }
        }
        // In tabular view the table indicators are restored and, when the widget popup was open
        // and still holds a widget, the table is set to scroll to that widget's cell.
        if (isTabularView()) {
            mTabularViewIndicators = (TabularViewIndicators) savedInstanceState.getSerializable(TABULAR_VIEW_INDICATORS);
            mQuestionWidgetPopUpFragment = (QuestionWidgetPopUpFragment) getSupportFragmentManager().findFragmentByTag(QUESTION_WIDGET_POPUP);
            if (mTabularViewIndicators.isPopupVisible() && mQuestionWidgetPopUpFragment.getQuestionWidget() != null) {
                scrollTableToSpecificWidget(mQuestionWidgetPopUpFragment.getQuestionWidget().getPrompt().getIndex());
            }
        }
        // The navigation controller is replaced by the saved one, which holds the snapshots taken
        // before recreation.
        mBackButtonNavigationController = (BackButtonNavigationController) savedInstanceState
                .getSerializable(BACK_BUTTON_NAVIGATION_CONTROLLER);
        mNextTaskViewFlag = savedInstanceState.getBoolean(NEXT_TASK_VIEW_FLAG);
        mFormInstanceSaved = savedInstanceState.getBoolean(FORM_INSTANCE_SAVED_FLAG);
        mFormInstanceId = savedInstanceState.getLong(FORM_INSTANCE_ID);
        mReceiptCreationTimeStamp = savedInstanceState.getLong("receiptCreationTimeStamp");
        super.onRestoreInstanceState(savedInstanceState);
    }

    // Back is always consumed. On the form-saved view it quits with the job's visible name; with
    // no visible previous button it records the exit snapshot and either shows the quit dialog or
    // finishes with result 23; otherwise it goes to the previous screen.
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean keyConsumed = true;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (mNextTaskViewFlag) {
                mSaveUnderName = mJobActivityItemDto.getVisibleName();
                quitTaskActivity();
            } else if (!mPrevButton.isShown()) {
                mBackButtonNavigationController.storeAnswerData(mCurrentView, BackButtonNavigationController.STATE_ON_EXIT);
                if (mBackButtonNavigationController.shouldDisplayOnQuitTaskDialog(mSavedJobActivity, mCurrentTask.getPosition())) {
                    showOnQuitTaskDialog();
                } else {
                    mBackButtonPressed = true;
                    finishReturnInstance();
                }
            } else {
                showPreviousView();
            }
        } else {
            keyConsumed = super.onKeyDown(keyCode, event);
        }
        return keyConsumed;
    }

    // Runs the dynamic operations and, on failure, shows the message and marks the cell or widget;
    // savingComplete calls it on a calculation failure.
    @Override
    protected void callDynamicOpsCalculation(boolean forward) {
        DynamicOpsResult result = dynamicOpsCalculation(forward);
        if (result.failure()) {
            handleDynamicOpsResultFailure(result);
        }
    }

    @Override
    protected void showNextView() {

        // Each navigation starts with fresh table indicators, so scroll position, selection and
        // invalid-cell marks do not carry over to the next screen.
        mTabularViewIndicators = new TabularViewIndicators();
        FormController formController = Taro.getInstance().getFormController();
        // Answer data is stored as STATE_ON_EXIT. createView stores the new view as STATE_ON_START,
        // and the controller compares the two to decide whether the quit dialog is needed.
        mBackButtonNavigationController.storeAnswerData(mCurrentView, BackButtonNavigationController.STATE_ON_EXIT);
        // Lets the next createView record its view as the new STATE_ON_START baseline.
        mReCreationFlag = false;

        if (!isEndOfForm(formController)) {
            mSwipeDirection = SwipeDirection.NEXT;
        }

        // The required-answer scan only runs while savingComplete has set mAnswerValidatingFlag
        // and the prompt is a question; any required prompt with null or empty answer text blocks
        // moving on.
        FormIndex requiredNotAnsweredQuestionIndex = null;
        if (mAnswerValidatingFlag && formController.currentPromptIsQuestion()) {
            requiredNotAnsweredQuestionIndex = getFirstRequiredNotAnsweredFormIndex();
        }

        if (mAnswerValidatingFlag && requiredNotAnsweredQuestionIndex != null) {
            if (isTabularView()) {
                handleInvalidCell(requiredNotAnsweredQuestionIndex);
            }
            Taro.getInstance().showCustomToast(R.string.required_answer_error, Toast.LENGTH_SHORT);
            setBeenSwiped(false);
        } else { /* when we leave GEOLOCATION screen, but on the screen was no required answer */
            // Advances when the screen is not a geopoint question, when its answers save with all
            // constraints met, or in tabular view; otherwise the GPS dialog is shown and the swipe
            // is reset.
            if (isGeoLocationScreenButNoRequiredAnswer() || isTabularView()) {
                super.showNextView();
            } else {
                showDialog(GPS_LOCATION_REQUIRED_DIALOG);
                setBeenSwiped(false);
            }
        }
    }

    @Override
    protected void showPreviousView() {

        mTabularViewIndicators = new TabularViewIndicators();
        FormController formController = Taro.getInstance().getFormController();
        mBackButtonNavigationController.storeAnswerData(mCurrentView, BackButtonNavigationController.STATE_ON_EXIT);
        mReCreationFlag = false;

        // A copy of the controller is stepped, so the real index does not move; the direction
        // keeps its old value when the previous screen is the form's beginning.
        try {
            if (formController.copy().stepToPreviousScreenEvent() != FormEntryController.EVENT_BEGINNING_OF_FORM) {
                mSwipeDirection = SwipeDirection.PREVIOUS;
            }
            super.showPreviousView();
        } catch (JavaRosaException e) {
            TaroLoggerManager.getLogger().logException(TAG, e);
            createErrorDialog(e.getMessage(), false);
        }
    }

    // Builds the next view; the base class calls it during navigation, and its result is passed to
    // showView.
    @Override
    protected View createView(int event, boolean advancingPage) {

        View newView = null;

        if (mCurrentView != null && !mNextTaskViewFlag) {
            unbindDrawables(mCurrentView);
        }

        FormController formEntryController = Taro.getInstance().getFormController();

        // Empty cascading selects are skipped while moving forward, before the new screen is
        // built.
        if (formEntryController.currentPromptIsQuestion()) {
            skipAllEmptyCascadingSelectsWhenNavigateNext(formEntryController);
        }

        // Once the form is saved, the form-saved view is built again whatever the controller event
        // is.
        if (mNextTaskViewFlag) {
            unbindDrawables(mCurrentView);
            newView = createFormSavedView();
        } else {
            try {
                newView = handleEvent(advancingPage, formEntryController);
            } catch (JavaRosaException e) {
                TaroLoggerManager.getLogger().logException(TAG, e);
                createErrorDialog(e.getMessage(), false);
            }
        }

        // Only the first view built after a navigation is stored as STATE_ON_START. Setting the flag
        // prevents rebuilds such as refreshCurrentView from overwriting that baseline.
        if (!mReCreationFlag) {
            mBackButtonNavigationController.storeAnswerData(newView, BackButtonNavigationController.STATE_ON_START);
            mReCreationFlag = true;
        }

        return newView;
    }

    // Chooses the view for the controller's event. EVENT_BEGINNING_OF_FORM steps once and falls
    // through to the default branch, so the first screen built is a real screen rather than the
    // beginning; end of form goes to handleEndOfFormEvent.
    private View handleEvent(boolean advancingPage, FormController formEntryController) throws JavaRosaException {
        View newView;

        int event = formEntryController.getEvent();
        // The add-row button is set for every screen before its view is built.
        applyAddRowButton(formEntryController);

        switch (event) {
            case FormEntryController.EVENT_BEGINNING_OF_FORM:
                event = formEntryController.stepToNextScreenEvent();
            default:

                // A copy is stepped back to test for the beginning, so the previous button hides
                // on the first screen without moving the real index.
                if (formEntryController.copy().stepToPreviousScreenEvent() == FormEntryController.EVENT_BEGINNING_OF_FORM) {
                    mPrevButton.setVisibility(View.INVISIBLE);
                } else {
                    mPrevButton.setVisibility(View.VISIBLE);
                }

                // A new-repeat prompt is stepped over and the event handled again recursively, so
                // this screen never shows that prompt.
                if (formEntryController.getEvent() == FormEntryController.EVENT_PROMPT_NEW_REPEAT) {
                    formEntryController.stepToNextScreenEvent();
                    newView = handleEvent(advancingPage, formEntryController);
                    return newView;
                }

                if (formEntryController.getFormIndex().isEndOfFormIndex()) {
                    mNextButton.setVisibility(View.INVISIBLE);
                } else {
                    mNextButton.setVisibility(View.VISIBLE);
                }

                newView = super.createView(event, advancingPage);
                // The new view must be a ViewGroup whose first child is a ViewGroup; that child
                // gets the section-header and widget styling.
                applyTaroWorksStyleToODKViews((ViewGroup) ((ViewGroup) newView).getChildAt(0), false);
                adjustSoftKeyboardMode();
                break;
            case FormEntryController.EVENT_END_OF_FORM:
                newView = handleEndOfFormEvent((TaroFormController) formEntryController);
                break;
        }

        // Leaving a receipt clears the timestamp, so a receipt built after leaving it gets a new
        // time while a rebuilt receipt keeps its old one.
        if (!ReceiptViewHelper.VIEW_TAG.equals(newView.getTag())) {
            mReceiptCreationTimeStamp = 0;
        }

        return newView;
    }

    // The window pans over the table in tabular view and resizes for the keyboard elsewhere.
    private void adjustSoftKeyboardMode() {
        if (isTabularView()) {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        } else {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
    }

    // The controller's current end-of-form sub-step picks the view. Scoring shows an empty score
    // list that the ScoringTask listener fills when done; printing builds a receipt from a
    // controller copy; any other step shows the end view with only the previous button.
    private View handleEndOfFormEvent(TaroFormController formEntryController) {
        View newView;

        TaroFormController.EndFormSubFlowStep endFormSubFlowStep = formEntryController.getCurrentEndFormSubEvent();

        switch (endFormSubFlowStep) {
            case SCORING:
                newView = createScoringView();
                ScoringTask scoringTask = new ScoringTask(new OnScoringCalculated(new TaroInflater(LayoutInflater.from(FormEntryActivity.this)), newView));
                scoringTask.execute(mFormVersionScoringData.getScoringGroups());
                break;
            case PRINTING:
                if(mReceiptCreationTimeStamp == 0) {
                    mReceiptCreationTimeStamp = new DateTime().getMillis();
                }
                newView = ReceiptViewHelper.create(FormEntryActivity.this,
                        Taro.getInstance().getFormController().copy(), mFormVersionMetadata, mFormVersionScoringData, mReceiptCreationTimeStamp);
                break;
            default:
                mNextButton.setVisibility(View.INVISIBLE);
                mPrevButton.setVisibility(View.VISIBLE);
                newView = createEndOfFormView();
        }
        return newView;
    }

    // After the base class shows the view, its id is kept, not-required widgets are marked as
    // entered, table styles are refreshed, and the drill-down header can expand only outside
    // tabular view.
    @Override
    public void showView(View next, AnimationType from) {
        super.showView(next, from);

        mCurrentViewId = mCurrentView.getId();

        handleCustomEventsForCurrentView();

        if (isTabularView()) {
            refreshTableViewStyle();
        }
        if (jobWithHierarchy()) {
            adjustDrillDownHeaderFunctionality();
        }

        /* special condition because some of CascadingSelectWidgets could be empty and this
           condition resolve case when user step back from these empty cascading select widgets*/
        if (mSwipeDirection.equals(SwipeDirection.PREVIOUS)
                && Taro.getInstance().getFormController().currentCaptionPromptIsQuestion()
                && ODKForms.isCascadingSelect(Taro.getInstance().getFormController().getQuestionPrompt())
                && mCurrentView instanceof ODKView
                && ((ODKView) mCurrentView).getWidgets().get(0).getAnswer() == null) {
            // Each call steps back once more and the following showView checks again, so a run of
            // empty cascading selects is passed over one screen at a time.
            showPreviousView();
        }
    }

    private void adjustDrillDownHeaderFunctionality() {
        if (mDrillDownHeader != null) {
            if (isTabularView()) {
                mDrillDownHeader.disableDrillDownHeaderExpanding();
            } else {
                mDrillDownHeader.enableDrillDownHeaderExpanding();
            }
        }
    }

    private boolean jobWithHierarchy() {
        return mSelectedDataFromAllDrillDowns != null && !mSelectedDataFromAllDrillDowns.isEmpty();
    }

    /* Releases the drawables of the given view and hides the soft keyboard. */
    private void unbindDrawables(View view) {
        ImageUtils.unbindDrawablesAndHideKeyboard(view, Taro.getInstance());
    }

    // Steps forward while the prompt is a cascading select that shouldCascadingSelectBeSkipped
    // accepts. createView does not change mCurrentView, so the answer checked is that of the
    // screen being left.
    private void skipAllEmptyCascadingSelectsWhenNavigateNext(FormController formController) {
        while (!isEndOfForm(formController) && formController.currentCaptionPromptIsQuestion()
                && shouldCascadingSelectBeSkipped(formController.getQuestionPrompt())) {
            try {
                formController.stepToNextScreenEvent();
            } catch (JavaRosaException e) {
                TaroLoggerManager.getLogger().logException(TAG, e);
                createErrorDialog(e.getMessage(), false);
            }
        }
    }

    private boolean shouldCascadingSelectBeSkipped(FormEntryPrompt formEntryPrompt) {
        boolean isEmptyCascadingQuestion;

        // Only NEXT navigation skips, and only with an ODKView on screen whose first widget has a
        // null answer; the view needs at least one widget.
        if (ODKForms.isCascadingSelect(formEntryPrompt) && mSwipeDirection.equals(SwipeDirection.NEXT) && mCurrentView instanceof ODKView) {
            if (((ODKView) mCurrentView).getWidgets().get(0).getAnswer() == null) {
                isEmptyCascadingQuestion = true;
            } else {
                isEmptyCascadingQuestion = false;
            }
        } else {
            isEmptyCascadingQuestion = false;
        }
        return isEmptyCascadingQuestion;
    }

    private boolean isEndOfForm(FormController formController) {
        return formController.getEvent() == FormEntryController.EVENT_END_OF_FORM;
    }

    // Ids 2 and 1 give progress dialogs for saving and loading; only the loading one is
    // non-cancelable and has its key listener removed. The location ids build a one-button message
    // dialog, and other ids return null.
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case 2:
                mProgressDialog = new TaroDialog(this, R.style.ProgressDialogTheme);
                mProgressDialog.setDefaultContentView();
                TextView text = mProgressDialog.addLoginProgressBar();
                text.setText(getString(R.string.saving_form));

                mCurrentDialog = mProgressDialog;
                dialog = mProgressDialog;
                break;
            case 1:
                mProgressDialog = new TaroDialog(this, R.style.ProgressDialogTheme);
                mProgressDialog.setDefaultContentView();
                text = mProgressDialog.addLoginProgressBar();
                text.setText(getString(R.string.loading_form));
                mProgressDialog.setCancelable(false);
                mProgressDialog.setOnKeyListener(null);

                mCurrentDialog = mProgressDialog;
                dialog = mProgressDialog;
                break;
            case CANNOT_GET_LOCATION_DIALOG:
                initDialogWithCustomMessage(getString(R.string.cannot_get_location), id);
                dialog = mDialogWithCustomMessage;
                break;
            case GPS_LOCATION_REQUIRED_DIALOG:
                initDialogWithCustomMessage(getString(R.string.gps_location_required), id);
                dialog = mDialogWithCustomMessage;
                break;
        }

        return dialog;
    }

    // OK and back both dismiss the dialog and remove it by id, so the next showDialog with that id
    // calls onCreateDialog and builds a fresh one.
    private void initDialogWithCustomMessage(String errorMessage, final int id) {
        mDialogWithCustomMessage = new TaroDialog(this);
        mDialogWithCustomMessage.setCancelable(false);
        mDialogWithCustomMessage.addTextField(errorMessage, 16);
        mDialogWithCustomMessage.setPositiveButton(getString(R.string.button_ok));
        mDialogWithCustomMessage.getPositiveButton().setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dismissDialogWithCustomMessage(id);
            }

        });

        mDialogWithCustomMessage.setBackPressed(new TaroDialogBackPressed() {

            @Override
            public void onBackPressed() {
                dismissDialogWithCustomMessage(id);
            }

        });

        mCurrentDialog = mDialogWithCustomMessage;
    }

    @Override
    public void loadingComplete(FormLoaderTask task) {
        super.loadingComplete(task, false);

        // SCORING_FLAG enables the scoring end step and PRINTING_FLAG enables the printing step. For
        // example, a form with scoring groups and PrintHand installed with printable data gets both flags.
        int formOptions = 0;

        if (mFormVersionScoringData != null && !mFormVersionScoringData.getScoringGroups().isEmpty()) {
            formOptions |= TaroFormController.SCORING_FLAG;
        }

        if (PrintHandHelper.get().isPrintHandInstalled(getApplicationContext()) && anythingToBePrinted()) {
            formOptions |= TaroFormController.PRINTING_FLAG;
        }

        // The collect controller is wrapped in a TaroFormController with the flags, question
        // metadata and mapping and set on the app; the rest of this class reads it through
        // Taro.getInstance().
        Taro.getInstance().setFormController(
                TaroFormController.fromODK(Collect.getInstance().getFormController(), formOptions, mFormVersionMetadata.getQuestionsMetadata(), mMapping));

        // A new instance is saved once right after loading; the SAVED result that follows marks it
        // as saved.
        if (!mFormInstanceSaved) {
            saveDataToDisk(false, false, mTaskName);
        }
        refreshCurrentView();

        // Dynamic operations are calculated forward after the view exists, and the view is
        // refreshed again so calculated values show before any failure is reported.
        DynamicOpsResult result = dynamicOpsCalculation(true);
        refreshCurrentView();
        if (result.failure()) {
            handleDynamicOpsResultFailure(result);
        }

    }

    // True when some question is marked for printing or the scoring data enables printing; &&
    // binds before ||, so each side carries its own null check.
    private boolean anythingToBePrinted() {
        return mFormVersionMetadata != null && mFormVersionMetadata.printAnyQuestion()
                || mFormVersionScoringData != null && mFormVersionScoringData.isPrintingEnabled();
    }

    // Lets the open dialog adapt its layout to the new orientation.
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (mCurrentDialog != null) {
            mCurrentDialog.onScreenOrientationChanged();
        }
    }

    // Only the progress dialog is dismissed; the current-dialog reference is dropped either way.
    private void dismissDialogs() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
        mCurrentDialog = null;
    }

    @Override
    protected void onPause() {
        dismissDialogs();
        super.onPause();
    }

    @Override
    public void savingComplete(SaveToDiskTaskResult result) {
        // Required-answer and constraint failures go to the base handling with required-answer
        // validation switched on for the duration of that call only. A dynamic-ops validation failure
        // re-saves the current screen, and a dynamic-ops calculation failure re-runs dynamic operations.
        dismissDialog(2);

        int saveStatus = result.getStatusCode();
        switch (saveStatus) {
            case FormEntryController.ANSWER_REQUIRED_BUT_EMPTY:
            case FormEntryController.ANSWER_CONSTRAINT_VIOLATED:
                mAnswerValidatingFlag = true;
                super.savingComplete(result);
                mAnswerValidatingFlag = false;
                break;
            // The view is refreshed and the screen saved again with constraints evaluated, which
            // reruns the response and dynamic-ops checks in saveAnswersForCurrentScreen.
            case TaroFormController.DYNAMIC_OPS_VALIDATION_VIOLATED:
                refreshCurrentView();
                saveAnswersForCurrentScreen(true);
                break;
            case TaroFormController.DYNAMIC_OPS_CALCULATION_VIOLATED:
                callDynamicOpsCalculation(true);
                refreshCurrentView();
                break;
            // SAVED is a save that keeps the task going. The first save of a new instance only
            // notifies job observers. Once the instance is marked as saved, the task is completed
            // and its observers get the row id.
            case SaveToDiskTask.SAVED:
                if (!result.isBackupSuccessful()) {
                    showCustomToast(getString(R.string.creating_backup_failed), Toast.LENGTH_SHORT);
                }

                // The row id is taken before the observers are told, so the job observer receives
                // the new id.
                getFormInstanceIdFromResult(result);
                if (mFormInstanceSaved) {
                    mCurrentTask.markAsCompleted();
                    mCurrentTask.getTaskObservable().setChanged();
                    mCurrentTask.getTaskObservable().notifyObservers(result.getInstanceRowId());
                    finishTask();
                } else {
                    mJobActivityItemDto.getSavingJobObservable().setChanged();
                    mJobActivityItemDto.getSavingJobObservable().notifyObservers(mFormInstanceId);
                    mFormInstanceSaved = true;
                }
                break;
            // SAVED_AND_EXIT is the save-and-quit path started from the quit dialog. It always leaves
            // with result code 18.
            case SaveToDiskTask.SAVED_AND_EXIT:
                if (!result.isBackupSuccessful()) {
                    showCustomToast(getString(R.string.creating_backup_failed), Toast.LENGTH_SHORT);
                }

                getFormInstanceIdFromResult(result);
                quitTaskActivity();
                break;
            default:
                super.savingComplete(result);
        }
    }

    // Keeps the row id from the result unless the form-saved view is up or the result has no id.
    private void getFormInstanceIdFromResult(SaveToDiskTaskResult result) {
        if (!mNextTaskViewFlag && result.getInstanceRowId() != null) {
            mFormInstanceId = result.getInstanceRowId();
        }
    }

    // The last task of the job finishes with RESULT_OK; any other shows the form-saved view, whose
    // next-task button finishes the same way.
    private void finishTask() {
        if (mCurrentTask.isLast()) {
            finishReturnInstance();
        } else {
            showView(createFormSavedView(), AnimationType.RIGHT);
        }
    }

    // When a picker result arrived while the widget popup was open, onActivityResult set the
    // refresh flag; the popup layout is redrawn once here and the flag cleared.
    @Override
    protected void onPostResume() {
        super.onPostResume();
        if (isTabularView() && mTabularViewIndicators.isPopupVisible() && mTabularViewIndicators.shouldPopupBeRefreshed()) {
            mQuestionWidgetPopUpFragment.refreshPopupLayout();
            mTabularViewIndicators.setShouldPopupBeRefreshed(false);
        }
    }

    // Marks not-required widgets, refreshes the view if the widget popup is showing, then saves
    // through the base class. With constraints on and an ODKView on screen, response validation
    // and then dynamic-ops validation run, each only after the step before succeeded.
    @Override
    public boolean saveAnswersForCurrentScreen(boolean evaluateConstraints) {
        handleCustomEventsForCurrentView();

        boolean success;
        if (mQuestionWidgetPopUpFragment != null && mQuestionWidgetPopUpFragment.isVisible()) {
            refreshCurrentView();
        }

        success = super.saveAnswersForCurrentScreen(evaluateConstraints);

        if (success && evaluateConstraints && mCurrentView instanceof ODKView) {
            success = validateResponsesForCurrentScreen();
        }

        if (success && evaluateConstraints && mCurrentView instanceof ODKView) {
            success = dynamicOpsValidationForCurrentScreen();
        }

        return success;
    }

    /**
     * Validates the responses on the current screen against the question metadata.
     *
     * @return Whether the responses are valid
     */
    public boolean validateResponsesForCurrentScreen() {
        // Answers on the screen are paired with their questions through a controller copy and
        // checked against metadata and mapping; a failure shows a message and marks the cell or
        // widget at the failing index.
        ResponseValidator responseValidator = new ResponseValidator(mFormVersionMetadata.getQuestionsMetadata(), mMapping);
        List<FormQuestionAnswer> answers = ODKForms.getQuestionList(Taro.getInstance().getFormController().copy(), ((ODKView) mCurrentView).getAnswers());

        ResponseValidator.Result result = responseValidator.validate(answers);
        if (result.failure()) {
            ResponseValidationResultDisplayer.display();
            if (isTabularView()) {
                handleInvalidCell(result.getFormIndex());
            } else {
                handleInvalidQuestionWidget(result.getFormIndex());
            }
        }
        return result.success();
    }

    // Needs the app's controller to be the TaroFormController set in loadingComplete; forward is
    // passed on to calculateDynamicOps.
    public DynamicOpsResult dynamicOpsCalculation(boolean forward) {
        DynamicOpsResult result;
        FormController formController = Taro.getInstance().getFormController();
        if (!(formController instanceof TaroFormController)) {
            createErrorDialog("formController should be instance of TaroFormController", true);
        }
        result = ((TaroFormController) formController).calculateDynamicOps(forward);
        return result;
    }

    /**
     * Validate all dynamicOps on current screen against values
     *
     * @return Whether values are ok
     */
    public boolean dynamicOpsValidationForCurrentScreen() {
        FormController formController = Taro.getInstance().getFormController();
        if (!(formController instanceof TaroFormController)) {
            createErrorDialog("formController should be instance of TaroFormController", true);
        }

        List<FormQuestionAnswer> answers = ODKForms.getQuestionList(Taro.getInstance().getFormController().copy(), ((ODKView) mCurrentView).getAnswers());
        DynamicOpsResult result = ((TaroFormController) formController).validateDynamicOpsForAnswers(answers);
        if (result.failure()) {
            handleDynamicOpsResultFailure(result);
        }

        return result.success();
    }

    /**
     * show dialog with error information and mark problematic answer
     *
     * @param result dynamicOps result generated from failure validation
     */
    private void handleDynamicOpsResultFailure(DynamicOpsResult result) {
        // The result is always displayed; the cell or widget is marked only when the result
        // carries a form index.
        DynamicOpsResultDisplayer.display(this, result);
        if (result.hasFormIndex()) {
            if (isTabularView()) {
                handleInvalidCell(result.getFormIndex());
            } else {
                handleInvalidQuestionWidget(result.getFormIndex());
            }
        }
    }

    /**
     * Marks the not required widgets on the current screen as answered by the user
     */
    private void handleCustomEventsForCurrentView() {
        if (mCurrentView instanceof ODKView) {
            for (QuestionWidget widget : ((ODKView) mCurrentView).getWidgets()) {
                // Skipped while mAnswerValidatingFlag is set, so a required-answer or constraint
                // failure leaves the widgets unmarked.
                if (widget instanceof TaroNotRequiredWidgetDecorator && !mAnswerValidatingFlag) {
                    ((TaroNotRequiredWidgetDecorator) widget).setAnswerEnteredByUser(true);
                }
            }
        }
    }

    /**
     * Method called by form for adding a new row in a repeat group
     */
    @Override
    public void addRow(View view) {
        // Steps past the current screen, adds a repeat at the new index, then moves on through
        // showNextView with its usual checks.
        try {
            Collect.getInstance().getFormController().stepToNextScreenEvent();
            Collect.getInstance().getFormController().newRepeat();
            showNextView();
        } catch (JavaRosaException e) {
            createErrorDialog("Cannot add a row to the tabular repeat section! Original cause: " + e.getMessage(), false);
        }
    }

    // Shown only in tabular view, inside an unlimited repeat section whose repeats are not driven
    // by drill-down data; otherwise it is hidden and takes no space.
    private void applyAddRowButton(FormController formController) {
        Button button = (Button) findViewById(R.id.addRowButton);

        if (isTabularView() && formController.indexIsInUnlimitedRepeatSection() && !formController.repeatsDrivenByHDD()) {
            button.setVisibility(View.VISIBLE);
            RobotoFontsUtil.setRobotoFont(button, RobotoFonts.ROBOTO_MEDIUM);
        } else {
            button.setVisibility(View.GONE);
        }
    }

    // The group's first child is the section header. Its text is cut before the first '>' when
    // that is not the first character, so "Visit > Details" becomes "Visit"; a divider image from
    // mSectionHeaderBitmap goes right after it, and the header takes focus.
    private void applyRobotoFontsForODKSectionHeader(ViewGroup viewGroup) {
        View odkSectionHeader = viewGroup.getChildAt(0);
        odkSectionHeader.setFocusableInTouchMode(true);

        // 14 dp converted to pixels for the current density, e.g. 28 px at density 2.0.
        int dp14 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 14, Taro.getInstance().getResources().getDisplayMetrics());
        odkSectionHeader.setPadding(0, dp14, 0, dp14);

        if (odkSectionHeader instanceof TextView) {
            ((TextView) odkSectionHeader).setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);

            TextView view = ((TextView) odkSectionHeader);
            String text = view.getText().toString();
            int separatorIndex = text.indexOf('>');
            if (separatorIndex > 0) {
                view.setText(text.substring(0, separatorIndex).trim());
            }
        }
        RobotoFontsUtil.setRobotoFont(odkSectionHeader, RobotoFonts.ROBOTO_BOLD);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        ImageView separatorHeader = new ImageView(Taro.getInstance());
        separatorHeader.setScaleType(ImageView.ScaleType.FIT_XY);
        separatorHeader.setImageBitmap(mSectionHeaderBitmap);
        separatorHeader.setLayoutParams(params);
        viewGroup.addView(separatorHeader, 1);
        odkSectionHeader.requestFocus();
    }

    // Required questions get a superscript asterisk appended; a null question text becomes empty
    // with no asterisk, and optional questions keep their text.
    private void applyQuestionWidgetPrompt(QuestionWidget qWidget) {
        FormEntryPrompt formEntryPrompt = qWidget.getPrompt();
        String promptText = formEntryPrompt.getQuestionText();
        if (formEntryPrompt.isRequired()) {
            qWidget.mQuestionText.setText(promptText == null ? "" : Html.fromHtml(promptText + "<sup>*</sup>"));
        }
    }

    // Clears the widget's layout margins and pads the help text 10 dp above and 20 dp below when
    // there is one.
    private void applyQuestionWidgetPadding(QuestionWidget qWidget) {
        qWidget.mLayout.setMargins(0, 0, 0, 0);
        if (qWidget.mHelpText != null) {
            int dp10 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, Taro.getInstance().getResources().getDisplayMetrics());
            int dp20 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, Taro.getInstance().getResources().getDisplayMetrics());
            qWidget.mHelpText.setPadding(0, dp10, 0, dp20);
        }
    }

    // This and the two methods below give each option 40 dp on the left and 10 dp above and below,
    // keeping the widget's own right padding; other widget types are left alone.
    private void applyMultiSelectionWidgetPadding(int dp40, int dp10, QuestionWidget qWidget) {
        if (qWidget instanceof SelectMultiWidget) {
            SelectMultiWidget selectMultiWidget = (SelectMultiWidget) qWidget;
            for (CheckBox checkBox : selectMultiWidget.mCheckboxes) {
                checkBox.setPadding(dp40, dp10, qWidget.getPaddingRight(), dp10);
            }
        }
    }

    private void applySelectionWidgetPadding(int dp40, int dp10, QuestionWidget qWidget) {
        if (qWidget instanceof SelectOneAutoAdvanceWidget) {
            SelectOneAutoAdvanceWidget selectOneWidget = (SelectOneAutoAdvanceWidget) qWidget;
            for (RadioButton radioButton : selectOneWidget.buttons) {
                radioButton.setPadding(dp40, dp10, qWidget.getPaddingRight(), dp10);
            }
        }
    }

    private void applySelectWidgetPadding(int dp40, int dp10, QuestionWidget qWidget) {
        if (qWidget instanceof SelectOneWidget) {
            SelectOneWidget selectOneWidget = (SelectOneWidget) qWidget;
            for (RadioButton radioButton : selectOneWidget.buttons) {
                radioButton.setPadding(dp40, dp10, qWidget.getPaddingRight(), dp10);
            }
        } else if (qWidget instanceof ItemsetWidget) {
            ItemsetWidget itemsetWidget = (ItemsetWidget) qWidget;
            for (RadioButton radioButton : itemsetWidget.getButtons()) {
                radioButton.setPadding(dp40, dp10, qWidget.getPaddingRight(), dp10);
            }
        }
    }

    private void applyRadioButtonFontStyle(View view) {
        if (view instanceof RadioButton) {
            RadioButton radioButton = (RadioButton) view;
            radioButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
            RobotoFontsUtil.setRobotoFont(radioButton, RobotoFonts.ROBOTO_MEDIUM);
        }
    }

    private void applyCheckBoxFontStyle(View view) {
        if (view instanceof CheckBox) {
            CheckBox checkBox = (CheckBox) view;
            checkBox.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
            RobotoFontsUtil.setRobotoFont(checkBox, RobotoFonts.ROBOTO_MEDIUM);
        }
    }

    // Help text is 14 dip inside table cells and 18 sp on full screens or in the popup.
    private void applyQuestionWidgetFontStyle(QuestionWidget qWidget) {
        if (qWidget.mQuestionText != null) {
            RobotoFontsUtil.setRobotoFont(qWidget, RobotoFonts.ROBOTO_MEDIUM);
            qWidget.mQuestionText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
        }

        if (qWidget.mHelpText != null) {
            if (isTabularView() && !mTabularViewIndicators.isPopupVisible()) {
                qWidget.mHelpText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
            } else {
                qWidget.mHelpText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            }
            RobotoFontsUtil.setRobotoFont(qWidget.mHelpText, RobotoFonts.ROBOTO_MEDIUM_ITALIC);
        }
    }

    private void applyChooseImageListener(final QuestionWidget qWidget) {
        // mPrompt is overwritten for every widget styled, so it holds the last one. The click
        // listener sets it to the prompt of the widget it was attached to.
        mPrompt = qWidget.getPrompt();
        if (qWidget instanceof ImageWidget) {
            final Taro taro = Taro.getInstance();
            Button chooseImage = (Button) qWidget.findViewWithTag(CHOOSE_IMAGE_BUTTON_TAG);

            chooseImage.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // A stored default choice, anything other than -1, opens that picker directly;
                    // otherwise the dialog asks and may store the choice as default.
                    if (taro.getChooseImageFlag() == -1) {
                        mPrompt = qWidget.getPrompt();
                        showChooseImageDialog();
                    } else {
                        itemClickSolver(taro.getChooseImageFlag(), qWidget.getPrompt());
                    }
                }
            });
        }
    }

    // Table buttons outside the popup get 13 dip centered text and the fixed height
    // tabular_view_button_height; other buttons get 18 sp. The padding of 10 is in raw pixels.
    private void applyButtonStyle(View view, boolean isFromPopup) {
        view.setBackgroundDrawable(getResources().getDrawable(R.drawable.gray_custom_button));
        ((Button) view).setTextColor(getResources().getColor(R.color.white));

        if (isTabularView() && !isFromPopup) {
            ((Button) view).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
            view.setPadding(10, 0, 10, 0);
            ViewGroup.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, getResources().getDimensionPixelSize(R.dimen.tabular_view_button_height));
            ((LinearLayout.LayoutParams) layoutParams).gravity = Gravity.CENTER;
            view.setLayoutParams(layoutParams);
        } else {
            ((Button) view).setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        }

        RobotoFontsUtil.setRobotoFont(view, RobotoFonts.ROBOTO_MEDIUM);
    }

    // Styles every layout in the adapter's two-dimensional array, not only the cells on screen.
    private void applyTableViewStyleAndPerformance(View view) {
        MatrixTableAdapter table = (MatrixTableAdapter) ((TableFixHeaders) view).getAdapter();
        LinearLayout[][] layouts = (LinearLayout[][]) table.getInformation();
        for (LinearLayout[] layoutArray : layouts) {
            for (LinearLayout layout : layoutArray) {
                applyWidgetsStyleAndPerformance(layout, false);
            }
        }
    }

    // The file manager entry sits at position 0 and the gallery entry at 1, matching
    // FILE_MANAGER_EVENT and GALLERY_EVENT. With the checkbox checked the picked position is
    // stored as default, so later taps skip the dialog.
    private void showChooseImageDialog() {
        mChooseImageDialog = new TaroDialog(this);
        mChooseImageDialog.addTitleBar(getString(R.string.choose_image_label));
        ArrayList<TaroListViewItemDto> listViewItems = new ArrayList<TaroListViewItemDto>(
                Arrays.asList(new TaroListViewItemDto(getString(R.string.choose_image_file_manager), TaroListViewItemDto.Item.ARROW_FLAG), new TaroListViewItemDto(
                        getString(R.string.choose_image_gallery), TaroListViewItemDto.Item.ARROW_FLAG)));

        AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (((CheckBox) mChooseImageDialog.findViewById(R.id.taroCheckBoxField)).isChecked()) {
                    Taro.getInstance().setChooseImageFlag(position);
                }
                itemClickSolver(position, mPrompt, mChooseImageDialog);
            }
        };
        mChooseImageDialog.addListView(listViewItems, listener);
        mChooseImageDialog.setCheckBox(getString(R.string.choose_image_make_default));
        mChooseImageDialog.show();
    }

    // Walks the view tree depth first. Button is tested before TextView because Button extends
    // TextView, and CompoundButton is excluded so check boxes and radio buttons reach the font
    // branch; every child ViewGroup is visited as well.
    private void applyWidgetsStyleAndPerformance(ViewGroup viewGroup, boolean isFromPopup) {
        // Padding sizes worked out once per call, e.g. 60 px and 15 px at density 1.5.
        int dp40 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, Taro.getInstance().getResources().getDisplayMetrics());
        int dp10 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, Taro.getInstance().getResources().getDisplayMetrics());

        if (viewGroup instanceof QuestionWidget) {
            applyAdjustmentsToQuestionWidget(dp40, dp10, (QuestionWidget) viewGroup);
        }

        for (int i = 0; i < viewGroup.getChildCount(); i++) {
            View view = viewGroup.getChildAt(i);
            if (view instanceof Button && !(view instanceof CompoundButton)) {
                applyButtonStyle(view, isFromPopup);
            } else if (view instanceof TextView && isTabularView()) {
                RobotoFontsUtil.setRobotoFont(view, RobotoFonts.ROBOTO_BOLD);
            } else if (view instanceof TableFixHeaders) {
                applyTableViewStyleAndPerformance(view);
            } else if (view instanceof QuestionWidget) {
                QuestionWidget qWidget = (QuestionWidget) view;
                applyAdjustmentsToQuestionWidget(dp40, dp10, qWidget);
            } else { /* work just for MultipleChoice and SingleChoice */
                applyCheckBoxFontStyle(view);
                applyRadioButtonFontStyle(view);
            }

            if (view instanceof ViewGroup) {
                applyWidgetsStyleAndPerformance((ViewGroup) view, isFromPopup);
            }
        }
    }

    private void applyAdjustmentsToQuestionWidget(int dp40, int dp10, QuestionWidget qWidget) {
        applyQuestionWidgetFontStyle(qWidget);
        applyQuestionWidgetPrompt(qWidget);
        applyQuestionWidgetPadding(qWidget);
        applySelectWidgetPadding(dp40, dp10, qWidget);
        applySelectionWidgetPadding(dp40, dp10, qWidget);
        applyMultiSelectionWidgetPadding(dp40, dp10, qWidget);
        applyCaptureImageListener(qWidget);
        applyChooseImageListener(qWidget);
    }

    // The camera writes to Collect.TMPFILE_PATH. The widget's index is marked as waiting for data
    // before the camera starts and cleared when no activity takes the intent; the request code
    // GALLERY_EVENT makes onActivityResult resize and rotate that file.
    private void applyCaptureImageListener(final QuestionWidget qWidget) {
        if (qWidget instanceof ImageWidget) {
            Button captureImage = (Button) qWidget.findViewWithTag(CAPTURE_IMAGE_BUTTON_TAG);

            captureImage.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent imageIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    File imageFile = new File(Collect.TMPFILE_PATH);
                    Uri imageURI = Uri.fromFile(imageFile);
                    imageIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageURI);

                    try {
                        Taro.getInstance().getFormController().setIndexWaitingForData(qWidget.getPrompt().getIndex());
                        startActivityForResult(imageIntent, GALLERY_EVENT);
                    } catch (ActivityNotFoundException e) {
                        Taro.getInstance().getFormController().setIndexWaitingForData(null);
                    }
                }
            });
        }
    }

    // Scrolls the table to each binary widget still waiting for data, so the table returns to the
    // cell that started the picker.
    private void handleWidgetPositionInTabularView() {
        if (mCurrentView instanceof ODKTabularView) {
            List<QuestionWidget> questionWidgets = ((ODKTabularView) mCurrentView).getWidgets();
            for (QuestionWidget questionWidget : questionWidgets) {
                if (questionWidget instanceof IBinaryWidget && ((IBinaryWidget) questionWidget).isWaitingForBinaryData()) {
                    scrollTableToSpecificWidget(questionWidget.getPrompt().getIndex());
                }
            }
        }
    }

    // Records the column from getColumnIndex and the repeat instance as row, and sets the flag
    // that asks the table to scroll there.
    public void scrollTableToSpecificWidget(FormIndex formIndex) {
        mTabularViewIndicators.setLastSelectedWidgetIndexX(getColumnIndex(formIndex));
        mTabularViewIndicators.setLastSelectedWidgetIndexY(formIndex.getInstanceIndex());
        mTabularViewIndicators.setNavigateToSpecificWidget(true);
    }

    public void markPopupAsInvisible() {
        mTabularViewIndicators.setPopupVisible(false);
    }

    // Table bookkeeping comes first: with the popup open it is flagged for refresh in
    // onPostResume, otherwise in tabular view one more unsaved answer is counted and the invalid
    // mark cleared. A cancelled request 5 shows the location dialog, 6 is the hierarchy screen
    // from onViewIndexCallback, 14 resizes the signature file; the base class handles every result
    // afterwards.
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

        handleWidgetPositionInTabularView();

        if (mTabularViewIndicators.isPopupVisible()) {
            mTabularViewIndicators.setShouldPopupBeRefreshed(true);
        } else if (isTabularView()) {
            mTabularViewIndicators.increaseUnsavedAnswerCount();
            mTabularViewIndicators.setInvalidCell(null);
        }

        if (resultCode == RESULT_CANCELED && requestCode == 5) {
            showDialog(CANNOT_GET_LOCATION_DIALOG);
        }

        switch (requestCode) {
            case GALLERY_EVENT:
                ImageUtils.resizeAndRotateImage(Collect.TMPFILE_PATH);
                break;
            case 6:
                handleHierarchyActivityResult(resultCode);
                break;
            case 14:
                ImageUtils.resizeSignatureImage(Collect.TMPFILE_PATH);
                break;
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    // Returns true for any screen that is not a geopoint question; for a geopoint question it
    // returns whether all of the screen's answers save with constraints evaluated.
    private boolean isGeoLocationScreenButNoRequiredAnswer() {
        FormController formController = Taro.getInstance().getFormController();
        if (formController.currentCaptionPromptIsQuestion()) {
            FormEntryPrompt formEntryPrompt = formController.getQuestionPrompt();
            if (formEntryPrompt.getDataType() == Constants.DATATYPE_GEOPOINT) {
                return isRequiredAnswerForCurrentScreen(formController);
            }
        }
        return true;
    }

    // saveAllScreenAnswers returns null when nothing failed; a JavaRosaException shows an error
    // and counts as a failure. mCurrentView must be an ODKView.
    private boolean isRequiredAnswerForCurrentScreen(FormController formController) {
        LinkedHashMap<FormIndex, IAnswerData> answers = ((ODKView) mCurrentView).getAnswers();
        boolean isRequiredAnswerForCurrentScreen;

        try {
            isRequiredAnswerForCurrentScreen = formController.saveAllScreenAnswers(answers, true) == null;
        } catch (JavaRosaException e) {
            TaroLoggerManager.getLogger().logException(TAG, e);
            createErrorDialog(e.getMessage(), false);
            isRequiredAnswerForCurrentScreen = false;
        }

        return isRequiredAnswerForCurrentScreen;
    }

    // In tabular view only the question table's first row is scanned, elsewhere the screen's
    // prompts. Returns the index of the first required prompt with null or empty answer text, or
    // null; a table read failure leaves the empty array and so returns null.
    private FormIndex getFirstRequiredNotAnsweredFormIndex() {
        FormIndex formIndex = null;
        FormEntryPrompt[] formEntryPrompts = {};
        FormController formController = Collect.getInstance().getFormController();

        if (isTabularView()) {
            try {
                formEntryPrompts = (FormEntryPrompt[]) formController.getQuestionsTable().get(0);
            } catch (JavaRosaException e) {
                TaroLoggerManager.getLogger().logException(TAG, e);
            }
        } else {
            formEntryPrompts = formController.getQuestionPrompts();
        }

        for (FormEntryPrompt formEntryPrompt : formEntryPrompts) {
            if (formEntryPrompt.isRequired() && (formEntryPrompt.getAnswerText() == null || formEntryPrompt.getAnswerText().isEmpty())) {
                formIndex = formEntryPrompt.getIndex();
                break;
            }
        }

        return formIndex;
    }

    private void itemClickSolver(int choice, FormEntryPrompt prompt) {
        itemClickSolver(choice, prompt, null);
    }

    // The prompt's index is marked as waiting for data before the picker starts, and both pickers
    // use request code 7. The gallery path clears the waiting index when no activity takes the
    // intent; any other choice does nothing.
    private void itemClickSolver(int choice, FormEntryPrompt prompt, TaroDialog alertDialog) {

        switch (choice) {
            case FILE_MANAGER_EVENT:
                Intent intent = new Intent(this, FileManagerActivity.class);
                Taro.getInstance().getFormController().setIndexWaitingForData(prompt.getIndex());
                dismissDialog(alertDialog);
                startActivityForResult(intent, 7);
                break;
            case GALLERY_EVENT:
                Intent imageIntent = new Intent(Intent.ACTION_GET_CONTENT);
                imageIntent.setType("image/*");
                try {
                    Taro.getInstance().getFormController().setIndexWaitingForData(prompt.getIndex());
                    dismissDialog(alertDialog);
                    startActivityForResult(imageIntent, 7);
                } catch (ActivityNotFoundException e) {
                    Taro.getInstance().getFormController().setIndexWaitingForData(null);
                }
                break;
        }
    }

    private void dismissDialog(TaroDialog dialog) {
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    // Styles the section header in the first child, then the whole tree under the view.
    public void applyTaroWorksStyleToODKViews(ViewGroup view, boolean isFromPopup) {
        applyRobotoFontsForODKSectionHeader((ViewGroup) view.getChildAt(0));
        applyWidgetsStyleAndPerformance(view, isFromPopup);
    }

    // Returns the instance id with result 23 when the back key left the form, RESULT_OK otherwise.
    @Override
    protected void finishReturnInstance() {
        Bundle bundle = new Bundle();
        bundle.putLong(FORM_INSTANCE_ID, mFormInstanceId);
        Intent resultIntent = new Intent();
        resultIntent.putExtras(bundle);
        if (mBackButtonPressed) {
            setResult(23, resultIntent);
        } else {
            setResult(RESULT_OK, resultIntent);
        }
        finish();
    }

    private View createEndOfFormView() {
        View formEntryEndView = View.inflate(this, R.layout.form_entry_end_view, null);
        RobotoFontsUtil.setRobotoFont(formEntryEndView.findViewById(R.id.endFormHeader), RobotoFonts.ROBOTO_BOLD_CONDENSED);
        RobotoFontsUtil.setRobotoFont(formEntryEndView.findViewById(R.id.endFormText), RobotoFonts.ROBOTO_REGULAR);
        RobotoFontsUtil.setRobotoFont(formEntryEndView.findViewById(R.id.saveFromButton), RobotoFonts.ROBOTO_MEDIUM);
        return formEntryEndView;
    }

    private View createScoringView() {
        View scoringView = View.inflate(this, R.layout.form_entry_scoring, null);
        RobotoFontsUtil.setRobotoFont(scoringView.findViewById(R.id.scoringFormHeader), RobotoFonts.ROBOTO_BOLD_CONDENSED);
        mNextButton.setVisibility(View.VISIBLE);
        mPrevButton.setVisibility(View.VISIBLE);
        return scoringView;
    }

    // Setting mNextTaskViewFlag and hiding the footer leaves only the next-task button and the
    // back key to move on.
    private View createFormSavedView() {
        View formSavedEndView = View.inflate(this, R.layout.form_entry_form_saved, null);
        mNextTaskViewFlag = true;
        formSavedEndView.setTag(NEXT_TASK_VIEW_TAG);
        findViewById(R.id.formEntryFooter).setVisibility(View.GONE);
        RobotoFontsUtil.setRobotoFont(formSavedEndView.findViewById(R.id.endFormSavedHeader), RobotoFonts.ROBOTO_BOLD_CONDENSED);
        RobotoFontsUtil.setRobotoFont(formSavedEndView.findViewById(R.id.endFormSavedText), RobotoFonts.ROBOTO_REGULAR);
        RobotoFontsUtil.setRobotoFont(formSavedEndView.findViewById(R.id.nextTaskButton), RobotoFonts.ROBOTO_MEDIUM);
        return formSavedEndView;
    }

    // Finishes with result 18, returning the visible name and instance id in an intent with the
    // launching action.
    private void quitTaskActivity() {
        Bundle bundle = new Bundle();
        bundle.putString("jobActivityVisibleName", mSaveUnderName);
        bundle.putLong(FORM_INSTANCE_ID, mFormInstanceId);
        Intent thisIntent = getIntent();
        Intent resultIntent = new Intent(thisIntent.getAction());
        resultIntent.putExtras(bundle);
        setResult(18, resultIntent);
        finish();
    }

    // Starts a save with exit set; savingComplete then gets SAVED_AND_EXIT and calls
    // quitTaskActivity.
    private void saveAndQuit(boolean completedFlag) {
        saveDataToDisk(true, completedFlag, mTaskName);
    }

    // Discard path: pending media deletions are reverted and the activity finishes with
    // RESULT_CANCELED. The view argument is not read, so callers may pass null.
    public void onBackCallback(View view) {

        MediaSoftDeleter.getInstance().revertChanges();
        Intent thisIntent = getIntent();
        Intent resultIntent = new Intent(thisIntent.getAction());

        setResult(RESULT_CANCELED, resultIntent);
        finish();
    }

    // Records the exit snapshot and saves without constraints before jumping, so invalid answers
    // are kept; refreshCurrentView then builds the screen at the new index.
    public void onGoToStartCallback(View view) {
        mBackButtonNavigationController.storeAnswerData(mCurrentView, BackButtonNavigationController.STATE_ON_EXIT);
        mReCreationFlag = false;

        FormController formController = Taro.getInstance().getFormController();

        if (formController.currentPromptIsQuestion()) {
            saveAnswersForCurrentScreen(false);
        }

        formController.jumpToIndex(FormIndex.createBeginningOfFormIndex());
        refreshCurrentView();
    }
    
    public void onGoToEndCallback(View view) {
        mBackButtonNavigationController.storeAnswerData(mCurrentView, BackButtonNavigationController.STATE_ON_EXIT);
        mReCreationFlag = false;

        FormController formController = Taro.getInstance().getFormController();

        if (formController.currentPromptIsQuestion()) {
            saveAnswersForCurrentScreen(false);
        }

        formController.jumpToIndex(FormIndex.createEndOfFormIndex());
        refreshCurrentView();
    }

    // Saves like the jump methods, then opens the hierarchy screen with request code 6, whose
    // result reaches handleHierarchyActivityResult.
    public void onViewIndexCallback(View view) {
        mBackButtonNavigationController.storeAnswerData(mCurrentView, BackButtonNavigationController.STATE_ON_EXIT);
        mReCreationFlag = false;
        
        FormController formController = Taro.getInstance().getFormController();

        if (formController.currentPromptIsQuestion()) {
            saveAnswersForCurrentScreen(false);
        }

        Intent intent = new Intent(this, FormHierarchyActivity.class);
        intent.putExtra("taskItem", mTaskName);
        startActivityForResult(intent, 6);
        mCurrentViewId = 0; /* special clearing of instance view */
    }

    // Shows the title and version of this job and task's form in a long toast.
    public void onFormVersionCallback(View view) {
        JobAndTaskActivitiesDao jobAndTaskActivitiesDao = new JobAndTaskActivitiesDao();
        FormInfo formInfo = jobAndTaskActivitiesDao.getFormInfo(mJobActivityItemDto.getId(), mCurrentTask.getId());
        String info = String.format(getString(R.string.survey_info), formInfo.getFormTitle(), formInfo.getFormVersion());
        Toast toast = Toast.makeText(getApplicationContext(), info, Toast.LENGTH_LONG);
        toast.show();
    }

    public void onQuitJobCallback(View view) {
        showOnQuitTaskDialog();
    }

    // A closed job gets the complete-job dialog, any other status the incomplete-job one.
    private void showOnQuitTaskDialog() {
        if (JobActivityStatus.CLOSED.getValue().equals(mJobActivityItemDto.getStatus())) {
            showOnQuitCompleteTaskDialog();
        } else {
            showOnQuitIncompleteTaskDialog();
        }
    }

    // Save quits keeping the task's own completion flag, discard reverts media and cancels. Text
    // saved before recreation replaces the default visible name in the field.
    private void showOnQuitIncompleteTaskDialog() {
        mOnQuitTaskDialog = new TaroDialog(this);
        mOnQuitTaskDialog.addTitleBar(getString(R.string.leave_incomplete_job_title));
        mOnQuitTaskDialog.addTextField(getString(R.string.leave_incomplete_job_body));
        mOnQuitTaskEditText = mOnQuitTaskDialog.addEditTextField(mJobActivityItemDto.getVisibleName());
        mOnQuitTaskDialog.setButtonsLayoutOrientation(LinearLayout.HORIZONTAL);
        mOnQuitTaskDialog.setNegativeButton(getString(R.string.discard));
        mOnQuitTaskDialog.setPositiveButton(getString(R.string.save));
        if (mOnQuitTaskSavedText != null) {
            mOnQuitTaskEditText.setText(mOnQuitTaskSavedText);
        }
        mOnQuitTaskDialog.getPositiveButton().setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mOnQuitTaskDialog.dismiss();
                mSaveUnderName = mOnQuitTaskEditText.getText().toString();
                saveAndQuit(mCurrentTask.isCompleted());
            }
        });
        mOnQuitTaskDialog.getNegativeButton().setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mOnQuitTaskDialog.dismiss();
                onBackCallback(v);
            }
        });
        mOnQuitTaskDialog.show();
    }

    // Differs from the incomplete-job dialog only in its texts and in always saving as completed.
    private void showOnQuitCompleteTaskDialog() {
        mOnQuitTaskDialog = new TaroDialog(this);
        mOnQuitTaskDialog.addTitleBar(getString(R.string.leave_complete_job_title));
        mOnQuitTaskDialog.addTextField(getString(R.string.leave_complete_job_body));
        mOnQuitTaskEditText = mOnQuitTaskDialog.addEditTextField(mJobActivityItemDto.getVisibleName());
        mOnQuitTaskDialog.setButtonsLayoutOrientation(LinearLayout.HORIZONTAL);
        mOnQuitTaskDialog.setNegativeButton(getString(R.string.discard));
        mOnQuitTaskDialog.setPositiveButton(getString(R.string.save));
        if (mOnQuitTaskSavedText != null) {
            mOnQuitTaskEditText.setText(mOnQuitTaskSavedText);
        }
        mOnQuitTaskDialog.getPositiveButton().setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mOnQuitTaskDialog.dismiss();
                mSaveUnderName = mOnQuitTaskEditText.getText().toString();
                saveAndQuit(true);
            }
        });
        mOnQuitTaskDialog.getNegativeButton().setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mOnQuitTaskDialog.dismiss();
                onBackCallback(null);
            }
        });
        mOnQuitTaskDialog.show();
    }

    // The stored table scroll offset goes back to the origin before moving, so the next table
    // starts at its top left.
    public void onNextCallback(View view) {
        if (isTabularView()) {
            mTabularViewIndicators.setTabularViewX(0);
            mTabularViewIndicators.setTabularViewY(0);
        }
        showNextView();
    }

    // After the hierarchy screen returns with anything but cancel, the table cell at the
    // controller's new index is selected.
    private void handleHierarchyActivityResult(int resultCode) {
        if (resultCode != RESULT_CANCELED && isTabularView()) {
            FormIndex formIndex = Taro.getInstance().getFormController().getFormIndex();
            selectCell(formIndex);
        }
    }

    // Stores a one-entry map of row (repeat instance) to column, replacing any earlier selection,
    // then scrolls there; refreshTableViewStyle applies it when the view is shown.
    @Override
    protected void selectCell(FormIndex formIndex) {
        int x = getColumnIndex(formIndex);
        int y = formIndex.getInstanceIndex();

        Map<Integer, Integer> selectedCells = new HashMap<Integer, Integer>();
        selectedCells.put(y, x);
        mTabularViewIndicators.setSelectedCell(selectedCells);

        scrollTableToSpecificWidget(formIndex);
    }

    // Same as selectCell for the invalid mark, but the view is refreshed right away so the mark
    // shows.
    @Override
    protected void handleInvalidCell(FormIndex formIndex) {
        int x = getColumnIndex(formIndex);
        int y = formIndex.getInstanceIndex();

        Map<Integer, Integer> invalidCell = new HashMap<Integer, Integer>();
        invalidCell.put(y, x);
        mTabularViewIndicators.setInvalidCell(invalidCell);

        scrollTableToSpecificWidget(formIndex);
        refreshCurrentView();
    }

    // Only screens with more than one widget are marked: the failing widget gets the invalid
    // background and the others go back to transparent.
    @Override
    protected void handleInvalidQuestionWidget(FormIndex formIndex) {
        if (mCurrentView instanceof ODKView) {
            List<QuestionWidget> questionWidgetList = ((ODKView) mCurrentView).getWidgets();
            if (questionWidgetList.size() > 1) {
                for (QuestionWidget widget : questionWidgetList) {
                    if (formIndex.equals(widget.getPrompt().getIndex())) {
                        widget.setBackgroundColor(getResources().getColor(R.color.invalidAnswerBackground));
                    } else {
                        widget.setBackgroundColor(Color.TRANSPARENT);
                    }
                    widget.invalidate();
                }
            }
        }
    }

    // Counts prompts in the table's first row until one's local index two levels down matches that
    // of formIndex. E.g. first-row local indices 0, 3, 5 and a formIndex at 5 give column 2; with
    // no match the count equals the row length, and a read failure returns the count so far.
    private int getColumnIndex(FormIndex formIndex) {
        FormEntryPrompt[] formEntryPrompts;
        int columnIndex = 0;
        FormController formController = Taro.getInstance().getFormController();

        try {
            formEntryPrompts = (FormEntryPrompt[]) formController.getQuestionsTable().get(0);

            for (FormEntryPrompt formEntryPrompt : formEntryPrompts) {
                if (formIndex.getNextLevel().getNextLevel().getLocalIndex() != formEntryPrompt.getIndex().getNextLevel().getNextLevel().getLocalIndex()) {
                    columnIndex++;
                } else {
                    break;
                }
            }
        } catch (JavaRosaException e) {
            TaroLoggerManager.getLogger().logException(TAG, e);
        }

        return columnIndex;
    }

    // An invalid cell takes precedence over a selection; the adapter gets one of them, then every
    // layout is restyled.
    private void refreshTableViewStyle() {

        boolean setInvalidCell = mTabularViewIndicators.getInvalidCell() != null && !mTabularViewIndicators.getInvalidCell().isEmpty() ? true : false;
        boolean setSelectedCell = mTabularViewIndicators.getSelectedCell() != null && !mTabularViewIndicators.getSelectedCell().isEmpty() ? true : false;

        if (setInvalidCell || setSelectedCell) {
            int xIndex = -1;
            int yIndex = -1;
            View view = ((ODKTabularView) mCurrentView).getTableFixHeaders();
            MatrixTableAdapter table = (MatrixTableAdapter) ((TableFixHeaders) view).getAdapter();
            LinearLayout[][] layouts = (LinearLayout[][]) table.getInformation();

            if (setInvalidCell) {
                table.setInvalidCell(mTabularViewIndicators.getInvalidCell());
            } else {
                table.setSelectedCell(mTabularViewIndicators.getSelectedCell());
            }

            // Both indexes start at -1, so the array's first row and first column are styled as
            // -1; a 3 by 3 array gives rows and columns -1, 0 and 1.
            for (LinearLayout[] layoutArray : layouts) {
                xIndex = -1;
                for (LinearLayout layout : layoutArray) {
                    table.setupCellStyle(layout, yIndex, xIndex);
                    xIndex++;
                }
                yIndex++;
            }
        }
    }

    public void onPrevCallback(View view) {
        if (isTabularView()) {
            mTabularViewIndicators.setTabularViewX(0);
            mTabularViewIndicators.setTabularViewY(0);
        }
        showPreviousView();
    }

    // Saves with completion set and flags the answers as changed in the navigation controller.
    public void onSaveFormCallback(View view) {
        saveDataToDisk(false, true, mTaskName);
        mBackButtonNavigationController.setAnswersChangedFlag(true);
    }

    public void onNextTaskCallback(View view) {
        finishReturnInstance();
    }

    // Replaces the base repeat question. No moves to the next view after a pause; yes adds a
    // repeat and refreshes when the index is in a field list, else moves to the next view.
    // mBeenSwiped is reset before the dialog shows.
    @Override
    protected void createRepeatDialog() {
        if (mAlertDialog != null && mAlertDialog.isShowing()) {
            mAlertDialog.dismiss();
        }
        FormController formController = Collect.getInstance().getFormController();
        Collect.getInstance().getActivityLogger().logInstanceAction(this, "createRepeatDialog", "show");
        mAlertDialog = new AlertDialog.Builder(this).create();
        mAlertDialog.setIcon(android.R.drawable.ic_dialog_info);
        DialogInterface.OnClickListener repeatListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int i) {
                FormController formController = Collect.getInstance().getFormController();
                switch (i) {
                    case DialogInterface.BUTTON_NEGATIVE: // no, go to the next view
                        Collect.getInstance().getActivityLogger().logInstanceAction(this, "createRepeatDialog", "showNext");

                        // The thread only posts the work to the UI thread, where both the 500 ms
                        // sleep and showNextView run.
                        new Thread() {
                            public void run() {
                                FormEntryActivity.this.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            Thread.sleep(500);
                                        } catch (InterruptedException e) {
                                            TaroLoggerManager.getLogger().logException(TAG, e);
                                        }
                                        showNextView();
                                    }
                                });
                            }
                        }.start();
                        break;
                    case DialogInterface.BUTTON_POSITIVE: // yes, repeat please
                        Collect.getInstance().getActivityLogger().logInstanceAction(this, "createRepeatDialog", "addRepeat");
                        try {
                            formController.newRepeat();
                        } catch (Exception e) {
                            createErrorDialog(e.getMessage(), false);
                            return;
                        }

                        if (!formController.indexIsInFieldList()) {
                            showNextView();
                            return;
                        }
                        refreshCurrentView();
                        break;
                }
            }
        };
        mAlertDialog.setTitle(getString(R.string.entering_repeat_ask));
        mAlertDialog.setMessage(getString(R.string.add_repeat, formController.getLastGroupText()));
        mAlertDialog.setButton(getString(R.string.entering_repeat), repeatListener);
        mAlertDialog.setButton2(getString(R.string.add_repeat_no), repeatListener);
        mAlertDialog.setCancelable(false);
        mBeenSwiped = false;
        mAlertDialog.show();
    }

    // The message and logs number the row as the controller's repeat count plus one, e.g. a count
    // of 2 shows as row 3. Yes deletes the repeat and goes to the previous view.
    @Override
    protected void createDeleteRowConfirmDialog(final FormIndex formIndex) {
        final int repeatCount = Collect.getInstance().getFormController().getRepeatCountForIndex(formIndex);

        mAlertDialog = new AlertDialog.Builder(this).create();
        mAlertDialog.setIcon(android.R.drawable.ic_dialog_info);
        mAlertDialog.setTitle(getString(R.string.remove_this_row_dialog_title));
        mAlertDialog.setMessage(getString(R.string.remove_this_row_and_all_its_answers_dialog_message, repeatCount + 1));
        DialogInterface.OnClickListener quitListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int i) {
                FormController formController = Collect.getInstance().getFormController();
                switch (i) {
                    case DialogInterface.BUTTON_POSITIVE: // yes
                        TaroLoggerManager.getLogger().logAction(TAG, "Deleting row " + (repeatCount + 1));
                        formController.deleteRepeat(formIndex);
                        showPreviousView();
                        TaroLoggerManager.getLogger().logAction(TAG, "Successfully deleted row " + (repeatCount + 1));
                        break;
                    case DialogInterface.BUTTON_NEGATIVE: // no
                        TaroLoggerManager.getLogger().logAction(TAG, "Deleting row cancelled");
                        break;
                }
            }
        };
        mAlertDialog.setCancelable(false);
        mAlertDialog.setButton(getString(R.string.remove_row), quitListener);
        mAlertDialog.setButton2(getString(R.string.button_cancel), quitListener);
        mAlertDialog.show();
    }

    // After the base teardown, the shared divider bitmap is recycled and every drawable under the
    // content view released.
    @Override
    protected void onDestroy() {
        super.onDestroy();
        mSectionHeaderBitmap.recycle();
        mSectionHeaderBitmap = null;
        View rootView = getWindow().getDecorView().findViewById(android.R.id.content);
        unbindDrawables(rootView);
        ImageUtils.runGarbageCollector();
    }

    private void dismissDialogWithCustomMessage(int dialogId) {
        mDialogWithCustomMessage.dismiss();
        removeDialog(dialogId);
    }

    // Swipes are ignored in tabular view and on the form-saved view, and a left-to-right swipe is
    // ignored when no previous button shows.
    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        if (isTabularView()) { /* these 2 rows prevent switching from view to view with swipe gestures */
            return false;
        }

        if (mCurrentView.getId() == R.id.formEntryFormSaved) {
            return false;
        }

        if (!mPrevButton.isShown() && e2.getX() - e1.getX() > 0) {
            return false;
        }

        return super.onFling(e1, e2, velocityX, velocityY);
    }

    // Navigation items are hidden on the form-saved view; the delete-job item is always hidden.
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        MenuItem viewIndexMenu = menu.findItem(R.id.view_index);
        MenuItem surveyVersionMenu = menu.findItem(R.id.survey_version);
        MenuItem goToStartMenu = menu.findItem(R.id.go_to_start);
        MenuItem goToEndMenu = menu.findItem(R.id.go_to_end);
        MenuItem deleteJobMenu = menu.findItem(R.id.delete_job);

        if (mNextTaskViewFlag) {
            viewIndexMenu.setVisible(false);
            surveyVersionMenu.setVisible(false);
            goToStartMenu.setVisible(false);
            goToEndMenu.setVisible(false);
        } else {
            viewIndexMenu.setVisible(true);
            surveyVersionMenu.setVisible(true);
            goToStartMenu.setVisible(true);
            goToEndMenu.setVisible(true);
        }
        deleteJobMenu.setVisible(false);
        return true;
    }

    // A prompt counts as mapped when the question answer built from its value and index reports
    // it.
    @Override
    protected boolean isMapped(FormEntryPrompt prompt) {
        FormQuestionAnswer answer = ODKForms.getFormQuestionAnswer(prompt, prompt.getAnswerValue(), prompt.getIndex());
        return answer.isMapped();
    }

    @Override
    protected boolean isRepeatRemovable(FormController formController, FormIndex questionFormIndex) {
        return ODKForms.isRepeatRemovable(formController, questionFormIndex);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.form_entry_actions, menu);
        return true;
    }

    // Each menu item calls the same callback as the matching on-screen control, passing a null
    // view.
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean result = true;
        switch (menuItem.getItemId()) {
            case R.id.view_index:
                onViewIndexCallback(null);
                break;
            case R.id.survey_version:
                onFormVersionCallback(null);
                break;
            case R.id.go_to_start:
                onGoToStartCallback(null);
                break;
            case R.id.go_to_end:
                onGoToEndCallback(null);
                break;
            case R.id.leave_job:
                onQuitJobCallback(null);
                break;
            default:
                result = false;
                break;
        }

        return result;
    }

    // The base menu is offered for question widgets unless a string widget has its answer focused,
    // and only when the widget is enabled or the index is in a repeatable group; any other view
    // shows an error dialog.
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        if (v instanceof QuestionWidget) {

            QuestionWidget qw = (QuestionWidget) v;
            if (isNotStringWidgetOrIsNotFocused(v) && (!qw.isDisabled() || isCurrentQuestionInRepeat())) {
                super.onCreateContextMenu(menu, v, menuInfo);
            }
        } else {
            createErrorDialog("Something went wrong while preparing a context menu dialog.", false);
        }
    }

    private boolean isCurrentQuestionInRepeat() {
        FormController formController = Taro.getInstance().getFormController();
        return formController.indexContainsRepeatableGroup();
    }

    // Saves the screen's answers without constraints, opens the popup for the given cell and marks
    // it visible; that flag changes help-text size, stops scroll capture on save and sends picker
    // results to a popup refresh.
    @Override
    public void showQuestionWidgetPopUp(int row, int column, int rowCount, int columnCount) {
        saveAnswersForCurrentScreen(false);
        mQuestionWidgetPopUpFragment = QuestionWidgetPopUpFragment.newInstance(row, column, rowCount, columnCount);
        mQuestionWidgetPopUpFragment.show(getSupportFragmentManager(), QUESTION_WIDGET_POPUP);
        mTabularViewIndicators.setPopupVisible(true);
    }

    @Override
    public void showQuestionPopUp(String questionTitle, String questionDescription) {
        QuestionPopUpFragment questionPopupFragment = QuestionPopUpFragment.newInstance(questionTitle, questionDescription);
        questionPopupFragment.show(getSupportFragmentManager(), QUESTION_POPUP);
    }

    // index is a position in the tabular view's widget list.
    @Override
    public String getQuestionSupportingText(int index) {
        return ((ODKTabularView) mCurrentView).getWidgets().get(index).getPrompt().getHelpText();
    }

    // Moves by one cell, using the size of cell 1. UP and DOWN also shift by all but one column:
    // with 4 columns 100 px wide, UP scrolls 300 px right and one row up, DOWN 300 px left and one
    // row down; START_X returns to x 0 at the stored row offset.
    public void scrollTabularView(QuestionWidgetPopUpFragment.Movement movement) {

        int width = ((ODKTabularView) mCurrentView).getTableFixHeaders().getAdapter().getWidth(1);
        int height = ((ODKTabularView) mCurrentView).getTableFixHeaders().getAdapter().getHeight(1);
        int columns = ((ODKTabularView) mCurrentView).getTableFixHeaders().getAdapter().getColumnCount();

        switch (movement) {
            case RIGHT:
                ((ODKTabularView) mCurrentView).getTableFixHeaders().scrollBy(width, 0);
                break;
            case LEFT:
                ((ODKTabularView) mCurrentView).getTableFixHeaders().scrollBy(-width, 0);
                break;
            case UP:
                ((ODKTabularView) mCurrentView).getTableFixHeaders().scrollBy((columns - 1) * width, -height);
                break;
            case DOWN:
                ((ODKTabularView) mCurrentView).getTableFixHeaders().scrollBy(-((columns - 1) * width), height);
                break;
            case START_X:
                ((ODKTabularView) mCurrentView).getTableFixHeaders().scrollTo(0, mTabularViewIndicators.getTabularViewY());
                break;
        }
    }

    private boolean isNotStringWidgetOrIsNotFocused(View v) {
        boolean allowContextMenu = true;
        QuestionWidget questionWidget = (QuestionWidget) v;
        if (questionWidget instanceof StringWidget && ((StringWidget) v).isAnswerFocused()) {
            allowContextMenu = false;
        }
        return allowContextMenu;
    }

    private Map<String, String> getCascadingSelectIdsForForm() {
        List<QuestionMetadata> questionMetadataList = mFormVersionMetadata.getQuestionsMetadata();
        Map<String, String> cascadingSelectIds = new HashMap<String, String>();
        for (QuestionMetadata questionMetadata : questionMetadataList) {
            String cascadingSelectId = questionMetadata.getCascadingSelectId();
            if (cascadingSelectId != null && !cascadingSelectId.isEmpty()) {
                cascadingSelectIds.put(questionMetadata.getName(), cascadingSelectId);
            }
        }
        return cascadingSelectIds;
    }

    // Fills the scoring view's score list when the ScoringTask finishes. results[0] must be a List
    // of ScoringResult, each added as a group-name and score row; nothing is added when the view
    // has no scoreListLayout.
    public static final class OnScoringCalculated implements AsyncTaskListener {

        private final TaroInflater mInflater;
        private final View mScoringView;

        private OnScoringCalculated(final TaroInflater inflater, final View scoringView) {
            mInflater = inflater;
            mScoringView = scoringView;
        }

        @Override
        public void onTaskCompleted(Object... results) {
            if (mInflater != null && mScoringView != null) {
                ViewGroup scoreListLayout = (ViewGroup) mScoringView.findViewById(R.id.scoreListLayout);
                if (scoreListLayout != null) {
                    for (ScoringResult result : (List<ScoringResult>) results[0]) {
                        mInflater.addStringView(scoreListLayout, result.getScoringGroupName(), result.getScore(), false);
                    }
                }
            }
        }
    }
}
