/*
 * Pairs a form instance's file path with a Uri; both are stored as given, nulls included, and
 * cannot change after construction.
 */
package org.aldevan.taro.dtos;

import android.net.Uri;

public class FormInstanceDataDto {

	private final String mFormInstancePath;

	private final Uri mUri;

	public FormInstanceDataDto(String aFormInstancePath, Uri aUri) {
		this.mFormInstancePath = aFormInstancePath;
		this.mUri = aUri;
	}

	public String getFormInstancePath() {
		return mFormInstancePath;
	}

	public Uri getUri() {
		return mUri;
	}

}
