package org.aldevan.taro.activities.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import org.aldevan.taro.R;
import org.aldevan.taro.adapters.PerformanceAdapter;
import org.aldevan.taro.application.Taro;
import org.aldevan.taro.dtos.performance.PerformanceDto;
import org.aldevan.taro.utilities.RobotoFonts;
import org.aldevan.taro.utilities.RobotoFontsUtil;

/** 
 * Generic base fragment for showing a list of performance entries.
 * 
 * performance_fragment is the layout these performances are built upon.
 * 
 * The serializable List<T extends PerformanceDto> is passed in the fragment arguments
 * under the "performanceList" key, so the arguments must be set before the fragment is committed.
 */
public abstract class PerformanceFragment<T extends PerformanceDto> extends Fragment {

	/**
	 * Default way of generating the UI for the performance fragment
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Builds the shared layout and fills the list from the "performanceList" argument;
		// getArguments() must be non-null here.
		View view = inflater.inflate(R.layout.performance_fragment, container, false);
		
		TextView targetName = (TextView) view.findViewById(R.id.jobPerformanceNameLabel);
		TextView progress = (TextView) view.findViewById(R.id.progressLabel);
		TextView rank = (TextView) view.findViewById(R.id.rankLabel);
		
		RobotoFontsUtil.setRobotoFont(targetName, RobotoFonts.ROBOTO_CONDENSED);
		RobotoFontsUtil.setRobotoFont(progress, RobotoFonts.ROBOTO_CONDENSED);
		RobotoFontsUtil.setRobotoFont(rank, RobotoFonts.ROBOTO_CONDENSED);
		
		@SuppressWarnings("unchecked")
		List<T> performanceList = (List<T>) getArguments().getSerializable("performanceList");
		
		// construct a new generic performance adapter with the serializable list from the fragment arguments
		PerformanceAdapter<T> performanceAdapter = new PerformanceAdapter<T>(Taro.getInstance(), performanceList);
		
		ListView performanceListView = (ListView) view.findViewById(R.id.performanceListView);
		performanceListView.setAdapter(performanceAdapter);
		
		return view;
	}

}
