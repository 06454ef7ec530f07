/*
 * Implements a contains check in Rhino function style, taking the script's this-array and the call
 * arguments.
 */
package org.aldevan.taro.forms.logic.dynamic.js;

import java.util.Arrays;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;

public abstract class Array {
    public static final String METHOD_NAME_CONTAINS = "contains";

    @SuppressWarnings({"UnusedDeclaration"})
    public static Object contains(Context cx, Scriptable thisObj, Object[] args, Function funObj) {
        Object[] nativeJavaArray = (Object[]) Context.jsToJava(thisObj, Object[].class);
        boolean contains = true;
        for (Object arg : args) {
            if (!Arrays.asList(nativeJavaArray).contains(arg)) {
                contains = false;
                break;
            }
        }
        return new Boolean(contains);
    }
}
