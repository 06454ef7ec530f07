package org.syterio.taro.commons.activieties;

import android.support.v4.app.FragmentActivity;

/**
 * Base of every screen of the application: a support library FragmentActivity, so screens can use
 * getSupportFragmentManager and onResumeFragments.
 */
public abstract class TaroActionBarActivity extends FragmentActivity {
}
