/*
 * Builds a flat list of the form's groups, repeats and questions and lets the user jump to a
 * question. onCreate walks the controller from the beginning of the form, stepping into groups,
 * and fills two parallel lists: the index of each row (null for headings) and its texts. The
 * adapter renders those rows, with headings bold and not clickable. A click moves the
 * application's form controller to the stored index, sets RESULT_OK and closes.
 */
package org.raltalor.collect.android.activities;

import android.app.ListActivity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.javarosa.core.model.FormIndex;
import org.javarosa.form.api.FormEntryCaption;
import org.javarosa.form.api.FormEntryController;
import org.javarosa.form.api.FormEntryPrompt;
import org.raltalor.collect.android.application.Collect;
import org.raltalor.collect.android.logic.FormController;

/**
 * The index of the form: every group, repeat and question with its answer. A click on a question
 * moves the form to it and returns to the form.
 */
public class FormHierarchyActivity extends ListActivity {

    /** The question of each row; null for group and repeat rows. */
    private final List<FormIndex> mIndexes = new ArrayList<FormIndex>();
    /**
     * Row texts, parallel to mIndexes: the label first, then the answer text for questions or null
     * for headings.
     */
    private final List<String[]> mTexts = new ArrayList<String[]>();

    /**
     * The lists are filled only here and never changed afterwards, so the adapter's counts stay
     * stable for the life of the activity.
     */
    protected void onCreate(Bundle savedInstanceState, View header) {
        super.onCreate(savedInstanceState);
        FormController formController = Collect.getInstance().getFormController().copy();
        formController.jumpToIndex(FormIndex.createBeginningOfFormIndex());
        int event;
        while ((event = formController.stepToNextEvent(FormController.STEP_INTO_GROUP)) != FormEntryController.EVENT_END_OF_FORM) {
            if (event == FormEntryController.EVENT_QUESTION) {
                FormEntryPrompt prompt = formController.getQuestionPrompt();
                mIndexes.add(prompt.getIndex());
                mTexts.add(new String[] {prompt.getLongText(), prompt.getAnswerText()});
            } else if (event == FormEntryController.EVENT_GROUP || event == FormEntryController.EVENT_REPEAT) {
                FormEntryCaption caption = formController.getCaptionPrompt();
                String text = caption.getLongText();
                if (event == FormEntryController.EVENT_REPEAT) {
                    // Repeat headings get a one-based number: instance index 0 shows as "Name
                    // (1)", index 2 as "Name (3)".
                    text += " (" + (caption.getIndex().getInstanceIndex() + 1) + ")";
                }
                mIndexes.add(null);
                mTexts.add(new String[] {text, null});
            }
        }

        // The header is added before the adapter is set, which older Android versions require, and
        // it is not selectable. Because of it, list positions are shifted by one, so clicks rely
        // on the item id.
        getListView().addHeaderView(header, null, false);
        setListAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return mTexts.size();
            }

            @Override
            public Object getItem(int position) {
                return mTexts.get(position);
            }

            @Override
            public long getItemId(int position) {
                // A question row's id is its position in mIndexes, which onListItemClick uses
                // directly; headings get -1.
                return mIndexes.get(position) == null ? -1 : position;
            }

            @Override
            public boolean isEnabled(int position) {
                return mIndexes.get(position) != null;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = convertView != null ? convertView
                        : getLayoutInflater().inflate(android.R.layout.simple_list_item_2, parent, false);
                TextView title = (TextView) view.findViewById(android.R.id.text1);
                title.setText(mTexts.get(position)[0]);
                // Set on every bind, because a recycled row may still be bold from a heading.
                title.setTypeface(null, mIndexes.get(position) == null ? Typeface.BOLD : Typeface.NORMAL);
                ((TextView) view.findViewById(android.R.id.text2)).setText(mTexts.get(position)[1]);
                return view;
            }
        });
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // Uses id, not position, since position counts the header row; heading rows are disabled,
        // so -1 does not arrive here.
        Collect.getInstance().getFormController().jumpToIndex(mIndexes.get((int) id));
        setResult(RESULT_OK);
        finish();
    }
}
