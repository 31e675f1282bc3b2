/*
 * Hosts each history fragment in a bare FragmentActivity, feeds it a five-value history slice and
 * a live map, and reads back its labels and chart. showData checks what all the fragments share:
 * the chart view and the year/month/day date text. Each test then checks its own name and units,
 * and how its sensor formats and converts the live, max and min values.
 */
package com.dravelor.weatherstation_v;

import android.support.v4.app.FragmentActivity;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dravelor.weatherstation_v.ui.GraphViewBaseFragment;
import com.dravelor.weatherstation_v.ui.HumidityHistoryFragment;
import com.dravelor.weatherstation_v.ui.PressureHistoryFragment;
import com.dravelor.weatherstation_v.ui.TemperatureHistoryFragment;

import org.achartengine.GraphicalView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Each history fragment shows its name, date, units, a chart of its slice and live, max, min. */
@RunWith(RobolectricTestRunner.class)
public class FragmentsTest {
    private static String text(GraphViewBaseFragment fragment, int id) {
        return ((TextView) fragment.getView().findViewById(id)).getText().toString();
    }

    /**
     * commitNow attaches the fragment at once, so getView is non-null when the test reads labels
     * straight after.
     */
    private static GraphViewBaseFragment host(GraphViewBaseFragment fragment) {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        return fragment;
    }

    private static void showData(GraphViewBaseFragment fragment, Object live, String type) {
        fragment.setHistoryData(new ArrayList<Object>(Arrays.asList(20.5f, 21f, 65535f, 22f, 23.5f)), 1, 4, type);
        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("blews.KEY_LIVE", live);
        Calendar day = Calendar.getInstance();
        day.set(2026, Calendar.MARCH, 4);
        // 25 and 18 are passed as the day's max and min, and each fragment shows them converted
        // and formatted for its sensor.
        fragment.setLiveData(fragment.getActivity(), map, 25f, 18f, day, type);
        AppRun.idle();
        assertTrue(((ViewGroup) fragment.getView().findViewById(R.id.graph1)).getChildAt(0) instanceof GraphicalView);
        assertEquals("2026/03/04", text(fragment, R.id.home_panel_date_tv));
    }

    @Test
    public void temperatureFragment() {
        GraphViewBaseFragment fragment = host(TemperatureHistoryFragment.newInstance("Garden", "°C"));
        assertEquals("Garden", text(fragment, R.id.devicename_tv));
        assertEquals("°C", text(fragment, R.id.maxUnitTextView));
        showData(fragment, 21.5f, "blews.KEY_TEMPERATURE");
        assertEquals("21.5", text(fragment, R.id.live_tv));
        assertEquals("25.0", text(fragment, R.id.max_tv));
        assertEquals("18.0", text(fragment, R.id.min_tv));
    }

    @Test
    public void pressureFragment() {
        // The unit is stored before the fragment exists. Before showData runs, the live unit label
        // still shows the hPa passed to newInstance; afterwards the min unit reads mmHg.
        AppRun.app().getSharedPreferences("com.dravelor.weatherstation", 0).edit().putString("pref_pressure_units", "mmHg").commit();
        GraphViewBaseFragment fragment = host(PressureHistoryFragment.newInstance("Main", "hPa"));
        assertEquals("hPa", text(fragment, R.id.liveUnitTextView));
        showData(fragment, 1013.2f, "blews.KEY_PRESSURE");
        // 1013.2 hPa × 0.75006 ≈ 759.96, shown to one decimal as 760.0. The max of 25 hPa converts
        // the same way to 18.75, shown as 18.8.
        assertEquals("760.0", text(fragment, R.id.live_tv));
        assertEquals("18.8", text(fragment, R.id.max_tv));
        assertEquals("mmHg", text(fragment, R.id.minUnitTextView));
    }

    @Test
    public void humidityFragment() {
        GraphViewBaseFragment fragment = host(HumidityHistoryFragment.newInstance("Channel 2"));
        assertEquals("Channel 2", text(fragment, R.id.devicename_tv));
        showData(fragment, 55, "blews.KEY_HUMIDITY");
        // Humidity shows the live value as a whole number, while the max keeps one decimal.
        assertEquals("55", text(fragment, R.id.live_tv));
        assertEquals("25.0", text(fragment, R.id.max_tv));
        assertEquals("%", text(fragment, R.id.liveUnitTextView));
    }
}
