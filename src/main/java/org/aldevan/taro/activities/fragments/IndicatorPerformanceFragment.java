/*
 * Shows indicator performance entries by reusing PerformanceFragment's layout and list,
 * relabelling only the name column heading. newInstance stores the list under the
 * "performanceList" key that the base class reads back.
 */
package org.aldevan.taro.activities.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.Serializable;
import java.util.List;

import org.aldevan.taro.R;
import org.aldevan.taro.dtos.performance.IndicatorDto;

/** 
 * A fragment that shows the performance progress of indicators.
 */
public class IndicatorPerformanceFragment extends PerformanceFragment<IndicatorDto> {

	public static IndicatorPerformanceFragment newInstance(List<IndicatorDto> indicatorDtos) {
		IndicatorPerformanceFragment performanceFragment = new IndicatorPerformanceFragment();

		Bundle bundle = new Bundle(1);
		// The cast needs the passed List implementation to be Serializable, such as ArrayList, or
		// it throws ClassCastException.
		bundle.putSerializable("performanceList", (Serializable)indicatorDtos);
		performanceFragment.setArguments(bundle);

		return performanceFragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);

		// The base view already holds this label; setting it after super replaces its default
		// heading.
		TextView performanceName = (TextView) view.findViewById(R.id.jobPerformanceNameLabel);

		performanceName.setText(getString(R.string.performance_indicator_name));
		return view;
	}

}
