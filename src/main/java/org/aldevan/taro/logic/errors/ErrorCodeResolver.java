/*
 * Turns an error-code constant name into its int value by reading the static field with that name
 * in ApplicationConstants.ErrorCode through reflection. It returns null when no such field exists,
 * the field is not static, or the field cannot be read.
 */
package org.aldevan.taro.logic.errors;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import org.aldevan.taro.utilities.ApplicationConstants;

public final class ErrorCodeResolver {

    private ErrorCodeResolver() {}

    public static Integer getErrorCode(String errorCodeName) {
        Integer code = null;
        try {
            Field field = ApplicationConstants.ErrorCode.class.getDeclaredField(errorCodeName);
            if (Modifier.isStatic(field.getModifiers())) {
                // The null target works only because the field was just checked to be static.
                code = field.getInt(null);
            }
        } catch (NoSuchFieldException | IllegalAccessException e) {
        }
        return code;
    }

}
