/*
 * Finds the geolocation field of a record and parses its value into a map point. check walks the
 * record's detail fields in order and stops at the first one the validator marks as a geolocation
 * field. It wraps the outcome in an immutable Result holding whether a point was found, the point
 * and the field name; the default Result has no point and no name.
 */
package org.aldevan.taro.logic.hierarchy;

import com.mapswithme.maps.api.MWMPoint;

import org.aldevan.taro.dtos.Record;
import org.aldevan.taro.model.SalesforceField;
import org.aldevan.taro.utilities.FormatUtils;
import org.aldevan.taro.validators.GeolocationValidator;
import org.syterio.taro.commons.application.logs.TaroLoggerManager;

public final class GeolocationFieldChecker {

    private GeolocationFieldChecker() {
    }

    public static Result check(Record record) {
        // assume no values at all
        Result result = new Result(false, null, null);

        // Only the first geolocation field is tried: the break runs whether parsing succeeded or
        // failed, so a record whose first geolocation field can't be parsed gives a negative
        // result even if a later field would parse.
        for (SalesforceField salesforceField : record.getDetailFields()) {
            if (!GeolocationValidator.isGeolocationField(salesforceField)) {
                continue;
            }

            String fieldName = salesforceField.getName();
            String fieldValue = salesforceField.getValue();
            try {
                MWMPoint geoPoint = FormatUtils.geolocationToMWMPoint(fieldValue, record.getName());
                result = new Result(true, geoPoint, fieldName);
            } catch (NumberFormatException e) {
                TaroLoggerManager.getLogger().logAction(GeolocationFieldChecker.class.getName(), e.getMessage());
            }
            break;
        }
        return result;
    }

    public static final class Result {

        private final boolean mHasIt;
        private final MWMPoint mGeoPoint;
        private final String mFieldName;

        private Result(boolean hasIt, MWMPoint geoPoint, String fieldName) {
            mHasIt = hasIt;
            mGeoPoint = geoPoint;
            mFieldName = fieldName;
        }

        public boolean hasIt() {
            return mHasIt;
        }

        public MWMPoint getGeoPoint() {
            return mGeoPoint;
        }

        public String getFieldName() {
            return mFieldName;
        }
    }
}
