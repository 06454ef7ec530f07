/*
 * Drives one filling session of a form. The loaded FormController is kept in the Collect
 * singleton, and every step reads it from there rather than from a field. Control runs from the
 * load to loadingComplete, then through repeated rounds of saving the screen's answers, stepping
 * the controller, and building and showing a view. This goes on until the end view's button starts
 * the save, and savingComplete decides whether to stay, show a failure or leave. The shown screen
 * is kept in mCurrentView and the swipe guard in mBeenSwiped, and showView resets both. Protected
 * fields and empty methods let a subclass supply tables, popups, drill-down checks and post-load
 * work.
 */
package org.raltalor.collect.android.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.ContextMenu;
import android.view.GestureDetector;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.javarosa.core.model.Action;
import org.javarosa.core.model.FormIndex;
import org.javarosa.core.model.data.IAnswerData;
import org.javarosa.form.api.FormEntryController;
import org.javarosa.form.api.FormEntryPrompt;
import org.raltalor.collect.android.R;
import org.raltalor.collect.android.application.Collect;
import org.raltalor.collect.android.customization.forms.logic.PostFormLoaderIteratorInterface;
import org.raltalor.collect.android.customization.utils.MediaSoftDeleter;
import org.raltalor.collect.android.customization.utils.SaveToDiskTaskResult;
import org.raltalor.collect.android.exception.JavaRosaException;
import org.raltalor.collect.android.listeners.FormLoaderListener;
import org.raltalor.collect.android.listeners.FormSavedListener;
import org.raltalor.collect.android.logic.FormController;
import org.raltalor.collect.android.tasks.FormLoaderTask;
import org.raltalor.collect.android.tasks.SaveToDiskTask;
import org.raltalor.collect.android.views.ODKTabularView;
import org.raltalor.collect.android.views.ODKView;
import org.raltalor.collect.android.widgets.IBinaryWidget;
import org.raltalor.collect.android.widgets.QuestionWidget;
import org.raltalor.collect.android.widgets.SelectOneAutoAdvanceWidget;
import org.syterio.taro.commons.application.logs.TaroLoggerManager;
import org.syterio.taro.commons.resources.ResourcesGate;
import org.syterio.taro.commons.utils.TabularViewIndicators;
import org.syterio.taro.commons.views.TableFixHeaders;

/**
 * Fills in a form: loads it (the intent's data is a form or instance row) with
 * {@link FormLoaderTask}, shows each screen of questions in an {@link ODKView} (an
 * {@link ODKTabularView} for tables), moves forward and back (buttons of the subclass or swipes),
 * asks whether to add repeats, saves with {@link SaveToDiskTask} and returns to its caller.
 * <p>
 * Managed dialogs: 1 loading, 2 saving. Requests: 1 camera, 2 barcode, 5 location, 6 index,
 * 7 picked image, 14 signature; the answer goes to the question waiting for data.
 */
@SuppressWarnings("deprecation")
public class FormEntryActivity extends FragmentActivity implements FormLoaderListener, FormSavedListener,
        GestureDetector.OnGestureListener, SelectOneAutoAdvanceWidget.AdvanceToNextListener {

    private static final String TAG = FormEntryActivity.class.getSimpleName();

    private static final int LOADING_DIALOG = 1;
    private static final int SAVING_DIALOG = 2;

    private static final int IMAGE_CAPTURE = 1;
    private static final int BARCODE_CAPTURE = 2;
    private static final int LOCATION_CAPTURE = 5;
    private static final int HIERARCHY_ACTIVITY = 6;
    private static final int IMAGE_CHOOSER = 7;
    private static final int SIGNATURE_CAPTURE = 14;

    /**
     * Item ids of the question context menu, added in onCreateContextMenu and read back in
     * onContextItemSelected.
     */
    private static final int MENU_CLEAR_ANSWER = 1;
    private static final int MENU_DELETE_REPEAT = 2;

    /**
     * FADE swaps the screen without a slide. LEFT and RIGHT name the side the new screen slides in
     * from.
     */
    public enum AnimationType {
        LEFT, RIGHT, FADE
    }

    /**
     * The view shown in the question holder. Only showView sets it; it is read to decide whether
     * there are answers to save and whether a table is shown.
     */
    protected View mCurrentView;
    /**
     * Table state shared with the subclass: the scroll position, the widget to scroll to, whether
     * the popup is visible, and the count of answers saved since the last savepoint.
     */
    protected TabularViewIndicators mTabularViewIndicators;
    protected AlertDialog mAlertDialog;
    protected LinearLayout mQuestionHolder;
    /**
     * Optional work run against the new controller right after loading; it stays null unless
     * assigned.
     */
    protected PostFormLoaderIteratorInterface mPostFormLoaderIterator;
    /**
     * When set, it is registered on the form definition for Action.EVENT_JR_INSERT each time a
     * form finishes loading.
     */
    protected Action mJRInsertAction;
    /**
     * Receives the loader's callbacks. onCreate falls back to this activity when nothing was
     * assigned before it.
     */
    protected FormLoaderListener mFormLoaderListener;
    /**
     * Never assigned in this class; getCascadingSelectIds returns whatever a subclass put here, or
     * null.
     */
    protected Map<String, String> mCascadingSelectIds;
    /**
     * True from an accepted fling until the next showView, a failed move or the repeat prompt, so
     * one gesture cannot trigger two moves.
     */
    protected boolean mBeenSwiped;

    private GestureDetector mGestureDetector;
    /**
     * The widget whose context menu is open, remembered so that onContextItemSelected knows which
     * question to act on.
     */
    private QuestionWidget mContextMenuWidget;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before findViewById, because the holder exists only once the content view is
        // set. An override must keep a LinearLayout with this id, or showView has no holder to
        // use.
        setViewResources();
        mQuestionHolder = (LinearLayout) findViewById(R.id.questionholder);
        mGestureDetector = new GestureDetector(this, this);
        // Defaults are made only while the field is still null, so values assigned before this
        // call are kept.
        if (mTabularViewIndicators == null) {
            mTabularViewIndicators = new TabularViewIndicators();
        }
        if (mFormLoaderListener == null) {
            mFormLoaderListener = this;
        }

        // Needs both a saved state and a live controller. Otherwise the form is loaded again from
        // the intent's data.
        if (savedInstanceState != null && Collect.getInstance().getFormController() != null) {
            // Recreated: the form is still loaded.
            refreshCurrentView();
        } else {
            showDialog(LOADING_DIALOG);
            // The dialog is shown before the task starts, and loadingComplete or loadingError
            // dismisses it.
            FormLoaderTask formLoaderTask = new FormLoaderTask(getIntent().getData());
            formLoaderTask.setFormLoaderListener(mFormLoaderListener);
            formLoaderTask.execute();
        }
    }

    /**
     * Sets the content view; it must hold the LinearLayout {@code questionholder}.
     */
    protected void setViewResources() {
        // The default layout is a bare vertical holder filling the whole content view.
        LinearLayout questionHolder = new LinearLayout(this);
        questionHolder.setId(R.id.questionholder);
        questionHolder.setOrientation(LinearLayout.VERTICAL);
        setContentView(questionHolder);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        ProgressDialog dialog = new ProgressDialog(this);
        // Any id other than LOADING_DIALOG gets the saving message. Neither dialog can be
        // cancelled, so only the task callbacks close them.
        dialog.setMessage(getString(id == LOADING_DIALOG ? R.string.loading_form : R.string.saving_form));
        dialog.setCancelable(false);
        return dialog;
    }

    @Override
    public void loadingComplete(FormLoaderTask task) {
        // The loader callback always shows the first screen. The two-argument form lets callers
        // finish a load without drawing.
        loadingComplete(task, true);
    }

    /**
     * Makes the loaded form current and runs the post-load handlers.
     *
     * @param showFirstView whether to show the form's first screen
     */
    public void loadingComplete(FormLoaderTask task, boolean showFirstView) {
        dismissDialog(LOADING_DIALOG);
        FormController formController = task.getFormController();
        // Published first, because createView and the other methods fetch the controller from
        // Collect.
        Collect.getInstance().setFormController(formController);
        // Registered before the post-load work and the first screen, so both run with the listener
        // already in place.
        if (mJRInsertAction != null) {
            formController.getFormDef().registerEventListener(Action.EVENT_JR_INSERT, mJRInsertAction);
        }
        if (mPostFormLoaderIterator != null) {
            mPostFormLoaderIterator.run(formController);
        }
        if (showFirstView) {
            refreshCurrentView();
        }
    }

    @Override
    public void loadingError(String errorMsg) {
        dismissDialog(LOADING_DIALOG);
        // A failed load leaves no usable form, so the dialog's OK closes the activity.
        createErrorDialog(errorMsg, true);
    }

    /**
     * Hook run after each move, before the new screen is built.
     */
    protected void callDynamicOpsCalculation(boolean forward) {
    }

    /**
     * Saves the screen's answers, checking constraints, and shows the next screen. At a new-repeat
     * prompt it asks whether to add a repeat; the prompt of the table just left, and prompts of
     * repeats driven by drill-down data, are passed over.
     */
    protected void showNextView() {
        FormController formController = Collect.getInstance().getFormController();
        // Constraints are checked only when moving forward. On a failure the screen stays, and the
        // guard is cleared so the next swipe is accepted; showConstraintFailure has already told
        // the user.
        if (formController.currentPromptIsQuestion() && !saveAnswersForCurrentScreen(true)) {
            mBeenSwiped = false;
            return;
        }
        // Read before stepping, while mCurrentView is still the screen being left.
        boolean leavingTable = isTabularView();
        int event;
        try {
            event = formController.stepToNextScreenEvent();
            // Example: on leaving a table, the table's new-repeat prompt is skipped once and the
            // flag turns false. A second prompt right after it then stops the loop, unless
            // repeatsDrivenByHDD returns true.
            while (event == FormEntryController.EVENT_PROMPT_NEW_REPEAT
                    && (leavingTable || formController.repeatsDrivenByHDD())) {
                leavingTable = false;
                event = formController.stepToNextScreenEvent();
            }
        } catch (JavaRosaException e) {
            TaroLoggerManager.getLogger().logException(TAG, e);
            mBeenSwiped = false;
            createErrorDialog(e.getMessage(), false);
            return;
        }
        // A prompt still reached here is answered through the dialog, whose buttons call
        // showNextView again. No view is built here.
        if (event == FormEntryController.EVENT_PROMPT_NEW_REPEAT) {
            createRepeatDialog();
            return;
        }
        // The hook runs after the controller has moved and before the new screen reads its
        // prompts.
        callDynamicOpsCalculation(true);
        showView(createView(event, true), AnimationType.RIGHT);
    }

    /**
     * Saves the screen's answers without checking constraints and shows the previous screen.
     */
    protected void showPreviousView() {
        FormController formController = Collect.getInstance().getFormController();
        // Going back never blocks: answers are stored without constraint checks, and the return
        // value is ignored.
        if (formController.currentPromptIsQuestion()) {
            saveAnswersForCurrentScreen(false);
        }
        int event;
        try {
            event = formController.stepToPreviousScreenEvent();
        } catch (JavaRosaException e) {
            TaroLoggerManager.getLogger().logException(TAG, e);
            mBeenSwiped = false;
            createErrorDialog(e.getMessage(), false);
            return;
        }
        callDynamicOpsCalculation(false);
        showView(createView(event, false), AnimationType.LEFT);
    }

    /**
     * Rebuilds the screen at the form's current index.
     */
    public void refreshCurrentView() {
        // Uses the event at the current index without stepping, so it can redraw after a
        // recreation, a hierarchy jump or a failed save. It fades instead of sliding.
        showView(createView(Collect.getInstance().getFormController().getEvent(), false), AnimationType.FADE);
    }

    /**
     * Builds the view for the event at the form's current index.
     */
    protected View createView(int event, boolean advancingPage) {
        FormController formController = Collect.getInstance().getFormController();
        switch (event) {
            // The start of the form has no screen of its own, so the controller is stepped once
            // and the view of the event reached is built instead.
            case FormEntryController.EVENT_BEGINNING_OF_FORM:
                try {
                    return createView(formController.stepToNextScreenEvent(), advancingPage);
                } catch (JavaRosaException e) {
                    // With true, the dialog closes the activity; the empty layout only fills the
                    // holder until then.
                    createErrorDialog(e.getMessage(), true);
                    return new LinearLayout(this);
                }
            case FormEntryController.EVENT_END_OF_FORM:
                return createEndView();
            case FormEntryController.EVENT_PROMPT_NEW_REPEAT:
                createRepeatDialog();
                // The dialog is raised here and the screen already shown stays behind it, or an
                // empty layout when there is none yet.
                return mCurrentView != null ? mCurrentView : new LinearLayout(this);
            default:
                // A question inside a table gets the tabular view. If building it throws, the
                // error is logged and the same index falls back to an ordinary ODKView.
                if (formController.indexIsInTable(formController.getFormIndex())) {
                    try {
                        return createTabularView(formController);
                    } catch (JavaRosaException e) {
                        TaroLoggerManager.getLogger().logException(TAG, e);
                    }
                }
                return new ODKView(this, formController.getQuestionPrompts(),
                        formController.getGroupsForCurrentIndex(), advancingPage);
        }
    }

    private View createTabularView(final FormController formController) throws JavaRosaException {
        // The callbacks let the table ask to delete a row, which still has to pass
        // isRepeatRemovable and the confirm dialog, and let it clear the selected cell.
        ODKTabularView view = new ODKTabularView(this, formController.getQuestionsTable(),
                formController.getGroupsForCurrentIndex(), new ODKTabularView.Callbacks() {
                    @Override
                    public void removeRow(FormIndex index) {
                        if (isRepeatRemovable(Collect.getInstance().getFormController(), index)) {
                            createDeleteRowConfirmDialog(index);
                        }
                    }

                    @Override
                    public void deselectCell() {
                        mTabularViewIndicators.setSelectedCell(null);
                    }
                });
        TableFixHeaders table = view.getTableFixHeaders();
        // The navigate flag is one-shot: it is cleared before scrolling, so later rebuilds return
        // to the stored scroll position.
        if (mTabularViewIndicators.isNavigateToSpecificWidget()) {
            mTabularViewIndicators.setNavigateToSpecificWidget(false);
            // The cell index is turned into pixels using the first column's width and the first
            // row's height. For example, cell (3, 2) with width 200 and height 50 scrolls to (600,
            // 100).
            table.scrollTo(mTabularViewIndicators.getLastSelectedWidgetIndexX() * table.getAdapter().getWidth(0),
                    mTabularViewIndicators.getLastSelectedWidgetIndexY() * table.getAdapter().getHeight(0));
        } else {
            // Otherwise the position saved by setupTabularViewScrollingValues is restored.
            table.scrollTo(mTabularViewIndicators.getTabularViewX(), mTabularViewIndicators.getTabularViewY());
        }
        return view;
    }

    private View createEndView() {
        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        Button saveButton = new Button(this);
        saveButton.setText(R.string.save);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaves after saving, marks the instance complete and keeps its current name.
                saveDataToDisk(true, true, null);
            }
        });
        content.addView(saveButton);
        LinearLayout view = new LinearLayout(this);
        view.addView(content);
        return view;
    }

    /**
     * Shows the view in the question holder; it slides in from the given side.
     */
    public void showView(View next, AnimationType from) {
        // The holder shows one screen at a time, so the old one is removed first.
        mQuestionHolder.removeAllViews();
        mQuestionHolder.addView(next, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        // FADE only swaps the view. The others start a full parent width to the side (+1 for
        // RIGHT, -1 for LEFT) and slide to zero in 300 ms.
        if (from != AnimationType.FADE) {
            Animation animation = new TranslateAnimation(Animation.RELATIVE_TO_PARENT,
                    from == AnimationType.RIGHT ? 1f : -1f, Animation.RELATIVE_TO_PARENT, 0f,
                    Animation.ABSOLUTE, 0f, Animation.ABSOLUTE, 0f);
            animation.setDuration(300);
            next.startAnimation(animation);
        }
        mCurrentView = next;
        // Only the widgets of an ordinary screen get a context menu; onCreateContextMenu relies on
        // this when it casts the view to QuestionWidget.
        if (next instanceof ODKView && !(next instanceof ODKTabularView)) {
            for (QuestionWidget widget : ((ODKView) next).getWidgets()) {
                registerForContextMenu(widget);
            }
        }
        // Every screen shown ends the swipe guard, so the next fling is accepted.
        mBeenSwiped = false;
    }

    protected boolean isTabularView() {
        return mCurrentView instanceof ODKTabularView;
    }

    /**
     * Saves the answers of the current screen into the form.
     *
     * @return false, after showing the problem, when a question fails its constraints
     */
    public boolean saveAnswersForCurrentScreen(boolean evaluateConstraints) {
        // The end view or an empty placeholder holds no answers, which counts as success.
        if (!(mCurrentView instanceof ODKView)) {
            return true;
        }
        FormController formController = Collect.getInstance().getFormController();
        try {
            // All answers of the screen are saved in one call, and the first failing question is
            // returned rather than thrown.
            FormController.FailedConstraint failure = formController.saveAllScreenAnswers(
                    ((ODKView) mCurrentView).getAnswers(), evaluateConstraints);
            if (failure != null) {
                showConstraintFailure(formController.getQuestionPrompt(failure.index), failure.status);
                return false;
            }
        } catch (JavaRosaException e) {
            TaroLoggerManager.getLogger().logException(TAG, e);
            createErrorDialog(e.getMessage(), false);
            return false;
        }
        return true;
    }

    private void showConstraintFailure(FormEntryPrompt prompt, int status) {
        String message = null;
        // Constraint text is used only for a violated constraint. Otherwise, or when the form
        // gives no text, an empty required answer gets the required-answer message and anything
        // else gets the invalid-answer message.
        if (status == FormEntryController.ANSWER_CONSTRAINT_VIOLATED) {
            message = prompt.getConstraintText();
        }
        showCustomToast(message != null ? message : getString(status == FormEntryController.ANSWER_REQUIRED_BUT_EMPTY
                ? R.string.required_answer_error : R.string.invalid_answer_error), Toast.LENGTH_SHORT);
        // The failing question is marked through whichever hook fits the screen type.
        if (isTabularView()) {
            handleInvalidCell(prompt.getIndex());
        } else {
            handleInvalidQuestionWidget(prompt.getIndex());
        }
    }

    /**
     * Saves one answer (a table cell or the popup's question) into the form.
     */
    public void saveAnswer(IAnswerData answer, FormIndex index, boolean evaluateConstraints) throws JavaRosaException {
        // A one-entry map lets a single answer reuse the screen-wide save.
        LinkedHashMap<FormIndex, IAnswerData> answers = new LinkedHashMap<FormIndex, IAnswerData>();
        answers.put(index, answer);
        Collect.getInstance().getFormController().saveAllScreenAnswers(answers, evaluateConstraints);
        // Counted only after the save returns, so a thrown save leaves the count unchanged.
        // createSavePointDataIfNeeded reads this count.
        mTabularViewIndicators.increaseUnsavedAnswerCount();
    }

    /**
     * Writes the form's answers to the instance's savepoint when answers were saved since the last
     * one.
     */
    public void createSavePointDataIfNeeded() {
        // Example: three answers saved since the last savepoint give a count of 3, so the
        // savepoint is written and the count goes to 0. At 0 nothing is written.
        if (mTabularViewIndicators.getUnsavedAnswerCount() > 0) {
            try {
                SaveToDiskTask.writeSavepoint(Collect.getInstance().getFormController());
                mTabularViewIndicators.resetUnsavedAnswerCount();
            } catch (IOException e) {
                // The count is reset only after a successful write, so a failed write is tried
                // again on the next call.
                TaroLoggerManager.getLogger().logException(TAG, e);
            }
        }
    }

    /**
     * Saves the screen's answers and starts saving the instance.
     *
     * @param exit whether to leave the form once saved
     * @param complete whether to validate the form and mark it complete
     * @param updatedSaveName the instance's name, or null to keep it
     */
    protected boolean saveDataToDisk(boolean exit, boolean complete, String updatedSaveName) {
        // The screen is stored without constraint checks; the save task's result reports any
        // failing question to savingComplete.
        if (Collect.getInstance().getFormController().currentPromptIsQuestion()) {
            saveAnswersForCurrentScreen(false);
        }
        // The dialog stays up until savingComplete dismisses it.
        showDialog(SAVING_DIALOG);
        SaveToDiskTask saveToDiskTask = new SaveToDiskTask(exit, complete, updatedSaveName);
        saveToDiskTask.setFormSavedListener(this);
        saveToDiskTask.execute();
        // Always true once the task has started.
        return true;
    }

    @Override
    public void savingComplete(SaveToDiskTaskResult result) {
        dismissDialog(SAVING_DIALOG);
        int status = result.getStatusCode();
        // The result code mixes the task's save codes with the controller's answer codes.
        switch (status) {
            // A plain save keeps the user on the current screen.
            case SaveToDiskTask.SAVED:
                break;
            case SaveToDiskTask.SAVED_AND_EXIT:
                finishReturnInstance();
                break;
            // refreshCurrentView runs first, so the failure is shown on the screen of the failing
            // question, and only when the caption there is a question.
            case FormEntryController.ANSWER_REQUIRED_BUT_EMPTY:
            case FormEntryController.ANSWER_CONSTRAINT_VIOLATED:
                // The form stands at the failing question.
                refreshCurrentView();
                FormController formController = Collect.getInstance().getFormController();
                if (formController.currentCaptionPromptIsQuestion()) {
                    showConstraintFailure(formController.getQuestionPrompt(), status);
                }
                break;
            // Any other code is reported without leaving the form, so the answers in memory stay
            // available.
            default:
                createErrorDialog(getString(R.string.something_went_wrong_dialog_text), false);
                break;
        }
    }

    /**
     * Returns to the caller once the form is done.
     */
    protected void finishReturnInstance() {
        // Returns only RESULT_OK; no instance data is put into the result here.
        setResult(RESULT_OK);
        finish();
    }

    /**
     * Adds a row to the table on screen.
     */
    public void addRow(View view) {
        FormController formController = Collect.getInstance().getFormController();
        try {
            // The controller is stepped once and a repeat is created at the index reached;
            // showNextView then saves the screen and moves on. A thrown step keeps the screen and
            // shows the error.
            formController.stepToNextScreenEvent();
            formController.newRepeat();
            showNextView();
        } catch (JavaRosaException e) {
            createErrorDialog(e.getMessage(), false);
        }
    }

    /**
     * Asks whether to add a repeat at the current new-repeat prompt.
     */
    protected void createRepeatDialog() {
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Both buttons continue forward. Only the positive one adds the repeat first; the
                // negative one just moves on.
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    Collect.getInstance().getFormController().newRepeat();
                }
                showNextView();
            }
        };
        mAlertDialog = new AlertDialog.Builder(this)
                .setTitle(R.string.entering_repeat_ask)
                .setMessage(getString(R.string.add_repeat, Collect.getInstance().getFormController().getLastGroupText()))
                .setPositiveButton(R.string.entering_repeat, listener)
                .setNegativeButton(R.string.add_repeat_no, listener)
                .setCancelable(false)
                .create();
        // Cleared so swipes work again after the dialog, since no new screen was shown.
        mBeenSwiped = false;
        mAlertDialog.show();
    }

    /**
     * Asks whether to delete the repeat holding the index.
     */
    protected void createDeleteRowConfirmDialog(final FormIndex index) {
        // The repeat count for the index plus one goes into the message. Confirming deletes the
        // repeat and goes back a screen; cancelling changes nothing.
        mAlertDialog = new AlertDialog.Builder(this)
                .setTitle(R.string.remove_this_row_dialog_title)
                .setMessage(getString(R.string.remove_this_row_and_all_its_answers_dialog_message,
                        Collect.getInstance().getFormController().getRepeatCountForIndex(index) + 1))
                .setPositiveButton(ResourcesGate.getStringValue("remove_row"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The repeat is deleted first, so showPreviousView steps back from the
                        // index left after the deletion.
                        Collect.getInstance().getFormController().deleteRepeat(index);
                        showPreviousView();
                    }
                })
                .setNegativeButton(R.string.button_cancel, null)
                .setCancelable(false)
                .create();
        mAlertDialog.show();
    }

    /**
     * Hook: whether the question's answer came from the drill-down records.
     */
    protected boolean isMapped(FormEntryPrompt prompt) {
        return false;
    }

    /**
     * Hook: whether the repeat holding the index may be deleted.
     */
    protected boolean isRepeatRemovable(FormController formController, FormIndex index) {
        return true;
    }

    /**
     * Hook: selects the table cell of the index.
     */
    protected void selectCell(FormIndex index) {
    }

    /**
     * Hook: marks the table cell of the index as invalid.
     */
    protected void handleInvalidCell(FormIndex index) {
    }

    /**
     * Hook: marks the widget of the index as invalid.
     */
    protected void handleInvalidQuestionWidget(FormIndex index) {
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // Only question widgets are registered in showView, so this view is always a
        // QuestionWidget.
        mContextMenuWidget = (QuestionWidget) v;
        FormEntryPrompt prompt = mContextMenuWidget.getPrompt();
        // Clearing is offered for enabled questions whose answer did not come from drill-down
        // records.
        if (!mContextMenuWidget.isDisabled() && !isMapped(prompt)) {
            menu.add(0, MENU_CLEAR_ANSWER, 0, R.string.clear_answer);
        }
        FormController formController = Collect.getInstance().getFormController();
        // Deleting is offered when the question sits in a repeatable group and isRepeatRemovable
        // allows it.
        if (formController.indexContainsRepeatableGroup(prompt.getIndex())
                && isRepeatRemovable(formController, prompt.getIndex())) {
            menu.add(0, MENU_DELETE_REPEAT, 0, ResourcesGate.getStringValue("remove_row"));
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (item.getItemId() == MENU_CLEAR_ANSWER) {
            mContextMenuWidget.clearAnswer();
            // The cleared answer is stored at once, without constraint checks, so the form and the
            // widget agree.
            saveAnswersForCurrentScreen(false);
        } else if (item.getItemId() == MENU_DELETE_REPEAT) {
            createDeleteRowConfirmDialog(mContextMenuWidget.getPrompt().getIndex());
        }
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        FormController formController = Collect.getInstance().getFormController();
        // Returning from the hierarchy only redraws the index the form was left at, and leaves the
        // waiting index untouched.
        if (requestCode == HIERARCHY_ACTIVITY) {
            refreshCurrentView();
            return;
        }
        Object data = null;
        // Data is gathered only for RESULT_OK; a cancelled capture delivers nothing but still
        // clears the waiting index below.
        if (resultCode == RESULT_OK) {
            try {
                switch (requestCode) {
                    case IMAGE_CAPTURE:
                    case SIGNATURE_CAPTURE:
                        // Camera and signature results are moved from Collect.TMPFILE_PATH into a
                        // new file in the instance folder.
                        data = newMediaFile();
                        FileUtils.moveFile(new File(Collect.TMPFILE_PATH), (File) data);
                        break;
                    case IMAGE_CHOOSER:
                        // The file manager returns a file URI, the gallery a content URI.
                        data = newMediaFile();
                        Uri picked = intent.getData();
                        if ("file".equals(picked.getScheme())) {
                            FileUtils.copyFile(new File(picked.getPath()), (File) data);
                        } else {
                            FileUtils.copyInputStreamToFile(getContentResolver().openInputStream(picked), (File) data);
                        }
                        break;
                    // Text answers come from the returning activity's extras; a missing extra
                    // gives null, so nothing is delivered.
                    case BARCODE_CAPTURE:
                        data = intent.getStringExtra("SCAN_RESULT");
                        break;
                    case LOCATION_CAPTURE:
                        data = intent.getStringExtra("value");
                        break;
                }
            } catch (IOException e) {
                TaroLoggerManager.getLogger().logException(TAG, e);
                data = null;
            }
        }
        if (data != null) {
            if (data instanceof File) {
                // New media files are passed to MediaSoftDeleter through markRecentFile before
                // they are used.
                MediaSoftDeleter.getInstance().markRecentFile(((File) data).getAbsolutePath());
            }
            // An open table popup takes the data. Otherwise every widget on the screen that is
            // waiting for binary data receives it, and the screen is saved without constraint
            // checks.
            if (mTabularViewIndicators.isPopupVisible()) {
                saveAnswerInPopup(data);
            } else if (mCurrentView instanceof ODKView) {
                for (QuestionWidget widget : ((ODKView) mCurrentView).getWidgets()) {
                    if (widget instanceof IBinaryWidget && ((IBinaryWidget) widget).isWaitingForBinaryData()) {
                        ((IBinaryWidget) widget).setBinaryData(data);
                    }
                }
                saveAnswersForCurrentScreen(false);
            }
        }
        // Cleared after every result other than the hierarchy's, whether data was delivered or
        // not.
        formController.setIndexWaitingForData(null);
    }

    /**
     * A new file for an image answer in the instance folder.
     */
    private File newMediaFile() {
        // Named after the current time in milliseconds with a .jpg ending, in the same folder as
        // the instance file.
        return new File(Collect.getInstance().getFormController().getInstancePath().getParentFile(),
                System.currentTimeMillis() + ".jpg");
    }

    /**
     * Hands a result produced on this screen (signature, location) to the result handling.
     */
    public void deliverResult(int requestCode, int resultCode, Intent data) {
        // Goes through onActivityResult so these results take the same path as results from other
        // activities.
        onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Hands data that came back for the table's question popup to the popup.
     */
    public void saveAnswerInPopup(Object data) {
    }

    /**
     * Opens the editor of a table cell.
     */
    public void showQuestionWidgetPopUp(int row, int column, int rowCount, int columnCount) {
    }

    /**
     * Shows a table column's question and help text.
     */
    public void showQuestionPopUp(String title, String description) {
    }

    public String getQuestionSupportingText(int index) {
        // Valid only while a table is shown, since the cast needs an ODKTabularView. The index
        // selects the table's widget, and its prompt's help text is returned.
        return ((ODKTabularView) mCurrentView).getWidgets().get(index).getPrompt().getHelpText();
    }

    /**
     * Keeps the table's scroll position.
     */
    public void setupTabularViewScrollingValues() {
        // While a table is shown, the current scroll is kept for createTabularView to restore; on
        // other screens nothing changes.
        if (isTabularView()) {
            TableFixHeaders table = ((ODKTabularView) mCurrentView).getTableFixHeaders();
            mTabularViewIndicators.setTabularViewX(table.getActualScrollX());
            mTabularViewIndicators.setTabularViewY(table.getActualScrollY());
        }
    }

    public Map<String, String> getCascadingSelectIds() {
        return mCascadingSelectIds;
    }

    /**
     * Shows the message; with shouldExit the form is left once it is read.
     */
    protected void createErrorDialog(String message, final boolean shouldExit) {
        mAlertDialog = new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_info)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The dialog cannot be cancelled, so OK is the only way out, and it closes
                        // the activity only when shouldExit is set.
                        if (shouldExit) {
                            finish();
                        }
                    }
                })
                .create();
        mAlertDialog.show();
    }

    protected void showCustomToast(String message, int duration) {
        Toast.makeText(this, message, duration).show();
    }

    protected void setBeenSwiped(boolean beenSwiped) {
        mBeenSwiped = beenSwiped;
    }

    @Override
    public void advance() {
        showNextView();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Every touch goes to the detector first and is then dispatched as usual, so swipes are
        // seen over child views and the children still get the events.
        mGestureDetector.onTouchEvent(event);
        return super.dispatchTouchEvent(event);
    }

    /**
     * A horizontal swipe moves to the next (leftward) or previous (rightward) screen.
     */
    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // A fling with no start event, or one arriving while the swipe guard is set, is ignored.
        if (mBeenSwiped || e1 == null) {
            return false;
        }
        float dx = e2.getX() - e1.getX();
        float dy = e2.getY() - e1.getY();
        // Example on a screen 1080 pixels wide: the minimum is 270. dx = -300 with dy = 100 moves
        // forward, while dx = -300 with dy = 200 fails the 2:1 ratio (300 < 400) and is ignored.
        int minimum = getResources().getDisplayMetrics().widthPixels / 4;
        if (Math.abs(dx) < minimum || Math.abs(dx) < 2 * Math.abs(dy)) {
            return false;
        }
        // The guard is set before moving, so a second fling before the next showView is ignored.
        mBeenSwiped = true;
        if (dx < 0) {
            showNextView();
        } else {
            showPreviousView();
        }
        return true;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        // The other gesture callbacks consume nothing and leave the touch to the views.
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
    public void onLongPress(MotionEvent e) {
    }
}
