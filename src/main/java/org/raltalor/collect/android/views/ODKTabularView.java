/*
 * Lays out a group of repeated form questions as a grid: one row per entry in the prompt list, one
 * column per question, plus a header row of question labels and a header column of row numbers.
 * The constructor discards the layout built by the parent, rebuilds the container and group
 * caption, and then fills a two-dimensional array of cell layouts. Widgets come from WidgetFactory
 * and some are swapped for or trimmed into compact variants. The finished array goes to
 * MatrixTableAdapter on a TableFixHeaders view. Every widget is also appended to the inherited
 * widgets list in row-major order.
 */
package org.raltalor.collect.android.views;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.text.Html;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.syterio.taro.commons.views.TableFixHeaders;
import org.javarosa.core.model.FormIndex;
import org.javarosa.form.api.FormEntryCaption;
import org.javarosa.form.api.FormEntryPrompt;
import org.raltalor.collect.android.R;
import org.raltalor.collect.android.adapters.MatrixTableAdapter;
import org.raltalor.collect.android.application.Collect;
import org.raltalor.collect.android.customization.widgets.TaroNotRequiredWidgetDecorator;
import org.raltalor.collect.android.widgets.BarcodeWidget;
import org.raltalor.collect.android.widgets.GeoPointWidget;
import org.raltalor.collect.android.widgets.ImageWidget;
import org.raltalor.collect.android.widgets.QuestionWidget;
import org.raltalor.collect.android.widgets.SelectMultiWidget;
import org.raltalor.collect.android.widgets.SelectOneInTabularViewWidget;
import org.raltalor.collect.android.widgets.SelectOneWidget;
import org.raltalor.collect.android.widgets.SignatureWidget;
import org.raltalor.collect.android.widgets.SpinnerMultiWidget;
import org.raltalor.collect.android.widgets.StringWidget;
import org.raltalor.collect.android.widgets.WidgetFactory;

public class ODKTabularView extends ODKView {
    private TableFixHeaders mTableFixHeaders;

    /**
     * The parent is built with an empty prompt array and its views are then removed, so every
     * child view and the widgets list come from this constructor; questionPrompts must be
     * non-empty and groups must have at least one entry.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public ODKTabularView(Context context, final List<FormEntryPrompt[]> questionPrompts, FormEntryCaption[] groups,
            final Callbacks callbacks) {
        super(context, new FormEntryPrompt[] {}, groups, false);
        removeAllViews();

        widgets = new ArrayList<QuestionWidget>();
        mView = new LinearLayout(getContext());
        mView.setOrientation(LinearLayout.VERTICAL);
        mView.setGravity(Gravity.TOP);
        mView.setPadding(3, 0, 3, 2);
        mLayout = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT);
        mLayout.setMargins(0, 3, 0, 0);
        // Must run after mView and mLayout are assigned, because addGroupText adds its caption to
        // mView with mLayout.
        addGroupText(groups);

        LayoutInflater inflater = ((LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE));
        @SuppressLint("InflateParams")
        View tabularView = inflater.inflate(R.layout.tabular_format, null); // do
                                                                            // not
                                                                            // attach
                                                                            // to
                                                                            // root
        mTableFixHeaders = (TableFixHeaders) tabularView.findViewById(R.id.table);
        // Grid size comes from the list size and the first row's length, each plus one for the
        // headers; four rows of three prompts give a 5 by 4 array, and a later row longer than the
        // first would overflow its column count.
        int rows = questionPrompts.size() + 1;
        int columns = questionPrompts.get(0).length + 1;
        LinearLayout[][] tableLayout = new LinearLayout[rows][columns];
        // The top-left corner cell is an empty header.
        tableLayout[0][0] = getHeaderCellLayout("", false);
        int i = 1;
        // Column headers take their labels and required asterisks from the first row's prompts
        // only.
        for (FormEntryPrompt questionPrompt : questionPrompts.get(0)) {
            tableLayout[0][i++] = getHeaderCellLayout(questionPrompt.getQuestionText(),
                    questionPrompt.isRequired());
        }

        // One LayoutParams instance is reused for several cells below, and its margins are set to
        // 7, 0, 7, 0 before each use.
        TableLayout.LayoutParams params = new TableLayout.LayoutParams();
        int j = 0;
        for (int k = 1; k < questionPrompts.size() + 1; k++) {
            int m = 0;
            // Row headers show the 1-based row number, so data row k is labelled "k".
            tableLayout[k][m++] = getHeaderCellLayout(String.valueOf(k), false);
            for (FormEntryPrompt questionPrompt : questionPrompts.get(k - 1)) { // k-1,
                                                                                // ignore
                                                                                // the
                                                                                // extra
                                                                                // header
                                                                                // row

                QuestionWidget widget = WidgetFactory.createWidgetFromPrompt(questionPrompt,
                        getContext(), false);
                // Image and signature widgets have their choose button hidden (image only) and get
                // an empty 14dip TextView appended.
                if ((widget instanceof ImageWidget) || (widget instanceof SignatureWidget)) {

                    if (widget instanceof ImageWidget) {
                        ((ImageWidget) widget).mChooseButton.setVisibility(View.GONE);
                    }

                    TextView notAvailableTxtView = new TextView(context);
                    notAvailableTxtView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
                    widget.addView(notAvailableTxtView);
                }

                else {
                    // The factory widget is dropped and the replacement is what gets stored in the
                    // grid and the widgets list.
                    if (widget instanceof SelectMultiWidget) {
                        // Replace with a SpinnerMultiWidget, which shows the
                        // selection as text
                        widget = (new SpinnerMultiWidget(context, questionPrompt));
                        ((SpinnerMultiWidget) widget).getSelectionTextTextView().setTextSize(
                                TypedValue.COMPLEX_UNIT_DIP, 14);
                        params.setMargins(7, 0, 7, 0);
                        ((SpinnerMultiWidget) widget).getSelectionTextTextView()
                                .setLayoutParams(params);
                        ((SpinnerMultiWidget) widget).getSelectionTextTextView().setVisibility(
                                View.VISIBLE);
                        // With no answer the selection text is blanked; otherwise everything up to
                        // the first colon and the character after it is cut off, so "Selected: a,
                        // b" becomes "a, b".
                        if (widget.getAnswer() == null) {
                            ((SpinnerMultiWidget) widget).getSelectionTextTextView().setText("");
                        } else // set display text appropriately
                        {
                            String selectedOptionsInString = ((SpinnerMultiWidget) widget)
                                    .getSelectionTextTextView().getText().toString();
                            selectedOptionsInString = selectedOptionsInString.substring(
                                    selectedOptionsInString.indexOf(":") + 2,
                                    selectedOptionsInString.length());
                            ((SpinnerMultiWidget) widget).getSelectionTextTextView().setText(
                                    selectedOptionsInString);
                        }
                    } else if (widget instanceof SelectOneWidget) {
                        // Single-select questions use the button-and-label widget defined below in
                        // place of the factory widget.
                        widget = new SelectOneInTabularViewWidget(context, questionPrompt);

                    } else if (widget instanceof GeoPointWidget) {
                        ((GeoPointWidget) widget).getStringAnswerTextView().setTextSize(
                                TypedValue.COMPLEX_UNIT_DIP, 14);
                        params.setMargins(7, 0, 7, 0);
                        ((GeoPointWidget) widget).getStringAnswerTextView().setLayoutParams(params);
                    } else if (widget instanceof BarcodeWidget) {

                        ((BarcodeWidget) widget).getStringAnswerTextView().setTextSize(
                                TypedValue.COMPLEX_UNIT_DIP, 14);
                        ((BarcodeWidget) widget).getStringAnswerTextView().setVisibility(View.VISIBLE);
                    } else if (widget instanceof TaroNotRequiredWidgetDecorator) {

                        // Only required or already answered decorator widgets get the centered
                        // 16dip locale-formatted answer text, and adjustWidgetToTabularView runs
                        // for both kinds.
                        if (widget.getPrompt().isRequired() || widget.getAnswer() != null) {
                            params.setMargins(7, 0, 7, 0);
                            ((TaroNotRequiredWidgetDecorator) widget).getStringAnswerTextView()
                                    .setLayoutParams(params);
                            ((TaroNotRequiredWidgetDecorator) widget).getStringAnswerTextView()
                                    .setGravity(Gravity.CENTER);
                            ((TaroNotRequiredWidgetDecorator) widget)
                                    .getStringAnswerTextView()
                                    .setText(
                                            ((TaroNotRequiredWidgetDecorator) widget)
                                                    .getLocaleFormattedDisplayText());
                            ((TaroNotRequiredWidgetDecorator) widget)
                                    .getStringAnswerTextView()
                                    .setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
                        }
                        ((TaroNotRequiredWidgetDecorator) widget).adjustWidgetToTabularView();
                    }
                }

                // Help text stays visible only for read-only string widgets
                if ((widget instanceof StringWidget && ((StringWidget) widget).isReadOnly())
                        || widget.mHelpText == null) {
                } else {
                    // Hidden unless the widget is a read-only StringWidget; the null check skips
                    // widgets that have no help text view.
                    widget.mHelpText.setVisibility(View.GONE);
                }

                // The question label is hidden in each cell because the column header already
                // shows it.
                widget.mQuestionText.setVisibility(View.GONE);
                // Ids run sequentially across all rows from 12345, so two rows of three widgets
                // get 12345 to 12350 in row-major order.
                widget.setId(j++ + 12345);
                tableLayout[k][m++] = widget;
                widgets.add(widget);
            }
        }
        // The adapter receives the whole cell array, headers included, together with the caller's
        // callbacks.
        final MatrixTableAdapter adapter = new MatrixTableAdapter(getContext(), tableLayout,
                callbacks);
        mTableFixHeaders.setAdapter(adapter);
        // Deselect any selected widget when the background is clicked
        mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View widget) {
                // A click on the container background clears the adapter's selected cell.
                adapter.deselectCell();
            }
        });
        // The final nesting is this view, then a plain LinearLayout, then mView holding the
        // optional group caption followed by the table.
        mView.addView(mTableFixHeaders, mLayout);
        LinearLayout rv = new LinearLayout(context);
        rv.addView(mView);
        this.addView(rv);
    }

    /**
     * Builds one header cell: 14dip text, at most two lines, ellipsized at the end; when the
     * asterisk is requested the label is parsed as HTML with a superscript star, otherwise it is
     * set as plain text.
     */
    private LinearLayout getHeaderCellLayout(String data, boolean showRequiredAsterisk) {
        LinearLayout headerCell = new LinearLayout(getContext());
        TextView headerText = new TextView(getContext());
        headerText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        headerText.setMaxLines(2);
        headerText.setEllipsize(TextUtils.TruncateAt.END);

        if (showRequiredAsterisk)
            headerText.setText(Html.fromHtml(data + "<sup>*</sup>"));
        else
            headerText.setText(data);
        headerCell.addView(headerText);
        return headerCell;
    }

    /**
     * This method creates a TextView and adds text from the formEntryCaption[]
     * that was passed in the constructor.
     */
    private void addGroupText(FormEntryCaption[] groups) {
        // Only the first group's long text is used, and nothing is added when it is null or empty.
        String groupText = groups[0].getLongText();
        if (groupText != null && groupText.length() > 0) {
            TextView tv = new TextView(getContext());
            tv.setText(groupText);
            // The caption is four units smaller than the configured question font size, so a size
            // of 21 gives 17dip.
            tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, Collect.getQuestionFontsize() - 4);
            mView.addView(tv, mLayout);
        }
    }

    /**
     * Callback interface to be used in the MatrixTableAdapter class
     * 
     */
    public static interface Callbacks {

        /**
         * Informs the view that the question at the given FormIndex has been
         * removed from the list of questions.
         * 
         * @param index
         *            the FormIndex whose entry in the list of questions has
         *            been removed
         */
        public void removeRow(FormIndex index);

        /**
         * Informs the view that the currently selected cell should be
         * deselected, if one is selected.
         */
        public void deselectCell();
    }

    /**
     * Exposes the table view built in the constructor.
     */
    public TableFixHeaders getTableFixHeaders() {
        return mTableFixHeaders;
    }

}
