/*
 * Converts readings from base units into the unit chosen in preferences by comparing the
 * preference string with string resources; a preference that matches none of them returns the
 * value unchanged.
 */
package com.dravelor.weatherstation_v.utilities;

import android.content.Context;

import com.dravelor.weatherstation_v.R;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class UnitConversion {
	public static double getConvertedTemperature(Context context, double value,
			String unitPref) {
		if (unitPref.equals(context.getString(R.string.fahrenheit_degree)))
			value = value * 1.8 + 32;
		return value;
	}

	public static String getDisplayedTemperatureString(Context context,
			double value, String unitPref) {

		value = getConvertedTemperature( context,  value,
				 unitPref);
		// BigDecimal rounds half up to one decimal, so 21.25 becomes "21.3".
		BigDecimal temp = new BigDecimal(value);
		temp = temp.setScale(1, RoundingMode.HALF_UP);
		
		return temp.toString();
	}

	public static double getConvertedPressure(Context context, double value,
			String unitPref) {
		if (unitPref.equals(context.getString(R.string.mmHg)))
			value = value * 0.750062;
		else if (unitPref.equals(context.getString(R.string.inHg)))
			value = value * 0.02953;

		return value;
	}
	
	public static double getConvertedAltitude(Context context, double value,
			String currUnit, String modUnit) {
		// Converts only when exactly one of the two units is meters: 100 m to feet gives 328.08,
		// and feet to meters divides by 3.2808.
		if (currUnit.equals(context.getString(R.string.m)) != modUnit.equals(context.getString(R.string.m))) {
			if (currUnit.equals(context.getString(R.string.m)))
				value = value * 3.2808;
			else
				value = value / 3.2808;
		}

		return value;
	}
}
