/*
 * Describes one list row: a display name, an optional styled extra message, a marker kind, and
 * centered, selected and disabled flags. Every shorter constructor delegates to the six-argument
 * one with centered true and selected false. Among them, only the four-argument string constructor
 * can set disabled.
 */
package org.aldevan.taro.dtos;

import android.text.Spannable;
import android.text.SpannableString;

import java.io.Serializable;

public class TaroListViewItemDto implements Serializable {

	/**
	 * Marker shown with the row: none, an arrow, or a checkbox.
	 */
	public enum Item {NONE, ARROW_FLAG, CHECKBOX};

	private String mName;

	private Spannable mAdditionalMessage;

	private Item mItem;

	private boolean mCentered;

	private boolean mSelected;

	private boolean mDisabled;
	
	public TaroListViewItemDto(String name, Item item) {
        this(name, null, item, true, false, false);
    }

    /**
     * Name only: no message and no marker.
     */
    public TaroListViewItemDto(String name) {
        this(name, null, Item.NONE, true, false, false);
    }

    public TaroListViewItemDto(String name, Spannable aAdditionalMessage, Item item) {
        this(name, aAdditionalMessage, item, true, false, false);
    }

	/**
	 * Wraps plain text in a SpannableString, so both message forms are stored as a Spannable.
	 */
	public TaroListViewItemDto(String name, String aAdditionalMessage, Item item) {
		this(name, new SpannableString(aAdditionalMessage), item, true, false, false);
	}

	public TaroListViewItemDto(String name, String aAdditionalMessage, Item item, boolean disabled) {
		this(name, new SpannableString(aAdditionalMessage), item, true, false, disabled);
	}

	public TaroListViewItemDto(String aName, Spannable aAdditionalMessage, Item aItem, boolean aCentered, boolean aSelected, boolean disabled) {
		this.mName = aName;
		this.mAdditionalMessage = aAdditionalMessage;
		this.mItem = aItem;
		this.mCentered = aCentered;
		this.mSelected = aSelected;
		this.mDisabled = disabled;
	}

	public String getName() {
		return mName;
	}
	
	public Item getItem() {
		return mItem;
	}

	public Spannable getAdditionalMessage() {
		return mAdditionalMessage;
	}

	public boolean isCentered() {
		return mCentered;
	}

	public void setItem(Item aItem) {
		this.mItem = aItem;
	}

	public boolean isSelected() {
		return mSelected;
	}

	public void setSelected(boolean aSelected) {
		this.mSelected = aSelected;
	}
	
	public boolean isDisabled() {
		return mDisabled;
	}
	
	/**
	 * Flips the flag, so two calls restore the original state.
	 */
	public void toggleDisabled() {
		mDisabled = !mDisabled;
	}

    @Override
    public String toString() {
        return mName;
    }
	
}
