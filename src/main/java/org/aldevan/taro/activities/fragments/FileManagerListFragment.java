/*
 * Lets the user browse external storage and pick an image file, returning its file Uri to the host
 * activity as an OK result. The static sClickedFile is shared by every instance and outlives the
 * fragment, so when the view is recreated browseTo reopens the last directory visited, or the
 * parent directory of the last file. Each tap either lists a directory through showDirectory or,
 * for a file, hands it back through pickImage, which also resets that state.
 */
package org.aldevan.taro.activities.fragments;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.aldevan.taro.R;
import org.aldevan.taro.adapters.SimpleStringListAdapter;
import org.aldevan.taro.application.PhotoFilter;
import org.aldevan.taro.model.FileListItem;

public class FileManagerListFragment extends ListFragment {
	/**
	 * Last tapped entry; null means start at SD_CARD. Static, so it survives the fragment being
	 * recreated until pickImage or clearSelectedFile resets it.
	 */
	private static File sClickedFile;
	private static final File SD_CARD = Environment.getExternalStorageDirectory();

	private List<FileListItem> mDirectoryEntries = new ArrayList<FileListItem>();
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		browseTo();
		return super.onCreateView(inflater, container, savedInstanceState);
	}
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// The id is cast back to an index into mDirectoryEntries, so the adapter's ids must match
		// list positions.
		FileListItem clickedEntry = mDirectoryEntries.get((int) id);
		sClickedFile = clickedEntry.getFile();
		if (clickedEntry.isDirectory()) {
			showDirectory(sClickedFile);
		} else {
			pickImage();
		}
	}

	private void showDirectory(File directory) {
		PhotoFilter filter = new PhotoFilter(true);
		File[] entries = directory.listFiles(filter);

		mDirectoryEntries.clear();
		
		// The "../" entry depends on sClickedFile, not on the directory argument, so the first
		// listing (sClickedFile null) and the SD card root get none.
		if(sClickedFile != null && !SD_CARD.equals(sClickedFile)){
            mDirectoryEntries.add(new FileListItem(sClickedFile.getParentFile(),"../"));
        }

		// listFiles returns null when the path is not a readable directory, which leaves only the
		// "../" entry, if any.
		if (entries != null) {
			for (File f : entries) {
				if (!f.isHidden()) {
					mDirectoryEntries.add(new FileListItem(f));
				}
			}
		}

		setListAdapter(new SimpleStringListAdapter(getActivity(),
				R.layout.file_manager_list_row,mDirectoryEntries));
	}

	private void pickImage(){
		Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        
        Uri img = Uri.fromFile(sClickedFile);
        intent.setData(img);

        // Cleared before finishing so the next browse starts again at the SD card root.
        sClickedFile = null;
        
        getActivity().setResult(Activity.RESULT_OK, intent);
        getActivity().finish();
	}
	private void browseTo() {
		// Climbs upward until it reaches a directory, for example a file that no longer exists,
		// since isDirectory is false for a missing path; a null parent falls back to SD_CARD.
		if (sClickedFile == null) {
			showDirectory(SD_CARD);
		} else if (sClickedFile.isDirectory()) {
			showDirectory(sClickedFile);
		} else {
			sClickedFile = sClickedFile.getParentFile();
			browseTo();
		}
	}

	public static void clearSelectedFile() {
		sClickedFile = null;
	}

}
