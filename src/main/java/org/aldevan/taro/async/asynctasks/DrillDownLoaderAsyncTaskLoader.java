package org.aldevan.taro.async.asynctasks;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import java.util.List;

import org.aldevan.taro.R;
import org.aldevan.taro.dao.RecordsDao;
import org.aldevan.taro.dtos.HierarchyItemDto;
import org.aldevan.taro.dtos.Record;
import org.aldevan.taro.utilities.CollectionUtils;
import org.aldevan.taro.utilities.RecordsFilter;
import org.syterio.taro.commons.application.logs.Logger;
import org.syterio.taro.commons.application.logs.TaroLoggerManager;

/**
 * Loads active records' data of particular hierarchy item.
 * 
 * 
 */
public class DrillDownLoaderAsyncTaskLoader extends AsyncTaskLoader<List<Record>> 
{
	/** Tag used for logs. */
	private final static String TAG = DrillDownLoaderAsyncTaskLoader.class.getSimpleName();
	/**
	 * Holds (caches) loaded data.
	 */
	private List<Record> mLoadedRecords;
	/**
	 * Taro logger.
	 */
	private  Logger mLogger;
	/**
	 * DAO object used to retrieve data from local database.
	 */
	private RecordsDao mRecordsDao;
	/**
	 * Parent hierarchy item.
	 */
	private HierarchyItemDto mHierarchyItem;
	/**
	 * Selected record.
	 */
	private Record mSelectedRecord;
	/**
	 * Whether currently loaded data contains last hierarchy level data (final hierarchy data).
	 */
	private boolean mLastHierarchyLevel;
	
	/**
	 * Initializes data required for loading operation. 
	 * @param context Context.
	 * @param hierarchyItem Hierarchy item which active records that will be loaded.
	 * @param selectedRecord Selected record.
	 * @param isLastHierarchyLevel Whether currently loaded data contains last hierarchy level data
	 * 					(final hierarchy data).
	 */
	public DrillDownLoaderAsyncTaskLoader(Context context, HierarchyItemDto hierarchyItem, 
			Record selectedRecord, boolean isLastHierarchyLevel)
	{
		// Uses a fresh RecordsDao; the other constructor lets tests inject one.
		this(context, new RecordsDao(), hierarchyItem, selectedRecord, isLastHierarchyLevel);
	}

	/**
	 * Initializes data required for loading operation. 
	 * @param context Context.
	 * @param recordsDao Data access object.
	 * @param hierarchyItem Hierarchy item which active records that will be loaded.
	 * @param selectedRecord Selected record.
	 * @param isLastHierarchyLevel Whether currently loaded data contains last hierarchy level data
	 * 					(final hierarchy data).
	 */
	public DrillDownLoaderAsyncTaskLoader(Context context, RecordsDao recordsDao, 
										  HierarchyItemDto hierarchyItem, Record selectedRecord, 
										  boolean isLastHierarchyLevel)
	{
		super(context);
		mLogger = TaroLoggerManager.getLogger();
		mRecordsDao = recordsDao;
		mHierarchyItem = hierarchyItem;
		mSelectedRecord = selectedRecord;
		mLastHierarchyLevel = isLastHierarchyLevel;
	}

	/** {@inheritDoc} */
	@Override
	protected void onStartLoading() 
	{
		super.onStartLoading();
		// A cached result is redelivered without touching the database; the query runs only when
		// nothing is cached yet.
		if (mLoadedRecords != null) 
			deliverResult(mLoadedRecords);
		else
			forceLoad();
	}
	
	/** {@inheritDoc} */
	@Override
	public void deliverResult(List<Record> data) 
	{
		// Caches every delivered result so a restart of loading reuses it instead of querying
		// again.
		mLoadedRecords = data;
		super.deliverResult(data);
	}

	/** {@inheritDoc} */
	@Override
	public List<Record> loadInBackground() 
	{
		mLogger.info(TAG, "Loading " + mHierarchyItem.getObjectName() + " hierarchy level records.");
		// Records come back unfiltered; the steps after this narrow and order them.
		List<Record> retrievedRecordTaroListViewItems = retrieveFromDatabase(mHierarchyItem, mSelectedRecord, mLastHierarchyLevel);
		mLogger.info(TAG, "Loading finished.");
		
		mLogger.info(TAG, "Filtering started.");
		// Filtering must come before sorting so only kept records are sorted; the list may be
		// replaced by a new one.
		retrievedRecordTaroListViewItems = RecordsFilter.filterRecords(retrievedRecordTaroListViewItems, mHierarchyItem.getRecordFilters());
		mLogger.info(TAG, "Filtering finished.");
		
		mLogger.info(TAG, "Sorting started.");
		// Sorts in place by name; the no_value string stands in for records without a name when
		// ordering.
		CollectionUtils.sortTaroListViewItemDtoByName(retrievedRecordTaroListViewItems, getContext().getString(R.string.no_value));
		mLogger.info(TAG, "Sorting finished.");
		
		return retrievedRecordTaroListViewItems;
	}

	/** {@inheritDoc} */
	@Override
	protected void onStopLoading() 
	{
		// Cancels any in-flight load when loading stops; cached data stays in place for the next
		// start.
		super.onStopLoading();
		// Cancel loading operation.
		cancelLoad();
	}
	
	/**
	 * Loads data from database.
	 * @param hierarchyItem Current hierarchy item.
	 * @param selectedRecord Selected record.
	 * @param isLastHierarchyLevel Whether currently loaded data contains last hierarchy level data
	 * 					(final hierarchy data).
	 * @return List of retrieved data.
	 */
	private synchronized List<Record> retrieveFromDatabase(HierarchyItemDto hierarchyItem, 
														   Record selectedRecord, boolean isLastHierarchyLevel)
	{
		// Synchronized on the loader so two background loads never query the DAO at the same time.
		return mRecordsDao.getRecords(hierarchyItem, selectedRecord, isLastHierarchyLevel);
	}
}
