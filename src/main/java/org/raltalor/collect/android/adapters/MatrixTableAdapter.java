package org.raltalor.collect.android.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;

import java.util.Arrays;
import java.util.Map;

import org.syterio.taro.commons.adapters.BaseTableAdapter;
import org.syterio.taro.commons.application.logs.TaroLoggerManager;
import org.javarosa.core.model.Constants;
import org.javarosa.form.api.FormEntryPrompt;
import org.raltalor.collect.android.R;
import org.raltalor.collect.android.activities.FormEntryActivity;
import org.raltalor.collect.android.application.Collect;
import org.raltalor.collect.android.customization.widgets.TaroNotRequiredWidgetDecorator;
import org.raltalor.collect.android.exception.JavaRosaException;
import org.raltalor.collect.android.views.ODKTabularView;
import org.raltalor.collect.android.widgets.BarcodeWidget;
import org.raltalor.collect.android.widgets.DecimalWidget;
import org.raltalor.collect.android.widgets.GeoPointWidget;
import org.raltalor.collect.android.widgets.IntegerWidget;
import org.raltalor.collect.android.widgets.QuestionWidget;
import org.raltalor.collect.android.widgets.SelectOneInTabularViewWidget;
import org.raltalor.collect.android.widgets.SignatureWidget;
import org.raltalor.collect.android.widgets.SpinnerMultiWidget;
import org.raltalor.collect.android.widgets.StringWidget;

/**
 * Used to display questions in a form in a TableLayout
 * 
 * 
 */
public class MatrixTableAdapter<T> extends BaseTableAdapter {

    /**
     * Values for default measurement for the cell width and height in DIP
     */
    private int mWidth = 0;
    private int mHeight = 0;
    private int mWidthDip = 135;
    private int mHeightDip = 60;
    private int mFirstRowHeight;
    private int mFirstColumnWidth;

    /**
     * Table of question widgets, including the label row and column
     */
    private T[][] mTable;
    /**
     * Variable that has the context of the application
     */
    private final Context mContext;
    private boolean mIsWidgetWithButtonInTable;
    private Map<Integer, Integer> mInvalidCell;
    private Map<Integer, Integer> mSelectedCell;
    private LinearLayout mSelectedCellView;

    private ODKTabularView.Callbacks mCallbacks;

    /**
     * Create a table adapter for the given questions table
     * 
     * @param context
     *            context of the application
     * @param table
     *            table of questions to render
     */
    public MatrixTableAdapter(Context context, T[][] table, ODKTabularView.Callbacks callbacks) {
        mContext = context;
        mCallbacks = callbacks;
        setInformation(table);
        // Order matters: cell height depends on the widget scan, and header sizing converts the
        // final dp values to pixels.
        adjustCellSize();
        adjustCellSizeInHeader();
    }

    /**
     * Set the information of the table
     * 
     * @param matrixTable
     *            Information of the questions to display
     */
    private void setInformation(T[][] matrixTable) {
        mTable = matrixTable;
    }

    public T[][] getInformation() {
        return mTable;
    }

    @Override
    public int getRowCount() {
        // Ignore first row with widget information
        return mTable.length - 1;

    }

    @Override
    public int getColumnCount() {
        // Ignore first column with widget information
        return mTable[0].length - 1;
    }

    @Override
    public View getView(final int row, final int column, View convertView, ViewGroup parent) {
        // we are doing the +1 here so that the row/column access will start at
        // and ignore the labels row/column
        final LinearLayout view = (LinearLayout) mTable[row + 1][column + 1];
        setupCellStyle(view, row, column);

        // Hook the widget's own buttons and text fields so that they open the
        // question popup or trigger the widget's action, deselecting the
        // current cell first.
        if (view instanceof TaroNotRequiredWidgetDecorator) {
            ((TaroNotRequiredWidgetDecorator) view).getOptionalInputButton()
                    .setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    ((FormEntryActivity) mContext).showQuestionWidgetPopUp(row, column,
                            getRowCount(), getColumnCount());
                    deselectCell();
                }
            });
        } else if (view instanceof SelectOneInTabularViewWidget) {
            ((SelectOneInTabularViewWidget) view).getButton().setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    ((FormEntryActivity) mContext).showQuestionWidgetPopUp(row, column,
                            getRowCount(), getColumnCount());
                    deselectCell();
                }
            });
        } else if (view instanceof StringWidget && !(view instanceof IntegerWidget) && !(view instanceof DecimalWidget)) {
            ((StringWidget) view).getAnswerEditText().setClickable(false);
            ((StringWidget) view).getAnswerEditText().setCursorVisible(false);
            ((StringWidget) view).getAnswerEditText().setFocusable(false);
            ((StringWidget) view).getAnswerEditText().setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Opens the popup only on finger release, and returning false lets the text
                    // field still process the touch.
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        ((FormEntryActivity) mContext).showQuestionWidgetPopUp(row, column,
                                getRowCount(), getColumnCount());
                        deselectCell();
                    }
                    return false;
                }
            });
        } else if (view instanceof IntegerWidget || view instanceof DecimalWidget) {
            ((StringWidget) view).getAnswerEditText().setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    deselectCell();
                    // Integer and decimal cells are edited in place, so their answer is saved when
                    // focus leaves them instead of through a popup.
                    if (!hasFocus) {
                        try {
                            ((FormEntryActivity) mContext).saveAnswer(((QuestionWidget) view)
                                    .getAnswer(), ((QuestionWidget) view).getPrompt().getIndex(),
                                    false);
                        } catch (JavaRosaException e) {
                            TaroLoggerManager.getLogger().logException(this.getClass().getSimpleName(), e);
                        }
                    }
                }
            });
        } else if (view instanceof SpinnerMultiWidget) {
            ((SpinnerMultiWidget) view).getButton().setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    ((FormEntryActivity) mContext).showQuestionWidgetPopUp(row, column,
                            getRowCount(), getColumnCount());
                    deselectCell();
                }
            });
        } else if (view instanceof SignatureWidget) {
            final SignatureWidget signatureWidget = (SignatureWidget) view;

            signatureWidget.getSignButton().setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    deselectCell();
                    signatureWidget.signButtonClick();
                }
            });

            ImageView imageView = signatureWidget.getImageView();
            if (imageView != null) {
                imageView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        deselectCell();
                        signatureWidget.imageViewClick();
                    }
                });
            }
        } else if (view instanceof BarcodeWidget) {
            final BarcodeWidget barcodeWidget = (BarcodeWidget) view;
            barcodeWidget.getGetBarcodeButton().setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    deselectCell();
                    barcodeWidget.barcodeButtonClick();
                }
            });
        } else if (view instanceof GeoPointWidget) {
            final GeoPointWidget geoPointWidget = (GeoPointWidget) view;
            geoPointWidget.getRecordLocationButton().setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    deselectCell();
                    geoPointWidget.recordLocation();
                }
            });
        }

        view.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                deselectCell();

                // The second check tests the cell rather than the clicked view; both are the same
                // object here.
                if (v instanceof QuestionWidget && !(v instanceof IntegerWidget) && !(view instanceof DecimalWidget)) {
                    // keep a copy of what our x/y scroll numbers were when the
                    // user opened the form
                    // these are used to keep the view's scroll position when
                    // the user returns to the table
                    ((FormEntryActivity) mContext).setupTabularViewScrollingValues();
                    ((FormEntryActivity) mContext).showQuestionWidgetPopUp(row, column,
                            getRowCount(), getColumnCount());
                } else if (row == -1 && column > -1) {
                    // If the clicked item is the first row it means that it is
                    // a question label or a question supporting text,
                    // so we show them in a popUp.
                    TextView textView = (TextView) view.getChildAt(0);
                    String questionLabel = textView.getText().toString();
                    String questionSupportingText = ((FormEntryActivity) mContext)
                            .getQuestionSupportingText(column);
                    ((FormEntryActivity) mContext).showQuestionPopUp(questionLabel,
                            questionSupportingText);
                }
            }
        });

        // Long-press on a row label (first column) removes that row, using the prompt index of the
        // row's first question widget; row 0 is excluded, so the first data row can never be
        // removed this way.
        if (row > 0 && column == -1) {
            view.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {

                    // Guards against rows without a question widget in the first data column.
                    if (mTable[row + 1].length >= 2 && mTable[row + 1][1] instanceof QuestionWidget) {
                        mCallbacks.removeRow(((QuestionWidget) mTable[row + 1][1]).getPrompt().getIndex());
                        deselectCell();
                    }
                    return false;
                }

            });
        }

        return view;
    }

    /**
     * Return the height of the header and the cells
     */
    @Override
    public int getHeight(int row) {
        // Row -1 is the header row and gets its own height; all other rows share one height.
        return row == -1 ? mFirstRowHeight : mHeight;
    }

    /**
     * Return the width of the header and the cells
     */
    @Override
    public int getWidth(int column) {
        // Column -1 is the label column and gets its own narrow width.
        return column == -1 ? mFirstColumnWidth : mWidth;
    }

    @Override
    public int getItemViewType(int row, int column) {
        // We always return a single view type for now
        return 0;
    }

    @Override
    public int getViewTypeCount() {
        // We just need one view type for now
        return 1;
    }

    /**
     * Setup a cell with custom padding and gravity
     * 
     * @param view
     *            Cell to style
     * @param row
     *            Row number identifier
     * @param column
     *            Column number identifier
     */
    public void setupCellStyle(LinearLayout view, int row, int column) {
        if (row == -1) {
            // Set the first row of every table
            view.setBackgroundResource(R.drawable.table_cell_for_first_row);
        } else if (row % 2 != 0) {
            // Invalid highlighting wins over selection when both maps point at the same cell; both
            // use the same drawable.
            if (mInvalidCell != null && mInvalidCell.get(row) != null
                    && mInvalidCell.get(row) == column) {
                view.setBackgroundResource(R.drawable.table_cell_for_invalid_question);
            } else if (mSelectedCell != null && mSelectedCell.get(row) != null
                    && mSelectedCell.get(row) == column) {
                view.setBackgroundResource(R.drawable.table_cell_for_invalid_question);
                // Remembers the selected view so deselectCell can restyle it later without a
                // lookup.
                mSelectedCellView = view;
                // Alternate color of even rows
            } else {
                view.setBackgroundResource(R.drawable.table_cell_for_even_rows);
            }
        } else {
            if (mInvalidCell != null && mInvalidCell.get(row) != null
                    && mInvalidCell.get(row) == column) {
                view.setBackgroundResource(R.drawable.table_cell_for_invalid_question);
            } else if (mSelectedCell != null && mSelectedCell.get(row) != null
                    && mSelectedCell.get(row) == column) {
                view.setBackgroundResource(R.drawable.table_cell_for_invalid_question);
                mSelectedCellView = view;
                // Alternate color of odd rows
            } else {
                view.setBackgroundResource(R.drawable.table_cell_for_odd_rows);
            }
        }

        // If the table has one widget with button it has to add a padding
        // in the cells that has them
        if (!mIsWidgetWithButtonInTable || row == -1) {
            view.setPadding(5, 5, 5, 5);
        } else {
            // Set proper padding to each cell according to widget type
            view.setPadding(5, 30, 5, 40);
        }

        // Applied unconditionally, so the padding chosen just above is always overridden by 5 on
        // every side.
        view.setPadding(5, 5, 5, 5);

        // Set gravity of the linear layout to be always vertically centered
        view.setGravity(Gravity.CENTER_VERTICAL);
    }

    /**
     * Change the height of the cells if there are widgets with associate buttons.
     */
    private void adjustCellSize() {
        try {

            // Stops at the first row containing any question that is not integer, decimal or text,
            // since such widgets carry buttons and need taller cells.
            for (FormEntryPrompt[] promptsRow : Collect.getInstance().getFormController().getQuestionsTable()) {
                mIsWidgetWithButtonInTable = Iterables.any(Arrays.asList(promptsRow),
                        new Predicate<FormEntryPrompt>() {

                            @Override
                            public boolean apply(FormEntryPrompt input) {
                                int type = input.getDataType();
                                return type != Constants.DATATYPE_INTEGER
                                        && type != Constants.DATATYPE_DECIMAL
                                        && type != Constants.DATATYPE_TEXT;
                            }
                        });
                if (mIsWidgetWithButtonInTable) {
                    // Determine the new height of the cells
                    mHeightDip = 120;
                    // Returning early keeps the flag true; otherwise each row overwrites it and
                    // only the last row's result would stand.
                    return;
                }
            }
        } catch (JavaRosaException e) {
            // On failure the flag and default height stay as they were.
            TaroLoggerManager.getLogger().logException(this.getClass().getSimpleName(), e);
        }
    }

    /**
     * Calculates the minimum width and heights of the cells and the header.
     */
    private void adjustCellSizeInHeader() {
        adjustCellWidth();
        Resources r = mContext.getResources();

        // Converts dp to pixels for the current density, e.g. 135 dp at density 2.0 gives 270 px.
        mWidth = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, mWidthDip,
                r.getDisplayMetrics()));

        mHeight = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, mHeightDip,
                r.getDisplayMetrics()));

        // Header height and first-column width are fixed at 60 dp and 20 dp, independent of
        // content.
        mFirstRowHeight = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60,
                r.getDisplayMetrics()));

        mFirstColumnWidth = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20,
                r.getDisplayMetrics()));
    }

    public void setInvalidCell(Map<Integer, Integer> invalidCell) {
        mInvalidCell = invalidCell;
    }

    public void setSelectedCell(Map<Integer, Integer> selectedCell) {
        mSelectedCell = selectedCell;
    }

    public void deselectCell() {
        // Does nothing locally unless a selected cell view was recorded by setupCellStyle and the
        // selection map is non-empty.
        if (mSelectedCellView != null && mSelectedCell != null && !mSelectedCell.isEmpty()) {
            for (Integer row : mSelectedCell.keySet()) {
                int column = mSelectedCell.get(row);
                // Cleared before restyling so setupCellStyle no longer matches this cell as
                // selected and draws its normal row background instead.
                mSelectedCell = null;
                setupCellStyle(mSelectedCellView, row, column);
                mSelectedCellView = null;
                // Only the first entry is handled; the map is nulled inside the loop, so
                // continuing would fail.
                break;
            }
        }

        // The callback is told to deselect even when no cell here was selected.
        mCallbacks.deselectCell();
    }

    /**
     * Check if the device has enough width for set the width defined in the
     * styles
     */
    private void adjustCellWidth() {
        int margin = 4;
        int firstColumnWidth = 20;

        DisplayMetrics metrics = mContext.getResources().getDisplayMetrics();
        // Converts pixels to dp so it compares with mWidthDip, which is in dp.
        float deviceWidth = metrics.widthPixels / metrics.density;
        // Runs inside the constructor before mWidth is computed, so it must come after
        // setInformation; a table with no data columns divides by zero here.
        if ((getColumnCount() * mWidthDip + firstColumnWidth) < deviceWidth) {
            // Stretches columns to fill the screen when they would not reach its edge. Example:
            // 360 dp wide, 2 columns, 135 dp each: 2*135+20 = 290 < 360, so width becomes
            // (360-4-20)/2 = 168 dp.
            mWidthDip = (int) ((deviceWidth - margin - firstColumnWidth) / (float) getColumnCount());
        }
    }
}
