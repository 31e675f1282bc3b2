/*
 * Pairs through the station list screen that opens after launch, and checks both outcomes of its
 * "Connect station" button. With a station from StandInStation.DEFAULT_FILE in range, the stored
 * address, the channel list and the button text all change. With AppRun.phone(null) nothing is
 * found, and a toast appears only after a wait.
 */
package com.dravelor.weatherstation_v;

import android.app.Activity;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;

import standin.StandInStation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** "Connect station" pairs with the stand-in station and lists its channels. */
@RunWith(RobolectricTestRunner.class)
public class PairingTest {
    @Test
    public void connectStationPairsAndListsChannels() throws Exception {
        StandInStation station = AppRun.phone(StandInStation.DEFAULT_FILE);
        Activity main = AppRun.launch();
        AppRun.startServices();
        Activity stations = AppRun.next(main);
        Button button = stations.findViewById(R.id.btn_modify_connected_station);

        button.performClick();
        AppRun.idle(10);

        // The stored address is read with an empty default, so an address that was never saved
        // fails the comparison.
        assertEquals(station.get("address"), stations.getSharedPreferences("com.dravelor.weatherstation", 0)
                .getString("blews.KEY_STORED_DEVICE_ADDRESS", ""));
        ListAdapter list = ((ListView) stations.findViewById(R.id.station_list)).getAdapter();
        // Eleven items: Main at index 0, then Channel 1 to Channel 10.
        assertEquals(11, list.getCount());
        assertEquals("Main", ((HashMap<?, ?>) list.getItem(0)).get("blews.KEY_ITEM_DISPLAY_NAME"));
        assertEquals("Channel 10", ((HashMap<?, ?>) list.getItem(10)).get("blews.KEY_ITEM_DISPLAY_NAME"));
        assertEquals("Remove station", button.getText().toString());
        assertTrue(station.isConnected());
    }

    @Test
    public void noStationInRangeEndsInDeviceNotFound() throws Exception {
        AppRun.phone(null);
        Activity main = AppRun.launch();
        AppRun.startServices();
        Activity stations = AppRun.next(main);

        stations.findViewById(R.id.btn_modify_connected_station).performClick();
        // There is no toast after 29 units of idling but there is one after 31, so the search
        // gives up between the two; a different scan timeout moves it out of this window and
        // breaks the test.
        AppRun.idle(29);
        assertNull(ShadowToast.getTextOfLatestToast());
        AppRun.idle(2);

        assertEquals("Device not found, please try again.", ShadowToast.getTextOfLatestToast());
        assertEquals("Connect station", ((Button) stations.findViewById(R.id.btn_modify_connected_station)).getText().toString());
    }
}
