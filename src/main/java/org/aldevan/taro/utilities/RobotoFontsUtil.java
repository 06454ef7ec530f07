/*
 * Sets a cached Roboto typeface on text views, walking view groups recursively. getTypeface
 * creates each typeface from the assets on its first request and serves it from a shared EnumMap
 * afterwards.
 */
package org.aldevan.taro.utilities;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.EnumMap;
import java.util.Map;

/**
 * Applies the Roboto fonts; each typeface is loaded from the assets once.
 */
public final class RobotoFontsUtil {

    /**
     * Shared by all callers. getTypeface is synchronized so that the lookup and the insert happen
     * together.
     */
    private static final Map<RobotoFonts, Typeface> sTypefaces = new EnumMap<>(RobotoFonts.class);

    private RobotoFontsUtil() {}

    /**
     * A text view gets the font, a view group passes it on to all its children, and anything
     * else (also null) is left as it is.
     */
    public static void setRobotoFont(View view, RobotoFonts font) {
        if (view instanceof TextView) {
            ((TextView) view).setTypeface(getTypeface(view.getContext(), font));
        } else if (view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) view;
            // Depth-first: a nested group is walked completely before the next child is visited.
            for (int i = 0; i < viewGroup.getChildCount(); i++) {
                setRobotoFont(viewGroup.getChildAt(i), font);
            }
        }
    }

    private static synchronized Typeface getTypeface(Context context, RobotoFonts font) {
        Typeface typeface = sTypefaces.get(font);
        if (typeface == null) {
            typeface = Typeface.createFromAsset(context.getAssets(), font.getAssetPath());
            sTypefaces.put(font, typeface);
        }
        return typeface;
    }
}
