/*
 * Renders a list of saved jobs grouped under day headers. Each element carries its own type, and
 * that type decides which of two layouts its row uses. Job entries show a saved time and a name,
 * and any other type is drawn as a header holding a day label. The two layout ids given to the
 * constructor are kept, and getView chooses between them for each position.
 */
package org.aldevan.taro.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import org.aldevan.taro.R;
import org.aldevan.taro.logic.SavedJobsViewLogic.DisplayType;
import org.aldevan.taro.logic.SavedJobsViewLogic.SavedJobDisplay;

public class SavedJobsAdapter extends ArrayAdapter<SavedJobDisplay> {
	
	private Context mContext;
	private List<SavedJobDisplay> mItems;
	private int mSavedJobItemResourceId, mHeaderResourceId;
	private LayoutInflater mInflater;

	public SavedJobsAdapter(Context context, int savedJobItemResourceId, int headerResourceId, List<SavedJobDisplay> items) {
		super(context, savedJobItemResourceId, headerResourceId, items);
		mSavedJobItemResourceId = savedJobItemResourceId;
		mHeaderResourceId = headerResourceId;
		mContext = context;
		mItems = items;
		mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public View getView(int position, View convertViewArg, ViewGroup parent) {
		// A fresh view is inflated on every call and the recycled view passed in is never reused,
		// so a row of one type is never handed a view built from the other layout.
		View convertView = null;
		
		mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		SavedJobDisplay savedJobDisplay = mItems.get(position);
		if (savedJobDisplay.getType().equals(DisplayType.SAVED_JOB_ITEM)) {
			convertView = mInflater.inflate(mSavedJobItemResourceId, parent, false);
			TextView savedJobTime = (TextView) convertView.findViewById(R.id.savedJobTime);
			TextView savedJobName = (TextView) convertView.findViewById(R.id.savedJobName);
			savedJobTime.setText(savedJobDisplay.getSavedTime());
			savedJobName.setText(savedJobDisplay.getName());
		} else {
			convertView = mInflater.inflate(mHeaderResourceId, parent, false);
			TextView dayLabel = (TextView) convertView.findViewById(R.id.dayLabel);
			dayLabel.setText(savedJobDisplay.getDayDisplay());
		}
		
		return convertView;
	}
}
