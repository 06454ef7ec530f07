/*
 * Converts request objects into org.json values. A RequestInstance is assembled by hand as
 * {"objectName": ..., "records": [...]} text and parsed back, and any other object is serialised
 * with Gson through JsonUtils.objToJson. convertToJsonArray applies the same choice to each list
 * element.
 */
package org.aldevan.taro.utilities;

import java.util.List;

import org.aldevan.taro.model.requests.RequestInstance;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class JSONBuilder {

    private final static String CURLY_BRACKET_LEFT = "{";
    private final static String CURLY_BRACKET_RIGHT = "}";
    private final static String SQUARE_BRACKET_LEFT = "[";
    private final static String SQUARE_BRACKET_RIGHT = "]";
    private final static String QUOTE = "\"";
    private final static String COMMA = ",";
    private final static String SEPARATOR = " : ";

    /**
     * Disable default constructor as this is a Helper class
     */
    private JSONBuilder() {
    }

    public static JSONObject convertToJsonObject(Object request)
            throws JSONException {

        JSONObject jsonObject;

        if (request instanceof RequestInstance) {

            RequestInstance getRequestInstance = (RequestInstance) request;
            jsonObject = buildJsonGetRequestInstance(getRequestInstance);

        } else {
            jsonObject = buildJsonObject(request);
        }

        return jsonObject;
    }

    private static JSONObject buildJsonGetRequestInstance(
            RequestInstance getRequest) throws JSONException {

        // Example: objectName "Account" with records ["1","2"] gives {"objectName" :
        // "Account","records" : ["1","2"]}. A null object name becomes the quoted string "null".
        StringBuilder builder = new StringBuilder();

        builder.append(CURLY_BRACKET_LEFT);

        builder.append(QUOTE + "objectName" + QUOTE + SEPARATOR);
        builder.append(JSONObject.quote(String.valueOf(getRequest.getObjectName())) + COMMA);

        builder.append(QUOTE + "records" + QUOTE + SEPARATOR);
        builder.append(SQUARE_BRACKET_LEFT);

        List<String> ids = getRequest.getRecords();
        int totalIdCount = ids.size();
        int idCount = 0;

        for (String id : ids) {

            idCount++;

            // Values are quoted and escaped so they cannot break the JSON structure
            builder.append(JSONObject.quote(String.valueOf(id)));

            // The counter against the list size puts commas only between records; an empty list
            // gives "records" : [].
            if (idCount != totalIdCount) {
                builder.append(COMMA);
            }
        }

        builder.append(SQUARE_BRACKET_RIGHT);

        builder.append(CURLY_BRACKET_RIGHT);

        // Parsing the assembled text back into a JSONObject throws JSONException if it is not
        // valid JSON.
        return new JSONObject(builder.toString());

    }

    private static JSONObject buildJsonObject(Object object)
            throws JSONException {

        // The Gson output must be a JSON object; a primitive or array makes the JSONObject
        // constructor throw JSONException.
        return new JSONObject(JsonUtils.objToJson(object));
    }

    public static JSONArray convertToJsonArray(List<?> inputList)
            throws JSONException {

        JSONArray jsonArray = new JSONArray();

        // Elements are converted one by one in list order, and any JSONException aborts the whole
        // array.
        for (Object listItem : inputList) {
            jsonArray.put(convertToJsonObject(listItem));
        }

        return jsonArray;
    }
}
