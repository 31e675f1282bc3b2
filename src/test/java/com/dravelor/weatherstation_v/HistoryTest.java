/*
 * Exercises the history screen against the station behind AppRun. It covers the first visit's
 * request and storage, later visits that request only the missing hours, and the main station's
 * pressure panel with its sensor buttons. openHistory taps a view in a home row and returns the
 * activity that view starts. range recomputes the expected max and min from the station's
 * comma-separated history, so the assertions follow whatever readings the station holds.
 */
package com.dravelor.weatherstation_v;

import android.app.Activity;
import android.text.format.Time;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dravelor.weatherstation_v.data.History;
import com.dravelor.weatherstation_v.helper.WSDatabaseHelper;
import com.dravelor.weatherstation_v.ui.activity.HistoryActivity;
import com.dravelor.weatherstation_v.utilities.Utilities;

import org.achartengine.GraphicalView;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The history screen fetches, stores, draws and shows live, max and min. */
@RunWith(RobolectricTestRunner.class)
public class HistoryTest {
    /**
     * The first idle runs the click's posted work before next takes the started intent. The later
     * ten seconds let timed main-thread work run before the screen is read.
     */
    static Activity openHistory(Activity main, int row, int view) throws Exception {
        HomeTest.row(main, row).findViewById(view).performClick();
        AppRun.idle();
        Activity history = AppRun.next(main);
        AppRun.idle(10);
        return history;
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Max and min of the station's history of a key over the hours given, this hour first. */
    static float[] range(String key, int from, int to) {
        String[] values = AppRun.station.get(key).split(",");
        // The start values lie outside any reading, so the first hour replaces both. An empty
        // range returns them unchanged.
        float max = -1e9f, min = 1e9f;
        for (int i = from; i < to; i++) {
            max = Math.max(max, Float.parseFloat(values[i]));
            min = Math.min(min, Float.parseFloat(values[i]));
        }
        return new float[]{max, min};
    }

    @Test
    public void firstVisitFetchesAWeekStoresAndDrawsToday() throws Exception {
        Activity main = AppRun.paired();
        Activity history = openHistory(main, 2, R.id.temperature_tv);

        assertTrue(history instanceof HistoryActivity);
        assertEquals("Channel1", text(history, R.id.deviceNameTextView));
        assertEquals(1, AppRun.station.getCommands().size());
        assertEquals("[-127, 16, -1]", Arrays.toString(AppRun.station.getCommands().get(0)));
        // 168 rows are seven days of 24 hours, all stored from the one command.
        assertEquals(168, WSDatabaseHelper.getInstance().getHistory(AppRun.station.get("address"), 1).size());
        assertTrue(((ViewGroup) history.findViewById(R.id.histroryGraph)).getChildAt(0) instanceof GraphicalView);
        // each time label stands under its own hour: midnight or noon of the last 24 stored hours
        ArrayList<History> stored = WSDatabaseHelper.getInstance().getHistory(AppRun.station.get("address"), 1);
        Object chart = ReflectionHelpers.getField(((ViewGroup) history.findViewById(R.id.histroryGraph)).getChildAt(0), "chart");
        XYMultipleSeriesRenderer renderer = ReflectionHelpers.getField(chart, "renderer");
        assertFalse(renderer.xTextLabels.isEmpty());
        // Chart x positions count from the last 24 of the 168 stored hours, so x maps to stored
        // row 144 + x. A label shows the date at midnight and the time at any other hour.
        for (double x : renderer.xTextLabels.keySet()) {
            Time time = stored.get(144 + (int) x).getTime();
            assertEquals(time.format(time.hour == 0 ? "%d/%m" : "%H:%M"), renderer.xTextLabels.get(x));
        }
        float[] today = range("history.ch1.temperature", 0, 24);
        // Live is the literal 12.3, while max and min are computed from the first 24 hours of the
        // station's series.
        assertEquals("12.3", text(history, R.id.liveTextView));
        assertEquals(String.format("%.1f", today[0]), text(history, R.id.maxTextView));
        assertEquals(String.format("%.1f", today[1]), text(history, R.id.minTextView));
    }

    @Test
    public void laterVisitsAskOnlyForTheHoursSinceTheLastSync() throws Exception {
        Activity main = AppRun.paired();
        Activity history = openHistory(main, 2, R.id.temperature_tv);
        history.onBackPressed();
        AppRun.back(history, main);

        history = openHistory(main, 2, R.id.temperature_tv);
        // A second visit within the hour sends no new command and shows the same stored max.
        assertEquals(1, AppRun.station.getCommands().size());
        assertEquals(String.format("%.1f", range("history.ch1.temperature", 0, 24)[0]), text(history, R.id.maxTextView));
        history.onBackPressed();
        AppRun.back(history, main);

        // three hours pass
        WSDatabaseHelper.getInstance().getWritableDatabase().execSQL("UPDATE history SET time = datetime(time, '-3 hours')");
        // With the newest row three hours old, the visit sends a second command that differs from
        // the first only in its last byte.
        history = openHistory(main, 2, R.id.temperature_tv);
        assertEquals(2, AppRun.station.getCommands().size());
        assertEquals("[-127, 16, -2]", Arrays.toString(AppRun.station.getCommands().get(1)));
        // The count stays at 168, so the store keeps one week rather than growing, and the last
        // sync is now this hour.
        assertEquals(168, WSDatabaseHelper.getInstance().getHistory(AppRun.station.get("address"), 1).size());
        assertEquals(0, Utilities.getNumberOfHourfromTime(WSDatabaseHelper.getInstance().getLastSynTime(AppRun.station.get("address"), 1)));
    }

    @Test
    public void pressurePanelOpensMainHistoryAndButtonsSwitchSensor() throws Exception {
        Activity main = AppRun.paired();
        Activity history = openHistory(main, 0, R.id.pressureLinearLayout);

        assertEquals("Main", text(history, R.id.deviceNameTextView));
        // Opening the main station sends two commands. The assertions below draw on the station's
        // history.pressure and history.ch0 series.
        assertEquals("[-127, 0, -1]", Arrays.toString(AppRun.station.getCommands().get(0)));
        assertEquals("[-127, 1, -1]", Arrays.toString(AppRun.station.getCommands().get(1)));
        assertEquals("Pressure", text(history, R.id.sensorTypeTextView));
        assertEquals("1013", text(history, R.id.liveTextView));
        float[] today = range("history.pressure", 0, 24);
        // Pressure is shown as whole numbers, so the expected max is rounded. Temperature keeps
        // one decimal.
        assertEquals(String.valueOf(Math.round(today[0])), text(history, R.id.maxTextView));

        history.findViewById(R.id.humidityImageView).performClick();
        assertEquals("Humidity", text(history, R.id.sensorTypeTextView));
        assertEquals("45", text(history, R.id.liveTextView));
        assertEquals("%", text(history, R.id.liveUnitTextView));
        assertTrue(history.findViewById(R.id.humidityImageView).isSelected());

        history.findViewById(R.id.temperatureImageView).performClick();
        assertEquals("Temperature", text(history, R.id.sensorTypeTextView));
        assertEquals("21.5", text(history, R.id.liveTextView));
        assertEquals(String.format("%.1f", range("history.ch0.temperature", 0, 24)[1]), text(history, R.id.minTextView));

        // a refresh from the days list asks for the pressure again too
        shadowOf(history).clickMenuItem(R.id.history_menu_item);
        Activity days = AppRun.next(history);
        shadowOf(days).clickMenuItem(R.id.historyRefresh);
        AppRun.back(days, history);
        AppRun.idle(10);
        assertEquals("[-127, 1, -2]", Arrays.toString(AppRun.station.getCommands().get(3)));
    }
}
