/*
 * Gathers helpers shared across the app: status codes that mark invalid sensor readings, typed
 * getters and setters over one private SharedPreferences file named by KEY_PACKAGE, Java
 * serialization of map lists to private files, minimum and maximum scans over hourly reading
 * lists, preference-driven pressure conversion, and Time arithmetic. The only mutable state is the
 * static show-disconnected flag, which GraphView writes from preferences whenever it builds a
 * chart. The scans here and the charts both drop readings that exactly equal one of the ONE_BYTES
 * or TWO_BYTES codes.
 */
package com.dravelor.weatherstation_v.utilities;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.format.Time;
import android.util.Log;

import com.dravelor.weatherstation_v.R;
import com.dravelor.weatherstation_v.api.WeatherStationData;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

public class Utilities {

	public static final String KEY_PACKAGE = "com.dravelor.weatherstation";

	public static final boolean bDebug = true;

	public static final int ONE_BYTES_END_OF_LOGGER = 255;
	public static final int ONE_BYTES_NO_DATA = 127;
	public static final int ONE_BYTES_NOT_AVAILABLE = 125;
	public static final int ONE_BYTES_OVER_RANGE = 126;
	public static final int ONE_BYTES_UNDER_RANGE = (-100);
	/**
	 * In this file the rain code is checked only by isInvalidValue, not by the min and max scans.
	 */
	public static final int ONE_BYTES_RAIN_DATA_RANGE = 0b10011100;

	public static final float TWO_BYTES_END_OF_LOGGER = 0xFFFF;
	public static final float TWO_BYTES_NO_DATA = 0x7FFF / 10f;
	public static final float TWO_BYTES_NOT_AVAILABLE = 0x7FFD / 10f;
	public static final float TWO_BYTES_OVER_RANGE = 0x7FFE / 10f;
	public static final float TWO_BYTES_UNDER_RANGE = (-1000f);

	/**
	 * Shared by all callers without synchronization.
	 */
	private static boolean bShowDisconnected = false;

	/**
	 * overridePendingTransition must follow finish() directly for the slide animations to apply to
	 * this exit.
	 */
	public static void finish(Activity act) {
		act.finish();
		act.overridePendingTransition(R.anim.slide_in_left,
				R.anim.slide_out_right);
	}

	@SuppressWarnings("resource")
	public static void serializeMap(String key,
			ArrayList<HashMap<String, Object>> array, Context context) {

		// Writes the list with Java serialization to a private app file named by key, replacing
		// earlier content; failures are only logged, so callers cannot tell whether the write
		// happened.
		try (FileOutputStream fos = context.openFileOutput(key,
					android.content.Context.MODE_PRIVATE)) {
			// stream the object to the file
			ObjectOutputStream oos = new ObjectOutputStream(fos);
			oos.writeObject(array);
			oos.flush();
			oos.close();
		} catch (Exception e) {

			Utilities.getLog("IO Exception", e.getMessage());
		}
	}

	@SuppressWarnings({ "unchecked", "resource" })
	public static ArrayList<HashMap<String, Object>> deserializeMapToList(
			String key, Context context) {
		// Returns the list only for a non-empty key; a missing file, a class mismatch or any other
		// exception leads to null, so callers must check for null.
		try (FileInputStream fis = context.openFileInput(key)) {
			// stream the object from the file
			ObjectInputStream ois = new ObjectInputStream(fis);
			ArrayList<HashMap<String, Object>> array = (ArrayList<HashMap<String, Object>>) ois
					.readObject();

			if (!key.equals("")) {
				ois.close();
				return array;
			}
			ois.close();

		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}

	public static void getLog(String key, String msg) {
		Log.d(key, msg);
	}

	public static boolean isShowDisconnected() {
		return bShowDisconnected;
	}

	public static void setShowDisconnected(boolean bShowDisconnected) {
		Utilities.bShowDisconnected = bShowDisconnected;
	}

	/**
	 * With a negative day it scans indices 0 to 167; with day 0 or more it scans one 24-entry
	 * block counted back from the end, so for 168 entries day 0 covers 144 to 167 and day 1 covers
	 * 120 to 143. Too short a list makes get throw IndexOutOfBoundsException.
	 */
	public static <T> float getMaxFromSevenDaysList(ArrayList<T> lists, int day,
			String sensor) {
		int startIndex = 0;
		int dataLen = 24 * 7;
		float max = -100000000;

		// a non-negative day selects one 24-hour block counted back from the end
		if (day >= 0) {
			startIndex = lists.size() - (day + 1) * 24;
			dataLen = startIndex + 24;
		}

		for (int i = startIndex; i < dataLen; i++) {
			// Each element is parsed from its toString, so the list may hold any type that prints
			// as a number; anything else throws NumberFormatException.
			float value = Float.parseFloat(lists.get(i).toString());
			// Values equal to a status code of the sensor's width are skipped, as are temperatures
			// at 253 and above; an unknown sensor key matches no branch, so -100000000 is
			// returned, as it is when no value is valid.
			if ((sensor.equals("blews.KEY_TEMPERATURE")
					&& value != Utilities.TWO_BYTES_END_OF_LOGGER
					&& value != Utilities.TWO_BYTES_NO_DATA
					&& value != Utilities.TWO_BYTES_NOT_AVAILABLE
					&& value != Utilities.TWO_BYTES_OVER_RANGE
					&& value != Utilities.TWO_BYTES_UNDER_RANGE
					&& value > max && value < 253)
					|| (sensor.equals("blews.KEY_HUMIDITY")
							&& value != Utilities.ONE_BYTES_END_OF_LOGGER
							&& value != Utilities.ONE_BYTES_NO_DATA
							&& value != Utilities.ONE_BYTES_NOT_AVAILABLE
							&& value != Utilities.ONE_BYTES_OVER_RANGE
							&& value != Utilities.ONE_BYTES_UNDER_RANGE && value > max)
					|| (sensor.equals("blews.KEY_PRESSURE")
							&& value != Utilities.TWO_BYTES_END_OF_LOGGER
							&& value != Utilities.TWO_BYTES_NO_DATA
							&& value != Utilities.TWO_BYTES_NOT_AVAILABLE
							&& value != Utilities.TWO_BYTES_OVER_RANGE
							&& value != Utilities.TWO_BYTES_UNDER_RANGE && value > max))
				max = value;
		}

		return max;
	}

	public static <T> float getMinFromSevenDaysList(ArrayList<T> lists, int day,
			String sensor) {
		int startIndex = 0;
		int dataLen = 24 * 7;
		float min = 100000000;

		// a non-negative day selects one 24-hour block counted back from the end
		if (day >= 0) {
			startIndex = lists.size() - (day + 1) * 24;
			dataLen = startIndex + 24;
		}

		for (int i = startIndex; i < dataLen; i++) {
			float value = Float.parseFloat(lists.get(i).toString());
			if ((sensor.equals("blews.KEY_TEMPERATURE")
					&& value != Utilities.TWO_BYTES_END_OF_LOGGER
					&& value != Utilities.TWO_BYTES_NO_DATA
					&& value != Utilities.TWO_BYTES_NOT_AVAILABLE
					&& value != Utilities.TWO_BYTES_OVER_RANGE
					&& value != Utilities.TWO_BYTES_UNDER_RANGE && value < min)
					|| (sensor.equals("blews.KEY_HUMIDITY")
							&& value != Utilities.ONE_BYTES_END_OF_LOGGER
							&& value != Utilities.ONE_BYTES_NO_DATA
							&& value != Utilities.ONE_BYTES_NOT_AVAILABLE
							&& value != Utilities.ONE_BYTES_OVER_RANGE
							&& value != Utilities.ONE_BYTES_UNDER_RANGE && value < min)
					|| (sensor.equals("blews.KEY_PRESSURE")
							&& value != Utilities.TWO_BYTES_END_OF_LOGGER
							&& value != Utilities.TWO_BYTES_NO_DATA
							&& value != Utilities.TWO_BYTES_NOT_AVAILABLE
							&& value != Utilities.TWO_BYTES_OVER_RANGE
							&& value != Utilities.TWO_BYTES_UNDER_RANGE && value < min))
				min = value;
		}
		// With no valid value the start value is replaced by 0, whereas the max scan returns its
		// start value.
		if (min == 100000000)
			min = 0;

		return min;
	}

	/**
	 * Only Integer and Float elements count, and a null element throws on getClass. Values 65535
	 * and 255 are ignored, Floats are truncated to int, and Integer.MIN_VALUE comes back when
	 * nothing qualifies.
	 */
	public static <T> int getMax(ArrayList<T> data) {

		int max = Integer.MIN_VALUE;
		for (int i = 0; i < data.size(); i++) {

			if (data.get(i).getClass() == Integer.class) {
				int value = (Integer) data.get(i);
				if (value > max && value != 65535 && value != 255)
					max = value;
			} else if (data.get(i).getClass() == Float.class) {
				float value = (Float) data.get(i);
				if (value > max && value != 65535 && value != 255)
					max = (int) value;
			}
		}
		return max;
	}

	/**
	 * Integers equal to 255, 3276 or 65535 and Floats equal to 255, 3276.5 or 65535 are ignored;
	 * Floats are truncated, so 12.9 becomes 12, and Integer.MAX_VALUE comes back when nothing
	 * qualifies.
	 */
	public static <T> int getMin(ArrayList<T> data) {

		int min = Integer.MAX_VALUE;
		for (int i = 0; i < data.size(); i++) {
			if (data.get(i).getClass() == Integer.class) {
				int value = (Integer) data.get(i);
				if (value < min && value != 255 && value != 3276
						&& value != 65535 && value != 255)
					min = value;
			} else if (data.get(i).getClass() == Float.class) {
				float value = (Float) data.get(i);
				if (value < min && value != 255 && value != 3276.5
						&& value != 65535)
					min = (int) value;
			}
		}

		return min;
	}

	/**
	 * Every saveSetting overload writes to the same preferences file with commit, which writes
	 * synchronously; its result is ignored, and any exception is printed and dropped.
	 */
	public static void saveSetting(Context context, String key,
			final int value) {

		try {
			getLog(key, "save setting : " + value);
			SharedPreferences settings = context.getSharedPreferences(
					KEY_PACKAGE, Context.MODE_PRIVATE);
			SharedPreferences.Editor settingsEditor = settings.edit();
			settingsEditor.putInt(key, value);
			settingsEditor.commit();
		} catch (Exception ex) {

			ex.printStackTrace();
		}
	}

	public static void saveSetting(Context context, String key,
			final float value) {

		try {
			getLog(key, "save setting : " + value);
			SharedPreferences settings = context.getSharedPreferences(
					KEY_PACKAGE, Context.MODE_PRIVATE);
			SharedPreferences.Editor settingsEditor = settings.edit();
			settingsEditor.putFloat(key, value);
			settingsEditor.commit();
		} catch (Exception ex) {

			ex.printStackTrace();
		}
	}

	/**
	 * The double is narrowed to float before storing, so it must be read back with getFloatSetting
	 * and keeps only float precision.
	 */
	public static void saveSetting(Context context, String key,
			final double value) {

		try {
			getLog(key, "save setting : " + value);
			SharedPreferences settings = context.getSharedPreferences(
					KEY_PACKAGE, Context.MODE_PRIVATE);
			SharedPreferences.Editor settingsEditor = settings.edit();
			settingsEditor.putFloat(key, (float) value);
			settingsEditor.commit();
		} catch (Exception ex) {

			ex.printStackTrace();
		}
	}

	public static void saveSetting(Context context, String key,
			final String value) {

		try {
			getLog(key, "save setting : " + value);
			SharedPreferences settings = context.getSharedPreferences(
					KEY_PACKAGE, Context.MODE_PRIVATE);
			SharedPreferences.Editor settingsEditor = settings.edit();

			settingsEditor.putString(key, value);
			settingsEditor.commit();
		} catch (Exception ex) {

			ex.printStackTrace();
		}
	}

	/**
	 * A null Boolean fails when unboxed for putBoolean; the catch swallows that, and nothing is
	 * stored.
	 */
	public static void saveSetting(Context context, String key,
			final Boolean value) {

		try {
			getLog(key, "save setting : " + value);
			SharedPreferences settings = context.getSharedPreferences(
					KEY_PACKAGE, Context.MODE_PRIVATE);
			SharedPreferences.Editor settingsEditor = settings.edit();

			settingsEditor.putBoolean(key, value);
			settingsEditor.commit();
		} catch (Exception ex) {

			ex.printStackTrace();
		}
	}

	/**
	 * A missing key and any exception both give 0; a key stored under another type makes
	 * SharedPreferences throw ClassCastException, which is caught here and also gives 0.
	 */
	public static int getIntSetting(Context context, String key) {
		try {

			SharedPreferences settings = context.getSharedPreferences(
					KEY_PACKAGE, Context.MODE_PRIVATE);
			int value = settings.getInt(key, 0);
			getLog(key, "getIntSetting" + value);

			return value;
		} catch (Exception ex) {

			ex.printStackTrace();
		}

		return 0;
	}

	public static float getFloatSetting(Context context, String key) {
		try {

			SharedPreferences settings = context.getSharedPreferences(
					KEY_PACKAGE, Context.MODE_PRIVATE);
			float value = settings.getFloat(key, 0);
			getLog(key, "getFloatSetting" + value);

			return value;
		} catch (Exception ex) {

			ex.printStackTrace();
		}

		return 0.0f;
	}

	/**
	 * A missing key gives the empty string, but an exception gives null, so callers may need to
	 * handle both.
	 */
	public static String getStringSetting(Context context, String key) {
		try {

			SharedPreferences settings = context.getSharedPreferences(
					KEY_PACKAGE, Context.MODE_PRIVATE);
			String value = settings.getString(key, "");
			getLog(key, "getStringSetting : " + value);

			return value;
		} catch (Exception ex) {

			ex.printStackTrace();
		}

		return null;
	}

	public static boolean getBooleanSetting(Context context, String key) {
		try {

			SharedPreferences settings = context.getSharedPreferences(
					KEY_PACKAGE, Context.MODE_PRIVATE);
			boolean value = settings.getBoolean(key, false);
			getLog(key, "getStringSetting : " + value);

			return value;
		} catch (Exception ex) {

			ex.printStackTrace();
		}

		return false;
	}

	/**
	 * Adds the altitude correction first and converts from hPa afterwards, the same order
	 * GraphView uses: 1000 hPa at altitude 100 becomes 1000 + 11.2 = 1011.2 before the unit factor
	 * is applied.
	 */
	public static float convertPressureValue(Context context, float retFlt,
			float oldAltitude, int sig, WeatherStationData.ENUM_WEATHER_TYPE type) {

		String[] pressureUnits = context.getResources().getStringArray(
				R.array.pressure_units);
		String pressureUnitPref = Utilities.getStringSetting(context,
				context.getString(R.string.pref_pressure_units));
		boolean bShowAltitude = Utilities.getBooleanSetting(context,
				context.getString(R.string.key_show_pressure));
		int altitude = Utilities.getIntSetting(context,
				context.getString(R.string.key_altitudemeter));
		// use meter

		if (bShowAltitude) {
			// 海拔獲的升幾米就乘多少個0.112
			retFlt = (float) (retFlt + altitude * 0.112);
		}

		// we are base on hPa and convert to mmhg and inhg
		if (pressureUnitPref.equals(pressureUnits[1])) {
			// Index 1 of pressure_units gets the hPa-to-inHg factor and index 2 the hPa-to-mmHg
			// factor; any other preference value leaves hPa unchanged.
			retFlt = (float) (retFlt * 0.0295299830714);
		} else if (pressureUnitPref.equals(pressureUnits[2])) {
			retFlt = (float) (retFlt * 0.750061561303);
		}

		return retFlt;
	}

	public static Time getCurrentTime() {

		Time t = new Time();
		t.setToNow();

		return t;
	}

	/**
	 * Dropping milliseconds through the divide and multiply, then clearing minute and second,
	 * turns 14:37:12 into 14:00:00 of the same day.
	 */
	public static Time getCurrentTimeToHour() {

		Time t = new Time();
		t.setToNow();

		long time = (t.toMillis(false) / 1000) * 1000;
		t.set(time);

		t.minute = 0;
		t.second = 0;

		return t;
	}

	/**
	 * Counts whole hours from time to the start of the current hour, truncated toward zero: at
	 * 14:20 with time 11:30, the gap from 14:00 is 2.5 hours, giving 2. Later times give negative
	 * counts, and null gives -1.
	 */
	public static int getNumberOfHourfromTime(Time time) {

		if (time != null) {
			long timeDiff = getCurrentTimeToHour().toMillis(false)
					- time.toMillis(false);

			long diffHour = timeDiff / 1000;
			diffHour /= 60;
			diffHour /= 60;

			return (int) diffHour;
		}
		return -1;
	}

	/**
	 * Shifts time in place with Calendar.add in the default time zone, so overflow carries into
	 * larger fields: adding 2 to HOUR_OF_DAY at 23:00 lands at 01:00 the next day.
	 */
	public static void setTimeOffset(Time time, int field, int offset) {

		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(time.toMillis(false));

		c.add(field, offset);

		time.set(c.getTimeInMillis());
	}

	/**
	 * Same shift as setTimeOffset, but the input is left unchanged and a new Time is returned.
	 */
	public static Time getOffsetTime(Time time, int field, int offset) {

		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(time.toMillis(false));

		c.add(field, offset);

		Time t = new Time();
		t.set(c.getTimeInMillis());

		return t;
	}

	public static boolean isDebug() {
		return bDebug;
	}

	/**
	 * Iterates a list from last to first without copying it; remove deletes the element last
	 * returned from the backing list.
	 */
	public static class Reversed<T> implements Iterable<T> {
		private final List<T> original;

		public Reversed(List<T> original) {
			this.original = original;
		}

		public Iterator<T> iterator() {
			// Starting at size puts the cursor after the last element, so the first previous()
			// returns it.
			final ListIterator<T> i = original.listIterator(original.size());

			return new Iterator<T>() {
				public boolean hasNext() {
					return i.hasPrevious();
				}

				public T next() {
					return i.previous();
				}

				public void remove() {
					i.remove();
				}
			};
		}

		public static <T> Reversed<T> reversed(List<T> original) {
			return new Reversed<T>(original);
		}
	}

	/**
	 * Type 1 checks the one-byte codes including the rain code, and type 2 the two-byte codes; any
	 * other type returns false, so the value counts as valid.
	 */
	public static boolean isInvalidValue(float value, int type) {

		if (type == 1) {
			if (value == Utilities.ONE_BYTES_END_OF_LOGGER
					|| value == Utilities.ONE_BYTES_NO_DATA
					|| value == Utilities.ONE_BYTES_NOT_AVAILABLE
					|| value == Utilities.ONE_BYTES_OVER_RANGE
					|| value == Utilities.ONE_BYTES_UNDER_RANGE
					|| value == Utilities.ONE_BYTES_RAIN_DATA_RANGE) {
				return true;
			}
		} else if (type == 2) {
			if (value == Utilities.TWO_BYTES_END_OF_LOGGER
					|| value == Utilities.TWO_BYTES_NO_DATA
					|| value == Utilities.TWO_BYTES_NOT_AVAILABLE
					|| value == Utilities.TWO_BYTES_OVER_RANGE
					|| value == Utilities.TWO_BYTES_UNDER_RANGE) {
				return true;
			}
		}

		return false;
	}

}
