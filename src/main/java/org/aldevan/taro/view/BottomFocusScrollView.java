/*
 * A ScrollView that, before computing how far to scroll to show a focused rectangle, stretches
 * that rectangle's bottom down to the bottom of the view with id continueButton.
 */
package org.aldevan.taro.view;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.ScrollView;

import org.aldevan.taro.R;

/**
 * <p>BottomFocusScrollView</p>
 *
 * ScrollView that, when scrolling to a focused child, extends the target
 * rectangle down to the continue button so that the button stays visible too.
 */
public class BottomFocusScrollView extends ScrollView {

    public BottomFocusScrollView(final Context context) {
        super(context);
    }

    public BottomFocusScrollView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public BottomFocusScrollView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected int computeScrollDeltaToGetChildRectOnScreen(Rect rect) {
        // The rectangle is changed in place, so the caller's Rect also ends up ending at the
        // button's bottom, which getBottom measures in the button's parent coordinates; with no
        // child or no such button, the rectangle passes through unchanged.
        if (getChildCount() != 0) {
            final Button continueButton = (Button) findViewById(R.id.continueButton);

            if (continueButton != null) {
                rect.bottom = continueButton.getBottom();
            }
        }

        return super.computeScrollDeltaToGetChildRectOnScreen(rect);
    }
}
