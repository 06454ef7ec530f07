/*
 * Turns a space-separated location string into readable text or a map point. formatGeolocation
 * splits it into latitude, longitude, altitude and accuracy, renders the first two as
 * degree-minute-second text with formatCoordinate and the last two with truncateDouble, and labels
 * each from string resources. geolocationToMWMPoint reuses the first two parts to build a map
 * point.
 */
package org.aldevan.taro.utilities;

import android.content.Context;

import com.mapswithme.maps.api.MWMPoint;

import java.text.DecimalFormat;

import org.aldevan.taro.R;

public final class FormatUtils {
	
	/**
	 * Selects the hemisphere letters in formatCoordinate; any value other than LONGITUDE is
	 * treated as latitude.
	 */
	public static final int LONGITUDE = 1;
	public static final int LATITUDE = 2;

    /**
     * Disable default constructor as this is a Helper class
     */
	private FormatUtils() {
	}


	/**
	 * Formats strings like:
	 * 52.13723585 5.042962259 -9999.0 90.0
	 * to:
	 * Latitude: N 52°8'14"
     * Longitude: E 5°2'34"
     * Altitude: -9999m
     * Accuracy: 90m
     */
	public static String formatGeolocation(Context appContext, String geolocation)
	throws NumberFormatException {
	    // Fewer than four parts throws ArrayIndexOutOfBoundsException; a non-numeric part throws
	    // NumberFormatException.
	    String[] currentLocationParts = geolocation.split(" ");
	    String formattedLocation =
	            appContext.getString(R.string.latitude) + ": " +
	                    formatCoordinate(Double.parseDouble(currentLocationParts[0]), LATITUDE) + "\n" +

	            appContext.getString(R.string.longitude) + ": " +
	                    formatCoordinate(Double.parseDouble(currentLocationParts[1]), LONGITUDE) + "\n" +

	            appContext.getString(R.string.altitude) + ": " +
	                    truncateDouble(currentLocationParts[2]) + "m\n" +

	            appContext.getString(R.string.accuracy) + ": " +
	                    truncateDouble(currentLocationParts[3]) + "m";

		return formattedLocation;
	}

	/**
	 * Works on the decimal text: the integer part gives degrees, the fractional part times 60
	 * gives minutes, and that fractional part times 60 gives seconds, each truncated. For
	 * 52.13723585: 0.13723585*60 = 8.234151, so 8', then 0.234151*60 = 14.05, so 14".
	 */
	public static String formatCoordinate(double coordinates, int coordinateType) {		
		String coordinate = Double.toString(coordinates);
		String degreeSign = "°";
	    String degreeCoord = coordinate.substring(0, coordinate.indexOf('.')) + degreeSign;
	    double minutes = Double.valueOf("0." + coordinate.substring(coordinate.indexOf('.') + 1)) * 60;
	    coordinate = Double.toString(minutes);
	    String minuteCoord = coordinate.substring(0, coordinate.indexOf('.')) + "'";
	    minutes = Double.valueOf("0." + coordinate.substring(coordinate.indexOf('.') + 1)) * 60;
	    coordinate = Double.toString(minutes);
	    String secondCoord = coordinate.substring(0, coordinate.indexOf('.')) + "\"";
	    
	    
	    switch(coordinateType) {
	    case LONGITUDE:
	        // The sign becomes the hemisphere letter and the minus is dropped: -5.04 gives "W
	        // 5°...", 5.04 gives "E 5°...".
	        if (degreeCoord.startsWith("-")) {
	            degreeCoord = "W " + degreeCoord.replace("-", "") + minuteCoord + secondCoord;
	        } else {
	            degreeCoord = "E " + degreeCoord.replace("-", "") + minuteCoord + secondCoord;
	        }
	        break;
	    case LATITUDE:
	    default:
	        if (degreeCoord.startsWith("-")) {
	            degreeCoord = "S " + degreeCoord.replace("-", "") + minuteCoord + secondCoord;
	        } else {
	            degreeCoord = "N " + degreeCoord.replace("-", "") + minuteCoord + secondCoord;
	        }
	        break;
	    }
			
		return degreeCoord;
	}
	
	public static String truncateDouble(String doubleAsString) {
		// "#.##" keeps at most two decimals and drops trailing zeros: "-9999.0" gives "-9999" and
		// "90.456" gives "90.46".
		DecimalFormat twoDForm = new DecimalFormat("#.##");
		return twoDForm.format(Double.valueOf(doubleAsString));
	}
	
	/**
	 * The first part is latitude and the second longitude; any later parts are ignored.
	 */
	public static MWMPoint geolocationToMWMPoint(String geolocation, String name) {
	    String[] currentLocationParts = geolocation.split(" ");
	    return new MWMPoint(Double.parseDouble(currentLocationParts[0]),
	    					Double.parseDouble(currentLocationParts[1]),
	    					name);
	}

}
