/*
 * Binds rows described by TaroListViewItemDto to one inflated layout. getView fills in the name,
 * an optional message and a trailing arrow or checkbox, then greys out disabled rows, which
 * isEnabled also reports as not clickable. When the first element is a TaskItemDto, the whole list
 * is treated as a task sequence with progress icons and blocked later tasks. One checkbox row
 * toggles on-device log recording in the Taro singleton and flips the disabled flag of another
 * row.
 */
package org.aldevan.taro.adapters;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.ColorStateList;
import android.os.Build;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Collection;
import java.util.List;

import org.aldevan.taro.R;
import org.aldevan.taro.application.Taro;
import org.aldevan.taro.dtos.TaroListViewItemDto;
import org.aldevan.taro.dtos.TaskItemDto;
import org.aldevan.taro.utilities.RobotoFonts;
import org.aldevan.taro.utilities.RobotoFontsUtil;

public class TaroAdapter extends ArrayAdapter<TaroListViewItemDto> {
	
	protected Context mContext;
	protected List<TaroListViewItemDto> mItems;
	private int mResourceId;
	/**
	 * Position of the row whose disabled state follows the log-recording checkbox, so the list
	 * must hold at least three elements when that checkbox changes.
	 */
	private static final int SEND_LOGS_ROW_INDEX = 2;

	@SuppressWarnings("unchecked")
	public TaroAdapter(Context context, int resourceId, List<? extends TaroListViewItemDto> items) {
		super(context, resourceId, (List<TaroListViewItemDto>) items);
		mResourceId = resourceId;
		mContext = context;
		mItems = (List<TaroListViewItemDto>) items;
	}

	@Override
	public View getView(int position, View convertViewArg, ViewGroup parent) {
		View convertView = convertViewArg;
		ViewHolder holder;
		
		if (convertView == null) {
			holder = new ViewHolder();
			
			LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(mResourceId, parent, false);
			holder.rowName = (TextView) convertView.findViewById(R.id.rowName);
			holder.additionalInfo = (TextView) convertView.findViewById(R.id.additionalInfo);
			// Default text colours are captured once at inflation so that setupTaskItemRowDesign
			// can restore them on a recycled row that was greyed before.
			holder.rowNameColors = holder.rowName.getTextColors();
			holder.additionalInfoColors = holder.additionalInfo.getTextColors();
			
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		TaroListViewItemDto rowItem = mItems.get(position);
		holder.rowName.setText(rowItem.getName());
		RobotoFontsUtil.setRobotoFont(holder.rowName, RobotoFonts.ROBOTO_MEDIUM);
		
		// Only element 0 is inspected, so a list is taken to be either all tasks or no tasks, and
		// the casts in setupTaskItemRowDesign rely on that.
		if (mItems.get(0) instanceof TaskItemDto) {
			convertView = setupTaskItemRowDesign(convertView, position, holder);
		}
		
		// Runs after the task design step because that step may set this row's item to NONE, which
		// the default case then turns into a hidden arrow and checkbox.
		showAdditionalListItem(convertView, position, holder);
		
		// Centred rows get 20dp above and below the name, which is 40px at a density of 2.0. The
		// message gets 22dp on its right and bottom edges, and also on top when the name is empty,
		// in which case the name is hidden.
		if (rowItem.isCentered()) {
			int dips = 20;
			int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dips,
					mContext.getResources().getDisplayMetrics());
			holder.rowName.setPadding(0, padding, 0, padding);
			
			dips = 22;
			if (holder.additionalInfo != null) {
				padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dips,
						mContext.getResources().getDisplayMetrics());
				if (!holder.rowName.getText().toString().isEmpty()) {
					holder.rowName.setVisibility(View.VISIBLE);
					holder.additionalInfo.setPadding(0, 0, padding, padding);
				} else {
					holder.rowName.setVisibility(View.GONE);
					holder.additionalInfo.setPadding(0, padding, padding, padding);
				}
			}
		}

		Spannable additionalMessage = rowItem.getAdditionalMessage();
		if (additionalMessage != null) {
			holder.additionalInfo.setText(additionalMessage);
			// Links in the message become tappable only when it contains at least one URLSpan.
			URLSpan[] urls = additionalMessage.getSpans(0, additionalMessage.length(), URLSpan.class);
			if (urls.length > 0) {
				holder.additionalInfo.setMovementMethod(LinkMovementMethod.getInstance());
			}
			holder.additionalInfo.setVisibility(View.VISIBLE);
			RobotoFontsUtil.setRobotoFont(holder.additionalInfo, RobotoFonts.ROBOTO_MEDIUM);
		} else {
			holder.additionalInfo.setVisibility(View.GONE);
		}
		
		fadeOutRowIfDisabled(convertView, rowItem);
		return convertView;
	}
	
	@Override
	public boolean isEnabled(int position) {
		return !mItems.get(position).isDisabled();
	}
	
	@SuppressLint("ClickableViewAccessibility")
	private void showAdditionalListItem(final View row, final int position, final ViewHolder holder) {
		TaroListViewItemDto.Item rowItem = mItems.get(position).getItem();
		holder.checkBox = (CheckBox) row.findViewById(R.id.checkbox);
		holder.imageArrow = (ImageView) row.findViewById(R.id.imageArrow);
		
		switch (rowItem) {
			case ARROW_FLAG:
				setVisibilityForItem(holder.imageArrow, View.VISIBLE);
				setVisibilityForItem(holder.checkBox, View.GONE);
				break;
			case CHECKBOX:
				setVisibilityForItem(holder.imageArrow, View.GONE);
				setVisibilityForItem(holder.checkBox, View.VISIBLE);
				// Only the log-recording row is wired, and its checkbox starts from the current
				// setting held by the Taro singleton.
				if (mItems.get(position).getName().equals(mContext.getString(R.string.logs_record_logs_on_device_label))) {
					holder.checkBox.setChecked(Taro.getInstance().isRecordingLogsOnDevice());
					// Every handled event is consumed, so the box does not toggle on its own. A
					// press highlights the row, and a cancel or release restores white; a release
					// also calls touchCheckBox, whose performClick flips the box and fires the
					// change listener below.
					holder.checkBox.setOnTouchListener(new View.OnTouchListener() {
						public boolean onTouch(View view, MotionEvent event) {
							boolean eventConsumed = false;
							switch (event.getAction()) {
								case MotionEvent.ACTION_DOWN:
									// Highlight the background when pressed.
									row.setBackgroundColor(mContext.getResources().getColor(
											R.color.aldevanBlueSelection));
									eventConsumed = true;
									break;
								case MotionEvent.ACTION_CANCEL:
									// Reset background if press was canceled.
									row.setBackgroundColor(mContext.getResources()
											.getColor(R.color.white));
									eventConsumed = true;
									break;
								case MotionEvent.ACTION_UP:
									// Release background and perform behavior.
									row.setBackgroundColor(mContext.getResources()
											.getColor(R.color.white));
									touchCheckBox(row);
									eventConsumed = true;
	
									break;
							}
	
							return eventConsumed;
						}
					});
					holder.checkBox
							.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
	
								@Override
								public void onCheckedChanged(
										CompoundButton buttonView,
										boolean isChecked) {
									// Saves the new state, then flips the disabled flag of the row
									// at SEND_LOGS_ROW_INDEX and redraws, so that row fades in or
									// out with the setting.
									Taro.getInstance().setRecordingLogsOnDevice(holder.checkBox.isChecked());
									
									getItems().get(SEND_LOGS_ROW_INDEX).toggleDisabled();
									notifyDataSetChanged();
								}
	
							});
				}
				
				break;
			default:
				setVisibilityForItem(holder.imageArrow, View.GONE);
				setVisibilityForItem(holder.checkBox, View.GONE);
				break;
		}
	}

	private void setVisibilityForItem(View item, int visibility) {
		if (item != null) {
			item.setVisibility(visibility);
		}
	}

	/**
	 * Toggles the checkbox inside the given row through performClick, which also fires its change
	 * listener; the row must contain a view with the checkbox id.
	 */
	public void touchCheckBox(View convertView) {
		CheckBox checkBox = (CheckBox) convertView.findViewById(R.id.checkbox);
		checkBox.performClick();
	}

	/**
	 * @return the mItems
	 */
	public List<TaroListViewItemDto> getItems() {
		return mItems;
	}

	public void addAll(Collection<? extends TaroListViewItemDto> collection) {
		mItems.addAll(collection);
		notifyDataSetChanged();
	}
	
	/**
	 * Shows a completed or in-progress icon for each task. A not-started task is greyed only when
	 * it is not first and its predecessor is not completed. For example, with tasks completed, in
	 * progress and not started, only the third is greyed. The change to NONE is written into the
	 * element itself, so it outlasts this bind.
	 */
	private View setupTaskItemRowDesign(View convertView, int position, ViewHolder holder) {
		View result = convertView;
		TaskItemDto item = (TaskItemDto) mItems.get(position);
		// A recycled row may still show another task's progress icon or grey text.
		result.findViewById(R.id.imageProgress).setVisibility(View.GONE);
		holder.rowName.setTextColor(holder.rowNameColors);
		holder.additionalInfo.setTextColor(holder.additionalInfoColors);
		
		if (item.isCompleted()) {
			result.findViewById(R.id.imageProgress).setBackgroundDrawable(
					mContext.getResources().getDrawable(R.drawable.ico_jobcompleted));
			result.findViewById(R.id.imageProgress).setVisibility(View.VISIBLE);
		} else if (item.isInProgress()) {
			result.findViewById(R.id.imageProgress).setBackgroundDrawable(
					mContext.getResources().getDrawable(R.drawable.ico_jobprogress));
			result.findViewById(R.id.imageProgress).setVisibility(View.VISIBLE);
		} else if (item.isNotStarted()) {
			// Not-started tasks after an unfinished one are greyed out and not selectable.
			if (position != 0 && !((TaskItemDto) mItems.get(position-1)).isCompleted()) {
				holder.rowName.setTextColor(mContext.getResources().getColor(R.color.aldevanGrayBorder));
				holder.additionalInfo.setTextColor(mContext.getResources().getColor(R.color.aldevanGrayBorder));
				mItems.get(position).setItem(TaroListViewItemDto.Item.NONE);
			}
		}

		return result;
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void fadeOutRowIfDisabled(View row, TaroListViewItemDto rowItem) {
		if (rowItem.isDisabled()) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				row.setAlpha(.5f);	
			}
			
			row.setBackgroundColor(mContext.getResources().getColor(R.color.aldevanLightGray));
		} else {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				row.setAlpha(1);
			}

			row.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.list_selector));
		}
	}

	private static class ViewHolder {
		private TextView rowName, additionalInfo;
		private ColorStateList rowNameColors, additionalInfoColors;
		private CheckBox checkBox;
		private ImageView imageArrow;
	}
}
