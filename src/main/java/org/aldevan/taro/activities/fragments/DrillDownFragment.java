/*
 * Shows one level of a drill-down hierarchy as a searchable list of records. The level, the record
 * picked on the level above and some flags come in through the arguments built by newInstance or
 * newRootInstance, and onResume starts a loader that fetches this level's records. When the load
 * finishes, onLoadFinished copies the data into mLoadedRecords and the adapter, then either shows
 * the empty view with next buttons or sets up multi-select on a last level. It then reapplies the
 * search text and posts a check that hides the scroll, search and barcode controls when every row
 * fits on screen. Selection lives in mLastLevelSelectedRecords, which is shared by the adapter
 * callbacks, the select-all checkbox and selectRecord, and is saved with the other fields; back,
 * drill-down and next-task actions go to a listener taken from the hosting TaskListActivity.
 */
package org.aldevan.taro.activities.fragments;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mapswithme.maps.api.MWMPoint;
import com.mapswithme.maps.api.MapsWithMeApi;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.aldevan.taro.R;
import org.aldevan.taro.activities.TaskListActivity;
import org.aldevan.taro.adapters.HierarchyListAdapter;
import org.aldevan.taro.application.ToastWrapper;
import org.aldevan.taro.async.asynctasks.DrillDownLoaderAsyncTaskLoader;
import org.aldevan.taro.dtos.HierarchyItemDto;
import org.aldevan.taro.dtos.Record;
import org.aldevan.taro.utilities.RobotoFonts;
import org.aldevan.taro.utilities.RobotoFontsUtil;
import org.aldevan.taro.view.DrillDownHeaderView;

/**
 * Acts as its own loader callback, so the loader made in onCreateLoader hands this level's record
 * list straight back to this fragment.
 */
public class DrillDownFragment extends Fragment implements LoaderManager.LoaderCallbacks<List<Record>> {

    /**
     * Bundle keys shared by newInstance, onCreate and onSaveInstanceState. IS_HEADER_EXPANDED and
     * LAST_LEVEL_SELECTED_RECORDS are written only on save, so a fresh instance reads false and
     * null for them.
     */
    private static final String CURRENT_HIERARCHY_LEVEL_KEY = "CurrentHierarchyLevelKey";
    private static final String SELECTED_RECORD_KEY = "SelectedRecordKey";
    private static final String IS_ROOT_LEVEL_KEY = "IsRootLevelKey";
    private static final String IS_LAST_LEVEL_KEY = "IsLastLevelKey";
    private static final String HIERARCHIES_ITEMS_DTO = "HierarchiesItemsDto";
    private static final String IS_HEADER_EXPANDED = "IsHeaderExpanded";
    private static final String LAST_LEVEL_SELECTED_RECORDS = "LastLevelSelectedRecords";
    private static final String LAST_HIERARCHY = "lastHierarchy";

    /**
     * The full, unfiltered records of this level. Each finished load replaces this list, and it is
     * the set that select-all copies and that deselectRecord compares the selection count against.
     */
    private List<Record> mLoadedRecords;
    private HierarchyListAdapter mHierarchyAdapter;
    /**
     * Set in onAttach from the host and cleared in onDetach; every navigation click reads it at
     * click time.
     */
    private DrillDownCallbackListener mDrillDownCallbackListener;
    private ListView mHierarchyListView;
    private HierarchyItemDto mCurrentHierarchyLevel;
    private LinearLayout mBottomButtonLayout;
    private LinearLayout mSearchBarLayout;
    /**
     * The record chosen on the parent level, passed to the loader to pick this level's records; it
     * is null on a root level because newRootInstance passes null.
     */
    private Record mSelectedRecord;
    private View mRootView;
    private LinearLayout mScrollUpButtonLayout;
    private RelativeLayout mScrollDownButtonLayout;
    private boolean mIsHeaderExpanded;
    /**
     * When true, the empty view offers the next-task button in place of the next-drill-down
     * button.
     */
    private boolean mLastHierarchy;
    /**
     * Looked up only in handleAllowMultipleRecordsFunctionality, so it is assigned only on a last
     * level that allows multiple records.
     */
    private LinearLayout mGoNextButton;


    /**
     * Hands back navigation to the host's listener; the header's back arrow calls it.
     */
    public void onBack() {
        this.mDrillDownCallbackListener.onBack();
    }

    private class ScrollUpOnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // Brings the row just above the first visible one into view, so each tap scrolls one
            // step up.
            mHierarchyListView.smoothScrollToPosition(mHierarchyListView.getFirstVisiblePosition() - 1);
        }
    }

    private class ScrollDownOnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // Brings the row just below the last visible one into view, so each tap scrolls one
            // step down.
            mHierarchyListView.smoothScrollToPosition(mHierarchyListView.getLastVisiblePosition() + 1);
        }
    }

    private boolean mRootLevel;
    /**
     * Together with the level's allow-multiple flag, this decides whether multi-select controls
     * appear; it is also handed to the loader.
     */
    private boolean mLastLevel;
    /**
     * Receives events from the list adapter: whether the loaded rows carry map points, and rows
     * ticked or unticked by their position in the adapter's item list.
     */
    private final HierarchyListAdapter.HierarchyListAdapterCallback mHierarchyListAdapterCallback = new HierarchyListAdapter.HierarchyListAdapterCallback() {
        @Override
        public void onGeoPointsExist(final MWMPoint[] geoPoints) {
            // Shows the map link and binds it to the points reported by this call. A click opens
            // them through the maps API, with an empty string as the title.
            mRootView.findViewById(R.id.viewRecordsOnMapLayout).setVisibility(View.VISIBLE);
            TextView viewRecordsOnMapText = (TextView) mRootView.findViewById(R.id.viewRecordsOnMapText);
            viewRecordsOnMapText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MapsWithMeApi.showPointsOnMap(getActivity(), "", geoPoints);
                }
            });
            RobotoFontsUtil.setRobotoFont(viewRecordsOnMapText, RobotoFonts.ROBOTO_BOLD);
        }

        @Override
        public void onNoGeoPoints() {
            mRootView.findViewById(R.id.viewRecordsOnMapLayout).setVisibility(View.GONE);
        }

        @Override
        public void selectRecord(int position) {
            // The position is resolved against the adapter's item list, and then selectRecord
            // marks the record without scrolling, which also shows the go-next button.
            Record selectedRecord = mHierarchyAdapter.getItems().get(position);
            DrillDownFragment.this.selectRecord(selectedRecord, false);
        }

        @Override
        public void deselectRecord(int position) {
            Record record = mHierarchyAdapter.getItems().get(position);
            record.setSelected(false);
            mLastLevelSelectedRecords.remove(record);
            // Hides the go-next button once the last selected record is removed.
            if(!isAtLeastOneRecordSelected()) {
                mGoNextButton.setVisibility(View.GONE);
            }
            // Unticks select-all once the selection is smaller than the loaded set; for example,
            // with 5 loaded and all 5 selected, unchecking one leaves 4 < 5 and clears the box.
            if(mLastLevelSelectedRecords.size() < mLoadedRecords.size()) {
                mSelectAllCheckBox.setChecked(false);
            }
        }
    };
    /**
     * Records ticked on a multi-select last level. They are re-marked by Id after a reload, saved
     * with the instance state, and given to outside callers only when non-empty.
     */
    private List<Record> mLastLevelSelectedRecords;
    /**
     * Set when a load finishes; onCreateView uses it to rebuild the loaded state when the view of
     * this retained instance is recreated.
     */
    private boolean mLoadFinished;

    /**
     * Posted to the list view so that it runs after layout, when getChildCount reflects the rows
     * actually drawn. The control fields it touches are assigned in
     * addScrollNavigationButtonsAndSearchBar just after posting, and that works because a posted
     * runnable runs only after the current code returns. The spinner is removed in every case,
     * even when no records were loaded.
     */
    private final Runnable fitsOnScreen = new Runnable() {
        @Override
        public synchronized void run() {
            if(mHierarchyListView != null && mHierarchyAdapter.getOriginalItemsSize() > 0) {
                // Hides every control only when all original rows are drawn, the search text is
                // empty and there is no barcode field. For example, 8 items with 8 children drawn
                // hides them, while 20 items with 9 children drawn shows them.
                if (mHierarchyListView.getChildCount() == mHierarchyAdapter.getOriginalItemsSize() && isSearchBarEmpty() && !hasBarcodeSearch()) {
                    mBottomButtonLayout.setVisibility(View.GONE);
                    mScrollUpButtonLayout.setVisibility(View.GONE);
                    mScrollDownButtonLayout.setVisibility(View.GONE);
                    mSearchBarLayout.setVisibility(View.GONE);
                    mBarcodeSearch.setVisibility(View.GONE);
                } else {
                    mBottomButtonLayout.setVisibility(View.VISIBLE);
                    mScrollUpButtonLayout.setVisibility(View.VISIBLE);
                    mScrollDownButtonLayout.setVisibility(View.VISIBLE);
                    mSearchBarLayout.setVisibility(View.VISIBLE);
                    // Even with controls shown, the barcode button appears only when the level has
                    // a barcode field.
                    if (hasBarcodeSearch()) {
                        mBarcodeSearch.setVisibility(View.VISIBLE);
                    } else {
                        mBarcodeSearch.setVisibility(View.GONE);
                    }
                }
            }
            removeProgressBar();
        }

        private boolean isSearchBarEmpty() {
            // Reads the live search text, so any typed text keeps the search bar visible even when
            // the filtered rows fit on screen.
            return mInputSearch.getText().toString().isEmpty();
        }
    };
    private EditText mInputSearch;
    private View mBarcodeSearch;
    private CheckBox mSelectAllCheckBox;

    /**
     * Host-side actions this fragment delegates: going down a level with a chosen record, moving
     * on to the next drill-down or task, going back, showing a record's details, and supplying a
     * handler that is messaged when a load finishes.
     */
    public interface DrillDownCallbackListener {
        void onHierarchyDown(Record selectedRecord);

        void onNextDrillDown();

        Handler getOnLoadFinishedHandler();

        void onShowSelectedRecordDetails(Record selectedRecord);

        void onBack();

        void onNextTask();
    }

    /**
     * Returns the live list, not a copy; each finished load replaces the list rather than changing
     * it in place.
     */
    public List<Record> getLoadedRecords() {
        return mLoadedRecords;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The instance survives configuration changes, so the loaded records, mLoadFinished and
        // the selection stay in memory while only the view is rebuilt.
        setRetainInstance(true);

        // On first creation this falls back to the creation arguments; after a restore, the saved
        // state carries the same keys plus the selection list.
        Bundle savedInstanceStateToReadFrom = savedInstanceState;
        if(savedInstanceStateToReadFrom == null) {
            savedInstanceStateToReadFrom = getArguments();
        }
        mCurrentHierarchyLevel = (HierarchyItemDto) savedInstanceStateToReadFrom.getSerializable(CURRENT_HIERARCHY_LEVEL_KEY);
        mSelectedRecord = (Record) savedInstanceStateToReadFrom.getSerializable(SELECTED_RECORD_KEY);
        mRootLevel = savedInstanceStateToReadFrom.getBoolean(IS_ROOT_LEVEL_KEY);
        mLastLevel = savedInstanceStateToReadFrom.getBoolean(IS_LAST_LEVEL_KEY);
        mHierarchiesItemsDto = (List<List<HierarchyItemDto>>) savedInstanceStateToReadFrom.getSerializable(HIERARCHIES_ITEMS_DTO);
        mIsHeaderExpanded = savedInstanceStateToReadFrom.getBoolean(IS_HEADER_EXPANDED);
        mLastHierarchy = savedInstanceStateToReadFrom.getBoolean(LAST_HIERARCHY);
        mLastLevelSelectedRecords = (List<Record>) savedInstanceStateToReadFrom.getSerializable(LAST_LEVEL_SELECTED_RECORDS);
        // Keeps an empty list until the loader delivers data, so onCreateView can always build the
        // adapter from it.
        if(mLoadedRecords == null) {
            mLoadedRecords = new ArrayList<Record>();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // initLoader reuses an existing loader with id 0, so coming back to this fragment
        // redelivers the last result instead of starting a new load.
        getLoaderManager().initLoader(0, null, this);
        mRootView.requestFocus();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The lists are cast to Serializable, which relies on the concrete list types being
        // serializable, as ArrayList is.
        outState.putSerializable(CURRENT_HIERARCHY_LEVEL_KEY, mCurrentHierarchyLevel);
        outState.putSerializable(SELECTED_RECORD_KEY, mSelectedRecord);
        outState.putBoolean(IS_ROOT_LEVEL_KEY, mRootLevel);
        outState.putBoolean(IS_LAST_LEVEL_KEY, mLastLevel);
        outState.putSerializable(HIERARCHIES_ITEMS_DTO, (Serializable) mHierarchiesItemsDto);
        outState.putBoolean(IS_HEADER_EXPANDED, mIsHeaderExpanded);
        outState.putBoolean(LAST_HIERARCHY, mLastHierarchy);
        outState.putSerializable(LAST_LEVEL_SELECTED_RECORDS, (Serializable)mLastLevelSelectedRecords);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Only a TaskListActivity host is accepted; any other activity fails at once with a
        // ClassCastException.
        if (activity instanceof TaskListActivity) {
            mDrillDownCallbackListener = ((TaskListActivity) activity).getDrillDownCallbackListener();
        } else {
            throw new ClassCastException(TaskListActivity.class.getSimpleName() + " expected.");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mDrillDownCallbackListener = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.instance_list_view, container, false);
        // Both next buttons forward to the host listener, which is read at click time.
        mRootView.findViewById(R.id.nextTaskButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mDrillDownCallbackListener.onNextTask();
            }
        });
        mRootView.findViewById(R.id.nextDrillDownButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDrillDownCallbackListener.onNextDrillDown();
            }
        });

        DrillDownHeaderView drillDownHeader = ((DrillDownHeaderView) mRootView.findViewById(R.id.drillDownHeader));
        // The header receives the full list of hierarchies and the current level.
        drillDownHeader.init(mHierarchiesItemsDto, mCurrentHierarchyLevel);
        drillDownHeader.setBackArrowOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBack();
            }
        });
        // The header's back button frame also forwards to the host's onBack, just as the arrow
        // does.
        FrameLayout backArrowButton = (FrameLayout) mRootView.findViewById(R.id.drillDownHeaderBackButton);
        backArrowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDrillDownCallbackListener.onBack();
            }
        });

        // The adapter gets its own copy of mLoadedRecords, so its filtering never changes the
        // fragment's list; the level's multiple-records flag is passed along with it.
        mHierarchyAdapter = new HierarchyListAdapter(getActivity(), new ArrayList<Record>(mLoadedRecords), mDrillDownCallbackListener, mHierarchyListAdapterCallback, mCurrentHierarchyLevel.isAllowMultipleRecords());
        mHierarchyListView = (ListView) mRootView.findViewById(R.id.listView);
        mHierarchyListView.setAdapter(mHierarchyAdapter);

        mInputSearch = (EditText) mRootView.findViewById(R.id.inputSearch);
        setListenersForInputSearch();

        mBarcodeSearch = mRootView.findViewById(R.id.barcodeSearch);
        mBarcodeSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Launches a scanner through the scan intent action. Because the activity starts
                // it, the result goes to the host activity with request code 14. The search text
                // is cleared only if the launch succeeds; if no app handles the intent, a toast is
                // shown instead.
                Intent intent = new Intent("com.google.zxing.client.android.SCAN");
                try {
                    getActivity().startActivityForResult(intent, 14);
                    mInputSearch.getText().clear();
                } catch (ActivityNotFoundException e) {
                    ToastWrapper.centeredLongToast(R.string.barcode_scanner_error).show();
                }
            }
        });
        // On a retained instance the load may already be done, so the new view is set up from the
        // kept records without waiting for the loader: either the empty view or the scroll and
        // search controls.
        if(mLoadFinished) {
            removeProgressBar();
            if (mLoadedRecords.size() == 0) {
                handleNoInstancesToSelect();
            } else {
                addScrollNavigationButtonsAndSearchBar(mRootView);
            }
        }
        return mRootView;
    }

    private void addScrollNavigationButtonsAndSearchBar(View rootView) {
        // Looks up the bars, then posts fitsOnScreen before wiring the scroll buttons; the posted
        // check runs only after this method returns.
        mBottomButtonLayout = ((LinearLayout) rootView.findViewById(R.id.bottom_scroll_bar));
        mSearchBarLayout = (LinearLayout) rootView.findViewById(R.id.searchBarLayout);
        mHierarchyListView.post(fitsOnScreen);
        mScrollUpButtonLayout = (LinearLayout) mBottomButtonLayout.findViewById(R.id.scrollUpButtonLayout);
        mScrollUpButtonLayout.setOnClickListener(new ScrollUpOnClickListener());
        mScrollDownButtonLayout = (RelativeLayout) mBottomButtonLayout.findViewById(R.id.scrollDownButtonLayout);
        mScrollDownButtonLayout.setOnClickListener(new ScrollDownOnClickListener());
        RobotoFontsUtil.setRobotoFont(mScrollUpButtonLayout.findViewById(R.id.scrollUpButton), RobotoFonts.ROBOTO_BOLD);
        RobotoFontsUtil.setRobotoFont(mScrollDownButtonLayout.findViewById(R.id.scrollDownButton), RobotoFonts.ROBOTO_BOLD);
    }

    private void setListenersForInputSearch() {
        mInputSearch.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence cs, int arg1, int arg2, int arg3) {
                // Each change refilters the adapter with the whole current text, not just the
                // changed part.
                performFiltering(cs);
            }

            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
            }

            @Override
            public void afterTextChanged(Editable arg0) {
            }
        });
    }

    private void performFiltering(CharSequence cs) {
        // The adapter's Filter works asynchronously and publishes its results to the list when
        // done.
        mHierarchyAdapter.getFilter().filter(cs);
    }

    private void handleNoInstancesToSelect() {
        View noRecordsNextDrillDownOrTaskView = mRootView.findViewById(R.id.noRecordsNextDrillDownOrTask);
        // The last hierarchy has no further drill-down, so the next-task button replaces the
        // next-drill-down one; otherwise the layout's default visibility stays.
        if(mLastHierarchy) {
                noRecordsNextDrillDownOrTaskView.findViewById(R.id.nextTaskButton).setVisibility(View.VISIBLE);
                noRecordsNextDrillDownOrTaskView.findViewById(R.id.nextDrillDownButton).setVisibility(View.GONE);
        }
        noRecordsNextDrillDownOrTaskView.setVisibility(View.VISIBLE);
        // Hides the list so that only the empty view shows.
        mRootView.findViewById(R.id.listView).setVisibility(View.GONE);
    }

    private void handleAllowMultipleRecordsFunctionality() {
        // Multi-select controls appear only on a last level that allows multiple records; on other
        // levels nothing here runs and mGoNextButton stays unset.
        if(mLastLevel && mCurrentHierarchyLevel.isAllowMultipleRecords()) {
            mGoNextButton = ((LinearLayout) mRootView.findViewById(R.id.hierarchyGoToNext));
            mRootView.findViewById(R.id.selectAllCheckBoxLayout).setVisibility(View.VISIBLE);
            mRootView.findViewById(R.id.footerPreviousButton).setVisibility(View.GONE);
            RobotoFontsUtil.setRobotoFont(mRootView.findViewById(R.id.selectAllTextView), RobotoFonts.ROBOTO_BOLD);
            RobotoFontsUtil.setRobotoFont(mRootView.findViewById(R.id.footerNextButton), RobotoFonts.ROBOTO_BOLD);
            mSelectAllCheckBox = (CheckBox) mRootView.findViewById(R.id.selectAllCheckBox);
            mSelectAllCheckBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The checkbox state after the click decides: checked selects every loaded
                    // record and shows go-next, while unchecked clears the selection and hides it.
                    if (mSelectAllCheckBox.isChecked()) {
                        selectAllRecords();
                        mGoNextButton.setVisibility(View.VISIBLE);
                    } else {
                        deselectAllRecords();
                        mGoNextButton.setVisibility(View.GONE);
                    }
                }
            });

            List<Boolean> selectedRecords = new ArrayList<Boolean>(Arrays.asList(new Boolean[mLoadedRecords.size()]));
            Collections.fill(selectedRecords, false);
            // Mark the previously selected records (matched by Id) as selected again
            if(mLastLevelSelectedRecords != null) {
                // Matches by Id value rather than by object, so a record saved from an earlier
                // load still finds its row in the new one. The inner loop stops at the first
                // match, so each saved record marks at most one row.
                for(Record selectedRecord : mLastLevelSelectedRecords) {
                    for(Record record : mHierarchyAdapter.getItems()) {
                        if(record.getValue("Id").equals(selectedRecord.getValue("Id"))) {
                            record.setSelected(true);
                            break;
                        }
                    }
                }
            } else {
                // The first visit to a multi-select level starts with an empty selection.
                mLastLevelSelectedRecords = new ArrayList<Record>();
            }
            // Shows go-next when restored selections exist, for example after a rotation with two
            // records ticked.
            if(isAtLeastOneRecordSelected()) {
                mGoNextButton.setVisibility(View.VISIBLE);
            }
        }
    }


    private void selectAllRecords() {
        mHierarchyAdapter.selectAllRecords();
        mLastLevelSelectedRecords.clear();
        // Copies every loaded record into the selection, whatever the current search filter shows.
        mLastLevelSelectedRecords.addAll(mLoadedRecords);
    }

    private void deselectAllRecords() {
        mHierarchyAdapter.deselectAllRecords();
        // Replaces the list instead of clearing it, so a list already returned by
        // getLastLevelSelectedRecords keeps its contents.
        mLastLevelSelectedRecords = new ArrayList<Record>();
    }

    public List<Record> getLastLevelSelectedRecords() {
        // Returns null rather than an empty list, so callers get null both when nothing is
        // selected and when no selection list exists.
        return mLastLevelSelectedRecords != null && !mLastLevelSelectedRecords.isEmpty() ? mLastLevelSelectedRecords : null;
    }

    public boolean isAtLeastOneRecordSelected() {
        // Expects mLastLevelSelectedRecords to be non-null, as it is after
        // handleAllowMultipleRecordsFunctionality has run or a saved list was restored.
        return mLastLevelSelectedRecords.size() > 0;
    }

    private void removeProgressBar() {
        mRootView.findViewById(R.id.dataLoadingProgressSpinnerLayout).setVisibility(View.GONE);
    }

    @Override
    public Loader<List<Record>> onCreateLoader(int id, Bundle args) {
        // The loader captures the level, the parent record and the last-level flag when it is
        // created.
        return new DrillDownLoaderAsyncTaskLoader(getActivity(), mCurrentHierarchyLevel, mSelectedRecord, mLastLevel);
    }

    @Override
    public void onLoadFinished(Loader<List<Record>> loader, List<Record> data) {
        mLoadFinished = true;
        // The adapter data and original items are set first so that the multi-select setup can
        // walk the adapter's items, and the filter is reapplied afterwards so that text typed
        // before the load still applies.
        mHierarchyAdapter.setData(data);
        // Takes a fresh copy so the fragment's list is independent of the list the loader
        // delivered.
        mLoadedRecords = new ArrayList<Record>();
        mLoadedRecords.addAll(data);

        mHierarchyAdapter.setOriginalItems(mLoadedRecords);

        if (mLoadedRecords.size() == 0) {
            handleNoInstancesToSelect();
        } else {
            handleAllowMultipleRecordsFunctionality();
        }

        performFiltering(mInputSearch.getText());

        addScrollNavigationButtonsAndSearchBar(mRootView);

        // Tells the host's handler, with an empty message whose what is 0, that loading is done.
        mDrillDownCallbackListener.getOnLoadFinishedHandler().sendEmptyMessage(0);
    }

    @Override
    public void onLoaderReset(Loader<List<Record>> loader) {
        // Clears the adapter when the loader's data goes away, so it keeps no stale records.
        mHierarchyAdapter.setData(null);
    }

    /**
     * @return true if the Barcode Search button should be shown (if there should be such a feature) and false otherwise.
     */
    private boolean hasBarcodeSearch() {
        // A null or an empty barcode field both mean no barcode search.
        return mCurrentHierarchyLevel.getBarcodeField() != null && !mCurrentHierarchyLevel.getBarcodeField().isEmpty();
    }

    /**
     * Every hierarchy's levels; they are only handed to the header and carried through the
     * arguments and the saved state.
     */
    private List<List<HierarchyItemDto>> mHierarchiesItemsDto;

    /**
     * Marks a record, adds it to the selection and shows mGoNextButton, so it expects a
     * multi-select last level. With scrollToRecord set, it finds the first adapter position whose
     * item equals the record and posts setSelection, so the jump happens after the list has laid
     * out.
     */
    public void selectRecord(Record record, boolean scrollToRecord) {
        record.setSelected(true);
        mLastLevelSelectedRecords.add(record);
        mGoNextButton.setVisibility(View.VISIBLE);
        if(scrollToRecord) {
            for(int i = 0; i < mHierarchyListView.getAdapter().getCount(); i++) {
                if(mHierarchyListView.getAdapter().getItem(i).equals(record)) {
                    final int pos = i;
                    mHierarchyListView.post(new Runnable() {
                        @Override
                        public void run() {
                            mHierarchyListView.setSelection(pos);
                        }
                    });
                    break;
                }
            }
        }
    }

    /**
     * A root level has no parent record, so the selected record is null and rootLevel is true.
     */
    public static DrillDownFragment newRootInstance(HierarchyItemDto firstLevel, boolean lastLevel, List<List<HierarchyItemDto>> hierarchiesItemsDto, boolean lastHierarchy) {
        return newInstance(firstLevel, null, true, lastLevel, hierarchiesItemsDto, lastHierarchy);
    }

    public static DrillDownFragment newInstance(HierarchyItemDto currentHierarchyLevel, Record recordSelectedFromPreviousLevel, boolean rootLevel, boolean lastLevel, List<List<HierarchyItemDto>> hierarchiesItemsDto, boolean lastHierarchy) {
        // No selection or header state is passed in, so a new fragment starts with nothing
        // selected and the header collapsed.
        Bundle bundle = new Bundle(5);
        bundle.putSerializable(CURRENT_HIERARCHY_LEVEL_KEY, currentHierarchyLevel);
        bundle.putSerializable(SELECTED_RECORD_KEY, recordSelectedFromPreviousLevel);
        bundle.putBoolean(IS_ROOT_LEVEL_KEY, rootLevel);
        bundle.putBoolean(IS_LAST_LEVEL_KEY, lastLevel);
        bundle.putSerializable(HIERARCHIES_ITEMS_DTO, (Serializable) hierarchiesItemsDto);
        bundle.putBoolean(LAST_HIERARCHY, lastHierarchy);
        DrillDownFragment drillDownFragment = new DrillDownFragment();
        drillDownFragment.setArguments(bundle);
        return drillDownFragment;
    }


}
