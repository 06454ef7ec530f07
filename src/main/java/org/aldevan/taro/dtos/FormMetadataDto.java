/*
 * Holds metadata for one form, read from a string map and a file path. The private constructor
 * means instances come only from fromFormInfoMap, and every field is final.
 */
package org.aldevan.taro.dtos;

import java.util.Map;

public final class FormMetadataDto {

	private final String mFormFilePath;
	
	private final String mDisplayName;
	
	private final String mJrVersion;
	
	private final String mJrFormId;
	
	private final String mSubmissionUri;
	
	private final String mBase64RSAPublicKey;

	/**
	 * Reads the keys "title", "version", "formid", "submission" and "base64RsaPublicKey" from the
	 * map. A key missing from the map leaves that field null, and the file path is passed through
	 * unchecked.
	 */
	public static FormMetadataDto fromFormInfoMap(Map<String, String> aFormInfo, String aFormFilePath) {
		return new FormMetadataDto(aFormFilePath, aFormInfo.get("title"), 
				aFormInfo.get("version"), aFormInfo.get("formid"), 
				aFormInfo.get("submission"), aFormInfo.get("base64RsaPublicKey"));
	}

	/**
	 * Arguments are positional strings: file path, display name, version, form id, submission URI,
	 * then key.
	 */
	private FormMetadataDto(String aFormFilePath, String aDisplayName,
			String aJrVersion, String aJrFormId, String aSubmissionUri,
			String aBase64RSAPublicKey) {
		this.mFormFilePath = aFormFilePath;
		this.mDisplayName = aDisplayName;
		this.mJrVersion = aJrVersion;
		this.mJrFormId = aJrFormId;
		this.mSubmissionUri = aSubmissionUri;
		this.mBase64RSAPublicKey = aBase64RSAPublicKey;
	}

	public String getFormFilePath() {
		return mFormFilePath;
	}

	public String getDisplayName() {
		return mDisplayName;
	}

	public String getJrVersion() {
		return mJrVersion;
	}

	public String getJrFormId() {
		return mJrFormId;
	}

	public String getSubmissionUri() {
		return mSubmissionUri;
	}

	public String getBase64RSAPublicKey() {
		return mBase64RSAPublicKey;
	}

}
