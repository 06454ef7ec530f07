/*
 * Supplies the root view for SavedJobsListAbstractFragment by inflating the incomplete jobs layout
 * without attaching it to the container.
 */
package org.aldevan.taro.activities.fragments;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import org.aldevan.taro.R;

public class IncompleteJobsListFragment extends SavedJobsListAbstractFragment {

    @Override
    protected View getRootView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.incomplete_jobs_list_view, container, false);
    }
}
