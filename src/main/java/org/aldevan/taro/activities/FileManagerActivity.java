/*
 * Hosts a single FileManagerListFragment, adding it only when none already exists under its tag,
 * and clears the fragment's static file selection before the default back handling.
 */
package org.aldevan.taro.activities;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import org.aldevan.taro.R;
import org.aldevan.taro.activities.fragments.FileManagerListFragment;

/**
 * The {@link org.aldevan.taro.activities.FileManagerActivity} is an activity that hosts the {@link FileManagerListFragment}.
 */
public class FileManagerActivity extends TaroActivity {

    private static final String FILE_MANAGER_LIST_FRAGMENT_TAG = "fileManagerListFragmentTag";
    private FileManagerListFragment mListFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.file_mager_list_view);
        // After recreation the fragment manager has already restored the fragment, so looking it
        // up by tag avoids adding a second copy.
        mListFragment = (FileManagerListFragment) mFragmentManager.findFragmentByTag(FILE_MANAGER_LIST_FRAGMENT_TAG);

        if (mListFragment == null) {
            FragmentTransaction fragmentTransaction = mFragmentManager.beginTransaction();
            mListFragment = new FileManagerListFragment();

            fragmentTransaction.add(R.id.fileManagerFragmentContainer, mListFragment, FILE_MANAGER_LIST_FRAGMENT_TAG);
            fragmentTransaction.commit();
        }
    }

    @Override
    public void onBackPressed() {
        // The selection is static, so it is cleared on leaving; otherwise it would carry over to
        // the next time this screen opens.
        FileManagerListFragment.clearSelectedFile();
        super.onBackPressed();
    }
}
