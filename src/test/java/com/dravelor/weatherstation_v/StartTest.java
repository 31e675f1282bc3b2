/*
 * Checks launch with no station in range and none stored, and checks that the BLE service
 * unregisters its receiver when it is destroyed. The service start is read from Robolectric's
 * queue before AppRun.startServices runs it, and the station list must be the next started
 * activity.
 */
package com.dravelor.weatherstation_v;

import android.app.Activity;
import android.content.Intent;
import android.widget.Button;

import com.dravelor.weatherstation_v.api.WeatherStationBLEService;
import com.dravelor.weatherstation_v.ui.activity.MainActivity;
import com.dravelor.weatherstation_v.ui.activity.StationListActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The launcher activity starts the BLE service and, with no station stored, the station list. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void startsServiceAndOpensStationList() throws Exception {
        AppRun.phone(null);
        Activity main = AppRun.launch();
        assertTrue(main instanceof MainActivity);
        // peekNextStartedService only looks at the queue, so this check has to come before
        // AppRun.startServices.
        assertEquals(WeatherStationBLEService.class.getName(),
                shadowOf(AppRun.app()).peekNextStartedService().getComponent().getClassName());
        AppRun.startServices();

        Activity stations = AppRun.next(main);
        assertTrue(stations instanceof StationListActivity);
        assertEquals("Connect station", ((Button) stations.findViewById(R.id.btn_modify_connected_station)).getText().toString());
    }

    @Test
    public void destroyedServiceLetsGoOfItsReceiver() throws Exception {
        AppRun.phone(null);
        Robolectric.buildService(WeatherStationBLEService.class).create().destroy();
        // An empty receiver list for the service action after create then destroy shows that
        // destroy releases what create registered.
        assertTrue(shadowOf(AppRun.app()).getReceiversForIntent(
                new Intent(WeatherStationBLEService.ACTION_WEATHER_STATION_BLE_SERVICE)).isEmpty());
    }
}
