/*
 * Stores the most recent sync's ProcessResultBundle as an encoded string in the app's shared
 * preferences and decodes it back on request. Saving also updates the application's success or
 * failure flag and sync timestamps, records analytics, then flushes the sync error codes to the
 * analytics sink. The status update sits in a finally block, so it runs even when encoding or
 * storing the result fails.
 */
package org.aldevan.taro.dao;

import android.content.SharedPreferences;

import java.io.IOException;

import org.aldevan.taro.application.Taro;
import org.aldevan.taro.application.analytics.AnalyticsSupervisor;
import org.aldevan.taro.application.analytics.sinks.EventAnalyticsDataSink;
import org.aldevan.taro.bundle.ProcessResultBundle;
import org.aldevan.taro.utilities.IOUtils.IOUtils;
import org.syterio.taro.commons.application.logs.TaroLoggerManager;

public class SyncResultDao {

	private static final String TAG = SyncResultDao.class.getSimpleName();

	
	public void saveSyncResult( ProcessResultBundle syncResult ){
		
		Taro application = Taro.getInstance();
		
		try{
			String syncResultEncodedAsString = IOUtils.objectToString( syncResult );

			SharedPreferences.Editor preferencesEditor = application.getTaroSharedPreferences().edit();
			preferencesEditor.putString("lastSyncResultEncodedAsString", syncResultEncodedAsString);
			// commit writes the preference synchronously before the status update below runs.
			preferencesEditor.commit();
		}
		catch(IOException ioException){
			TaroLoggerManager.getLogger().logException( TAG, ioException );
		}
		finally{

			/*
			 * Mark sync status dependent on sync errors, available app updates and interruption
			 */
			if( ( syncResult.getSyncErrors() == null || syncResult.getSyncErrors().isEmpty()) &&
                    !isAppUpdateOrDowngradeAvailable( syncResult ) && !syncResult.isSyncInterrupted()) {
                Taro.getInstance().markSyncAsSuccessful();
                Taro.getInstance().updateLastSuccessfulSyncTime();

				// The redownload flag is set only on the successful branch.
				if( syncResult.isRedownloaded() ) Taro.getInstance().markLastSyncAsRedownloaded();

				AnalyticsSupervisor.superviseSyncSuccessfulTracking();

            } else {
                Taro.getInstance().markSyncAsUnsuccessful();
                Taro.getInstance().updateLastUnsuccessfulSyncTime();

                // The unsuccessful tracking is told whether the user caused the interruption.
                AnalyticsSupervisor.superviseSyncUnsuccessfulTracking( syncResult.isSyncInterruptedByUser() );
            }
		}

		//Flush data into GA sink
		try {
			// The flush runs after the status update and on both branches; a RuntimeException from
			// it is logged as an action so it never reaches the caller.
			EventAnalyticsDataSink.getErrorCodesSink( syncResult.getSyncErrors() ).flush();
		} catch( RuntimeException e ) {
			TaroLoggerManager.getLogger().logAction( TAG, "Flushing data to GA failed, exception: " + e.getMessage() );
		}

	}

	/**
	 * Investigates whether the supplied sync result signals that an app update or downgrade is available.
	 *
	 * @param syncResult - The result of the sync.
	 * @return true if app update or downgrade is available.
	 */
	private boolean isAppUpdateOrDowngradeAvailable( ProcessResultBundle syncResult ) {
		return syncResult.isAppUpdateAvailable() || syncResult.isAppDowngradeRequired();
	}

	
	public ProcessResultBundle getLastSyncResult(){
		
		Taro application = Taro.getInstance();
		// An empty string is the default when no result has been saved.
		String lastSyncResultEncodedAsString = application.getTaroSharedPreferences().
				getString("lastSyncResultEncodedAsString", "");
		
		ProcessResultBundle syncResult = null;
	
		try{
		
			// Any IOException, ClassNotFoundException or ClassCastException is logged and
			// swallowed, so callers get null when decoding fails.
			syncResult = (ProcessResultBundle) IOUtils.stringToObject( lastSyncResultEncodedAsString );
			
		} catch(IOException ioException){
			TaroLoggerManager.getLogger().logException( TAG, ioException );
		} catch(ClassNotFoundException classNotFound) {
			TaroLoggerManager.getLogger().logException( TAG, classNotFound );
		} catch(ClassCastException classCastException) {
			TaroLoggerManager.getLogger().logException( TAG, classCastException );
		}
		
		return syncResult;
	}

}
