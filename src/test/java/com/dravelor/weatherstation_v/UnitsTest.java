/*
 * Chooses units on the unit screens under Settings, and checks that each choice is ticked, kept
 * when the screen reopens, shown on Settings and applied on home and history. The helpers share
 * the fields main and settings: settings() opens Settings from main, chooseUnit returns to it, and
 * home() goes back to main and idles so the list is rebuilt.
 */
package com.dravelor.weatherstation_v;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dravelor.weatherstation_v.ui.activity.UnitSettingActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Units chosen in Settings, shown on Settings, home and history. */
@RunWith(RobolectricTestRunner.class)
public class UnitsTest {
    private Activity main;
    private Activity settings;

    /** Opens the unit screen of a Settings button, taps a unit if asked, and comes back. */
    private ListView chooseUnit(int button, int position) throws Exception {
        settings.findViewById(button).performClick();
        Activity units = AppRun.next(settings);
        assertTrue(units instanceof UnitSettingActivity);
        ListView list = units.findViewById(R.id.unitListView);
        // A negative position opens the screen and leaves without tapping, which lets the test
        // read the stored choice.
        if (position >= 0) {
            list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        }
        units.onBackPressed();
        AppRun.back(units, settings);
        // The list belongs to the unit screen that has just closed; its adapter is still read for
        // ticks and counts.
        return list;
    }

    private static boolean ticked(ListView list, int position) {
        return list.getAdapter().getView(position, null, list).findViewById(R.id.tick_icon).getVisibility() == View.VISIBLE;
    }

    private String shown(int id) {
        return ((TextView) settings.findViewById(id)).getText().toString();
    }

    private void home() {
        settings.onBackPressed();
        AppRun.back(settings, main);
        AppRun.idle(10);
    }

    private void settings() throws Exception {
        shadowOf(main).clickMenuItem(R.id.itemSettings);
        settings = AppRun.next(main);
    }

    @Test
    public void chosenUnitsAreStoredTickedAndShown() throws Exception {
        main = AppRun.paired();
        settings();
        assertEquals("°C", shown(R.id.temperatureUnitTextView));
        ListView temperature = chooseUnit(R.id.button_temperature, 1);
        assertTrue(ticked(temperature, 1));
        assertEquals("°F", shown(R.id.temperatureUnitTextView));
        // Reopening the temperature screen without tapping still shows position 1 ticked, so the
        // choice was stored.
        assertTrue(ticked(chooseUnit(R.id.button_temperature, -1), 1));
        chooseUnit(R.id.button_pressure, 2);
        assertEquals("mmHg", shown(R.id.pressureUnitTextView));
        assertEquals(2, chooseUnit(R.id.button_rainfall, 1).getAdapter().getCount());
        assertEquals("in/h", shown(R.id.rainfallUnitTextView));
        assertEquals(4, chooseUnit(R.id.button_windspeed, 3).getAdapter().getCount());
        assertEquals("knots", shown(R.id.windspeedUnitTextView));

        home();
        // 21.5 °C times 1.8 plus 32 is 70.7 °F, and 1013 hPa is about 759.8 mmHg, shown as 760.
        assertEquals("70.7", HomeTest.text(HomeTest.row(main, 1), R.id.temperature_tv));
        assertEquals("°F", HomeTest.text(HomeTest.row(main, 1), R.id.unit_tv));
        assertEquals("760", HomeTest.text(HomeTest.row(main, 0), R.id.air_pressure_tv));
        Activity history = HistoryTest.openHistory(main, 1, R.id.temperature_tv);
        float[] today = HistoryTest.range("history.ch0.temperature", 0, 24);
        // The expected maximum is the first value from HistoryTest.range, converted the same way
        // and formatted with %.1f in the default locale.
        assertEquals(String.format("%.1f", today[0] * 1.8 + 32), HistoryTest.text(history, R.id.maxTextView));
        assertEquals("70.7", HistoryTest.text(history, R.id.liveTextView));
        history.findViewById(R.id.pressureImageView).performClick();
        assertEquals("760", HistoryTest.text(history, R.id.liveTextView));
        history.onBackPressed();
        AppRun.back(history, main);

        settings();
        chooseUnit(R.id.button_pressure, 1);
        home();
        // Switching pressure to position 1 gives inHg: 1013 hPa is about 29.9 inHg, shown as 30.
        assertEquals("30", HomeTest.text(HomeTest.row(main, 0), R.id.air_pressure_tv));
        assertEquals("inHg", HomeTest.text(HomeTest.row(main, 0), R.id.pressureUnitTextView));
    }
}
