/*
 * Starts the download of a new app version in a background service and returns at once; nothing
 * here reports whether the download succeeds.
 */
package org.aldevan.taro.appupgrade;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import org.aldevan.taro.async.services.DownloadAppUpdateIntentService;

/**
 * Downloads the new app version with DownloadAppUpdateIntentService, which reads the URL from the
 * intent's data.
 */
public class NewAppVersionDownloadHandler implements NewAppVersionDownloadInterface {

    @Override
    public void download(Context context, String downloadUrl) {
        Intent intent = new Intent(context, DownloadAppUpdateIntentService.class);
        // A null URL fails here in Uri.parse instead of later in the service.
        intent.setData(Uri.parse(downloadUrl));
        context.startService(intent);
    }

}
