/*
 * A header shown above a form that summarises the drill-down hierarchies chosen earlier. Its
 * collapsed state shows one short line per hierarchy, and its expanded state shows one row per
 * hierarchy with its name and level path. init is called with the selections. For each one, it
 * fills the scratch fields mLevelsPath, mHierarchyName, mLastSelectedInstance and
 * mAreMissingRecords through setupContentValues, then reads them to build the collapsed text and
 * the expanded row data. expand and collapse switch which container is visible, and that
 * visibility is what is saved and restored with the instance state.
 */
package org.aldevan.taro.view;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.SpannableString;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.aldevan.taro.R;
import org.aldevan.taro.dtos.HierarchyItemDto;
import org.aldevan.taro.dtos.Record;
import org.aldevan.taro.logic.PrepareDataForDrillDownHeader;
import org.aldevan.taro.logic.hierarchy.SelectedHierarchyFromDrillDownData;
import org.aldevan.taro.utilities.RobotoFonts;
import org.aldevan.taro.utilities.RobotoFontsUtil;

public class DrillDownHeaderInFormView extends LinearLayout {

    private static final String EXPANDED_BUNDLE_KEY = "expanded";
    private static final String SUPER_STATE_BUNDLE_KEY = "superState";
    private static final String COLLAPSE_DRILL_DOWN_HEADER_TAG = "collapseDrillDownHeader";

    /**
     * init shows at most this many hierarchies and drops the rest from the end of the list.
     */
    private static final int MAX_SUPPORTED_HIERARCHIES_AMOUNT = 5;

    private LinearLayout mDrillDownHeaderCollapsed;
    private LinearLayout mDrillDownHeaderExpanded;
    /**
     * Labels of every level of the hierarchy being processed, followed by the selected record text
     * when there is one; rebuilt by setupContentValues for each hierarchy.
     */
    private List<String> mLevelsPath;
    /**
     * Assigned only in init when selections exist, so the enable and disable methods need init to
     * have run with a non-empty list.
     */
    private FrameLayout mDownArrowButton;
    private String mLastSelectedInstance;
    /**
     * Set to true only inside setupContentValues, so init resets it before each hierarchy to keep
     * one hierarchy's missing records from marking the next.
     */
    private boolean mAreMissingRecords;
    private String mHierarchyName;
    private Context mContext;

    public DrillDownHeaderInFormView(Context context) {
        this(context, null);
    }

    public DrillDownHeaderInFormView(Context context, AttributeSet attrs) {
        super(context, attrs);

        mContext = context;

        // The layout is inflated into this view itself, so both containers looked up below are its
        // descendants.
        inflate(context, R.layout.layout_drill_down_header_in_form, this);
        mDrillDownHeaderCollapsed = (LinearLayout) findViewById(R.id.drillDownHeaderInFormCollapsed);
        mDrillDownHeaderExpanded = (LinearLayout) findViewById(R.id.drillDownHeaderInFormExpanded);
    }

    /**
     * Saves whether the header is expanded, so that the state survives configuration changes.
     */
    @Override
    protected Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();

        Bundle bundle = new Bundle();
        bundle.putParcelable(SUPER_STATE_BUNDLE_KEY, superState);
        // The expanded flag is taken from the visibility of the expanded container.
        bundle.putBoolean(EXPANDED_BUNDLE_KEY, mDrillDownHeaderExpanded.getVisibility() == View.VISIBLE);

        return bundle;
    }

    /**
     * Expands the view if it was expanded when the state was saved.
     */
    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        Parcelable superState = state;

        if (state instanceof Bundle) {
            Bundle stateAsBundle = (Bundle) state;
            // The Bundle wraps the parent's state, so it is unwrapped before being passed on; any
            // other Parcelable goes to the parent unchanged.
            superState = stateAsBundle.getParcelable(SUPER_STATE_BUNDLE_KEY);

            if (stateAsBundle.getBoolean(EXPANDED_BUNDLE_KEY)) {
                expand();
            }
        }

        super.onRestoreInstanceState(superState);
    }

    public void init(final List<SelectedHierarchyFromDrillDownData> selectedHierarchiesFromDrillDownData) {
        // A null or empty list only hides the collapsed container, adding no rows and wiring no
        // expand button.
        if (selectedHierarchiesFromDrillDownData != null && selectedHierarchiesFromDrillDownData.size() > 0) {
            // If more hierarchies are selected than we can display, then reduce the list to the maximum supported amount.
            trimToMaxSupportedHierarchies(selectedHierarchiesFromDrillDownData);

            // A single hierarchy whose first level has an empty name is shown already expanded,
            // with no title and no up button to collapse it.
            boolean singleDrillDownWithoutName = false;

            if (selectedHierarchiesFromDrillDownData.size() == 1) {
                singleDrillDownWithoutName = selectedHierarchiesFromDrillDownData.get(0).getSelectedHierarchy().get(0).getHierarchyInfo().getName().isEmpty();
            }

            // Add collapsed string value for each drill-down parent hierarchy
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.drillDownHeaderInFormCollapsedItems);
            List<ExpandedRowData> rowsData = new ArrayList<>(selectedHierarchiesFromDrillDownData.size());

            for (SelectedHierarchyFromDrillDownData item : selectedHierarchiesFromDrillDownData) {
                mAreMissingRecords = false;
                setupContentValues(item);

                // Add new collapsed item to view.
                TextView collapsedHeaderItemTextView = new TextView(getContext());
                // The collapsed line combines the hierarchy name with the last selected instance,
                // which is "" when records are missing.
                collapsedHeaderItemTextView.setText(PrepareDataForDrillDownHeader.prepareCollapsedHeaderItem(mHierarchyName, mLastSelectedInstance));
                collapsedHeaderItemTextView.setTextColor(getResources().getColor(R.color.white));
                RobotoFontsUtil.setRobotoFont(collapsedHeaderItemTextView, RobotoFonts.ROBOTO_BLACK);
                linearLayout.addView(collapsedHeaderItemTextView);
                // Add header data for expanded state of view.
                ExpandedRowData rowData = new ExpandedRowData();
                rowData.mTitle = String.valueOf(PrepareDataForDrillDownHeader.prepareHierarchyName(mHierarchyName, false));
                // The index passed is the last element of the path: the selected record text when
                // one was appended, otherwise the last level's label.
                rowData.mPath = PrepareDataForDrillDownHeader.prepareLevelsPath(mLevelsPath, true, mLevelsPath.size() - 1, mAreMissingRecords);
                rowsData.add(rowData);
            }

            // Add rows for expanded state of view.
            for (int i = 0; i < rowsData.size(); i++) {
                // Only the last row gets the up button that collapses the header, so one button
                // serves all rows.
                boolean isLastRow = i == rowsData.size() - 1;
                addRow(rowsData.get(i), isLastRow);
            }

            mDownArrowButton = (FrameLayout) findViewById(R.id.drillDownHeaderInFormDownButton);

            // findViewById returns the first matching view in the tree, which here is the only
            // row's title and up button, so this branch depends on the rows having been added
            // above.
            if (singleDrillDownWithoutName) {
                expand();
                ((TextView) findViewById(R.id.drillDownHeaderItemTitle)).setVisibility(GONE);
                ((FrameLayout) findViewById(R.id.drillDownHeaderItemUpButton)).setVisibility(GONE);
            } else {
                mDownArrowButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        expand();
                    }
                });
            }
        } else {
            mDrillDownHeaderCollapsed.setVisibility(View.GONE);
        }
    }

    private void expand() {
        mDrillDownHeaderCollapsed.setVisibility(View.GONE);
        mDrillDownHeaderExpanded.setVisibility(View.VISIBLE);
    }

    private void collapse() {
        mDrillDownHeaderCollapsed.setVisibility(View.VISIBLE);
        mDrillDownHeaderExpanded.setVisibility(View.GONE);
    }

    private void trimToMaxSupportedHierarchies(List<SelectedHierarchyFromDrillDownData> selectedHierarchiesFromDrillDownData) {
        // Items are removed from the caller's own list; e.g. with 7 items the last two are removed
        // and the first 5 remain.
        while (selectedHierarchiesFromDrillDownData.size() > MAX_SUPPORTED_HIERARCHIES_AMOUNT) {
            selectedHierarchiesFromDrillDownData.remove(selectedHierarchiesFromDrillDownData.size() - 1);
        }
    }

    private void setupContentValues(SelectedHierarchyFromDrillDownData item) {
        // Prepare data for the header
        mLevelsPath = new ArrayList<>();

        for (HierarchyItemDto hierarchyItemDto : item.getSelectedHierarchy()) {
            mLevelsPath.add(hierarchyItemDto.getLabel());
        }

        // Requires at least one selected level, since the hierarchy name is read from the first
        // one.
        mHierarchyName = item.getSelectedHierarchy().get(0).getHierarchyInfo().getName();

        String pathItem = null;
        String lastSelectedInstance;

        // When every level has a record, the last record's name is both appended to the path and
        // shown in the collapsed line.
        if (item.hasSelectedRecordsForEveryHierarchyLevel()) {
            pathItem = item.getSelectedRecords().getLast().getName();
            lastSelectedInstance = item.getSelectedRecords().getLast().getName();
        } else if (item.hasSelectedRecordsForEveryHierarchyLevelApartFromLastLevel()
                && item.getSelectedHierarchy().getLast().isAllowMultipleRecords()) {
            // if multiple records are allowed for that which is the last level

            if (item.getLastLevelSelectedRecords().size() > 1) {
                // Several records on a last level that allows multiple records are summarised by a
                // formatted string built from the record count and the last level's label, used
                // for both the path and the collapsed line.
                pathItem = String.format(mContext.getString(R.string.value_displayed_as_multiple_selected_records),
                        String.valueOf(item.getLastLevelSelectedRecords().size()),
                        item.getSelectedHierarchy().getLast().getLabel());

                lastSelectedInstance = String.format(mContext.getString(R.string.value_displayed_as_multiple_selected_records),
                        String.valueOf(item.getLastLevelSelectedRecords().size()),
                        item.getSelectedHierarchy().getLast().getLabel());
            } else {
                // With a single last-level record, the path takes the list's last element and the
                // collapsed line its first.
                pathItem = item.getLastLevelSelectedRecords().get(item.getLastLevelSelectedRecords().size() - 1).getName();
                lastSelectedInstance = item.getLastLevelSelectedRecords().get(0).getName();
            }

        } else {
            // just one or more records may be missing

            mAreMissingRecords = true;
            // Missing records leave pathItem null, so the path holds only level labels and the
            // collapsed line gets an empty instance.
            lastSelectedInstance = "";
        }

        if (pathItem != null) {
            mLevelsPath.add(pathItem);
        }

        mLastSelectedInstance = lastSelectedInstance;
    }

    private void addRow(final ExpandedRowData rowData, boolean lastRow) {
        // Inflated without a parent so it can be appended to the expanded container at the end;
        // each call adds another row.
        final View rowView = inflate(getContext(), R.layout.layout_drill_down_header_row, null);

        final TextView title = (TextView) rowView.findViewById(R.id.drillDownHeaderItemTitle);
        title.setText(rowData.mTitle);

        final TextView data = (TextView) rowView.findViewById(R.id.drillDownHeaderItemData);
        data.setText(rowData.mPath);

        RobotoFontsUtil.setRobotoFont(title, RobotoFonts.ROBOTO_BLACK);
        RobotoFontsUtil.setRobotoFont(data, RobotoFonts.ROBOTO_BLACK);

        final FrameLayout backArrowButton = (FrameLayout) rowView.findViewById(R.id.drillDownHeaderItemBackButton);
        // The back button is always hidden in rows built here.
        backArrowButton.setVisibility(View.GONE);

        if (lastRow) {
            final FrameLayout upArrowButton = (FrameLayout) rowView.findViewById(R.id.drillDownHeaderItemUpButton);
            upArrowButton.setVisibility(View.VISIBLE);
            // The tag marks this button as the one that collapses the header.
            upArrowButton.setTag(COLLAPSE_DRILL_DOWN_HEADER_TAG);
            upArrowButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    collapse();
                }
            });
        }

        // Rows whose title is empty show only the level path.
        if (title.getText() == null || title.getText().toString().isEmpty()) {
            title.setVisibility(View.GONE);
        }

        mDrillDownHeaderExpanded.addView(rowView);
    }

    /**
     * Collapses the header and hides the button that expands it.
     */
    public void disableDrillDownHeaderExpanding() {
        // Needs init to have run with a non-empty list, since mDownArrowButton stays null until
        // then.
        collapse();
        mDownArrowButton.setVisibility(View.GONE);
    }

    public void enableDrillDownHeaderExpanding() {
        // Only makes the button visible; its click listener comes from init and is never set for a
        // single unnamed hierarchy.
        mDownArrowButton.setVisibility(View.VISIBLE);
    }

    /**
     * One expanded row's title and level path, built in init and rendered by addRow.
     */
    private static class ExpandedRowData {
        private String mTitle;
        private SpannableString mPath;
    }

}
