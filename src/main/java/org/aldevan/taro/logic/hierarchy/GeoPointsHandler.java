package org.aldevan.taro.logic.hierarchy;

import com.mapswithme.maps.api.MWMPoint;

import java.util.List;

import org.aldevan.taro.dtos.Record;
import org.aldevan.taro.utilities.FormatUtils;
import org.aldevan.taro.validators.GeolocationValidator;

/**
 * Creates and returns geo points array for given records list. If no geo field is
 * declared, then null is returned.
 * 
 */
public class GeoPointsHandler {

    private final List<Record> mRecords;

    public GeoPointsHandler(List<Record> records) {
        mRecords = records;
    }

    /**
     * This method couples 2 different responsibilities:
     * <ul>
     * <li>To find field on the first valid record which holds geolocation data. Record can be valid when the value on
     * the field can be converted into double values.</li>
     * <li>To parse all geo point values across all records.</li>
     * </ul>
     * 
     * @return geo points array
     */
    public MWMPoint[] handle() {
        // Stays null when no record has a parsable geo field, including an empty records list.
        MWMPoint[] result = null;

        String fieldName = null;
        int firstRecordWithValidGeolocationPosition = -1;
        for (Record record : mRecords) {
            GeolocationFieldChecker.Result geoFieldCheck = GeolocationFieldChecker.check(record);
            if (!geoFieldCheck.hasIt()) {
                continue;
            } else {
                fieldName = geoFieldCheck.getFieldName();
                // indexOf returns the first equal element, so the position is only correct while
                // records earlier in the list are not equal to this one.
                firstRecordWithValidGeolocationPosition = mRecords.indexOf(record);
                // Sized from the first record with a geo field onward, so slot 0 maps to that
                // record and slot j maps to list position (first + j). Example: 10 records, first
                // match at index 3, gives an array of 7.
                result = new MWMPoint[mRecords.size() - firstRecordWithValidGeolocationPosition];

                result[0] = geoFieldCheck.getGeoPoint();
            }
            break;
        }

        if (result != null) {
            // we know that every record before firstRecordWithValidGeolocationPosition is invalid
            for (int i = firstRecordWithValidGeolocationPosition + 1, j = 1; i < mRecords.size(); i++, j++) {
                Record record = mRecords.get(i);
                // Later records are read through the field name found on the first match; their
                // own geolocation fields are not searched again.
                String geoFieldValue = record.getValue(fieldName);
                if (GeolocationValidator.validate(geoFieldValue)) {
                    MWMPoint point = FormatUtils.geolocationToMWMPoint(geoFieldValue, record.getName());
                    result[j] = point;
                }
            }
        }

        return result;
    }
}
