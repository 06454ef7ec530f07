/*
 * Extracts job activity IDs from server error lists, keeping only errors with a given code. The
 * list overload passes each ResponseError's errors to the collection overload, which picks a
 * parser by code: for 30013 and 30014 the IDs are packed in the message text, and for any other
 * code the error's item ID is used. Results are sets, so duplicate IDs collapse, and a separate
 * helper pulls the first single-quoted fragment from a message.
 */
package org.aldevan.taro.utilities;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.aldevan.taro.model.errors.Error;
import org.aldevan.taro.model.errors.ResponseError;
import org.syterio.taro.commons.application.logs.TaroLoggerManager;

public final class ErrorHelper {

	/**
	 * This is the simple name of the Error model class, "Error", not the name of this helper.
	 */
	private static final String TAG = Error.class.getSimpleName();

	private ErrorHelper()
	{
	}

	public static Set<String> getRelatedJobActivitiesForErrorCode(Integer errorCode, List<ResponseError> errors) {
		Set<String> codeRelatedJobActivities = new HashSet<String>();
		for(ResponseError responseError : errors)
		{
			codeRelatedJobActivities.addAll(getRelatedJobActivitiesForErrorCode(errorCode, responseError.getErrors()));
		}
		return codeRelatedJobActivities;
	}

	public static Set<String> getRelatedJobActivitiesForErrorCode(Integer errorCode, Collection<Error> errors) {
		Set<String> codeRelatedJobActivities = new HashSet<String>();
		for(Error error : errors)
		{
			// Errors whose code differs from the requested one contribute nothing.
			if(error.getErrorCodeAsInteger().equals(errorCode))
			{
				switch (errorCode) {
				case 30013:
					codeRelatedJobActivities.addAll(getJobActivityIDsFrom30013ErrorMessage(error.getErrorMessage()));
					break;
				case 30014:
					codeRelatedJobActivities.addAll(getJobActivityIDsFrom30014ErrorMessage(error.getErrorMessage()));
					break;
				default:
					codeRelatedJobActivities.add(error.getItemId());
					break;
				}
			}
		}
		return codeRelatedJobActivities;
	}

	/**
	 * The lazy pattern '.*?' matches the first quoted part, quotes included: "Field 'Name' in
	 * 'Form'" gives "'Name'". With no match the result is "" rather than null.
	 */
	public static String getReferenceObjectFromErrorMessage(String errorMessage) {
		String refObject = null;
		Pattern pattern = Pattern.compile("'.*?'");
		Matcher matcher = pattern.matcher(errorMessage);
		if (matcher.find()) {
			refObject = matcher.group();
		}
		if (refObject == null) {
			refObject = "";
		}
		return refObject;
	}

	/**
	 * Expects exactly one colon; the text after it is split on ";" into groups and each group on
	 * "," into IDs, e.g. "dup:a,b;c,d" gives {a,b,c,d}. Any other colon count logs an error and
	 * returns an empty set. IDs are not trimmed.
	 */
	public static Set<String> getJobActivityIDsFrom30013ErrorMessage(String errorMessage)
	{
		Set<String> jobActivityIDs = new HashSet<String>();
		String[] messageParts = errorMessage.split(":");
		if(messageParts.length == 2)
		{
			String[] duplicatePairs = messageParts[1].split(";");
			for(String pair : duplicatePairs)
			{
				String[] ids = pair.split(",");
				jobActivityIDs.addAll(Arrays.asList(ids));
			}
		}
		else
		{
			TaroLoggerManager.getLogger().error(TAG, "Error parsing 30013 Error message");
		}
		return jobActivityIDs;
	}

	/**
	 * Same shape, but the whole message is trimmed first and IDs are separated only by ";", e.g.
	 * "x:a;b" gives {a,b}.
	 */
	public static Set<String> getJobActivityIDsFrom30014ErrorMessage(String errorMessage)
	{
		Set<String> jobActivityIDs = new HashSet<String>();
		String[] messageParts = errorMessage.trim().split(":");
		if(messageParts.length == 2)
		{
			String[] ids = messageParts[1].split(";");
			jobActivityIDs.addAll(Arrays.asList(ids));
		}
		else
		{
			TaroLoggerManager.getLogger().error(TAG, "Error parsing 30014 Error message");
		}
		return jobActivityIDs;
	}

}
