package org.aldevan.taro.network;

import com.google.gson.JsonElement;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

import org.aldevan.taro.model.responses.DrillDown;

/**
 * Class that serializes the DrillDown object as its list of drill-downs.
 */
public class DrillDownSerializer implements JsonSerializer<DrillDown> {
	@Override
	public JsonElement serialize(DrillDown src, Type typeOfSrc, JsonSerializationContext context) {
		// Always writes the multiple-drill-down list, so a single drill-down is written in
		// whatever form getMultipleDrillDowns gives, not as a flat list.
		return context.serialize(src.getMultipleDrillDowns());
	}
}
