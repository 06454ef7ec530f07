/*
 * Declares how sync code builds user messages when the app version must be raised or lowered.
 */
package org.aldevan.taro.appupgrade;

import android.content.Context;

public interface SyncMessageInterface {
    public String prepareSyncUpgradeRequiredMessage(Context context, String currentAppVersionName, String expectedAppVersionName);
    public String prepareSyncDowngradeRequiredMessage(Context context, String currentAppVersionName, String expectedAppVersionName, String appDowngradeDownloadUrl);
}
