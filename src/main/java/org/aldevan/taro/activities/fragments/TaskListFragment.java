/*
 * Shows a job's tasks in a ListView and forwards taps to the hosting TaskListActivity. newInstance
 * packs the task list and two flags into the arguments bundle, and onCreateView reads them back.
 * When the job is not completed, onCreateView also puts a navigator header with instruction and
 * job buttons above the task rows. onAttach takes the click listener from the activity and
 * onDetach clears it, so the listener field is set only while the fragment is attached.
 */
package org.aldevan.taro.activities.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.aldevan.taro.R;
import org.aldevan.taro.activities.TaskListActivity;
import org.aldevan.taro.adapters.TaroAdapter;
import org.aldevan.taro.adapters.listeners.TaroViewOnClickAdapter;
import org.aldevan.taro.dtos.TaskItemDto;
import org.aldevan.taro.utilities.RobotoFonts;
import org.aldevan.taro.utilities.RobotoFontsUtil;

public class TaskListFragment extends Fragment {

    /**
     * Set in onAttach and nulled in onDetach; the click handlers below dereference it directly,
     * relying on the fragment being attached when a click arrives.
     */
    private OnTaskClickListener mTaskClickListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this instance across configuration changes, so onCreate runs once while onAttach
        // and onDetach run for each new host activity, refreshing the listener.
        setRetainInstance(true);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Attaching to any other activity fails with a ClassCastException, because the listener
        // comes from a TaskListActivity method.
        if (!(activity instanceof TaskListActivity)) {
            throw new ClassCastException(TaskListActivity.class.getSimpleName() + " expected.");
        }
        mTaskClickListener = ((TaskListActivity) activity).getOnTaskListListener();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mTaskClickListener = null;
    }

    @SuppressWarnings("unchecked")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.list_view, container, false);
        // These keys must match the ones written in newInstance; the list was stored as a
        // Serializable, hence the unchecked cast back.
        final List<TaskItemDto> tasks = (ArrayList<TaskItemDto>) getArguments().getSerializable("tasksList");
        boolean jobCompleted = getArguments().getBoolean("jobCompleted");
        boolean jobEdited = getArguments().getBoolean("editingJob");
        // Inflated without a parent because it is added as a list header rather than into view.
        View taskNavigator = inflater.inflate(R.layout.task_list_navigator_view, null, false);
        taskNavigator.setTag("taskNavigatorTag");
        Button jobButton = (Button) taskNavigator.findViewById(R.id.startJobButton);
        // In edit mode the job button reads as continue instead of its layout default.
        if (jobEdited) {
            jobButton.setText(R.string.button_continue);
        }
        final ListView taskListView = (ListView) view.findViewById(R.id.listView);
        TaroAdapter listAdapter = new TaroAdapter(getActivity(), R.layout.list_row, tasks);
        // A completed job gets no navigator header, so its buttons are never wired and the list
        // starts directly with the tasks.
        if (!jobCompleted) {
            Button instructionButton = (Button) taskNavigator.findViewById(R.id.instructionButton);
            instructionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mTaskClickListener.onInstructionClick(view);
                }
            });
            jobButton.setOnClickListener(new TaroViewOnClickAdapter() {
                @Override
                public void onOneClick(View view) {
                    mTaskClickListener.onJobClick(view);
                }
            });
            RobotoFontsUtil.setRobotoFont(taskNavigator, RobotoFonts.ROBOTO_BOLD);
            // The false flag makes the header unselectable, so taps on it do not reach the item
            // listener.
            taskListView.addHeaderView(taskNavigator, null, false);
        }
        taskListView.setAdapter(listAdapter);
        taskListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Subtracts the header count so the listener receives an index into tasks: with
                // the header, list position 1 is reported as 0; without it, positions pass through
                // unchanged.
                mTaskClickListener.onTaskClick(view, position - taskListView.getHeaderViewsCount());
            }
        });
        return view;
    }

    /**
     * The arguments bundle is built only here, so instances must come from this factory for
     * onCreateView to find them. A tasks list that is not Serializable throws a ClassCastException
     * on the cast.
     */
    public static TaskListFragment newInstance(List<TaskItemDto> tasks, boolean jobCompleted,
                                               boolean jobEdited) {
        TaskListFragment taskListFragment = new TaskListFragment();
        Bundle bundle = new Bundle(3);
        bundle.putSerializable("tasksList", (Serializable) tasks);
        bundle.putBoolean("jobCompleted", jobCompleted);
        bundle.putBoolean("editingJob", jobEdited);
        taskListFragment.setArguments(bundle);
        return taskListFragment;
    }

    /**
     * Positions given to onTaskClick are already adjusted for the navigator header.
     */
    public interface OnTaskClickListener {
        void onTaskClick(View view, int position);
        void onJobClick(View view);
        void onInstructionClick(View view);
    }

}
