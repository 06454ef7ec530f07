/*
 * Lists hierarchy records with either a drill-down arrow or an optional selection checkbox per
 * row, and filters them by name. A tap on a row's text area drills down, a tap on its image area
 * shows details, and checkbox taps report positions through HierarchyListAdapterCallback. Two
 * lists are kept: mItems is the list the ArrayAdapter displays and mutates, while mOriginalItems
 * is the unfiltered source that ContainsFilter searches. A filtering pass may also run
 * GeoPointsHandler over the matches, then reports the points or their absence through the callback
 * before replacing the displayed rows.
 */
package org.aldevan.taro.adapters;

import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.Filter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mapswithme.maps.api.MWMPoint;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.aldevan.taro.R;
import org.aldevan.taro.activities.fragments.DrillDownFragment;
import org.aldevan.taro.adapters.listeners.TaroViewOnClickAdapter;
import org.aldevan.taro.dtos.Record;
import org.aldevan.taro.dtos.TaroListViewItemDto;
import org.aldevan.taro.logic.hierarchy.GeoPointsHandler;
import org.aldevan.taro.utilities.IOUtils.IOUtils;
import org.aldevan.taro.utilities.RobotoFonts;
import org.aldevan.taro.utilities.RobotoFontsUtil;
import org.syterio.taro.commons.application.logs.Logger;
import org.syterio.taro.commons.application.logs.TaroLoggerManager;

public class HierarchyListAdapter extends ArrayAdapter<Record> {

    private static final String TAG = HierarchyListAdapter.class.getSimpleName();

    /**
     * The same list object handed to the superclass, so clear() and add() in setData change it;
     * every position in getView and the click listeners indexes into it.
     */
    private List<Record> mItems;
    /**
     * Filter source; the constructor copies the list so that setData clearing mItems does not also
     * empty the data being searched. A null list becomes an empty copy.
     */
    private List<Record> mOriginalItems;
    private Context mContext;
    private int mResourceId;
    private DrillDownFragment.DrillDownCallbackListener mDrillDownCallbackListener;
    private final HierarchyListAdapterCallback mHierarchyListAdapterCallback;
    private Filter mHierarchyListFilter;
    private final Logger mLogger;
    private boolean mAllowMultipleRecords;
    /**
     * True until the first publishResults, which forces the geolocation check on that first pass.
     */
    private boolean mFirstLoad;
    /**
     * Set once a pass finds points and never reset, so every later pass keeps checking.
     */
    private boolean mHasGeolocationField;

    private static final String SHOW_HIERARCHY_DETAILS_ICON_TAG = "showHierarchyDetailsIconTag";

    public HierarchyListAdapter(Context context, List<Record> items,
                                DrillDownFragment.DrillDownCallbackListener callbackListener,
                                HierarchyListAdapterCallback hierarchyListAdapterCallback,
                                boolean allowMultipleRecords) {
        super(context, R.layout.hierarchy_list_view, items);
        mContext = context;
        mDrillDownCallbackListener = callbackListener;
        mItems = items;
        mOriginalItems = items != null ? new ArrayList<Record>(items) : new ArrayList<Record>();
        mResourceId = R.layout.hierarchy_list_view;
        mHierarchyListAdapterCallback = hierarchyListAdapterCallback;
        mAllowMultipleRecords = allowMultipleRecords;
        mFirstLoad = true;
        mLogger = TaroLoggerManager.getLogger();
    }

    @Override
    public View getView(final int position, View view, ViewGroup viewGroup) {
        View row = view;
        final ViewHolder holder;
        // Inflates only when there is no recycled row; the holder caches the three layouts in the
        // row's tag for reuse.
        if(row == null) {
            holder = new ViewHolder();
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            row = inflater.inflate(mResourceId, viewGroup, false);

            holder.mImageLayout = (RelativeLayout) row.findViewById(R.id.imageFileLayout);
            holder.mTextLayout = (RelativeLayout) row.findViewById(R.id.rowContentLayout);
            holder.mRecordCheckBox = (CheckBox) row.findViewById(R.id.recordCheckBox);

            row.setTag(holder);
        } else {
            holder = (ViewHolder) row.getTag();
        }

        //Setting record name
        setHierarchyRecordName(position, row);

        //Setting flow image layout
        removeArrowOnLastLevel(position, row);

        // Gives each row's image layout a distinct tag ending in its position, e.g.
        // showHierarchyDetailsIconTag3 for row 3.
        String showHierarchyDetailsIconTag = SHOW_HIERARCHY_DETAILS_ICON_TAG + position;
        holder.mImageLayout.setTag(showHierarchyDetailsIconTag);
        // Listeners are rebuilt on every bind and resolve the row at click time through
        // getCurrentRowPosition, not the captured position.
        View.OnClickListener imageListener = new TaroViewOnClickAdapter() {
            @Override
            public void onOneClick(View view) {
                Integer rowPosition = getCurrentRowPosition(view);
                mDrillDownCallbackListener.onShowSelectedRecordDetails(mItems.get(rowPosition));
            }
        };

        holder.mImageLayout.setOnClickListener(imageListener);

        //Setting Text layout
        holder.mTextLayout.setTag(position);
        View.OnClickListener textListener = new TaroViewOnClickAdapter() {
            @Override
            public void onOneClick(View view) {
                int resIndex = getCurrentRowPosition(view);
                mDrillDownCallbackListener.onHierarchyDown(mItems.get(resIndex));
            }
        };
        holder.mTextLayout.setClickable(true);
        holder.mTextLayout.setOnClickListener(textListener);

        // Restores the check from the record's selected flag so a recycled row does not keep the
        // previous record's check.
        if(mAllowMultipleRecords) {
            holder.mRecordCheckBox.setChecked(mItems.get(position).isSelected());
        }
        return row;
    }

    public List<Record> getItems() {
        return mItems;
    }

    /**
     * Goes from the clicked view up to the row layout and reads the Integer tag of its child at
     * index 1, relying on that child being the text layout tagged in getView.
     */
    private Integer getCurrentRowPosition(View view) {
        RelativeLayout currentRowLayout = (RelativeLayout) view.getParent();
        RelativeLayout hierarchyRowTextLayout = (RelativeLayout) currentRowLayout.getChildAt(1);
        final Integer resIndex = (Integer) hierarchyRowTextLayout.getTag();
        return resIndex;
    }

    /**
     * ARROW_FLAG records show the drill-down arrow and hide the checkbox; other records hide the
     * arrow and may get a checkbox.
     */
    private void removeArrowOnLastLevel(int position, View row) {
        TaroListViewItemDto.Item item = mItems.get(position).getItem();
        if(item==TaroListViewItemDto.Item.ARROW_FLAG) {
            row.findViewById(R.id.imageArrow).setVisibility(View.VISIBLE);
            row.findViewById(R.id.recordCheckBox).setVisibility(View.GONE);
        } else {
            row.findViewById(R.id.imageArrow).setVisibility(View.GONE);
            addCheckBoxIfNeeded(position, row);
        }
    }

    private void addCheckBoxIfNeeded(final int position, View row) {
        if(mAllowMultipleRecords) {
            final CheckBox checkBox = (CheckBox) row.findViewById(R.id.recordCheckBox);
            checkBox.setVisibility(View.VISIBLE);
            // Captures this bind's position and only reports the change; the record's selected
            // flag is left to the callback.
            checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(checkBox.isChecked()) {
                        mHierarchyListAdapterCallback.selectRecord(position);
                    } else {
                        mHierarchyListAdapterCallback.deselectRecord(position);
                    }
                }
            });
        }
    }

    /**
     * Changes only records currently in mItems, so records hidden by the filter keep their flag,
     * then redraws so getView ticks the boxes.
     */
    public void selectAllRecords() {
        for(Record r : mItems) {
            r.setSelected(true);
        }
        notifyDataSetChanged();
    }

    public void deselectAllRecords() {
        for(Record r : mItems) {
            r.setSelected(false);
        }
        notifyDataSetChanged();
    }

    private void setHierarchyRecordName(int position, View row) {
        String hierarchyRecordName = mItems.get(position).getName();
        TextView textView = ((TextView) row.findViewById(R.id.rowHierarchyName));
        // Names equal to the no_value string render in italic and all others in medium.
        if(hierarchyRecordName.equals(mContext.getString(R.string.no_value))) {
            RobotoFontsUtil.setRobotoFont(textView, RobotoFonts.ROBOTO_ITALIC);
        } else {
            RobotoFontsUtil.setRobotoFont(textView, RobotoFonts.ROBOTO_MEDIUM);
        }
        textView.setText(IOUtils.trimStringToLengthIfNeeded(hierarchyRecordName));
    }

    /**
     * Replaces the displayed rows without touching mOriginalItems; a null argument leaves the list
     * empty.
     */
    public void setData(List<Record> data) {
        clear();
        if (data != null) {
            for (Record aData : data) {
                add(aData);
            }
        }
        notifyDataSetChanged();
    }

    private static class ViewHolder {
        private RelativeLayout mImageLayout;
        private RelativeLayout mTextLayout;
        private CheckBox mRecordCheckBox;
    }

    /**
     * Stores the list by reference, unlike the constructor's copy, so later changes to instances
     * affect filtering.
     */
    public void setOriginalItems(List<Record> instances) {
        mOriginalItems = instances;
    }

    public int getOriginalItemsSize() {
        return mOriginalItems.size();
    }

    @Override
    public Filter getFilter() {
        // Created lazily and then reused, so mFilteredItemsCount and the adapter flags carry
        // across passes.
        if(mHierarchyListFilter == null) {
            mHierarchyListFilter = new ContainsFilter();
        }
        return mHierarchyListFilter;
    }

    public class ContainsFilter extends Filter {

        private int mFilteredItemsCount;

        @SuppressWarnings("unchecked")
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            if(mFirstLoad) {
                mLogger.logAction(TAG, "First filtering.");
            }
            FilterResults filterResults = new FilterResults();

            // Matching is case-insensitive in the default locale; the constraint must be non-null
            // because toString is called on it.
            String lowercaseInput = constraint.toString().toLowerCase(Locale.getDefault());

            List<Record> filteredItems = new ArrayList<Record>();
            // Empty input returns every original record, including no_value ones. Otherwise
            // no_value records are skipped and a record is kept when its lowercased name contains
            // the input, e.g. "ber" keeps "Berlin".
            if (lowercaseInput.length() == 0) {
                for(Record r : mOriginalItems) {
                    filteredItems.add(r);
                }
                filterResults.count = mOriginalItems.size();
            } else {
                for(int i = 0, resCount = mOriginalItems.size(); i < resCount; i++) {
                    Record r = mOriginalItems.get(i);
                    if(!r.getName().equals(mContext.getString(R.string.no_value))) {
                        String res = mOriginalItems.get(i).getName().toLowerCase(Locale.getDefault());
                        if(res.contains(lowercaseInput)) {
                            filteredItems.add(mOriginalItems.get(i));
                        }
                    }
                }
                filterResults.count = filteredItems.size();
            }

            // performFiltering runs on the Filter's worker thread, while publishResults runs on
            // the UI thread.
            mFilteredItemsCount = filterResults.count;

            MWMPoint[] mapsWithMePoints = null;

            // Points are computed only on API 15 or later, and then only on the first pass or
            // after an earlier pass found points; otherwise the array stays null.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1 &&
                    (mFirstLoad || mHasGeolocationField)) {
                mLogger.logAction(TAG, "Checking filtered records against geolocation field.");
                GeoPointsHandler geoPointsHandler = new GeoPointsHandler(filteredItems);
                mapsWithMePoints = geoPointsHandler.handle();
            }
            // FilterResults carries a single value, so the matches and the points travel as a
            // two-element array that publishResults unpacks in this order.
            Object[] filteringsAndMapsWithMePoints = new Object[]{filteredItems, mapsWithMePoints};

            filterResults.values = filteringsAndMapsWithMePoints;
            return filterResults;
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            Object[] resultsTuple = (Object[]) results.values;
            List<Record> filteredInstances = (List<Record>) resultsTuple[0];
            MWMPoint[] mapsWithMePoints = (MWMPoint[]) resultsTuple[1];
            // A null array, including one left null because the check was skipped, is reported as
            // no points.
            if(mapsWithMePoints == null) {
                mHierarchyListAdapterCallback.onNoGeoPoints();
            } else {
                mLogger.logAction(TAG, "Records have geolocation field.");
                mHierarchyListAdapterCallback.onGeoPointsExist(mapsWithMePoints);
                mHasGeolocationField = true;
            }

            setData(filteredInstances);
            // Cleared only after results are published, so the geolocation check stays forced
            // until a pass completes.
            mFirstLoad = false;
        }

        public int getFilteredItemsCount() {
            return mFilteredItemsCount;
        }
    }

    /**
     * The positions passed to selectRecord and deselectRecord are indices in mItems at the time
     * the row was bound.
     */
    public interface HierarchyListAdapterCallback {
        void selectRecord(int recordPosition);
        void deselectRecord(int recordPosition);
        void onGeoPointsExist(MWMPoint[] geoPoints);
        void onNoGeoPoints();
    }

}
