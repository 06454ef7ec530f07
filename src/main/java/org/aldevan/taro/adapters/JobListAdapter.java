/*
 * Renders job rows on top of TaroAdapter's base row, adding a selection highlight and a per-job
 * annotation. Each bind first resets the count label, warning icon and background. It then shows a
 * warning icon when any of the job's tasks lacks its form, a cascading-select CSV file or its
 * media resource, or else the saved-jobs count when it is not zero. These checks query several
 * DAOs and the file system on every getView call.
 */
package org.aldevan.taro.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.List;

import org.aldevan.taro.R;
import org.aldevan.taro.dao.FormsDao;
import org.aldevan.taro.dao.JobAndTaskActivitiesDao;
import org.aldevan.taro.dao.MediaResourcesDao;
import org.aldevan.taro.dao.TasksDao;
import org.aldevan.taro.dtos.JobItemDto;
import org.aldevan.taro.dtos.ResourceTaskItemDto;
import org.aldevan.taro.dtos.TaroListViewItemDto;
import org.aldevan.taro.dtos.TaskItemDto;
import org.aldevan.taro.forms.dao.FormsMetadataDAO;
import org.raltalor.collect.android.application.Collect;

public class JobListAdapter extends TaroAdapter {

    public JobListAdapter(Context context, int resourceId, List<? extends TaroListViewItemDto> items) {
        super(context, resourceId, items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = super.getView(position, convertView, parent);
        row = setJobRowStyleToDefault(row);
        // Items are cast to JobItemDto, so this adapter must hold only job items.
        JobItemDto jobItem = (JobItemDto) mItems.get(position);
        addJobListAnnotationIfAny(row, jobItem);
        // Applied after the reset, so only currently selected items keep the highlight.
        if (mItems.get(position).isSelected()) {
            row.setBackgroundColor(mContext.getResources().getColor(R.color.aldevanBlueSelection));
        }
        return row;
    }

    /**
     * Sets a single flag, so earlier selections remain until unselectAll.
     */
    public void select(int index) {
        mItems.get(index).setSelected(true);
        notifyDataSetChanged();
    }

    /**
     * Unlike select, this does not call notifyDataSetChanged, so visible rows keep their highlight
     * until the next redraw.
     */
    public void unselectAll() {
        for (TaroListViewItemDto dto : mItems) {
            dto.setSelected(false);
        }
    }

    //shows a warning icon for a corrupted job, otherwise the number of saved jobs if any.
    private void addJobListAnnotationIfAny(View row, JobItemDto jobItem) {
        TextView numberOfJobs = (TextView) row.findViewById(R.id.jobsNumber);
        ImageView warningIcon = (ImageView) row.findViewById(R.id.imageWarning);
        int count = new JobAndTaskActivitiesDao().getNumberOfSavedJobs(jobItem);
        // A corrupted job shows only the icon; the count stays hidden from the earlier reset.
        if (isJobCorrupted(jobItem)) {
            warningIcon.setVisibility(View.VISIBLE);
        } else {
            if (count != 0) {
                numberOfJobs.setText(String.valueOf(count));
                numberOfJobs.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Collect-data tasks with a form id need the form and each of its cascading-select files at
     * CASCADING_SELECTS_PATH/<id>.csv. Resource tasks need a resource DTO, and other tasks are not
     * checked. A job with no tasks counts as intact.
     */
    private boolean isJobCorrupted(JobItemDto jobItem) {
        boolean jobCorrupted = false;
        List<TaskItemDto> taskList = new TasksDao().getTasksList(jobItem);
        for (TaskItemDto taskItem : taskList) {
            if (taskItem.isCollectDataAndHasFormId()) {
                FormsDao formsDao = new FormsDao();
                if (formsDao.formExists(taskItem.getFormId())) {
                    FormsMetadataDAO formsMetadataDAO = new FormsMetadataDAO();
                    java.util.Set<String> cascadingSelectIds = formsMetadataDAO
                            .getCascadingSelectIdsForFormId(taskItem.getFormId());
                    for (String cascadingSelectId : cascadingSelectIds) {
                        if (!(new File(Collect.CASCADING_SELECTS_PATH + "/" + cascadingSelectId + ".csv").exists())) {
                            jobCorrupted = true;
                            // This break leaves only the inner loop; the outer loop goes on to
                            // later tasks, but jobCorrupted is never set back to false.
                            break;
                        }
                    }
                } else {
                    jobCorrupted = true;
                    break;
                }
            } else if (taskItem.isResourceTask()) {
                MediaResourcesDao mediaResourcesDao = new MediaResourcesDao();
                ResourceTaskItemDto resourceTaskItemDto = mediaResourcesDao.getResourceTaskDto(taskItem);
                if (resourceTaskItemDto == null) {
                    jobCorrupted = true;
                    break;
                }
            }
        }
        return jobCorrupted;
    }

    /**
     * Needed because rows are recycled; without it, a row reused from a corrupted or selected job
     * would keep that job's icon, count or highlight.
     */
    private View setJobRowStyleToDefault(View row) {
        TextView numberOfJobs = (TextView) row.findViewById(R.id.jobsNumber);
        ImageView warningIcon = (ImageView) row.findViewById(R.id.imageWarning);
        numberOfJobs.setVisibility(View.INVISIBLE);
        warningIcon.setVisibility(View.INVISIBLE);
        row.setBackgroundColor(mContext.getResources().getColor(R.color.white));
        return row;
    }

}
