/*
 * Thin wrappers around Gson for parsing and serialising. The two Class-based getObj overloads use
 * a Gson with DrillDownDeserializer registered for DrillDown, while the Type-based overload and
 * objToJson use a default Gson; a new Gson is built on every call.
 */
package org.aldevan.taro.utilities;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonIOException;
import com.google.gson.stream.JsonReader;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;

import org.aldevan.taro.model.responses.DrillDown;
import org.aldevan.taro.network.DrillDownDeserializer;

public final class JsonUtils {

    /**
     * Hide default constructor as this is a helper class.
     */
    private JsonUtils() {
    }

    public static <T> T getObj(String json, Class<T> targetClass) {
        return getGson().fromJson(json, targetClass);
    }

    public static <T> T getObj(String json, Type type) {
        return new Gson().fromJson(json, type);
    }

    /**
     * InputStreamReader decodes with the platform default charset; the stream is not closed here,
     * so the caller keeps ownership of it.
     */
    public static <T> T getObj(InputStream inputStream, Class<T> targetClass) throws JsonIOException {
        JsonReader jsonReader = new JsonReader(new InputStreamReader(inputStream));
        return getGson().fromJson(jsonReader, targetClass);
    }

    public static String objToJson(Object obj) {
        return new Gson().toJson(obj);
    }

    private static Gson getGson() {
        return new GsonBuilder().registerTypeAdapter(DrillDown.class, new DrillDownDeserializer()).create();
    }

}
