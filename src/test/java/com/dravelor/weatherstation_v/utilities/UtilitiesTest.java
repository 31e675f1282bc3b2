/*
 * Tests static helpers in Utilities and UnitConversion, plus one GraphView call, without launching
 * an activity. week builds 168 hourly values, oldest first, and each value shows its own day and
 * hour, so the min and max for any day window can be worked out by hand. Other tests mix sentinel
 * values with real readings, step back in whole hours, and convert fixed readings between units.
 */
package com.dravelor.weatherstation_v.utilities;

import android.content.Context;
import android.text.format.Time;
import android.widget.FrameLayout;

import com.dravelor.weatherstation_v.AppRun;
import com.dravelor.weatherstation_v.data.History;

import org.achartengine.GraphicalView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The day windows, min and max over sentinel readings, the hours-since-sync rule and the unit conversions. */
@RunWith(RobolectricTestRunner.class)
public class UtilitiesTest {
    /** A week of hourly values, oldest first: day d (0 today) holds d * 10 + hour / 10. */
    private static ArrayList<Float> week() {
        ArrayList<Float> values = new ArrayList<Float>();
        for (int i = 0; i < 168; i++) {
            // i / 24 is 0 for the first 24 entries, so day runs from 6 down to 0, and the last 24
            // entries are day 0.
            int day = 6 - i / 24;
            // For example, i = 167 gives day 0, hour 23, value 2.3, and i = 0 gives day 6, hour 0,
            // value 60.0.
            values.add(day * 10 + (i % 24) / 10f);
        }
        return values;
    }

    @Test
    public void graphOfTheLastDayOverAShortHistoryDrawsItsLastHours() {
        ArrayList<History> hours = new ArrayList<History>();
        for (int i = 0; i < 30; i++) {
            Time time = new Time();
            // Time.set takes second, minute, hour, day of month, month and year, so i = 25 is hour
            // 1 of the second day.
            time.set(0, 0, i % 24, 1 + i / 24, 0, 2026);
            hours.add(new History("3C:71:BF:00:21:8A", 1, time, 20 + i / 10f, 50, 1013f));
        }
        FrameLayout graph = new FrameLayout(AppRun.app());
        // Only 30 rows are passed, far fewer than the 168 the last index reaches; the test checks
        // only that a GraphicalView is added as the first child.
        new GraphView().setHistoryData(graph, hours, AppRun.app(), 144, 168, "blews.KEY_TEMPERATURE");
        assertTrue(graph.getChildAt(0) instanceof GraphicalView);
    }

    @Test
    public void dayWindowsCountBackFromTheEnd() {
        ArrayList<Float> values = week();
        // Window 0 is the last 24 values (0.0 to 2.3), window 6 is the first 24 (60.0 to 62.3),
        // and -1 spans all 168, giving 62.3 and 0.
        assertEquals(2.3f, Utilities.getMaxFromSevenDaysList(values, 0, "blews.KEY_TEMPERATURE"), 1e-4);
        assertEquals(0f, Utilities.getMinFromSevenDaysList(values, 0, "blews.KEY_TEMPERATURE"), 1e-4);
        assertEquals(62.3f, Utilities.getMaxFromSevenDaysList(values, 6, "blews.KEY_TEMPERATURE"), 1e-4);
        assertEquals(60f, Utilities.getMinFromSevenDaysList(values, 6, "blews.KEY_TEMPERATURE"), 1e-4);
        assertEquals(62.3f, Utilities.getMaxFromSevenDaysList(values, -1, "blews.KEY_TEMPERATURE"), 1e-4);
        assertEquals(0f, Utilities.getMinFromSevenDaysList(values, -1, "blews.KEY_TEMPERATURE"), 1e-4);
    }

    @Test
    public void minAndMaxLeaveSentinelsOut() {
        ArrayList<Float> temperatures = new ArrayList<Float>();
        ArrayList<Integer> humidities = new ArrayList<Integer>();
        ArrayList<Float> pressures = new ArrayList<Float>();
        for (int i = 0; i < 24; i++) {
            // Even slots hold 65535 and odd slots the no-data sentinel, except hours 3 to 5; the
            // 300 at hour 5 is also left out, since the expected max is 12.5.
            temperatures.add(i == 3 ? 12.5f : i == 4 ? -3f : i == 5 ? 300f : i % 2 == 0 ? 65535f : Utilities.TWO_BYTES_NO_DATA);
            humidities.add(i == 3 ? 40 : i == 4 ? 55 : i % 2 == 0 ? 255 : 127);
            pressures.add(i == 3 ? 1002.5f : i == 4 ? 1010f : i % 2 == 0 ? 65535f : Utilities.TWO_BYTES_OVER_RANGE);
        }
        assertEquals(12.5f, Utilities.getMaxFromSevenDaysList(temperatures, 0, "blews.KEY_TEMPERATURE"), 1e-4);
        assertEquals(-3f, Utilities.getMinFromSevenDaysList(temperatures, 0, "blews.KEY_TEMPERATURE"), 1e-4);
        assertEquals(55f, Utilities.getMaxFromSevenDaysList(humidities, 0, "blews.KEY_HUMIDITY"), 1e-4);
        assertEquals(40f, Utilities.getMinFromSevenDaysList(humidities, 0, "blews.KEY_HUMIDITY"), 1e-4);
        assertEquals(1010f, Utilities.getMaxFromSevenDaysList(pressures, 0, "blews.KEY_PRESSURE"), 1e-4);
        assertEquals(1002.5f, Utilities.getMinFromSevenDaysList(pressures, 0, "blews.KEY_PRESSURE"), 1e-4);

        ArrayList<Float> none = new ArrayList<Float>();
        for (int i = 0; i < 24; i++) {
            none.add(65535f);
        }
        // When every value is a sentinel, the min comes back as 0 and the max as -100000000, which
        // is what the test expects when nothing is counted.
        assertEquals(0f, Utilities.getMinFromSevenDaysList(none, 0, "blews.KEY_TEMPERATURE"), 1e-4);
        assertEquals(-100000000f, Utilities.getMaxFromSevenDaysList(none, 0, "blews.KEY_TEMPERATURE"), 1);
    }

    @Test
    public void hoursSinceLastSyncCountWholeHoursToThisHour() {
        Time thisHour = Utilities.getCurrentTimeToHour();
        assertEquals(0, Utilities.getNumberOfHourfromTime(thisHour));
        // Offsets of 3 and 168 hours back come out exactly, and null gives -1.
        assertEquals(3, Utilities.getNumberOfHourfromTime(Utilities.getOffsetTime(thisHour, Calendar.HOUR, -3)));
        assertEquals(168, Utilities.getNumberOfHourfromTime(Utilities.getOffsetTime(thisHour, Calendar.HOUR, -168)));
        assertEquals(-1, Utilities.getNumberOfHourfromTime(null));
        assertEquals(0, thisHour.minute);
        assertEquals(0, thisHour.second);
    }

    @Test
    public void unitConversions() {
        Context context = AppRun.app();
        assertEquals("70.7", UnitConversion.getDisplayedTemperatureString(context, 21.5, "°F"));
        assertEquals("21.5", UnitConversion.getDisplayedTemperatureString(context, 21.5, "°C"));
        assertEquals("-5.5", UnitConversion.getDisplayedTemperatureString(context, -5.5, "°C"));
        // 1013 hPa is about 759.8 mmHg and 29.9 inHg, which round to 760 and 30; hPa passes
        // through unchanged.
        assertEquals(760, Math.round(UnitConversion.getConvertedPressure(context, 1013, "mmHg")));
        assertEquals(30, Math.round(UnitConversion.getConvertedPressure(context, 1013, "inHg")));
        assertEquals(1013, UnitConversion.getConvertedPressure(context, 1013, "hPa"), 1e-9);
        // 100 m is 328.08 ft, and 328.08 ft converts back to 100 m, each within 1e-6.
        assertEquals(328.08, UnitConversion.getConvertedAltitude(context, 100, "m", "ft"), 1e-6);
        assertEquals(100, UnitConversion.getConvertedAltitude(context, 328.08, "ft", "m"), 1e-6);
        assertEquals(100, UnitConversion.getConvertedAltitude(context, 100, "m", "m"), 1e-9);
        // A unit never chosen is ft.
        assertEquals(1000, UnitConversion.getConvertedAltitude(context, 1000, "", "ft"), 1e-9);
    }
}
