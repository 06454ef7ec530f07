/*
 * Loads performance targets and indicators on two background threads started by the constructor
 * and hands them to fragments on demand. The constructor first reads published job template ids
 * synchronously, because the target thread filters against them. Asking for a fragment joins the
 * matching loader thread if it is still running, builds the fragment from the loaded list or an
 * empty one, and records which tab is active. The list fields are written by the loader threads
 * and read by the caller only after that join.
 */
package org.aldevan.taro.logic;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.aldevan.taro.activities.fragments.IndicatorPerformanceFragment;
import org.aldevan.taro.activities.fragments.PerformanceFragment;
import org.aldevan.taro.activities.fragments.TargetPerformanceFragment;
import org.aldevan.taro.dao.JobsDao;
import org.aldevan.taro.dao.PerformanceDao;
import org.aldevan.taro.dtos.performance.IndicatorDto;
import org.aldevan.taro.dtos.performance.TargetDto;
import org.syterio.taro.commons.application.logs.TaroLoggerManager;

public class PerformanceLogic {
    private static final String TAG = PerformanceLogic.class.getSimpleName();

    /**
     * Null until the loader thread assigns it; join makes the assignment visible to the thread
     * that waited.
     */
    private List<IndicatorDto> mIndicatorDtoList;
    private List<TargetDto> mTargetDtoList;
    private List<String> mJobTemplateIdList;

    private Thread mTargetLoaderThread;
    private Thread mIndicatorLoaderThread;

    private PerformanceDao mPerformanceDao = new PerformanceDao();

    private PerformanceType mActiveTab;

    public PerformanceLogic() {
        JobsDao jobsDao = new JobsDao();
        // Must be set before the target thread starts, since removeUnnecessaryTargets reads it
        // from that thread.
        mJobTemplateIdList = jobsDao.getPublishedJobTemplatesIdList();

        mTargetLoaderThread = new Thread(new TargetLoaderRunnable());
        mTargetLoaderThread.start();

        mIndicatorLoaderThread = new Thread(new IndicatorLoaderRunnable());
        mIndicatorLoaderThread.start();

        this.mActiveTab = PerformanceType.TARGET;
    }

    private final class IndicatorLoaderRunnable implements Runnable {
        @Override
        public void run() {
            mIndicatorDtoList = mPerformanceDao.loadIndicatorList();
        }
    }

    private final class TargetLoaderRunnable implements Runnable {
        @Override
        public void run() {
            mTargetDtoList = mPerformanceDao.loadTargetList();
            removeUnnecessaryTargets();
        }
    }

    /**
     * Keeps targets with no template id or a published one and removes the rest in place; needs
     * mTargetDtoList already loaded and a list whose iterator supports remove.
     */
    public void removeUnnecessaryTargets() {
        Iterator<TargetDto> iterator = mTargetDtoList.iterator();
        while (iterator.hasNext()) {
            TargetDto targetDto = iterator.next();
            if (targetDto.getJobTemplateId() != null && !mJobTemplateIdList.contains(targetDto.getJobTemplateId())) {
                iterator.remove();
            }
        }
    }

    public enum PerformanceType {
        TARGET, INDICATOR
    }

    public PerformanceFragment getPerformanceFragment(PerformanceType performanceType) {
        PerformanceFragment performanceFragment;
        // A null type throws NullPointerException at the switch; the default branch is reached
        // only if a new constant is added without a case.
        switch (performanceType) {
            case TARGET:
                performanceFragment = getTargetFragment();
                this.mActiveTab = PerformanceType.TARGET;
                break;
            case INDICATOR:
                performanceFragment = getIndicatorFragment();
                this.mActiveTab = PerformanceType.INDICATOR;
                break;
            default:
                throw new IllegalStateException();
        }
        return performanceFragment;
    }

    /**
     * Always selects the target tab, resetting mActiveTab to TARGET.
     */
    public PerformanceFragment getPerformanceFragment() {
        return getPerformanceFragment(PerformanceType.TARGET);
    }

    public PerformanceType getActiveTab() {
        return mActiveTab;
    }

    public void setActiveTab(PerformanceType activeTab) {
        this.mActiveTab = activeTab;
    }

    private TargetPerformanceFragment getTargetFragment() {
        // Blocks the caller until loading ends; if interrupted it logs and continues, and a
        // still-null list is replaced by an empty one below.
        if (mTargetLoaderThread.isAlive()) {
            TaroLoggerManager.getLogger().logAction(TAG, "Loading target list in progress. Waiting for thread completion");
            try {
                mTargetLoaderThread.join();
            } catch (InterruptedException e) {
                TaroLoggerManager.getLogger().logException(TAG, e);
            }
        }
        // Passes the loaded list itself, already filtered by removeUnnecessaryTargets.
        return TargetPerformanceFragment.newInstance(mTargetDtoList == null ? new ArrayList<TargetDto>() : mTargetDtoList);
    }

    private IndicatorPerformanceFragment getIndicatorFragment() {
        // Same wait as for targets, with no filtering step on the indicator list.
        if (mIndicatorLoaderThread.isAlive()) {
            TaroLoggerManager.getLogger().logAction(TAG, "Loading indicator list in progress. Waiting for thread completion");
            try {
                mIndicatorLoaderThread.join();
            } catch (InterruptedException e) {
                TaroLoggerManager.getLogger().logException(TAG, e);
            }
        }
        return IndicatorPerformanceFragment.newInstance(mIndicatorDtoList == null ? new ArrayList<IndicatorDto>() : mIndicatorDtoList);
    }
}
