/*
 * Holds a dotted numeric version string and orders versions part by part. The constructor drops
 * any suffix from the first dash on and rejects anything that is not digits separated by dots.
 * compareTo pads the shorter version with zero parts, so "1.2" and "1.2.0" compare as equal, and
 * any version ranks above null. A static helper cuts the version text out of a download URL.
 */
package org.aldevan.taro.logic;

public class AppVersion implements Comparable<AppVersion> {
    private final static String DASH = "-";
    private final static String APP_NAME = "TaroWorks";
    private final static String APP_FILE_TYPE = ".apk";
    private String mVersion;

    public final String get() {
        return this.mVersion;
    }

    public AppVersion(String version) {
        if (version == null) {
            throw new IllegalArgumentException("Version can not be null");
        }

        // "1.4.2-beta" becomes "1.4.2"; a dash at index 0 is kept, so the regex check then rejects
        // it.
        int dash = version.indexOf(DASH);
        if (dash > 0) {
            version = version.substring(0, dash);
        }

        if (!version.matches("[0-9]+(\\.[0-9]+)*")) {
            throw new IllegalArgumentException("Invalid version format: " + version);
        }
        this.mVersion = version;
    }

    @Override
    public int compareTo(AppVersion secondVersion) {
        int result = 0;
        if (secondVersion != null) {
            String[] thisParts = this.get().split("\\.");
            String[] thatParts = secondVersion.get().split("\\.");
            // Walks the longer part count; e.g. "1.10" against "1.9" compares 1 with 1, then 10
            // with 9, giving 1, because parts are compared as numbers rather than text.
            int length = Math.max(thisParts.length, thatParts.length);
            for (int index = 0; index < length; index++) {
                int thisPart;
                if (index < thisParts.length) {
                    // A part with more digits than an int can hold makes parseInt throw
                    // NumberFormatException.
                    thisPart = Integer.parseInt(thisParts[index]);
                } else {
                    thisPart = 0;
                }
                int thatPart;
                if (index < thatParts.length) {
                    thatPart = Integer.parseInt(thatParts[index]);
                } else {
                    thatPart = 0;
                }
                if (thisPart < thatPart) {
                    return -1;
                }
                if (thisPart > thatPart) {
                    return 1;
                }
            }
            return result;
        } else {
            return 1;
        }
    }

    /**
     * Returns the text after the first APP_NAME up to the first APP_FILE_TYPE, e.g. APP_NAME
     * followed by "2.3.apk" gives "2.3"; it does not strip a dash, so the result may need the
     * constructor to do so.
     */
    public static String getAppVersionNameFromURL(String appDownloadUrl) {
        return appDownloadUrl.substring(
                appDownloadUrl.indexOf(APP_NAME) + APP_NAME.length(),
                appDownloadUrl.indexOf(APP_FILE_TYPE));
    }
}
