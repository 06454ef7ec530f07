/*
 * Picks and builds the answer view for a prompt. The query attribute is checked first and
 * overrides the control type; otherwise createWidget chooses by control type, data type and
 * appearance hint. When the caller asks for read-only, the finished widget and all its child views
 * are disabled afterwards.
 */
package org.raltalor.collect.android.widgets;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import org.javarosa.core.model.Constants;
import org.javarosa.form.api.FormEntryPrompt;
import org.raltalor.collect.android.customization.widgets.TaroNotRequiredWidgetDecorator;

/**
 * Builds the widget for a question from its control and data type; a question with a "query"
 * attribute gets the cascading-select widget.
 */
public class WidgetFactory {

    /**
     * @param readOnlyOverride shows the widget read-only whatever the question says
     */
    public static QuestionWidget createWidgetFromPrompt(FormEntryPrompt prompt, Context context, boolean readOnlyOverride) {
        // Any query attribute, even on a text input, selects ItemsetWidget.
        QuestionWidget widget = prompt.getFormElement().getAdditionalAttribute(null, "query") != null
                ? new ItemsetWidget(context, prompt) : createWidget(prompt, context);
        if (readOnlyOverride) {
            disable(widget);
        }
        return widget;
    }

    private static QuestionWidget createWidget(FormEntryPrompt prompt, Context context) {
        // Lowercased so the appearance checks ignore case; a missing hint becomes empty text,
        // which matches neither check.
        String appearance = prompt.getAppearanceHint() == null ? "" : prompt.getAppearanceHint().toLowerCase();
        switch (prompt.getControlType()) {
            case Constants.CONTROL_INPUT:
                switch (prompt.getDataType()) {
                    case Constants.DATATYPE_DATE:
                    case Constants.DATATYPE_DATE_TIME:
                        // Date and date-time questions are the only ones wrapped in
                        // TaroNotRequiredWidgetDecorator.
                        return new TaroNotRequiredWidgetDecorator(context, prompt, new DateWidget(context, prompt));
                    case Constants.DATATYPE_DECIMAL:
                        return new DecimalWidget(context, prompt);
                    case Constants.DATATYPE_INTEGER:
                        return new IntegerWidget(context, prompt);
                    case Constants.DATATYPE_GEOPOINT:
                        return new GeoPointWidget(context, prompt);
                    case Constants.DATATYPE_BARCODE:
                        return new BarcodeWidget(context, prompt);
                    default:
                        // Any other input data type, including plain text, falls back to free
                        // text.
                        return new StringWidget(context, prompt);
                }
            case Constants.CONTROL_IMAGE_CHOOSE:
                // The hint is tested with contains, so any hint holding "signature" gives the
                // drawing widget.
                return appearance.contains("signature") ? new SignatureWidget(context, prompt) : new ImageWidget(context, prompt);
            case Constants.CONTROL_SELECT_ONE:
                return appearance.contains("quick") ? new SelectOneAutoAdvanceWidget(context, prompt)
                        : new SelectOneWidget(context, prompt);
            case Constants.CONTROL_SELECT_MULTI:
                return new SelectMultiWidget(context, prompt);
            default:
                // Control types not listed here are shown as free text.
                return new StringWidget(context, prompt);
        }
    }

    private static void disable(View view) {
        view.setEnabled(false);
        // The recursion reaches nested groups, so buttons inside a RadioGroup are disabled too.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                disable(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
