/*
 * Converts answers between JavaRosa IAnswerData and Rhino script values in both directions.
 * getIAnswerDataFromJavascriptObject dispatches on the question's JavaRosa data type to a private
 * converter. Each converter checks the script value's runtime class and throws DynamicOpsException
 * when it does not fit. getJavascriptAnswerObjectFromFormEntryPrompt goes the other way: it reads
 * the prompt's current answer and reshapes selections, dates and geopoints into forms scripts can
 * use before wrapping them for the given scope. Select conversions depend on the prompt's choice
 * list, so the prompt must be the one for the question being read or written.
 */
package org.aldevan.taro.forms.logic.dynamic;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.aldevan.taro.forms.logic.dynamic.exceptions.DynamicOpsException;
import org.javarosa.core.model.Constants;
import org.javarosa.core.model.SelectChoice;
import org.javarosa.core.model.data.DateData;
import org.javarosa.core.model.data.DateTimeData;
import org.javarosa.core.model.data.DecimalData;
import org.javarosa.core.model.data.GeoPointData;
import org.javarosa.core.model.data.IAnswerData;
import org.javarosa.core.model.data.IntegerData;
import org.javarosa.core.model.data.SelectMultiData;
import org.javarosa.core.model.data.SelectOneData;
import org.javarosa.core.model.data.StringData;
import org.javarosa.core.model.data.helper.Selection;
import org.javarosa.form.api.FormEntryPrompt;
import org.mozilla.javascript.ConsString;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.EvaluatorException;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeJavaArray;
import org.mozilla.javascript.NativeJavaObject;
import org.mozilla.javascript.Scriptable;

public abstract class IAnswerDataFactory {

    /**
     * Text, barcode and binary answers all take the string path, so a binary answer is expected as
     * a plain string. The result is null only for DATATYPE_NULL; every other listed type either
     * returns data or throws.
     */
    public static IAnswerData getIAnswerDataFromJavascriptObject(Object value, int dataType, FormEntryPrompt prompt) throws DynamicOpsException {
        IAnswerData answerData = null;
        switch (dataType) {
            case Constants.DATATYPE_TEXT:
            case Constants.DATATYPE_BARCODE:
            case Constants.DATATYPE_BINARY:
                answerData = getStringDataFromJavascriptObject(value);
                break;
            case Constants.DATATYPE_GEOPOINT:
                answerData = getGeoPointDataFromJavascriptObject(value);
                break;
            case Constants.DATATYPE_INTEGER:
                answerData = getIntegerDataFromJavascriptObject(value);
                break;
            case Constants.DATATYPE_DECIMAL:
                answerData = getDecimalDataFromJavascriptObject(value);
                break;
            case Constants.DATATYPE_DATE:
                answerData = getDateDataForJavaScriptValue(value);
                break;
            case Constants.DATATYPE_DATE_TIME:
                answerData = getDateTimeDataForJavaScriptValue(value);
                break;
            case Constants.DATATYPE_CHOICE:
                answerData = getSelectOneDataForJavaScriptValue(prompt, value);
                break;
            case Constants.DATATYPE_CHOICE_LIST:
                answerData = getSelectMultiDataForJavaScriptValue(prompt, value);
                break;
            case Constants.DATATYPE_NULL:
                break;
            // Any data type not listed above ends up here as an error rather than as an empty
            // answer.
            default:
                throw new DynamicOpsException("Warning, Unknown data type");
        }
        return answerData;
    }

    /**
     * Returns the first choice whose label inner text equals the script string exactly, case
     * included. A non-string value and a string that matches no label both reach the same
     * exception.
     */
    private static SelectOneData getSelectOneDataForJavaScriptValue(FormEntryPrompt prompt, Object answerValue) throws DynamicOpsException {
        String stringValue = getStringFromJavascriptValue(answerValue);
        if (stringValue != null) {
            List<SelectChoice> selectChoices = prompt.getSelectChoices();
            for (SelectChoice selectChoice : selectChoices) {
                if (stringValue.equals(selectChoice.getLabelInnerText()))
                    return new SelectOneData(new Selection(selectChoice));
            }
        }
        throw new DynamicOpsException("Select option must be String");
    }

    /**
     * Each array element is matched against choice labels the same way as in the select-one case.
     * Elements that match no label are skipped without error, so ["a", "zzz"] with only "a"
     * defined yields one selection, and an empty array yields an empty selection list.
     */
    private static SelectMultiData getSelectMultiDataForJavaScriptValue(FormEntryPrompt prompt, Object answerValue) throws DynamicOpsException {
        List<SelectChoice> selectChoices = prompt.getSelectChoices();
        String[] answersArray;
        if (answerValue instanceof NativeArray || answerValue instanceof NativeJavaArray) {
            // Only Rhino arrays or wrapped Java arrays are accepted; a single string is rejected
            // rather than treated as a one-element list.
            answersArray = (String[]) Context.jsToJava(answerValue, String[].class);
        } else
            throw new DynamicOpsException("Select options must be in an array");

        List<Selection> selections = new ArrayList<Selection>();
        for (String answerChoice : answersArray) {
            for (SelectChoice selectChoice : selectChoices) {
                if (selectChoice.getLabelInnerText().equals(answerChoice)) {
                    selections.add(new Selection(selectChoice));
                    // Stops at the first matching label, so each array element adds at most one
                    // selection; an element repeated in the array adds that choice again.
                    break;
                }
            }
        }
        return new SelectMultiData(selections);
    }

    /**
     * Rhino converts the script value, such as a JS Date, to java.util.Date; a conversion failure
     * surfaces as EvaluatorException and is rewrapped so callers see DynamicOpsException.
     */
    private static DateData getDateDataForJavaScriptValue(Object value) {
        try {
            return new DateData((Date) Context.jsToJava(value, Date.class));
        } catch (EvaluatorException e) {
            throw new DynamicOpsException(e);
        }
    }

    /**
     * Same conversion as the date case; only the resulting answer type differs.
     */
    private static DateTimeData getDateTimeDataForJavaScriptValue(Object value) {
        try {
            return new DateTimeData((Date) Context.jsToJava(value, Date.class));
        } catch (EvaluatorException e) {
            throw new DynamicOpsException(e);
        }
    }

    /**
     * Script numbers reach Java as Number subclasses; intValue truncates, so 3.7 becomes 3.
     */
    private static IntegerData getIntegerDataFromJavascriptObject(Object value) throws DynamicOpsException {
        if (!(value instanceof Number))
            throw new DynamicOpsException("Integer value must be numeric type");

        return new IntegerData(((Number) value).intValue());
    }

    /**
     * Any Number is accepted and widened to double, so 2 becomes 2.0.
     */
    private static DecimalData getDecimalDataFromJavascriptObject(Object value) throws DynamicOpsException {
        if (!(value instanceof Number))
            throw new DynamicOpsException("Decimal value must be numeric type");

        return new DecimalData(((Number) value).doubleValue());
    }

    /**
     * The type check is delegated to getStringFromJavascriptValue; a null result there means the
     * value was not string-like.
     */
    private static StringData getStringDataFromJavascriptObject(Object value) throws DynamicOpsException {
        String stringValue = getStringFromJavascriptValue(value);
        if (stringValue == null)
            throw new DynamicOpsException("Text value must be String");

        return new StringData(stringValue);
    }

    /**
     * Accepts a script array of numbers holding at least latitude and longitude and copies it into
     * the four-slot array built here, so [10.5, 20.25] becomes [10.5, 20.25, 0.0, 0.0]. A
     * non-array value, or a first element that converts to NaN, falls through to the final
     * exception.
     */
    private static GeoPointData getGeoPointDataFromJavascriptObject(Object value) throws DynamicOpsException {
        if (value instanceof NativeArray || value instanceof NativeJavaArray) {
            double[] gparray = (double[]) Context.jsToJava(value, double[].class);

            if (!Double.isNaN(gparray[0])) {
                if (gparray.length > 1) {
                    double[] gp = new double[4];
                    for (int i = 0; i < gparray.length; i++) {
                        gp[i] = gparray[i];
                    }
                    return new GeoPointData(gp);
                } else
                    throw new DynamicOpsException("GPS must have at least latitude and longitude parameters");
            }
        }
        throw new DynamicOpsException("GPS value must be an array containing Double values");
    }

    /**
     * Returns the Java string for a JS string primitive, a Rhino ConsString (the result of script
     * concatenation), or a wrapped Java object holding a String; anything else, numbers included,
     * yields null.
     */
    private static String getStringFromJavascriptValue(Object value) {
        String stringValue = null;
        if (value instanceof String || value instanceof ConsString) {
            stringValue = value.toString();
        } else if (value instanceof NativeJavaObject) {
            if (((NativeJavaObject) value).unwrap() instanceof String)
                stringValue = ((NativeJavaObject) value).unwrap().toString();
        }
        return stringValue;
    }

    /**
     * Call this only when the prompt has an answer, because data.getValue() is read before any
     * type check; Question.getValue guards this. A single selection becomes its display text and a
     * multi-select becomes an array of texts in selection order. Dates become JS Date objects,
     * geopoints become a double array, and any other value is wrapped as it is.
     */
    public static Object getJavascriptAnswerObjectFromFormEntryPrompt(Context cx, Scriptable scope, FormEntryPrompt formEntryPrompt) {
        IAnswerData data = formEntryPrompt.getAnswerValue();
        Object value = data.getValue();
        if (data instanceof SelectMultiData) {
            List<Selection> selectionList = (List<Selection>) data.getValue();
            String[] selectionArray = new String[selectionList.size()];
            for (int i = 0; i < selectionArray.length; i++) {
                String text = formEntryPrompt.getSelectItemText(selectionList.get(i));
                selectionArray[i] = text;
            }
            value = selectionArray;
        } else if (data instanceof SelectOneData) {
            Selection selection = (Selection) data.getValue();
            value = formEntryPrompt.getSelectItemText(selection);
        } else if (data instanceof DateData || data instanceof DateTimeData) {
            Date time = (Date) data.getValue();
            // A real JS Date is built from epoch milliseconds, so scripts can call Date methods on
            // it rather than on a wrapped java.util.Date.
            value = cx.newObject(scope, "Date", new Object[]{new Double(time.getTime())});
        } else if (data instanceof GeoPointData) {
            // The geopoint's numbers are recovered from its space-separated string form; a string
            // of "1.0 2.0 0.0 0.0" gives a four-element double array.
            String[] stringValues = data.toString().split(" ");
            double[] doubleValues = new double[stringValues.length];
            for (int i = 0; i < stringValues.length; i++) {
                doubleValues[i] = Double.valueOf(stringValues[i]);
            }
            value = doubleValues;
        }

        // javaToJS wraps Java arrays and objects for the scope, while strings and the JS Date
        // already built pass through for direct script use.
        return Context.javaToJS(value, scope);
    }

}
