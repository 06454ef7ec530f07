/*
 * Shows each list element as the text of one row using the element's toString, so the raw list may
 * hold objects of any type despite the String element type. Rows are inflated once and recycled
 * through a holder that caches the text view, and the regular Roboto font is applied on every
 * bind.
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
import org.aldevan.taro.utilities.RobotoFonts;
import org.aldevan.taro.utilities.RobotoFontsUtil;

public class SimpleStringListAdapter extends ArrayAdapter<String> {
	
	private Context mContext;
	private List<Object> mItems;
	private int mResourceId;

	@SuppressWarnings("unchecked")
	public SimpleStringListAdapter(Context context, int resourceId, @SuppressWarnings("rawtypes") List items) {
		super(context, resourceId, items);
		mContext = context;
		mResourceId = resourceId;
		mItems = items;
	}

	@Override
	public View getView(int position, View convertViewArgs, ViewGroup parent) {
		View convertView = convertViewArgs;
		ViewHolder holder;
		
		// Only a newly inflated row has its text view looked up and stored in its tag; a recycled
		// row gets the holder back from that tag.
		if (convertView == null) {
			holder = new ViewHolder();
			
			LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(mResourceId, parent, false);
			holder.data = (TextView) convertView.findViewById(R.id.fileManagerRow);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		holder.data.setText(mItems.get(position).toString());
		RobotoFontsUtil.setRobotoFont(holder.data, RobotoFonts.ROBOTO_REGULAR);
		
		return convertView;
	}

	private static class ViewHolder {
		private TextView data;
	}
}
