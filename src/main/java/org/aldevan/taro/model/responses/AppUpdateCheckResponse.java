/*
 * Result of an app update check: whether an application is available and where to download it.
 */
package org.aldevan.taro.model.responses;

import com.google.gson.annotations.SerializedName;

public class AppUpdateCheckResponse {

    @SerializedName("applicationAvailable")
    private boolean mApplicationAvailable;

    @SerializedName("downloadUrl")
    private String mDownloadUrl;

    public AppUpdateCheckResponse(boolean applicationAvailable, String downloadUrl) {
        mApplicationAvailable = applicationAvailable;
        mDownloadUrl = downloadUrl;
    }

    /**
     * The no-argument constructor gives the "nothing available" state: false with a null download
     * URL.
     */
    public AppUpdateCheckResponse() {
        mApplicationAvailable = false;
        mDownloadUrl = null;
    }

    public boolean isApplicationAvailable() {
        return mApplicationAvailable;
    }

    public String getDownloadUrl() {
        return mDownloadUrl;
    }
}
