/*
 * A completed-jobs list that reuses the saved-jobs list base with its own layout and adds a sync
 * button. A click asks the host activity to sync, and the host must implement
 * OnSyncRequestListener.
 */
package org.aldevan.taro.activities.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.aldevan.taro.R;

public class CompletedJobsListFragment extends SavedJobsListAbstractFragment {


    /**
     * The callback the hosting activity implements so it can receive sync requests from this list.
     */
    public interface OnSyncRequestListener {

        public void onSyncRequest();

    }
    @Override
    protected View getRootView(LayoutInflater inflater, ViewGroup container) {
        // The layout is inflated without being attached, so the fragment system adds it to the
        // container.
        return inflater.inflate(R.layout.completed_jobs_list_view, container, false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The root comes from the base class and must contain the syncButton view.
        View rootView = super.onCreateView(inflater, container, savedInstanceState);

        TextView syncTextView = (TextView) rootView.findViewById(R.id.syncButton);

        syncTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The host is checked at click time, not at attach time, so a host without the
                // interface fails only when sync is clicked.
                if (!(getActivity() instanceof OnSyncRequestListener)) {
                    throw new ClassCastException(getActivity().toString()
                            + " must implement " + OnSyncRequestListener.class.getCanonicalName());
                }

                ((OnSyncRequestListener) getActivity()).onSyncRequest();

            }
        });

        return rootView;
    }

}
