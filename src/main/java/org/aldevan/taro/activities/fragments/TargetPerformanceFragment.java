/*
 * Creates a target performance screen by storing the list under "performanceList" in the
 * arguments; the cast throws ClassCastException if the given list type is not Serializable.
 */
package org.aldevan.taro.activities.fragments;

import android.os.Bundle;

import java.io.Serializable;
import java.util.List;

import org.aldevan.taro.dtos.performance.TargetDto;

public class TargetPerformanceFragment extends PerformanceFragment<TargetDto> {

	public static TargetPerformanceFragment newInstance(List<TargetDto> performanceList) {
		TargetPerformanceFragment performanceFragment = new TargetPerformanceFragment();
		Bundle args = new Bundle(1);
		args.putSerializable("performanceList", (Serializable) performanceList);

		performanceFragment.setArguments(args);
		return performanceFragment;
	}
}
