/*
 * Drives the home screen of a paired app under Robolectric and checks what its list rows show.
 * Every test starts from AppRun.paired() and reads rows through row, text and icon, which build
 * each row view from the list adapter rather than reading laid-out children. Row 0 is the panel
 * with pressure and weather, and the rows after it follow the station list, so channel 1 sits at
 * row 2. Tests that change readings or settings go through the menu, then call AppRun.idle before
 * reading rows again.
 */
package com.dravelor.weatherstation_v;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandInStation;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Live readings on the home screen. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    static View row(Activity main, int position) {
        ListView list = main.findViewById(R.id.main_list);
        // Passing null as the convert view makes the adapter inflate a new row on every call, so
        // rows outside the visible area can be read and two calls never share a view.
        return list.getAdapter().getView(position, null, list);
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    static int icon(View row, int id) {
        // Returns the resource id the drawable was inflated from, as the Robolectric shadow
        // records it, so the result compares directly with R.drawable ids.
        return shadowOf(((ImageView) row.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    static Intent lastBroadcast(String action) {
        Intent last = null;
        for (Intent intent : shadowOf(AppRun.app()).getBroadcastIntents()) {
            // Each match overwrites the last, so the result is the latest broadcast with that
            // action in send order, or null if none was sent; callers dereference it at once, so a
            // missing broadcast fails with a NullPointerException.
            last = action.equals(intent.getAction()) ? intent : last;
        }
        return last;
    }

    @Test
    public void homeShowsPanelAndChannels() throws Exception {
        Activity main = AppRun.paired();
        // These are the broadcasts the service sent while pairing, checked before any row is read;
        // the float compares within 0.01.
        assertEquals(1013.2f, lastBroadcast("blews.EXTRA_DATA_PRESSURE_DATA").getFloatExtra("blews.EXTRA_DATA_AlTITUDE_PRESSURE", 0), 0.01f);
        assertArrayEquals(new long[]{52, 31, 270, 248, 4096, -23, -15},
                lastBroadcast("blews.EXTRA_DATA_WIND_DATA").getLongArrayExtra("blews.EXTRA_DATA"));

        View panel = row(main, 0);
        assertEquals("1013", text(panel, R.id.air_pressure_tv));
        assertEquals("Sunny", text(panel, R.id.weather_description_tv));
        assertEquals(R.drawable.live_forecast_sunny, icon(panel, R.id.grabber_icon));
        assertEquals(R.drawable.battery, icon(panel, R.id.station_battery));
        // Rows 1 and 2 hold different readings, 21.5 and 12.3, so a shift in row order fails here.
        assertEquals("21.5", text(row(main, 1), R.id.temperature_tv));
        assertEquals("45", text(row(main, 1), R.id.humidity_tv));
        assertEquals("12.3", text(row(main, 2), R.id.temperature_tv));
        assertEquals(R.drawable.battery, icon(row(main, 2), R.id.station_battery));
        assertEquals(R.drawable.battery_low, icon(row(main, 3), R.id.station_battery));
        // A channel with no reading shows dashes in both temperature and humidity.
        assertEquals("--", text(row(main, 4), R.id.temperature_tv));
        assertEquals("--", text(row(main, 4), R.id.humidity_tv));
        // Main and channels 1 to 4; channels 5 to 10 are not registered, so disconnected and hidden.
        assertEquals(6, ((ListView) main.findViewById(R.id.main_list)).getAdapter().getCount());
    }

    @Test
    public void stationOfAnotherModelShowsItsChannels() throws Exception {
        Activity main = AppRun.paired("model", "WS300");
        assertEquals("1013", text(row(main, 0), R.id.air_pressure_tv));
        assertEquals("12.3", text(row(main, 2), R.id.temperature_tv));
    }

    @Test
    public void disconnectedChannelsShowOnlyWhenAsked() throws Exception {
        Activity main = AppRun.paired();
        shadowOf(main).clickMenuItem(R.id.itemSettings);
        Activity settings = AppRun.next(main);
        settings.findViewById(R.id.show_unavailable_sensor).findViewById(R.id.toggle).performClick();
        settings.onBackPressed();
        AppRun.back(settings, main);
        AppRun.idle(10);

        ListAdapter adapter = ((ListView) main.findViewById(R.id.main_list)).getAdapter();
        // With the toggle on, the count is twelve: the panel, Main and all ten channels, the last
        // at row 11 with no reading.
        assertEquals(12, adapter.getCount());
        assertEquals("--", text(row(main, 11), R.id.temperature_tv));
    }

    @Test
    public void refreshReadsAgain() throws Exception {
        Activity main = AppRun.paired();
        StandInStation station = AppRun.station;
        // The new values are set only after pairing, so the screen keeps the old ones until the
        // refresh menu item asks the station again.
        station.set("ch1.temperature", "-5.5");
        station.set("weather", "2");

        shadowOf(main).clickMenuItem(R.id.itemRefresh);
        AppRun.idle(10);

        // Row 2 is channel 1 because the panel takes row 0 and Main row 1.
        assertEquals("-5.5", text(row(main, 2), R.id.temperature_tv));
        assertEquals("Rainy", text(row(main, 0), R.id.weather_description_tv));
    }

    @Test
    public void pressureOutsideItsRangeShowsDashes() throws Exception {
        Activity main = AppRun.paired();
        // 740.0 is shown as dashes, while 1050.0 is shown as 1050, so 740 falls outside the
        // accepted range and 1050 falls inside it.
        AppRun.station.set("pressure", "740.0");
        shadowOf(main).clickMenuItem(R.id.itemRefresh);
        AppRun.idle(10);
        assertEquals("--", text(row(main, 0), R.id.air_pressure_tv));

        AppRun.station.set("pressure", "1050.0");
        shadowOf(main).clickMenuItem(R.id.itemRefresh);
        AppRun.idle(10);
        assertEquals("1050", text(row(main, 0), R.id.air_pressure_tv));
    }
}
