/*
 * Builds one form screen from the prompts and group captions passed to the constructor. The header
 * and the widgets are stacked in a vertical LinearLayout, which is wrapped in a ScrollView as the
 * only child of this FrameLayout. The widgets list keeps them in the order they were added.
 * getWidgets exposes that list, and getAnswers walks it to collect answers keyed by form index.
 */
package org.raltalor.collect.android.views;

import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.javarosa.core.model.FormIndex;
import org.javarosa.core.model.data.IAnswerData;
import org.javarosa.form.api.FormEntryCaption;
import org.javarosa.form.api.FormEntryPrompt;
import org.raltalor.collect.android.application.Collect;
import org.raltalor.collect.android.widgets.QuestionWidget;
import org.raltalor.collect.android.widgets.WidgetFactory;

/**
 * One screen of questions: a scrolling column whose first child is the group header (the nested
 * group captions joined with " > "), followed by one widget per question.
 */
public class ODKView extends FrameLayout {

    /**
     * The order matches both the prompts array and the on-screen order.
     */
    protected List<QuestionWidget> widgets;
    protected LinearLayout mView;
    /**
     * These layout parameters are shared by the header and every widget: full width, wrapped
     * height, 10 pixel side margins.
     */
    protected LinearLayout.LayoutParams mLayout;

    public ODKView(Context context, FormEntryPrompt[] questionPrompts, FormEntryCaption[] groups, boolean advancingPage) {
        super(context);
        widgets = new ArrayList<QuestionWidget>();
        mView = new LinearLayout(context);
        mView.setOrientation(LinearLayout.VERTICAL);
        mView.setGravity(Gravity.TOP);
        // The padding and margins here are raw pixels, not dp.
        mView.setPadding(0, 7, 0, 0);
        mLayout = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        mLayout.setMargins(10, 0, 10, 0);

        StringBuilder groupText = new StringBuilder();
        for (FormEntryCaption group : groups) {
            String text = group.getLongText();
            // Null or empty captions are skipped so no doubled separator appears; e.g. captions
            // "Household", "", "Member" give "Household > Member".
            if (text != null && text.length() > 0) {
                groupText.append(groupText.length() == 0 ? "" : " > ").append(text);
            }
        }
        // The header is always added, even with empty text, so the first widget is always the
        // second child.
        TextView header = new TextView(context);
        header.setText(groupText);
        // The header is four units smaller than the question font size.
        header.setTextSize(TypedValue.COMPLEX_UNIT_DIP, Collect.getQuestionFontsize() - 4);
        header.setTypeface(null, Typeface.BOLD);
        mView.addView(header, mLayout);

        for (FormEntryPrompt prompt : questionPrompts) {
            // Each prompt gets exactly one widget, in prompt order.
            QuestionWidget widget = WidgetFactory.createWidgetFromPrompt(prompt, context, false);
            widgets.add(widget);
            mView.addView(widget, mLayout);
        }
        // Focus goes to the first widget only when moving forward onto this page; a page with no
        // questions focuses nothing.
        if (advancingPage && !widgets.isEmpty()) {
            widgets.get(0).setFocus(context);
        }

        ScrollView scrollView = new ScrollView(context);
        // A ScrollView holds a single child, so the whole column goes in as one view.
        scrollView.addView(mView);
        addView(scrollView);
    }

    public List<QuestionWidget> getWidgets() {
        return widgets;
    }

    /**
     * @return each question's index with the widget's answer (null when unanswered), in display
     *         order
     */
    public LinkedHashMap<FormIndex, IAnswerData> getAnswers() {
        // LinkedHashMap keeps display order; two widgets with the same index would leave one entry
        // holding the later answer.
        LinkedHashMap<FormIndex, IAnswerData> answers = new LinkedHashMap<FormIndex, IAnswerData>();
        for (QuestionWidget widget : widgets) {
            answers.put(widget.getPrompt().getIndex(), widget.getAnswer());
        }
        return answers;
    }
}
