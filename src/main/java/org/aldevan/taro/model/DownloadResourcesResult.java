/*
 * Holds the response errors collected during a resource download.
 */
package org.aldevan.taro.model;

import java.util.List;

import org.aldevan.taro.model.errors.ResponseError;

public class DownloadResourcesResult {
	private final List<ResponseError> mResponseErrorList;

	public DownloadResourcesResult(List<ResponseError> responseErrorList) {
		mResponseErrorList = responseErrorList;
	}

	public List<ResponseError> getResponseErrorList() {
		return mResponseErrorList;
	}

	public boolean hasErrors() {
		// A null list counts the same as an empty one, so this is false for both.
		return mResponseErrorList != null && !mResponseErrorList.isEmpty();
	}
}
