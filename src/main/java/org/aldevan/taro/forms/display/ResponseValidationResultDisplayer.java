/*
 * Shows a centered short toast saying a response is not in the expected format; it takes no
 * arguments.
 */
package org.aldevan.taro.forms.display;

import org.aldevan.taro.R;
import org.aldevan.taro.application.ToastWrapper;

public final class ResponseValidationResultDisplayer {
	private ResponseValidationResultDisplayer() {
		
	}
	
	public static void display() {
        ToastWrapper.centeredShortToast(R.string.response_is_not_in_expected_format).show();
	}
}
