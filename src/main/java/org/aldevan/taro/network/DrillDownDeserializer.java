/*
 * Turns a JSON hierarchy array into a DrillDown, choosing its shape from the first element. An
 * array of arrays becomes multiple drill-downs, an array of objects becomes a single drill-down,
 * and an empty array gives DrillDown.empty().
 */
package org.aldevan.taro.network;

import com.google.common.reflect.TypeToken;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.util.List;

import org.aldevan.taro.model.Hierarchy;
import org.aldevan.taro.model.responses.DrillDown;

/**
 * Class that deserializes a hierarchy JSON array into a single or multiple DrillDown.
 */
public class DrillDownDeserializer implements JsonDeserializer<DrillDown> {
	/**
	 * The anonymous subclasses keep the generic List element types, so Gson can rebuild nested
	 * Hierarchy lists.
	 */
	private static final TypeToken MULTIPLE_DRILLDOWNS_TYPE_TOKEN =
		new TypeToken<List<List<Hierarchy>>>(){};
	private static final TypeToken SINGLE_DRILLDOWN_TYPE_TOKEN =
		new TypeToken<List<Hierarchy>>(){};

	@Override
	public DrillDown deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
			throws JsonParseException {
		DrillDown result = DrillDown.empty();
		if (!json.isJsonArray()) {
			throw new JsonParseException("The hierarchy field is not an array.");
		}
		JsonArray hierarchyArray = json.getAsJsonArray();
		
		if (hierarchyArray.size() > 0) {
			// Only the first element is inspected; [[a],[b]] yields multiple drill-downs and [a,b]
			// yields a single one.
			if (hierarchyArray.get(0).isJsonArray()) {
				List<List<Hierarchy>> multipleDrillDowns = (List<List<Hierarchy>>)context.deserialize(hierarchyArray, 
						MULTIPLE_DRILLDOWNS_TYPE_TOKEN.getType());
				result = DrillDown.multipleDrilldowns(multipleDrillDowns);
			} else {
				List<Hierarchy> singleDrillDown = (List<Hierarchy>)context.deserialize(hierarchyArray, 
						SINGLE_DRILLDOWN_TYPE_TOKEN.getType());
				result = DrillDown.singleDrillDown(singleDrillDown);
			}
		}
		
		return result;
	}
}
