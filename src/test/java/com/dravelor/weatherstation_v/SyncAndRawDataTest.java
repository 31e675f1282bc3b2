/*
 * Covers three separate paths: automatic time sync through a Settings toggle, a sync broadcast
 * sent while the station is still connecting, and the raw data screen opened directly after
 * pairing. The clock check parses the time the station holds and allows up to a minute of
 * difference from the phone.
 */
package com.dravelor.weatherstation_v;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.dravelor.weatherstation_v.ui.activity.ShowNativeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Time sync, the version in Settings, and the raw data screen. */
@RunWith(RobolectricTestRunner.class)
public class SyncAndRawDataTest {
    @Test
    public void automaticSyncTimeWritesThePhonesClock() throws Exception {
        Activity main = AppRun.paired();
        assertEquals("not set", AppRun.station.getClock());
        shadowOf(main).clickMenuItem(R.id.itemSettings);
        Activity settings = AppRun.next(main);
        assertEquals("Version 1.0 Build 1", ((TextView) settings.findViewById(R.id.versionNumberTextView)).getText().toString());

        settings.findViewById(R.id.automatic_sync_time).findViewById(R.id.toggle).performClick();
        AppRun.idle(1);

        // Parses the station's clock as "yyyy-MM-dd HH:mm:ss" in the default time zone and accepts
        // it within 60000 ms either side of now.
        long clock = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(AppRun.station.getClock()).getTime();
        assertTrue(Math.abs(clock - new Date().getTime()) < 60000);
    }

    @Test
    public void syncAskedWhileTheStationConnectsDoesNoHarm() throws Exception {
        AppRun.phone(standin.StandInStation.DEFAULT_FILE);
        Activity main = AppRun.launch();
        AppRun.startServices();
        Activity stations = AppRun.next(main);
        stations.findViewById(R.id.btn_modify_connected_station).performClick();
        // Runs the main looper one task at a time, so the test stops at the first task after which
        // the station reports connected, before the rest of pairing has run.
        while (!AppRun.station.isConnected()) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        // The service action and ACTION_ID 4 go out as a plain broadcast at that point; the test
        // only checks that pairing still ends with "Remove station".
        Intent sync = new Intent("com.dravelor.weatherstation.api.WeatherStationBLEService");
        sync.putExtra("ACTION_ID", 4);
        stations.sendBroadcast(sync);
        AppRun.idle(10);
        assertEquals("Remove station", ((TextView) stations.findViewById(R.id.btn_modify_connected_station)).getText().toString());
    }

    @Test
    public void rawDataScreenShowsRecordedBytes() throws Exception {
        AppRun.paired();
        // Built directly with an empty Intent instead of through a menu; the screen shows data
        // recorded during the pairing above.
        Activity raw = Robolectric.buildActivity(ShowNativeActivity.class, new Intent()).setup().get();

        String shown = ((TextView) raw.findViewById(R.id.tv_data)).getText().toString();
        // the pressure packet: 1013.2 hPa as 0x2794, low byte first, then weather 3 (sunny)
        assertTrue(shown, shown.contains("8e20 >>> :\t94 27 94 27 00 00 03"));
        assertTrue(shown, shown.contains("8e02 >>> :\t00 "));
    }
}
