/*
 * Holds the content URI for the hierarchy path under the shared jobTemplates authority; the class
 * cannot be instantiated.
 */
package org.aldevan.taro.databases.contracts;

import android.net.Uri;

public final class HierarchyViewContract {
    
    private HierarchyViewContract() {
    }
    
    public static final String AUTHORITY = "org.aldevan.taro.databases.jobTemplates";
    
    public static final class ContentMetaData {
        
        public static final Uri HIERARCHY_VIEW_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/hierarchy");

    }
}
