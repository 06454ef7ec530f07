package org.syterio.taro.commons.resources;

import java.util.HashMap;
import java.util.Map;

/**
 * Gate through which the application hands its localised strings to code that cannot see the
 * application's resources (e.g. form widgets). The application fills it at start.
 */
public final class ResourcesGate {

    private static Map<String, String> sStringValues = new HashMap<>();

    private ResourcesGate() {
    }

    /** Starts with an empty set of values, dropping any added before. */
    public static void init() {
        sStringValues = new HashMap<>();
    }

    public static void addStringValue(String key, String value) {
        sStringValues.put(key, value);
    }

    /** Returns the value added under key, or null if none was added. */
    public static String getStringValue(String key) {
        return sStringValues.get(key);
    }
}
