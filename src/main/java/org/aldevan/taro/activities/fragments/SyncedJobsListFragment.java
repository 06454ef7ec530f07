/*
 * A saved jobs list with its own fragment layout and the synced-job row layout; the shared header
 * layout and all list and click handling come from the base class.
 */
package org.aldevan.taro.activities.fragments;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

import org.aldevan.taro.R;
import org.aldevan.taro.adapters.SavedJobsAdapter;
import org.aldevan.taro.logic.SavedJobsViewLogic;

public class SyncedJobsListFragment extends SavedJobsListAbstractFragment {

    @Override
    protected View getRootView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_synced_job_list, container, false);
    }

    @Override
    protected SavedJobsAdapter getSavedJobsAdapter(List<SavedJobsViewLogic.SavedJobDisplay> savedJobDisplayList) {
        return new SavedJobsAdapter(getActivity(),
                R.layout.item_synced_job,
                R.layout.saved_job_list_header,
                savedJobDisplayList);
    }
}
