/*
 * Extends the collect form-hierarchy screen with a header that shows the task name, and remembers
 * the end-form sub-flow step to return to. onCreate builds the header, restores the step from
 * saved state or else reads it from the shared form controller, and only then passes the header to
 * the parent's onCreate. The step is saved across recreation. On the back key it moves the
 * controller to that step and reports a cancelled result.
 */
package org.aldevan.taro.activities;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.aldevan.taro.R;
import org.aldevan.taro.application.Taro;
import org.aldevan.taro.forms.logic.TaroFormController;
import org.aldevan.taro.utilities.RobotoFonts;
import org.aldevan.taro.utilities.RobotoFontsUtil;

public class FormHierarchyActivity extends org.raltalor.collect.android.activities.FormHierarchyActivity {

    //constants
    private static final String END_FORM_SUB_FLOW_STEP_KEY = "endFormSubFlowStep";

    //fields
    private TaroFormController.EndFormSubFlowStep mEndFormSubFlowStep;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        View header = getLayoutInflater().inflate(R.layout.form_entry_header, null, false);

        TextView taskName = (TextView) header.findViewById(R.id.taskName);
        RobotoFontsUtil.setRobotoFont(taskName, RobotoFonts.ROBOTO_BOLD);

        // Assumes the launching intent carries extras, since getExtras() is dereferenced directly;
        // if the "taskItem" extra is absent, the header keeps its layout text.
        String selectedTask = (String) getIntent().getExtras().getSerializable("taskItem");

        if (selectedTask != null)
            taskName.setText(selectedTask);

        if (savedInstanceState != null) {

            mEndFormSubFlowStep = (TaroFormController.EndFormSubFlowStep) savedInstanceState.get(END_FORM_SUB_FLOW_STEP_KEY);
        }

        // The controller is consulted only when nothing was restored, so a recreated activity
        // keeps the step it first captured rather than whatever the controller holds now.
        if (mEndFormSubFlowStep == null) {
            TaroFormController formController = (TaroFormController) Taro.getInstance().getFormController();
            mEndFormSubFlowStep = formController.getCurrentEndFormSubEvent();
        }

        // The parent runs last, after the header is fully built, and takes the header through its
        // two-argument onCreate.
        super.onCreate(savedInstanceState, header);
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Pairs with the read in onCreate under the same key, so a restored instance skips the
        // controller lookup.
        outState.putSerializable(END_FORM_SUB_FLOW_STEP_KEY, mEndFormSubFlowStep);
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        //items with a negative id take no action
        if (id >= 0) {
            super.onListItemClick(l, v, position, id);
        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // The parent handles the key first and its return value is passed through unchanged; the
        // back-key handling below is added on top of it.
        boolean result =  super.onKeyDown(keyCode, event);

        if(keyCode == KeyEvent.KEYCODE_BACK) {

            TaroFormController formController = (TaroFormController)Taro.getInstance().getFormController();
            // Moves the shared controller to the captured step before marking the result
            // cancelled, so the caller sees the controller already repositioned.
            formController.jumpToEndFormSubEvent(mEndFormSubFlowStep);
            setResult(RESULT_CANCELED);
        }

        return result;
    }

}
