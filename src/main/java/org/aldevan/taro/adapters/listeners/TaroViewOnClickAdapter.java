/*
 * Click listener whose final onClick runs onOneClick only when the inherited throttle accepts the
 * click. The no-argument constructor keeps the default 1500 ms per-view interval.
 */
package org.aldevan.taro.adapters.listeners;

import android.view.View;

public abstract class TaroViewOnClickAdapter extends TaroClickAdapter implements View.OnClickListener {

    public TaroViewOnClickAdapter() {

    }

    public TaroViewOnClickAdapter(Long interval) {
        super(interval);
    }
    
    @Override
    public final void onClick(View view) {
        if (canBeClickPerformed(view)) {
            onOneClick(view);
        }
    }

    public abstract void onOneClick(View view);
}
