/*
 * Finds the jobs and tasks that use a given form version and builds one error whose message lists
 * them. getCorruptedXFormData looks up task templates by the form's version id. It pairs each task
 * with its job's name and the form's title and version. FormsNetServiceErrorsHandler gathers these
 * records and, when any exist, passes them to generateCorruptedXFormError. Records count as equal
 * when they share the same job and task names.
 */
package org.aldevan.taro.logic.errors;

import android.content.Context;

import java.util.LinkedList;
import java.util.List;

import org.aldevan.taro.R;
import org.aldevan.taro.application.Taro;
import org.aldevan.taro.dao.JobsDao;
import org.aldevan.taro.dao.TasksDao;
import org.aldevan.taro.dtos.JobItemDto;
import org.aldevan.taro.dtos.TaskItemDto;
import org.aldevan.taro.forms.model.Form;
import org.aldevan.taro.model.errors.ResponseError;

public final class CorruptedXFormErrorHelper {

    private static final String LINE_SEPARATOR = System.getProperty("line.separator");

    private CorruptedXFormErrorHelper() {}

    public static List<CorruptedXFormData> getCorruptedXFormData(Form form,
                                                                 final JobsDao jobsDao,
                                                                 final TasksDao tasksDao) {
        List<CorruptedXFormData> corruptedXFormDatas = new LinkedList<>();
        // The lookup uses the form's version id, so only tasks bound to this exact version are
        // returned.
        List<TaskItemDto> corruptedTasks = tasksDao.getTaskTemplatesByFormId(form.getVersionId());

        for (TaskItemDto task : corruptedTasks) {
            // The job is looked up once per task. Tasks from the same job repeat that lookup.
            JobItemDto job = jobsDao.getJobItemDtoFromId(task.getJobId());
            corruptedXFormDatas.add(new CorruptedXFormData(job.getName(), task.getName(), form.getTitle(), form.getVersionNumber()));
        }

        return corruptedXFormDatas;
    }

    /**
     * Each record becomes one line. The form is shown as "Title (vN)", and then the form, task
     * name and job name are passed to the list-item template in that order. The list is inserted
     * into the corrupted_xform string.
     */
    public static ResponseError generateCorruptedXFormError(final Context context,
                                                            final List<CorruptedXFormData> corruptedXFormDatas) {
        StringBuilder pathsListBuilder = new StringBuilder("");
        final String corruptedXFormListItem = context.getString(R.string.corrupted_xform_list_item);

        // Example with two records: the built text is separator, separator, item1, separator,
        // item2, separator, separator. This puts a blank line before and after the list.
        pathsListBuilder.append(LINE_SEPARATOR);
        for (CorruptedXFormData corruptedXFormData : corruptedXFormDatas) {
            String form = String.format(FormsNetServiceErrorsHandler.FORM_VERSION_NAME_AND_NUMBER_TEMPLATE,
                    corruptedXFormData.getFormTitle(), corruptedXFormData.getFormVersionNumber());
            pathsListBuilder.append(LINE_SEPARATOR).append(String.format(corruptedXFormListItem,
                    form, corruptedXFormData.getTaskName(), corruptedXFormData.getJobName()));
        }
        pathsListBuilder.append(LINE_SEPARATOR).append(LINE_SEPARATOR);

        // Reads the outer template through the application-wide Taro instance, not the context
        // argument. The built list fills its %s.
        String errorMessage = String.format(Taro.getInstance().getString(R.string.corrupted_xform), pathsListBuilder.toString());
        // Always uses code 20016, whatever forms are listed.
        return ResponseError.createStaticResponseError(new org.aldevan.taro.model.errors.Error(20016, errorMessage, null));
    }

    /**
     * Immutable record of one corrupted form use: the job, the task, and the form's title and
     * version.
     */
    public static class CorruptedXFormData {
        private final String mJobName;
        private final String mTaskName;
        private final String mFormTitle;
        private final int mFormVersionNumber;

        public CorruptedXFormData(final String jobName, final String taskName,
                                  String formTitle, int formVersionNumber) {
            this.mJobName = jobName;
            this.mTaskName = taskName;
            this.mFormTitle = formTitle;
            this.mFormVersionNumber = formVersionNumber;
        }

        public String getTaskName() {
            return mTaskName;
        }

        public String getJobName() {
            return mJobName;
        }

        public String getFormTitle() {
            return mFormTitle;
        }

        public int getFormVersionNumber() {
            return mFormVersionNumber;
        }

        /**
         * Form title and version are not compared. Two records for the same job and task are equal
         * even if they name different forms.
         */
        @Override
        public boolean equals(Object o) {
            boolean equal = true;
            if (this != o) {
                if (o == null || getClass() != o.getClass()) {
                    equal = false;
                } else {
                    CorruptedXFormData that = (CorruptedXFormData) o;

                    if (mJobName != null ? !mJobName.equals(that.mJobName) : that.mJobName != null) {
                        equal = false;
                    } else if (mTaskName != null ? !mTaskName.equals(that.mTaskName) : that.mTaskName != null) {
                        equal = false;
                    }
                }
            }
            return equal;
        }

        @Override
        public int hashCode() {
            // Uses the same two fields as equals, so equal records hash the same. Null names count
            // as 0.
            int result = mJobName != null ? mJobName.hashCode() : 0;
            result = 31 * result + (mTaskName != null ? mTaskName.hashCode() : 0);
            return result;
        }
    }
}
