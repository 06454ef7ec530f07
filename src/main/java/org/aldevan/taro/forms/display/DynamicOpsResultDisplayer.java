/*
 * Shows a centered short toast for a failed dynamic operation.
 */
package org.aldevan.taro.forms.display;

import android.content.Context;

import org.aldevan.taro.R;
import org.aldevan.taro.application.ToastWrapper;
import org.aldevan.taro.forms.logic.dynamic.js.DynamicOpsResult;

public final class DynamicOpsResultDisplayer {
	private DynamicOpsResultDisplayer() {
		
	}
	
	public static void display(Context cx, DynamicOpsResult result) {
		String message;

		// A string resource id takes priority over a plain message; with neither, the default
		// error string is shown.
		if(result.hasErrorId()) {
			message = cx.getString(result.getErrorId());
		} else if(result.hasErrorMessage()) {
			message = result.getErrorMessage();
		} else {
			message = cx.getString(R.string.dynamic_ops_default_error);
		}

        ToastWrapper.centeredShortToast(message).show();
	}
}
