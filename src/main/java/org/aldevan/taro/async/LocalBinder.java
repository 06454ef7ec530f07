package org.aldevan.taro.async;

import android.os.Binder;

import org.aldevan.taro.async.services.TaroService;

/**
 * Class used for the clientsides binder.
 *
 */
public class LocalBinder extends Binder {
    // The service.
    private TaroService mLocalSyncService;

    /**
     * Creates a new instance of local binder.
     *
     * @param localSyncService Local service.
     */
    public LocalBinder(TaroService localSyncService) {
        // The binder keeps a reference to the service, so clients bound in-process can call it
        // directly.
        mLocalSyncService = localSyncService;
    }

    /**
     * Gets the service from the binder.
     *
     * @return Service.
     */
    public TaroService getService() {
        // May return null if the binder was built with a null service.
        return mLocalSyncService;
    }
}
