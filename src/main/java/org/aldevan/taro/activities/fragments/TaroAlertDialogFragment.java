/*
 * Shows a dialog whose body layout and two button actions are chosen by the caller. newInstance
 * stores the layout id and the left and right Action in the arguments, and onCreate reads them
 * back. onCreateView inflates that layout and wires both buttons, then onActivityCreated sizes the
 * window and places it.
 */
package org.aldevan.taro.activities.fragments;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import org.aldevan.taro.R;
import org.aldevan.taro.activities.DashboardActivity;
import org.aldevan.taro.application.Taro;

public class TaroAlertDialogFragment extends DialogFragment {
	private static final String VIEW_ID = "viewId";
	private static final String LEFT_BUTTON_ACTION = "leftButtonAction";
	private static final String RIGHT_BUTTON_ACTION = "rightButtonAction";
	private int mViewId;
	private Action mLeftButtonAction;
	private Action mRightButtonAction;

	/**
	 * GO_TO_LOGS_ACTIVITY opens the logs screen; any other value dismisses the dialog.
	 */
	public enum Action {
		DISSMIS,
		GO_TO_LOGS_ACTIVITY;
	}

	public static TaroAlertDialogFragment newInstance(int viewId, Action leftButtonAction, Action rightButtonAction) {
		TaroAlertDialogFragment taroAlertDialogFragment = new TaroAlertDialogFragment();
		Bundle args = new Bundle(3);
		args.putInt(VIEW_ID, viewId);
		args.putSerializable(LEFT_BUTTON_ACTION, leftButtonAction);
		args.putSerializable(RIGHT_BUTTON_ACTION, rightButtonAction);
		taroAlertDialogFragment.setArguments(args);
		return taroAlertDialogFragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setRetainInstance(true);
		mViewId = getArguments().getInt(VIEW_ID);
		mLeftButtonAction = (Action) getArguments().getSerializable(LEFT_BUTTON_ACTION);
		mRightButtonAction = (Action) getArguments().getSerializable(RIGHT_BUTTON_ACTION);
		setStyle(DialogFragment.STYLE_NO_TITLE, 0);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The layout must contain views with ids alertDialogLeftButton and alertDialogRightButton,
		// and both actions must be non-null, since a switch on a null enum throws
		// NullPointerException.
		View root = inflater.inflate(mViewId, container, false);
		root.findViewById(R.id.alertDialogLeftButton).setOnClickListener(onClickListenerResolver(mLeftButtonAction));
		root.findViewById(R.id.alertDialogRightButton).setOnClickListener(onClickListenerResolver(mRightButtonAction));
		return root;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Dialog dialog = getDialog();
		if (dialog != null && dialog.getWindow() != null) {
			applyRoundedCornersAndAlignToTheTop(dialog);
			// Taps outside the window do not close the dialog.
			getDialog().setCanceledOnTouchOutside(false);
		}
	}

	@Override
	public void onDestroyView() {
		if (getDialog() != null && getRetainInstance()) {
			// With a retained instance the dialog is torn down on rotation; clearing its dismiss
			// message keeps that teardown from being reported as a dismissal that would remove the
			// retained fragment.
			getDialog().setDismissMessage(null);
		}
		super.onDestroyView();
	}

	private void applyRoundedCornersAndAlignToTheTop(Dialog dialog) {
		WindowManager.LayoutParams layoutParams = dialog.getWindow().getAttributes();
		// A negative vertical margin shifts the window up from its default position.
		layoutParams.verticalMargin = -0.2f;
		// A transparent window background lets the layout's own shape, such as rounded corners,
		// show.
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		float value = 10;
		// The width is the screen width minus a 10dp margin on each side; at density 2 on a
		// 1080px-wide screen that is 1080 - 2 * 20 = 1040px.
		int marginWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
				Taro.getInstance().getResources().getDisplayMetrics());
		Display display = dialog.getWindow().getWindowManager().getDefaultDisplay();
		int width = display.getWidth();
		layoutParams.width = width - marginWidth * 2;
		dialog.getWindow().setAttributes(layoutParams);
	}

	private View.OnClickListener onClickListenerResolver(Action action) {
		switch (action) {
			// The host must be a DashboardActivity, or the cast throws ClassCastException on
			// click.
			case GO_TO_LOGS_ACTIVITY:
				return new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						((DashboardActivity) getActivity()).goToLogsActivity();
					}
				};
			default:
				return new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						TaroAlertDialogFragment.this.dismiss();
					}
				};
		}
	}
}
