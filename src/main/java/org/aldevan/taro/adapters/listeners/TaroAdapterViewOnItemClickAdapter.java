/*
 * Item-click listener for adapter views that runs onOneItemClick only when the inherited click
 * throttle accepts the click.
 */
package org.aldevan.taro.adapters.listeners;

import android.view.View;
import android.widget.AdapterView;

public abstract class TaroAdapterViewOnItemClickAdapter extends TaroClickAdapter implements AdapterView.OnItemClickListener {
	
	/**
	 * This method is final, so a subclass cannot skip the throttle and puts its handling in
	 * onOneItemClick instead.
	 */
	@Override
    public final void onItemClick(AdapterView<?> lv, View view, int position, long id) {
        if (canBeClickPerformed(view)) {
            onOneItemClick(lv, view, position, id);
        }
    }
	
	public abstract void onOneItemClick(AdapterView<?> lv, View view, int position, long id);

}
