/*
 * Defines a single operation that starts a download from a given URL with an Android context.
 */
package org.aldevan.taro.appupgrade;

import android.content.Context;

public  interface NewAppVersionDownloadInterface {
    public void download(Context context, String downloadUrl);
}
