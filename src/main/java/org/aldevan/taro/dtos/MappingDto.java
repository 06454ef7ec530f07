/*
 * Links an object id and one of its fields to a question, holding the three strings as given with
 * no checks.
 */
package org.aldevan.taro.dtos;

public class MappingDto {

	private final String mObjectId;

	private final String mField;
	
	private final String mQuestion;

	public MappingDto(String objectId, String field, String question) {
		this.mObjectId = objectId;
		this.mField = field;
		this.mQuestion = question;
	}

	public String getObjectId() {
		return mObjectId;
	}

	public String getField() {
		return mField;
	}

	public String getQuestion() {
		return mQuestion;
	}
	
}
