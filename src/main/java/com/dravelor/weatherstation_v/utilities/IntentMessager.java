/*
 * Holds shared intent constants: the action string used as the filter, the extra key for the
 * action id, the action ids 1 to 3, and three extra keys for the selected values.
 */
package com.dravelor.weatherstation_v.utilities;

public class IntentMessager {
	public static final String ACTION_FILTER = "com.dravelor.weatherstation";

	public static final String ACTION_ID = "ACTION_ID";

	public static final int ACTION_GET_TEMPERATURE = 1;
	public static final int ACTION_GET_HUMIDITY = 2;
	public static final int ACTION_GET_PRESSURE = 3;

	public static final String VALUE_SELECTED_TEMPERATURE = "VALUE_SELECTED_TEMPERATURE";
	public static final String VALUE_SELECTED_HUMIDITY = "VALUE_SELECTED_HUMIDITY";
	public static final String VALUE_SELECTED_PRESSURE = "VALUE_SELECTED_PRESSURE";
}
