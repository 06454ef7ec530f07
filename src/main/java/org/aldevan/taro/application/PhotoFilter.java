package org.aldevan.taro.application;

import java.io.File;
import java.io.FileFilter;

import org.aldevan.taro.utilities.FileUtils;

/**
 * Class helping to filter files whether they are photos or, optionally, directories.
 * 
 */
public class PhotoFilter implements FileFilter {
	
	private boolean mAcceptDirs;//flag whether or not accept directories
	
	public PhotoFilter(boolean acceptDirs) {
		this.mAcceptDirs = acceptDirs;
	}

	@Override
	public boolean accept(File file) {
		String fileName = file.getName();
		// A directory is accepted only when mAcceptDirs is set. A file name of one character is
		// never accepted as an image.
		return (fileName.length() > 1 && checkIfHasImageExtension(fileName)) || (file.isDirectory() && mAcceptDirs);
	}

	private boolean checkIfHasImageExtension(String fileName) {
		return (FileUtils.checkIfHasJpegExtension(fileName) || FileUtils.checkIfHasGifExtension(fileName) || FileUtils.checkIfHasPngExtension(fileName));
	}

}
