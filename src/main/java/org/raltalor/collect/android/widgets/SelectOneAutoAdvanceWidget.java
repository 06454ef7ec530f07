/*
 * Adds a listener to the radio group that calls advance on the hosting screen whenever a button
 * becomes checked, provided that screen implements AdvanceToNextListener.
 */
package org.raltalor.collect.android.widgets;

import android.content.Context;
import android.widget.RadioGroup;

import org.javarosa.form.api.FormEntryPrompt;

/**
 * Single choice answer that moves on to the next screen as soon as a choice is picked.
 */
public class SelectOneAutoAdvanceWidget extends SelectOneWidget {

    /**
     * Implemented by the screen that shows the widget.
     */
    public interface AdvanceToNextListener {
        void advance();
    }

    public SelectOneAutoAdvanceWidget(final Context context, FormEntryPrompt prompt) {
        super(context, prompt);
        // The listener is set after the super constructor has checked any saved answer, so showing
        // an answered question does not advance. A clearCheck reports -1 and is ignored too.
        mGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId != -1 && context instanceof AdvanceToNextListener) {
                    ((AdvanceToNextListener) context).advance();
                }
            }
        });
    }
}
