/*
 * Builds centered toasts from the context returned by Taro.getInstance(), either from a string
 * resource or from a message. The toasts are returned without being shown, so callers must call
 * show().
 */
package org.aldevan.taro.application;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.Gravity;
import android.widget.Toast;

public final class ToastWrapper {
	
	/**
	 * Read once when the class is first used, so Taro.getInstance() must already be non-null at
	 * that point.
	 */
	private static final Context CONTEXT = Taro.getInstance();

	private ToastWrapper() {
		// not for external use
	}

	@SuppressLint("ShowToast")
	public static Toast centeredToast(final int resourceId, final int duration) {
		return centeredToast(CONTEXT.getString(resourceId), duration);
	}

	public static Toast centeredLongToast(final int resourceId) {
		return centeredToast(resourceId, Toast.LENGTH_LONG);
	}

	public static Toast centeredShortToast(final int resourceId) {
		return centeredToast(resourceId, Toast.LENGTH_SHORT);
	}

	public static Toast centeredShortToast(final String message) {
		return centeredToast(message, Toast.LENGTH_SHORT);
	}

	public static Toast centeredToast(final String message, final int duration) {
		final Toast toast = Toast.makeText(CONTEXT, message, duration);
		// Centers the toast with no x or y offset.
		toast.setGravity(Gravity.CENTER, 0, 0);
		return toast;
	}
}
