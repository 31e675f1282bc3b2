/*
 * Walks from home through Settings to the station list, and checks renaming, drag reordering and
 * removal, then whether home, history and stored settings follow. The fields main and settings are
 * set by stationList and reused by home, so home works only after stationList in the same test.
 * The helpers open RenameActivity by clicking a list item, type a name and press done. They read
 * display names from the HashMap each adapter item holds.
 */
package com.dravelor.weatherstation_v;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dravelor.weatherstation_v.ui.activity.RenameActivity;
import com.mobeta.android.dslv.DragSortListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Renaming, reordering and removing on the station list. */
@RunWith(RobolectricTestRunner.class)
public class StationListTest {
    /**
     * Filled in by stationList; both stay null until it runs.
     */
    private Activity main;
    private Activity settings;

    /** Home, Settings, then the station list. */
    private Activity stationList() throws Exception {
        main = AppRun.paired();
        shadowOf(main).clickMenuItem(R.id.itemSettings);
        settings = AppRun.next(main);
        settings.findViewById(R.id.button_station).performClick();
        return AppRun.next(settings);
    }

    /** Back from the station list through Settings to the home screen. */
    private void home(Activity stations) {
        stations.onBackPressed();
        AppRun.back(stations, settings);
        settings.onBackPressed();
        AppRun.back(settings, main);
        AppRun.idle(10);
    }

    private static Activity rename(Activity stations, int position) throws Exception {
        ListView list = stations.findViewById(R.id.station_list);
        // Clicks with a freshly built row view at that position, passing the position as both
        // position and id; the rename screen is whatever AppRun.next returns.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        return AppRun.next(stations);
    }

    private static void done(Activity rename, String name) {
        ((EditText) rename.findViewById(R.id.editText1)).setText(name);
        rename.findViewById(R.id.btn_done).performClick();
    }

    private static Object name(Activity stations, int position) {
        // Each adapter item is a HashMap, with the display name under
        // "blews.KEY_ITEM_DISPLAY_NAME".
        return ((HashMap<?, ?>) ((ListView) stations.findViewById(R.id.station_list)).getAdapter().getItem(position))
                .get("blews.KEY_ITEM_DISPLAY_NAME");
    }

    @Test
    public void renameKeepsNamesOfOneToTwentyCharacters() throws Exception {
        Activity stations = stationList();
        Activity rename = rename(stations, 1);
        assertTrue(rename instanceof RenameActivity);
        assertEquals("Channel 1", ((EditText) rename.findViewById(R.id.editText1)).getText().toString());

        // An empty name and a 21-character name each raise a toast and leave the screen open;
        // "GardenGardenGardenGa" is exactly 20 characters (three times six plus two), the longest
        // that is accepted.
        done(rename, "");
        assertEquals("Name cannot be empty.", ShadowToast.getTextOfLatestToast());
        assertFalse(rename.isFinishing());
        done(rename, "GardenGardenGardenGar");
        assertEquals("Name cannot be longer than 20 characters.", ShadowToast.getTextOfLatestToast());
        assertFalse(rename.isFinishing());
        done(rename, "GardenGardenGardenGa");
        AppRun.back(rename, stations);
        assertEquals("GardenGardenGardenGa", name(stations, 1));

        home(stations);
        // List position 1 appears on home row 2, one lower because the panel takes row 0.
        assertEquals("GardenGardenGardenGa", HomeTest.text(HomeTest.row(main, 2), R.id.station_name_tv));
    }

    @Test
    public void editTogglesDraggingAndADropReordersHomeAndHistory() throws Exception {
        Activity stations = stationList();
        DragSortListView list = stations.findViewById(R.id.station_list);
        // The grabber icon stays hidden until the edit menu item is clicked, and is checked on a
        // freshly built row each time.
        assertEquals(View.GONE, list.getAdapter().getView(0, null, list).findViewById(R.id.grabber_icon).getVisibility());
        shadowOf(stations).clickMenuItem(R.id.edit_button);
        assertEquals(View.VISIBLE, list.getAdapter().getView(0, null, list).findViewById(R.id.grabber_icon).getVisibility());

        // Moving position 2 to 0 puts Channel 2 first and shifts Main to 1. That order carries
        // over to home rows 1 and 2 and to the history opened from row 1.
        list.moveItem(2, 0);
        assertEquals("Channel 2", name(stations, 0));
        assertEquals("Main", name(stations, 1));

        home(stations);
        assertEquals("Channel2", HomeTest.text(HomeTest.row(main, 1), R.id.station_name_tv));
        assertEquals("8.0", HomeTest.text(HomeTest.row(main, 1), R.id.temperature_tv));
        assertEquals("Main", HomeTest.text(HomeTest.row(main, 2), R.id.station_name_tv));
        Activity history = HistoryTest.openHistory(main, 1, R.id.temperature_tv);
        assertEquals("Channel2", HistoryTest.text(history, R.id.deviceNameTextView));
        assertEquals("8.0", HistoryTest.text(history, R.id.liveTextView));
    }

    @Test
    public void removeStationForgetsAndDisconnects() throws Exception {
        Activity stations = stationList();
        TextView button = stations.findViewById(R.id.btn_modify_connected_station);
        assertEquals("Remove station", button.getText().toString());

        button.performClick();
        // One idle step is enough for the list to empty and the station to disconnect, and it
        // stays disconnected after going home.
        AppRun.idle(1);
        assertEquals("Connect station", button.getText().toString());
        assertEquals(0, ((ListView) stations.findViewById(R.id.station_list)).getAdapter().getCount());
        assertFalse(AppRun.station.isConnected());

        home(stations);
        assertFalse(AppRun.station.isConnected());
        // The default "x" tells an address stored as empty apart from one never stored; the test
        // expects the empty string.
        assertEquals("", main.getSharedPreferences("com.dravelor.weatherstation", 0).getString("blews.KEY_STORED_DEVICE_ADDRESS", "x"));
    }
}
