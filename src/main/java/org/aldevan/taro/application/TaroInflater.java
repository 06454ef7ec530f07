/*
 * Fills a parent layout with read-only label and value rows for SalesforceField lists. Each value
 * is first formatted: geolocation fields go through FormatUtils, and values that
 * GeolocationValidator treats as null become empty strings. Doubled quotes are then collapsed, and
 * the row is inflated and appended in list order.
 */
package org.aldevan.taro.application;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

import org.aldevan.taro.R;
import org.aldevan.taro.model.SalesforceField;
import org.aldevan.taro.utilities.FormatUtils;
import org.aldevan.taro.utilities.RobotoFonts;
import org.aldevan.taro.utilities.RobotoFontsUtil;
import org.aldevan.taro.validators.GeolocationValidator;
import org.syterio.taro.commons.application.logs.TaroLoggerManager;

public class TaroInflater {

	private static final String TAG = TaroInflater.class.getSimpleName();
	private LayoutInflater mInflater;

	public TaroInflater(LayoutInflater inflater) {
		this.mInflater = inflater;
	}
	
	public void addStringView(ViewGroup parentLayout, String label,
			String value, boolean isFirstDataRow) {
		// Inflated without a parent, so addView gives the row the parent's default layout params.
		View stringView = mInflater.inflate(R.layout.string_data_row,  null, false);
		
		// The first row has no row above it, so its top border is hidden.
		if (isFirstDataRow) {
			stringView.findViewById(R.id.dataRowBorder).setVisibility(View.GONE);
		}

		TextView labelText = (TextView) stringView.findViewById(R.id.labelText);
	    labelText.setText(label);
	    TextView dataText = (TextView) stringView.findViewById(R.id.dataText);
	    labelText.setText(label);
	    dataText.setText(unescapeQuotes(value));
	    RobotoFontsUtil.setRobotoFont(stringView, RobotoFonts.ROBOTO_MEDIUM);
	    parentLayout.addView(stringView);
	}

	/**
	 * hideTopBorder is passed on as isFirstDataRow, so true hides the border on every row, not only
	 * the first.
	 */
	public void createStringViews(final ViewGroup parent, final List<SalesforceField> salesforceFields, final boolean hideTopBorder) {
		for (SalesforceField salesforceField : salesforceFields) {
			addStringView(parent, salesforceField.getLabel(), format(salesforceField), hideTopBorder);
		}
	}
	
	/**
	 * Collapses each pair of quotes into one, so a""b becomes a"b.
	 */
	private String unescapeQuotes(String value) {
		return value.replaceAll("\"\"", "\"");
	}
	
	private String format(SalesforceField salesforceField)
	{
		String value = salesforceField.getValue();

		// If parsing fails, the raw value is kept and the message is logged, so one bad coordinate
		// does not stop the row from being drawn.
		if(GeolocationValidator.isGeolocationField(salesforceField)) {
			try {
				value = FormatUtils.formatGeolocation(Taro.getInstance(), salesforceField.getValue());
			} catch (NumberFormatException nfe){
				TaroLoggerManager.getLogger().logAction(TAG,"Something went wrong: " + nfe.getMessage());
			}
		} else if (GeolocationValidator.validateNullValue(salesforceField.getValue())){
			value = "";
		}

		return value;
	}
}
