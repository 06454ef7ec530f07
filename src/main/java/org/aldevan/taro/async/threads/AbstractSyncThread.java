/*
 * Runs a device sync as a series of OperationCallback steps: each has an operate() that does one
 * piece of work and an interrupt() that stops the network service behind it. The default list
 * downloads job templates first, then forms, scoring, forms metadata, cascading selects, media and
 * performance data. Most later steps read from the local database what the job step just saved.
 * Failures do not stop a step: they are added to mErrors, which is registered with the result
 * bundle in the constructor. An authorization failure instead flags the bundle and calls
 * interrupt(). Upload, app-update check, geolocation wait and completed-form listing are built
 * here but left out of the default list.
 */
package org.aldevan.taro.async.threads;

import android.os.Handler;
import android.os.Message;

import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.aldevan.taro.application.Taro;
import org.aldevan.taro.async.geolocation.GeoLocationDelayer;
import org.aldevan.taro.dao.FieldInfoDao;
import org.aldevan.taro.dao.FormsDao;
import org.aldevan.taro.dao.HierarchyDao;
import org.aldevan.taro.dao.JobAndTaskActivitiesDao;
import org.aldevan.taro.dao.JobsDao;
import org.aldevan.taro.dao.MediaResourcesDao;
import org.aldevan.taro.dao.PerformanceDao;
import org.aldevan.taro.dao.TasksDao;
import org.aldevan.taro.databases.MetadataDao;
import org.aldevan.taro.dtos.JobActivityItemDto;
import org.aldevan.taro.dtos.JobItemDto;
import org.aldevan.taro.dtos.ResourceTaskItemDto;
import org.aldevan.taro.dtos.TaskActivityItemDto;
import org.aldevan.taro.dtos.TaskItemDto;
import org.aldevan.taro.exceptions.TaroException;
import org.aldevan.taro.exceptions.TaroUnexpectedException;
import org.aldevan.taro.exceptions.WebAuthorizationException;
import org.aldevan.taro.exceptions.WebOperationException;
import org.aldevan.taro.forms.dao.FormsMetadataDAO;
import org.aldevan.taro.forms.model.response.FormsMetadata;
import org.aldevan.taro.forms.model.response.FormsMetadataResponse;
import org.aldevan.taro.forms.netServices.FormsMetadataNetService;
import org.aldevan.taro.logic.AppVersion;
import org.aldevan.taro.model.DownloadResourcesResult;
import org.aldevan.taro.model.JobTemplate;
import org.aldevan.taro.model.Mapping;
import org.aldevan.taro.model.Metadata;
import org.aldevan.taro.model.ResourceModel;
import org.aldevan.taro.model.TaskTemplate;
import org.aldevan.taro.model.errors.ResponseError;
import org.aldevan.taro.model.responses.AppUpdateCheckResponse;
import org.aldevan.taro.model.responses.JobGetResponse;
import org.aldevan.taro.model.responses.PerformanceGetResponse;
import org.aldevan.taro.model.responses.Response;
import org.aldevan.taro.model.responses.ResponseInstance;
import org.aldevan.taro.netServices.CascadingSelectsNetService;
import org.aldevan.taro.netServices.FormsNetService;
import org.aldevan.taro.netServices.JobTemplatesNetService;
import org.aldevan.taro.netServices.MediaResourcesNetService;
import org.aldevan.taro.netServices.PerformanceNetService;
import org.aldevan.taro.netServices.UploadJsonNetService;
import org.aldevan.taro.netServices.appupdate.AppUpdateNetService;
import org.aldevan.taro.scoring.dao.ScoringDAO;
import org.aldevan.taro.scoring.model.ScoringGetResponse;
import org.aldevan.taro.scoring.netService.ScoringNetService;
import org.syterio.taro.commons.application.logs.TaroLoggerManager;

public abstract class AbstractSyncThread extends TaroThread {
    /**
     * The eight lists below are filled only by getDataFromResponse and handleRemovedObjectsField
     * during the job download, and are read by saveJobsData. Shown code only appends to them and
     * never clears them, so a second job download on the same instance would add to what the first
     * one left.
     */
    private List<JobItemDto> mJobItems = new ArrayList<>();
    private List<TaskItemDto> mTaskItems = new ArrayList<>();
    private List<Metadata> mMetadata = new ArrayList<>();
    private List<ResponseInstance> mInstances = new ArrayList<>();
    private List<String> mObjectsNamesToBeDeleted = new ArrayList<>();
    private List<List<HierarchyDao.HierarchyLevel>> mHierarchiesItems = new ArrayList<>();
    private List<Mapping> mMappingItems = new ArrayList<>();
    private List<ResourceModel> mResourcesMetadataList = new ArrayList<>();

    /**
     * Every failure path except an authorization failure appends a ResponseError here. The field
     * is protected so subclasses and lookForErrorByErrorCode can inspect what the run collected.
     */
    protected List<ResponseError> mErrors = new ArrayList<>();

    private final JobTemplatesNetService mJobTemplatesNetService;
    private final PerformanceNetService mPerformanceNetService;
    private final UploadJsonNetService mUploadJsonNetService;
    private final MediaResourcesNetService mMediaResourcesNetService;
    private final FormsNetService mFormsNetService;
    private final CascadingSelectsNetService mCascadingSelectsNetService;
    protected final AppUpdateNetService mAppUpdateNetService;
    private final ScoringNetService mScoringNetService;
    private final FormsMetadataNetService mFormsMetadataNetService;

    public AbstractSyncThread(final Thread.UncaughtExceptionHandler exceptionHandler, final Handler handler) {
        super(exceptionHandler, handler);

        // Registers mErrors with the result bundle at construction, before any operation can add
        // to it.
        mProcessResultBundle.putSyncErrors(mErrors);

        // Each service is created once per thread and held in a final field, so an operation's
        // interrupt() reaches the same service instance its operate() is using.
        mJobTemplatesNetService = new JobTemplatesNetService();
        mPerformanceNetService = new PerformanceNetService();
        mUploadJsonNetService = new UploadJsonNetService();
        mMediaResourcesNetService = new MediaResourcesNetService();
        mFormsNetService = new FormsNetService();
        mCascadingSelectsNetService = new CascadingSelectsNetService();
        mAppUpdateNetService = new AppUpdateNetService();
        mScoringNetService = new ScoringNetService();
        mFormsMetadataNetService = new FormsMetadataNetService();
    }

    /**
     * The order matters: job templates come first because the forms, media and scoring steps read
     * the task and job templates that the job step saves. Forms metadata also precedes cascading
     * selects, whose ids come from FormsMetadataDAO.
     */
    protected Collection<OperationCallback> buildOperationList() {
        ArrayList<OperationCallback> operations = new ArrayList<>();

        operations.add(buildDownloadJobsDataOperation());
        operations.add(buildDownloadFormsOperation());
        operations.add(buildScoringDownloadOperation());
        operations.add(buildDownloadFormsMetadataOperation());
        operations.add(buildDownloadCascadingSelectsOperation());
        operations.add(buildDownloadMediaOperation());
        operations.add(buildDownloadPerformanceOperation());

        return operations;
    }

    protected OperationCallback buildDownloadMediaOperation() {
        // Like every operation built here, operate() returns true even when its download fails.
        // Problems show up only in mErrors or in the authentication flag set by
        // handleAuthenticationFailure.
        return new OperationCallback() {
            @Override
            public boolean operate() {
                sendMessage(107);

                mLogger.logAction(mTag, "Downloading media resources files");
                // Downloads resources for the published resource task templates that the job step
                // has just stored.
                downloadMediaResources();

                return true;
            }

            @Override
            public void interrupt() {
                mLogger.logAction(mTag, "Interrupting downloading media resources operation");
                // Stops the same MediaResourcesNetService instance that downloadMediaResources is
                // driving.
                mMediaResourcesNetService.stopRunning();
            }
        };
    }

    protected OperationCallback buildDownloadFormsOperation() {
        return new OperationCallback() {
            @Override
            public boolean operate() {
                sendMessage(106);

                mLogger.logAction(mTag, "Downloading form files");
                downloadFormFiles();

                return true;
            }

            @Override
            public void interrupt() {
                mLogger.logAction(mTag, "Interrupting downloading form operation");
                // Halts the shared FormsNetService, which may be partway through
                // downloadFormFiles.
                mFormsNetService.stopRunning();
            }
        };
    }

    protected OperationCallback buildDownloadCascadingSelectsOperation() {
        return new OperationCallback() {
            @Override
            public boolean operate() {
                sendMessage(113);

                mLogger.logAction(mTag, "Downloading cascading select files");
                downloadCascadingSelectFiles();

                return true;
            }

            @Override
            public void interrupt() {
                mLogger.logAction(mTag, "Interrupting downloading cascading select operation");
                // Stops the cascading-select service used by downloadCascadingSelectFiles.
                mCascadingSelectsNetService.stopRunning();
            }
        };
    }

    protected OperationCallback buildWaitForGeoLocationOperation() {
        // Reuses GeoLocationDelayer for the waiting and its interrupt behaviour, adding only a
        // progress message before the wait starts.
        return new GeoLocationDelayer(mTag) {
            @Override
            public boolean operate() {
                // The call is qualified so that it resolves to this thread's sendMessage rather
                // than to any member of the same name that GeoLocationDelayer might declare.
                AbstractSyncThread.this.sendMessage(102);

                return super.operate();
            }
        };
    }

    protected OperationCallback buildDownloadPerformanceOperation() {
        return new OperationCallback() {
            @Override
            public boolean operate() {
                sendMessage(108);
                mLogger.logAction(mTag, "Started downloading Performance data operation");
                // The response is null when the download threw, and savePerformanceData then saves
                // nothing.
                PerformanceGetResponse performanceGetResponse = downloadPerformanceData();
                mLogger.logAction(mTag, "Finished downloading Performance data operation. Saving data to database.");
                savePerformanceData(performanceGetResponse);
                mLogger.logAction(mTag, "Performance data saved into database.");
                return true;
            }

            @Override
            public void interrupt() {
                // This step cancels only the connection attempt in progress on the shared
                // performance service.
                mPerformanceNetService.stopCurrentConnectionAttempt();
            }
        };
    }

    protected OperationCallback buildDownloadJobsDataOperation() {
        return new OperationCallback() {
            @Override
            public boolean operate() {
                sendMessage(105);
                mLogger.logAction(mTag, "Started downloading job templates.");
                downloadJobsData();
                mLogger.logAction(mTag, "Finished downloading job templates. Saving data to database.");
                // Saving runs whether or not the download succeeded; after a failed first download
                // the lists are still empty, so only empty lists are passed to the DAOs.
                saveJobsData();
                mLogger.logAction(mTag, "Job templates data saved into database.");
                return true;
            }

            @Override
            public void interrupt() {
                mJobTemplatesNetService.stopCurrentConnectionAttempt();
            }
        };
    }

    protected OperationCallback buildUploadOperation() {
        return new OperationCallback() {
            @Override
            public boolean operate() {
                mLogger.logAction(mTag, "Uploading jobs operation.");
                // No progress code is sent here because uploadData sends its own codes before each
                // of its two phases.
                uploadData();

                return true;
            }

            @Override
            public void interrupt() {
                mLogger.logAction(mTag, "Interrupting uploading jobs operation");
                mUploadJsonNetService.stopRunning();
            }
        };
    }

    protected OperationCallback buildAppUpdateCheckOperation() {
        return new OperationCallback() {
            @Override
            public boolean operate() {
                sendMessage(101);

                // This may end the whole run: an error, or any available update, leads to
                // interrupt().
                performAppUpdateCheck();

                return true;
            }

            @Override
            public void interrupt() {
                mAppUpdateNetService.stopCurrentConnectionAttempt();
            }
        };
    }


    protected OperationCallback buildScoringDownloadOperation() {
        return new OperationCallback() {
            @Override
            public boolean operate() {
                // interrupt() below is empty, so this step gives a caller nothing to stop once
                // downloadScoring has begun.
                sendMessage(111);
                mLogger.logAction(mTag, "Started downloading scoring.");
                downloadScoring();
                mLogger.logAction(mTag, "Finished downloading scoring.");
                return true;
            }

            @Override
            public void interrupt() {
                //nothing yet
            }
        };
    }

    protected OperationCallback buildDownloadFormsMetadataOperation() {
        return new OperationCallback() {
            @Override
            public boolean operate() {
                // Like scoring, this step has no interrupt action, so the forms-metadata request
                // cannot be cancelled through it.
                sendMessage(112);
                mLogger.logAction(mTag, "Started downloading forms metadata.");
                downloadFormsMetadata();
                mLogger.logAction(mTag, "Finished downloading forms metadata.");
                return true;
            }

            @Override
            public void interrupt() {
                //nothing yet
            }
        };
    }

    protected OperationCallback buildListCompletedFormsOperation() {
        return new OperationCallback() {
            @Override
            public boolean operate() {
                // Reads only the local database and makes no network call, so its interrupt() just
                // logs.
                TaroLoggerManager.getLogger().info(mTag, "List of present completed forms: {}", getListOfPresentCompletedForms());
                return true;
            }

            @Override
            public void interrupt() {
                mLogger.logAction(mTag, "Interrupting listing of present completed forms");
            }
        };
    }

    private void performAppUpdateCheck() {
        try {
            // A response with errors and a thrown WebOperationException are handled the same way:
            // the error is recorded and the run is interrupted. An authorization failure only sets
            // the flag and interrupts, without adding an error.
            Response<AppUpdateCheckResponse> response = mAppUpdateNetService.checkForUpdate();

            if (response.hasErrors()) {
                mErrors.add(response.getResponseError());
                interrupt();
            } else if (response.get().isApplicationAvailable()) {
                handleAppUpdateRequiredBeforeSync(response.get());
            }
        } catch (WebOperationException e) {
            mErrors.add(new TaroUnexpectedException(e).getResponseError());
            interrupt();
        } catch (WebAuthorizationException e) {
            handleAuthenticationFailure();
        }
    }

    /**
     * Compares the installed version name with the version taken from the download URL and flags
     * an update or a downgrade. It then interrupts in every case, including when the two versions
     * are equal.
     */
    protected synchronized void handleAppUpdateRequiredBeforeSync(AppUpdateCheckResponse appUpdateCheckResponse) {
        String currentAppVersion = Taro.getInstance().getAppVersionName();
        String expectedAppVersion = appUpdateCheckResponse.getDownloadUrl();
        expectedAppVersion = AppVersion.getAppVersionNameFromURL(expectedAppVersion);
        AppVersion currentVersion = new AppVersion(currentAppVersion);
        AppVersion expectedVersion = new AppVersion(expectedAppVersion);
        // Only a compareTo result of exactly -1 or 1 selects a branch. Any other value, including
        // 0 for equal versions, sets no flag, leaving just the interrupt below.
        if (currentVersion.compareTo(expectedVersion) == -1) {
            // Current version is lower than expected
            mProcessResultBundle.setAppUpdateAvailable();
            mProcessResultBundle.setAppUpdateDownloadUrl(appUpdateCheckResponse.getDownloadUrl());
        } else if (currentVersion.compareTo(expectedVersion) == 1) {
            // Current version is higher than expected (Downgrade required)
            mProcessResultBundle.setAppDowngradeRequired();
            mProcessResultBundle.setAppUpdateDownloadUrl(appUpdateCheckResponse.getDownloadUrl());
        }
        interrupt();
    }

    /**
     * Returns null on any caught failure, so callers must handle a null response.
     */
    private PerformanceGetResponse downloadPerformanceData() {
        PerformanceGetResponse performanceGetResponse = null;
        try {
            performanceGetResponse = mPerformanceNetService.downloadPerformanceItems();
        } catch (WebOperationException e) {
            mErrors.add(new TaroUnexpectedException(e).getResponseError());
        } catch (TaroUnexpectedException e) {
            mErrors.add(e.getResponseError());
        } catch (WebAuthorizationException e) {
            handleAuthenticationFailure();
        }
        return performanceGetResponse;
    }

    private void savePerformanceData(final PerformanceGetResponse performanceGetResponse) {
        PerformanceDao performanceDao = new PerformanceDao();
        // Targets and indicators are each saved only when present, so a response carrying just one
        // of them still stores that one.
        if (performanceGetResponse != null) {
            if (performanceGetResponse.getTargets() != null) {
                performanceDao.saveTargets(performanceGetResponse.getTargets());
            }
            if (performanceGetResponse.getIndicators() != null) {
                performanceDao.saveIndicators(performanceGetResponse.getIndicators());
            }
        }
    }

    private void downloadJobsData() {
       try {
           Response<JobGetResponse> response = mJobTemplatesNetService.download();
           // The form-id check runs only after a successful parse, and it changes the DTOs already
           // in mTaskItems, so saveJobsData later stores the corrected values.
           if (!response.hasErrors()) {
               getDataFromResponse(response.get());
               validateFormsForCollectTask(mTaskItems);
           } else {
               mErrors.add(response.getResponseError());
           }
       } catch (WebOperationException e) {
           mErrors.add(new TaroUnexpectedException(e).getResponseError());
       } catch (WebAuthorizationException e) {
           handleAuthenticationFailure();
       } catch (TaroUnexpectedException e) {
           mErrors.add(e.getResponseError());
       }
    }

    private void saveJobsData() {
        // The metadata DAO takes mMetadata at construction. It first updates table definitions
        // from the instances, then drops tables for removed objects, and only after that are the
        // template rows below written.
        MetadataDao metadataDao = new MetadataDao(Taro.getInstance(), mMetadata);
        metadataDao.updateDatabaseDefinition(mInstances);
        metadataDao.deleteObjectsTables(mObjectsNamesToBeDeleted);

        TasksDao tasksDao = new TasksDao();
        JobsDao jobsDao = new JobsDao();
        HierarchyDao hierarchyDao = new HierarchyDao();
        FieldInfoDao fieldInfoDao = new FieldInfoDao();
        MediaResourcesDao mediaResourcesDao = new MediaResourcesDao();

        // Jobs are saved before tasks, resources, hierarchies and mappings, and field info from
        // mMetadata is saved last.
        jobsDao.saveJobTemplatesList(mJobItems);
        tasksDao.saveTaskTemplatesList(mTaskItems);
        mediaResourcesDao.saveResourcesMetadata(mResourcesMetadataList);
        hierarchyDao.saveHierarchiesForJob(mHierarchiesItems);
        tasksDao.saveMappings(mMappingItems);
        fieldInfoDao.bulkSaveFieldsInfo(mMetadata);
    }

    protected void uploadData() {
        try {
            // Forms are uploaded before jobs. Each phase is preceded by its own progress code, 103
            // and then 104.
            sendMessage(103);
            mUploadJsonNetService.uploadForms();

            sendMessage(104);
            Response uploadResponse = mUploadJsonNetService.uploadJobs();

            // Only the jobs upload returns a response that is checked. The forms upload reports
            // its problems only through the service's collected upload errors.
            if (uploadResponse != null && uploadResponse.hasErrors()) {
                mErrors.add(uploadResponse.getResponseError());
            }
        } catch (WebOperationException e) {
            mErrors.add(new TaroUnexpectedException(e).getResponseError());
        } catch (WebAuthorizationException e) {
            handleAuthenticationFailure();
        } catch (TaroUnexpectedException e) {
            mErrors.add(e.getResponseError());
        } catch (TaroException e) {
            mErrors.add(new TaroUnexpectedException(e).getResponseError());
        } catch (IOException e) {
            mErrors.add(new TaroUnexpectedException(e).getResponseError());
        } finally {
            // The finally block always merges the service's own upload errors into mErrors, even
            // when an exception cut the upload short.
            mErrors.addAll(mUploadJsonNetService.getUploadErrors());
        }
    }

    protected void downloadMediaResources() {
        // The template list comes from the local database, so the media this step fetches reflects
        // what the job step saved earlier in the same run.
        List<ResourceTaskItemDto> publishedMediaResourceTaskTemplates = (new TasksDao()).getAllPublishedResourceTaskTemplates();

        try {
            // Only an authorization failure is caught here; any other error from this call is left
            // to the service or to the caller.
            mMediaResourcesNetService.downloadMediaResources(publishedMediaResourceTaskTemplates);
        } catch (WebAuthorizationException e) {
            handleAuthenticationFailure();
        }
    }

    protected void downloadFormFiles() {
        try {
            // Retrieve and download the form files
            FormsDao formsDao = new FormsDao();

            // Get the task templates for the job templates
            List<TaskItemDto> tasks = new ArrayList<>();
            // Collects the task templates of every published job template, then keeps only the
            // forms referenced by collect-data tasks among them.
            tasks.addAll(new TasksDao().getTaskTemplatesForJobs(new JobsDao().getPublishedJobTemplatesList()));

            // Download the forms of the collect data tasks
            DownloadResourcesResult downloadFormsResult = mFormsNetService.downloadForms(formsDao.getFormsFromCollectDataTasks(tasks));
            // A null result is treated as success, and each error in the result's list is added
            // individually.
            if (downloadFormsResult != null && downloadFormsResult.hasErrors()) {
                mErrors.addAll(downloadFormsResult.getResponseErrorList());
            }
        } catch (WebAuthorizationException e) {
            handleAuthenticationFailure();
        } catch (TaroUnexpectedException ex) {
            mErrors.add(ex.getResponseError());
        }
    }

    protected void downloadCascadingSelectFiles() {
        try {
            FormsMetadataDAO formsMetadataDAO = new FormsMetadataDAO();
            // The ids are those that FormsMetadataDAO marks for download, so this step depends on
            // forms metadata having been saved first.
            java.util.Set<String> ids = formsMetadataDAO.getCascadingSelectIdsForDownload();
            DownloadResourcesResult downloadCascadingSelectsResult = mCascadingSelectsNetService.downloadCascadingSelects(ids);
            if (downloadCascadingSelectsResult != null && downloadCascadingSelectsResult.hasErrors()) {
                mErrors.addAll(downloadCascadingSelectsResult.getResponseErrorList());
            }
        } catch (WebAuthorizationException e) {
            handleAuthenticationFailure();
        }
    }

    private void downloadScoring() {
        try {
            // Asks only for form versions not yet recorded by ScoringDAO. For example, local forms
            // A, B and C with B already recorded give a request for A and C.
            List<String> formsIDs = getFormsVersionsIdsListForScoring();
            if(!formsIDs.isEmpty()) {
                mLogger.logAction(mTag, "There are forms that have not been checked if have Scoring Groups.");
                ScoringGetResponse scoringGetResponse = mScoringNetService.downloadScoring(formsIDs);
                ScoringDAO scoringDAO = new ScoringDAO();
                scoringDAO.saveScoringGroup(scoringGetResponse);
                // Records the versions sent in this request so that the next sync leaves them out
                // of the request.
                scoringDAO.saveFormsVersionsUsedForRequest(formsIDs, scoringGetResponse);
            } else {
                mLogger.logAction(mTag, "No forms to be checked if have Scoring Groups.");
            }
        } catch (WebOperationException e) {
            mErrors.add(new TaroUnexpectedException(e).getResponseError());
        } catch (WebAuthorizationException e) {
            handleAuthenticationFailure();
        } catch (TaroUnexpectedException e) {
            mErrors.add(e.getResponseError());
        }
    }

    private void downloadFormsMetadata() {
        try {
            // Uses the same subtraction as scoring, but against the versions FormsMetadataDAO has
            // already recorded.
            List<String> formsVersionsIds = getFormsVersionsIdsListForFormsMetadata();
            if(!formsVersionsIds.isEmpty()) {
                mLogger.logAction(mTag, "There are forms that have not been checked if have metadata.");
                Response<FormsMetadataResponse> response = mFormsMetadataNetService.downloadFormsMetadata(formsVersionsIds);
                // Versions are recorded as used only when a non-null body is saved. After an error
                // response or an empty body, the same versions are requested again on the next
                // sync.
                if(response.hasErrors()) {
                    mErrors.add(response.getResponseError());
                } else if(response.get() != null) {
                    FormsMetadata formsMetadata = response.get().getFormsMetadata();
                    FormsMetadataDAO formsMetadataDAO = new FormsMetadataDAO();
                    formsMetadataDAO.saveFormsMetadata(formsMetadata);
                    formsMetadataDAO.saveFormVersionsUsedInRequest(formsVersionsIds);
                }
            } else {
                mLogger.logAction(mTag, "No forms to be checked if have metadata.");
            }
        } catch (WebAuthorizationException e) {
            handleAuthenticationFailure();
        } catch (WebOperationException e) {
            mErrors.add(new TaroUnexpectedException(e).getResponseError());
        } catch (TaroUnexpectedException e) {
            mErrors.add(e.getResponseError());
        }
    }

    private void getDataFromResponse(JobGetResponse jobGetResponse) {
        // A null response adds nothing, and removed objects are then not handled either.
        if (jobGetResponse != null) {
            for (Metadata data : jobGetResponse.getMetadata()) {
                mMetadata.add(data);
            }

            for (ResponseInstance instance : jobGetResponse.getInstances()) {
                mInstances.add(instance);
            }

            for (JobTemplate jobTemplate : jobGetResponse.getJobTemplates()) {
                mJobItems.add(jobTemplate.toDto());

                // Extract tasks, resources and mappings
                for (TaskTemplate taskTemplate : jobTemplate.getTaskTemplates()) {
                    // Each task DTO is tied to its parent job template id. Resource tasks also
                    // produce a ResourceModel keyed by their task template id for the media
                    // metadata save.
                    TaskItemDto taskItem = taskTemplate.toDto(jobTemplate.getJobTemplateId());
                    mTaskItems.add(taskItem);
                    if(taskItem.isResourceTask()) {
                        ResourceModel resourceModel = new ResourceModel(taskTemplate.getResourceId(), taskTemplate.getResourceTitle(), taskTemplate.getResourceVersion(), taskTemplate.getTaskTemplateId());
                        mResourcesMetadataList.add(resourceModel);
                    }

                    for (Mapping mapping : taskTemplate.getMappings()) {
                        // Mappings are stamped with the id of the task template they came from
                        // before being collected for saveMappings.
                        mapping.setTaskId(taskTemplate.getTaskTemplateId());
                        mMappingItems.add(mapping);
                    }
                }

                // Flattens each job's hierarchy into rows tagged with that job's id and adds them
                // to the shared hierarchy list.
                mHierarchiesItems.addAll(HierarchyDao.convertIntoHierarchyLevelMatrix(jobTemplate.getJobTemplateId(), jobTemplate.getHierarchy()));
            }

            handleRemovedObjectsField(jobGetResponse);
        }
    }

    private void handleRemovedObjectsField(JobGetResponse jobGetResponse) {
        // A null or empty removed-objects list leaves the deletion list unchanged.
        if (jobGetResponse.getRemovedObjects() != null && !jobGetResponse.getRemovedObjects().isEmpty()) {
            mObjectsNamesToBeDeleted.addAll(jobGetResponse.getRemovedObjects());
        }
    }

    /**
     * If a COLLECT_DATA task does not include an associated form id, record an error
     * for its job and give the task a blank form id.
     */
    private void validateFormsForCollectTask(List<TaskItemDto> taskItems) {
        // Errors are gathered first so that all offending tasks end up in a single ResponseError
        // rather than one per task.
        List<org.aldevan.taro.model.errors.Error> errors = new ArrayList<>();

        //Validate that for a COLLECT_DATA Task there is a formId
        for (TaskItemDto taskItem : taskItems) {
            // Only a null form id is caught; an empty or blank id passes. A job with two such
            // tasks gets two entries carrying the same job id.
            if( taskItem.isCollectTask() && taskItem.getFormId() == null) {
                errors.add(org.aldevan.taro.model.errors.Error.createNullFormIdError(taskItem.getJobId()));

                // Replace the missing form id with a blank placeholder
                taskItem.setFormId(" ");
            }
        }

        if(!errors.isEmpty()) {
            mErrors.add(new ResponseError(errors));
        }
    }

    /**
     * Sends a Message whose only set field is the what code 5, through the Message overload of
     * sendMessage rather than the int overload the operations use.
     */
    protected void sendDisableCancelProcessMessage() {
        Message msg = new Message();
        msg.what = 5;

        sendMessage(msg);
    }

    /**
     * Used by every network step in this class for authorization failures. It flags the bundle and
     * interrupts without adding anything to mErrors.
     */
    protected void handleAuthenticationFailure() {
        mProcessResultBundle.setAuthenticationError();
        interrupt();
    }

    /**
     * Returns the first ResponseError in mErrors that holds any Error with the given code, or null
     * if none does. errorCode must be non-null whenever mErrors holds an error with entries, since
     * equals is called on it.
     */
    protected ResponseError lookForErrorByErrorCode(final String errorCode) {
        return Iterables.tryFind(mErrors, new Predicate<ResponseError>() {
            @Override
            public boolean apply(ResponseError input) {
                return Iterables.any(input.getErrors(), new Predicate<org.aldevan.taro.model.errors.Error>() {
                    @Override
                    public boolean apply(org.aldevan.taro.model.errors.Error input) {
                        return errorCode.equals(input.getErrorCode());
                    }
                });
            }
        }).orNull();
    }

    private List<String> getFormsVersionsIdsListForScoring() {
        List<String> formsIDs = new ArrayList<>();
        formsIDs.addAll(new FormsDao().getFormIDList());
        // removeAll drops every occurrence of each recorded version, so duplicate ids in the forms
        // list are all removed together.
        formsIDs.removeAll(new ScoringDAO().getFormsVersions());
        return formsIDs;
    }

    private List<String> getFormsVersionsIdsListForFormsMetadata() {
        List<String> formsIDs = new ArrayList<>();
        formsIDs.addAll(new FormsDao().getFormIDList());
        formsIDs.removeAll(new FormsMetadataDAO().getFormsVersionsIds());
        return formsIDs;
    }

    /**
     * Builds one log fragment per collect-data task activity ready for submission across completed
     * jobs, taken oldest end date first. It returns an empty string when no such activities exist.
     */
    private String getListOfPresentCompletedForms() {
        JobAndTaskActivitiesDao jobAndTaskActivitiesDao = new JobAndTaskActivitiesDao();
        TasksDao tasksDao = new TasksDao();
        List<JobActivityItemDto> completedJobs = jobAndTaskActivitiesDao.getAllCompletedJobsOrderedByEndDateAsc();
        StringBuilder stringBuilder = new StringBuilder();
        List<TaskActivityItemDto> taskActivityItemDtoList;
        String taskTemplateId;
        String taskName;
        for (JobActivityItemDto jobActivityItemDto : completedJobs) {
            taskActivityItemDtoList = jobAndTaskActivitiesDao.getCollectDataTaskActivitiesForSubmission(jobActivityItemDto);
            for (TaskActivityItemDto taskActivityItemDto : taskActivityItemDtoList) {
                // Three lookups per activity resolve its task template id, that template's task
                // name, and the form version stored for the job and template pair.
                taskTemplateId = jobAndTaskActivitiesDao.getTaskTemplateIdByTaskActivityId(taskActivityItemDto.getId());
                taskName = tasksDao.getTaskNameForTaskId(taskTemplateId);
                int formVersion = jobAndTaskActivitiesDao.getFormInfo(jobActivityItemDto.getId(), taskTemplateId).getFormVersion();
                // Each entry looks like name: 'Survey', id: '7', version: '3', of job named:
                // 'Visit', job_id: '2' and ends with a semicolon and a space, so the entries join
                // into one line.
                stringBuilder.append("name: '").append(taskName).append("', id: '").append(taskActivityItemDto.getId())
                        .append("', version: '").append(formVersion).append("', of job named: '")
                        .append(jobActivityItemDto.getVisibleName()).append("', job_id: '")
                        .append(jobActivityItemDto.getId()).append("'; ");
            }
        }
        return stringBuilder.toString();
    }

}
