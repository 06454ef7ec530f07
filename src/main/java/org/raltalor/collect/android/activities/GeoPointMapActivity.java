/*
 * Declares an activity that adds nothing to the support library's FragmentActivity.
 */
package org.raltalor.collect.android.activities;

import android.support.v4.app.FragmentActivity;

public class GeoPointMapActivity extends FragmentActivity {
}
