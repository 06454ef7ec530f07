/*
 * The root script object: it exposes form sections as properties by name and provides
 * localDateFromString. setSectionsMap replaces the whole map with the given entries, and
 * getSectionsMap returns the live map itself.
 */
package org.aldevan.taro.forms.logic.dynamic.js;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.annotations.JSFunction;

public class TaroNamespace extends ScriptableObject {

    private final Map<String, Section> mSectionsMap;

    public TaroNamespace() {
        mSectionsMap = new HashMap<String, Section>();
    }

    @Override
    public String getClassName() {
        return getClass().getSimpleName();
    }

    @Override
    public Object get(String s, Scriptable scriptable) {
        // Every name except localDateFromString is looked up in the sections map, so that one name
        // must go to ScriptableObject to reach the @JSFunction method.
        return !"localDateFromString".equals(s) ? mSectionsMap.get(s) : super.get(s, scriptable);
    }

    @Override
    public boolean has(String s, Scriptable scriptable) {
        return mSectionsMap.containsKey(s);
    }

    public void setSectionsMap(Map<String, Section> sections) {
        mSectionsMap.clear();
        mSectionsMap.putAll(sections);
    }

    public Map<String, Section> getSectionsMap() {
        return mSectionsMap;
    }

    @JSFunction
    public Object localDateFromString(String text) throws ParseException {
        // Parses text in year-month-day hour:minute:second form with the device's default locale
        // and time zone; text that does not match throws ParseException.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        return simpleDateFormat.parse(text);
    }
}
