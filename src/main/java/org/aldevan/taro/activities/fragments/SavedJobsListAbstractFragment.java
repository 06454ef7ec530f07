/*
 * Lists saved jobs taken from a serialized argument and passes a tapped job to the hosting
 * activity. newInstance builds any subclass with the list in its arguments. onCreateView asks the
 * subclass for a root view and, through getSavedJobsAdapter, for an adapter, and binds them to the
 * ListView with id contentList.
 */
package org.aldevan.taro.activities.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import org.aldevan.taro.R;
import org.aldevan.taro.adapters.SavedJobsAdapter;
import org.aldevan.taro.logic.SavedJobsViewLogic.SavedJobDisplay;

public abstract class SavedJobsListAbstractFragment extends Fragment {

	/**
	 * Builds the subclass through its public no-argument constructor and wraps any failure in
	 * Fragment.InstantiationException; the list is copied into an ArrayList so it can be stored as
	 * Serializable.
	 */
	public static <T extends SavedJobsListAbstractFragment> T newInstance(Class<T> tClass, List<SavedJobDisplay> list) {
		T savedJobsListFragment;
		try {
			savedJobsListFragment = tClass.newInstance();
		} catch (Exception e) {
			throw new Fragment.InstantiationException("Cannot instantiate class: " + tClass.getCanonicalName(), e);
		}
		Bundle arguments = new Bundle(1);
		arguments.putSerializable("jobsDisplayList", new ArrayList<SavedJobDisplay>(list));
		savedJobsListFragment.setArguments(arguments);
		return savedJobsListFragment;
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		// The subclass's layout must contain a ListView with id contentList.
		View rootView = getRootView(inflater, container);
		final ListView listView = (ListView) rootView.findViewById(R.id.contentList);
		SavedJobsAdapter savedJobsAdapter = getSavedJobsAdapter((List<SavedJobDisplay>) this.getArguments().getSerializable("jobsDisplayList"));
		listView.setAdapter(savedJobsAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				// The host is checked on each tap rather than on attach, so a host that lacks the
				// interface fails only when an item is tapped.
				if (!(getActivity() instanceof OnJobSelectedListener)) {
					throw new ClassCastException(getActivity().toString() + "must implement " +
							OnJobSelectedListener.class.getCanonicalName());
				}
				SavedJobDisplay selectedJob = (SavedJobDisplay) adapterView.getItemAtPosition(position);
				((OnJobSelectedListener) getActivity()).onJobSelected(selectedJob);
			}
		});
		return rootView;
	}

	/**
	 * Default row and header layouts; subclasses override this to change the row.
	 */
	protected SavedJobsAdapter getSavedJobsAdapter(List<SavedJobDisplay> savedJobDisplayList) {
		return new SavedJobsAdapter(getActivity(),
				R.layout.saved_job_list_row,
				R.layout.saved_job_list_header,
				savedJobDisplayList);
	}

	protected abstract View getRootView(LayoutInflater inflater, ViewGroup container);

	public interface OnJobSelectedListener {
		public void onJobSelected(SavedJobDisplay savedJobDisplay);
	}
}
