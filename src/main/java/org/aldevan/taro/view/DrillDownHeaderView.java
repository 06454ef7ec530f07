package org.aldevan.taro.view;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.SpannableString;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.aldevan.taro.R;
import org.aldevan.taro.dao.HierarchyDao;
import org.aldevan.taro.dtos.HierarchyItemDto;
import org.aldevan.taro.logic.PrepareDataForDrillDownHeader;
import org.aldevan.taro.utilities.RobotoFonts;
import org.aldevan.taro.utilities.RobotoFontsUtil;

/**
 * A view representing the header for Drill Down interface. It can both expand and collapse to show more than one selection displaying a row
 * with data for every hierarchy level selected.
 *
 */
public class DrillDownHeaderView extends LinearLayout {

    /**
     * Bundle key for whether the expanded block was visible; read back in onRestoreInstanceState
     * to reopen it.
     */
    private static final String EXPANDED_BUNDLE_KEY = "expanded";
    /**
     * Bundle key under which the parent class's own state is wrapped, so super still receives the
     * object it produced.
     */
    private static final String SUPER_STATE_BUNDLE_KEY = "superState";
    private static final String COLLAPSE_DRILL_DOWN_HEADER_TAG = "collapseDrillDownHeader";

    /**
     * Collapsed-header text, filled only by the hierarchy whose position matches the current
     * level.
     */
    private TextView mDrillDownHeaderCurrentPath;
    private TextView mDrillDownHeaderCurrentTitle;
    /**
     * Assigned only in addRow for the current-level row; stays null until init has added that row.
     */
    private FrameLayout mBackArrowButton;
    private LinearLayout mDrillDownHeaderCollapsed;
    private LinearLayout mDrillDownHeaderExpanded;

    public DrillDownHeaderView(Context context) {
        this(context, null);
    }

    public DrillDownHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);

        inflate(context, R.layout.layout_drill_down_header, this);
        mDrillDownHeaderCurrentTitle = (TextView) findViewById(R.id.drillDownHeaderCurrentTitle);
        mDrillDownHeaderCurrentPath = (TextView) findViewById(R.id.drillDownHeaderCurrentData);
        mDrillDownHeaderCollapsed = (LinearLayout) findViewById(R.id.drillDownHeaderCollapsed);
        mDrillDownHeaderExpanded = (LinearLayout) findViewById(R.id.drillDownHeaderExpanded);

        RobotoFontsUtil.setRobotoFont(mDrillDownHeaderCurrentPath, RobotoFonts.ROBOTO_BLACK);
        RobotoFontsUtil.setRobotoFont(mDrillDownHeaderCurrentTitle, RobotoFonts.ROBOTO_BLACK);
    }

    /**
     * Wraps the parent state in a Bundle so the expanded flag survives recreation alongside it.
     */
    @Override
    protected Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();

        Bundle bundle = new Bundle();
        bundle.putParcelable(SUPER_STATE_BUNDLE_KEY, superState);
        bundle.putBoolean(EXPANDED_BUNDLE_KEY, mDrillDownHeaderExpanded.getVisibility() ==  View.VISIBLE);
        return bundle;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // Defaults to the raw state so a non-Bundle value still reaches super unchanged.
        Parcelable superState = state;

        if(state instanceof Bundle) {
            Bundle stateAsBundle = (Bundle) state;
            superState = stateAsBundle.getParcelable(SUPER_STATE_BUNDLE_KEY);

            // Expansion is reapplied here, but a later init call hides the expanded block again.
            if(stateAsBundle.getBoolean(EXPANDED_BUNDLE_KEY)) {
                expand();
            }
        }

        // Super must receive its own saved state, never the wrapping Bundle.
        super.onRestoreInstanceState(superState);
    }

    /**
     * Initializes the DrillDownHeaderView to show data and buttons appropriate for the current Context and hierarchy selection. It must be
     * called before using this View otherwise it won't work.
     *
     * @param chosenHierarchyLevelsSoFar the chosen items in the hierarchy levels so far.
     * @param currentHierarchyLevel the current level the user is browsing.
     */
    public void init(List<List<HierarchyItemDto>> chosenHierarchyLevelsSoFar, final HierarchyItemDto currentHierarchyLevel) {
        // With one hierarchy there is nothing more to show, so the down arrow is hidden rather
        // than wired.
        FrameLayout downArrowButton = (FrameLayout) findViewById(R.id.drillDownHeaderDownButton);

        if(moreThanOneHierarchy(chosenHierarchyLevelsSoFar)) {
            downArrowButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    expand();
                }
            });
        }
        else {
            downArrowButton.setVisibility(View.GONE);
        }

        if(onlyOneHierarchyWithoutName(chosenHierarchyLevelsSoFar)) {
            mDrillDownHeaderCurrentTitle.setVisibility(View.GONE);
        }

        // Each inner list is one hierarchy's chosen items in level order; every inner list must be
        // non-empty because get(0) supplies its hierarchy info.
        List<ExpandedRowData> rowsData = new ArrayList<ExpandedRowData>(chosenHierarchyLevelsSoFar.size());
        // Not reset per hierarchy, so a hierarchy without a matching object id keeps the index
        // found in an earlier one.
        int currentDrillDownLevel = 0;

        //firstly generate the data for each row in the table
        for(List<HierarchyItemDto> hierarchyItemsDto : chosenHierarchyLevelsSoFar) {
            HierarchyDao.HierarchyInfo hierarchyInfo = hierarchyItemsDto.get(0).getHierarchyInfo();
            String hierarchyName = hierarchyInfo.getName();
            List<String> levelsPath = new ArrayList<String>();

            for(HierarchyItemDto hierarchyItemDto : hierarchyItemsDto) {
                levelsPath.add(hierarchyItemDto.getLabel());

                if(hierarchyItemDto.getObjectId().equals(currentHierarchyLevel.getObjectId())) {
                    // indexOf returns the first equal element, so this equals the loop position
                    // only when the items are distinct under equals.
                    currentDrillDownLevel = hierarchyItemsDto.indexOf(hierarchyItemDto);
                }
            }

            // A hierarchy is current when its position equals the current level's hierarchy
            // position.
            boolean currentDrillDown = hierarchyInfo.getPosition() == currentHierarchyLevel.getHierarchyInfo().getPosition();
            ExpandedRowData rowData = new ExpandedRowData();
            rowData.mTitle = PrepareDataForDrillDownHeader.prepareHierarchyName(hierarchyName, currentDrillDown);
            rowData.mPath = PrepareDataForDrillDownHeader.prepareLevelsPath(levelsPath, currentDrillDown, currentDrillDownLevel, false);
            rowsData.add(rowData);

            //if it's the current level then set up the collapsed header information
            if(currentDrillDown) {
                mDrillDownHeaderCurrentTitle.setText(
                        PrepareDataForDrillDownHeader.prepareHierarchyName(hierarchyName, true));
                mDrillDownHeaderCurrentPath.setText(
                        PrepareDataForDrillDownHeader.prepareLevelsPath(levelsPath, true, currentDrillDownLevel, false));
            }
        }

        //now actually add one row to the table per hierarchy
        for(int i = 0; i < rowsData.size(); i++) {
            // Here the row index is compared with the position, so this assumes positions run 0,
            // 1, 2... in list order; otherwise the back arrow lands on a different row than the
            // highlighted one.
            boolean currentDrillDown = i == currentHierarchyLevel.getHierarchyInfo().getPosition();
            boolean lastRow = i == rowsData.size() - 1;
            addRow(rowsData.get(i), currentDrillDown, lastRow);
        }

        // Every init starts collapsed, whatever state was restored before.
        mDrillDownHeaderExpanded.setVisibility(View.GONE);
    }

    /**
     * Expands the header to show all the hierarchies selected so far.
     */
    public void expand() {
        mDrillDownHeaderCollapsed.setVisibility(View.GONE);
        mDrillDownHeaderExpanded.setVisibility(View.VISIBLE);
    }

    /**
     * Collapses the header to show only info about the hierarchy the user is currently browsing.
     */
    public void collapse() {
        mDrillDownHeaderCollapsed.setVisibility(View.VISIBLE);
        mDrillDownHeaderExpanded.setVisibility(View.GONE);
    }

    /**
     * Sets the back OnClickListener on the back arrow button.
     *
     * @param backArrowListener the back arrow button OnClickListener.
     */
    public void setBackArrowOnClickListener(View.OnClickListener backArrowListener) {
        // Throws NullPointerException if init added no current-level row, since mBackArrowButton
        // is set only there.
        mBackArrowButton.setOnClickListener(backArrowListener);
    }

    /**
     * Hides the collapsed title when the single chosen hierarchy has an empty name, which would
     * show as a blank line.
     */
    private boolean onlyOneHierarchyWithoutName(List<List<HierarchyItemDto>> chosenHierarchyLevelsSoFar) {
        return chosenHierarchyLevelsSoFar.size() == 1 &&
               chosenHierarchyLevelsSoFar.get(0).get(0).getHierarchyInfo().getName().isEmpty();
    }

    private boolean moreThanOneHierarchy(List<List<HierarchyItemDto>> chosenHierarchyLevelsSoFar) {
        return chosenHierarchyLevelsSoFar.size() > 1;
    }

    private void addRow(ExpandedRowData rowData, boolean currentDrillDown, boolean lastRow) {
        // Inflated with a null parent, so the row is attached later by addView instead of inside
        // inflate.
        View rowView = inflate(getContext(), R.layout.layout_drill_down_header_row, null);
        TextView title = (TextView) rowView.findViewById(R.id.drillDownHeaderItemTitle);
        title.setText(rowData.mTitle);
        TextView data = (TextView) rowView.findViewById(R.id.drillDownHeaderItemData);
        data.setText(rowData.mPath);

        RobotoFontsUtil.setRobotoFont(title, RobotoFonts.ROBOTO_BLACK);
        RobotoFontsUtil.setRobotoFont(data, RobotoFonts.ROBOTO_BLACK);

        //if it's the current level then show the back arrow button
        if(currentDrillDown) {
            // If several rows are current, the last one processed keeps the listener target.
            mBackArrowButton = (FrameLayout) rowView.findViewById(R.id.drillDownHeaderItemBackButton);
            mBackArrowButton.setVisibility(View.VISIBLE);
        }

        //only on the last row we show the up arrow which collapses the expanded header
        if(lastRow) {
            FrameLayout upArrowButton = (FrameLayout) rowView.findViewById(R.id.drillDownHeaderItemUpButton);
            upArrowButton.setVisibility(View.VISIBLE);
            // Tag gives the collapse button a fixed lookup key from outside this view.
            upArrowButton.setTag(COLLAPSE_DRILL_DOWN_HEADER_TAG);
            upArrowButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    collapse();
                }
            });
        }

        // Empty-titled rows drop the title view so the path alone fills the row.
        if(title.getText() == null || title.getText().toString().isEmpty()) {
            title.setVisibility(View.GONE);
        }

        mDrillDownHeaderExpanded.addView(rowView);

        if(!lastRow) {
            //add a divider between rows only if we are not on the last row
            View divider = new View(getContext());
            divider.setBackgroundColor(Color.GRAY);
            // One-pixel full-width divider; skipped after the last row so the table ends without a
            // line.
            mDrillDownHeaderExpanded.addView(divider, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
        }
    }

    /**
     * Title and path for one expanded row, built before any row is inflated.
     */
    private static class ExpandedRowData {
        private SpannableString mTitle;
        private SpannableString mPath;
    }
}
