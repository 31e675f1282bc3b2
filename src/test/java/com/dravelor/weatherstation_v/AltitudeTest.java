/*
 * Drives the altitude screen from Settings through unit taps and typed values. It then checks the
 * altitude text stored in Settings and the sea-level pressure on the home row and on the history
 * screen. The helpers open the altitude screen from a paired home screen, type and confirm a
 * value, and turn on sea-level pressure before returning home. The assertions show that unit
 * position 0 shows feet and position 1 shows metres.
 */
package com.dravelor.weatherstation_v;

import android.app.Activity;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.dravelor.weatherstation_v.utilities.Utilities;

import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/** The altitude setting and the sea-level pressure it gives. */
@RunWith(RobolectricTestRunner.class)
public class AltitudeTest {
    /**
     * Builds the row view through the adapter so the click listener gets a real view, and passes
     * the position as the row id too.
     */
    private static void tapUnit(Activity altitude, int position) {
        ListView units = altitude.findViewById(R.id.unitListView);
        units.performItemClick(units.getAdapter().getView(position, null, units), position, position);
    }

    /** Types value and Done in the altitude setting with no unit tapped, then returns to Settings. */
    private static Activity settingsAfterAltitude(Activity main, String value) throws Exception {
        shadowOf(main).clickMenuItem(R.id.itemSettings);
        Activity settings = AppRun.next(main);
        settings.findViewById(R.id.button_altitude).performClick();
        Activity altitude = AppRun.next(settings);
        EditText field = altitude.findViewById(R.id.sea_level_tv);
        field.setText(value);
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        altitude.onBackPressed();
        AppRun.back(altitude, settings);
        return settings;
    }

    /**
     * Turning on the toggle must not switch the app into its disconnected display. The ten idle
     * seconds let timed main-thread work run before the home row is read.
     */
    private static void showSeaLevelPressure(Activity settings, Activity main) {
        settings.findViewById(R.id.show_sea_level_pressure).findViewById(R.id.toggle).performClick();
        assertFalse(Utilities.isShowDisconnected());
        settings.onBackPressed();
        AppRun.back(settings, main);
        AppRun.idle(10);
    }

    @Test
    public void altitudeIsStoredConvertedAndAddedToPressure() throws Exception {
        Activity main = AppRun.paired();
        shadowOf(main).clickMenuItem(R.id.itemSettings);
        Activity settings = AppRun.next(main);
        settings.findViewById(R.id.button_altitude).performClick();
        Activity altitude = AppRun.next(settings);
        EditText field = altitude.findViewById(R.id.sea_level_tv);

        // Metres are chosen before typing, so 100 means 100 m. Switching to feet gives 100 × 3.281
        // = 328.1, and switching back gives 100.0.
        tapUnit(altitude, 1);
        field.setText("100");
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        tapUnit(altitude, 0);
        assertEquals("328.1", field.getText().toString());
        tapUnit(altitude, 1);
        assertEquals("100.0", field.getText().toString());
        tapUnit(altitude, 0);
        altitude.onBackPressed();
        AppRun.back(altitude, settings);
        // Settings shows the stored value rounded to whole feet, so 328.1 becomes 328 ft.
        assertEquals("328 ft", ((TextView) settings.findViewById(R.id.altitudeUnitTextView)).getText().toString());

        showSeaLevelPressure(settings, main);
        // 1013 hPa + 100 m x 0.112
        assertEquals("1024", HomeTest.text(HomeTest.row(main, 0), R.id.air_pressure_tv));
        Activity history = HistoryTest.openHistory(main, 0, R.id.pressureLinearLayout);
        assertEquals("1024", HistoryTest.text(history, R.id.liveTextView));
    }

    @Test
    public void altitudeTextThatIsNoPlainNumber() throws Exception {
        Activity main = AppRun.paired();
        Activity settings = settingsAfterAltitude(main, "-");
        // A lone minus sign is not a number, and it is stored as 0 ft.
        assertEquals("0 ft", ((TextView) settings.findViewById(R.id.altitudeUnitTextView)).getText().toString());

        Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY);
        try {
            settings.findViewById(R.id.button_altitude).performClick();
            Activity altitude = AppRun.next(settings);
            EditText field = altitude.findViewById(R.id.sea_level_tv);
            // Empty text stays empty through a unit change instead of becoming zero.
            field.setText("");
            tapUnit(altitude, 1);
            assertEquals("", field.getText().toString());
            // a comma locale still writes a point, which the next unit tap reads back
            field.setText("100");
            tapUnit(altitude, 0);
            assertEquals("328.1", field.getText().toString());
            tapUnit(altitude, 1);
            assertEquals("100.0", field.getText().toString());
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void altitudeTypedBeforeAnyUnitIsChosenIsFeet() throws Exception {
        Activity main = AppRun.paired();
        // With no unit tapped, the typed 1000 is taken as feet and shown unchanged as 1000 ft.
        Activity settings = settingsAfterAltitude(main, "1000");
        assertEquals("1000 ft", ((TextView) settings.findViewById(R.id.altitudeUnitTextView)).getText().toString());

        showSeaLevelPressure(settings, main);
        // 1013.2 hPa + 1000 ft (304.8 m) x 0.112
        assertEquals("1047", HomeTest.text(HomeTest.row(main, 0), R.id.air_pressure_tv));
        // The sum, 1047.3, is shown without decimals as 1047, both on the home row and on the
        // history screen.
        Activity history = HistoryTest.openHistory(main, 0, R.id.pressureLinearLayout);
        assertEquals("1047", HistoryTest.text(history, R.id.liveTextView));
    }
}
