package com.dravelor.weatherstation_v;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dravelor.weatherstation_v.api.SharedPreferenceUtils;
import com.dravelor.weatherstation_v.api.WeatherStationBLEService;
import com.dravelor.weatherstation_v.helper.SharedPreferencesHelper;
import com.dravelor.weatherstation_v.helper.WSDatabaseHelper;
import com.dravelor.weatherstation_v.utilities.Utilities;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import standin.StandInStation;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app as the phone would: the phone's part (Bluetooth LE, Bluetooth and location on,
 * permissions granted), the stand-in station in range, the launcher activity as the manifest names
 * it, and each service and activity the app starts after it.
 */
public final class AppRun {
    public static StandInStation station;
    private static final Map<Activity, ActivityController<? extends Activity>> controllers = new HashMap<>();

    private AppRun() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The phone's part, with the station of the given file (null for none) in range. */
    public static StandInStation phone(String stationFile) throws Exception {
        clearStatics();
        controllers.clear();
        Application app = app();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        station = stationFile == null ? null : StandInStation.load(stationFile);
        if (station != null) {
            station.bringIntoRange(adapter);
        }
        return station;
    }

    /** The app keeps state in static fields; a new run starts without it. */
    private static void clearStatics() {
        WeatherStationBLEService.mModelName = "";
        WeatherStationBLEService.deviceName = "";
        Utilities.setShowDisconnected(false);
        ReflectionHelpers.setStaticField(SharedPreferenceUtils.class, "mSp", null);
        ReflectionHelpers.setStaticField(WSDatabaseHelper.class, "context", null);
        ReflectionHelpers.setStaticField(WSDatabaseHelper.class, "instance", null);
        ReflectionHelpers.setStaticField(SharedPreferencesHelper.class, "context", null);
        ReflectionHelpers.setStaticField(SharedPreferencesHelper.class, "mUserPrefs", null);
        ReflectionHelpers.setStaticField(SharedPreferencesHelper.class, "instance", null);
    }

    /** Starts the launcher activity the manifest names. */
    public static Activity launch() throws Exception {
        return start(app().getPackageManager().getLaunchIntentForPackage(app().getPackageName()));
    }

    @SuppressWarnings("unchecked")
    private static Activity start(Intent intent) throws Exception {
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
        controllers.put(controller.get(), controller);
        idle();
        return controller.get();
    }

    /** Creates each service the app asked to start. */
    @SuppressWarnings("unchecked")
    public static void startServices() throws Exception {
        Intent intent;
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            Robolectric.buildService(type, intent).create().startCommand(0, 1);
        }
        idle();
    }

    /** Creates the activity that from started last; from goes to the background. */
    public static Activity next(Activity from) throws Exception {
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null) {
            throw new AssertionError(from.getClass().getSimpleName() + " started no activity");
        }
        controllers.get(from).pause();
        Activity next = start(intent);
        controllers.get(from).stop();
        return next;
    }

    /** After finished has finished, brings back the activity that started it, with its result. */
    public static void back(Activity finished, Activity to) {
        if (!finished.isFinishing()) {
            throw new AssertionError(finished.getClass().getSimpleName() + " did not finish");
        }
        controllers.get(finished).pause();
        controllers.get(to).restart();
        shadowOf(to).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        controllers.get(to).resume();
        controllers.remove(finished).stop().destroy();
        idle();
    }

    /**
     * Launches the app with the stand-in station, its readings changed by the key and value pairs
     * given, pairs on the station list and returns home.
     */
    public static Activity paired(String... readings) throws Exception {
        phone(StandInStation.DEFAULT_FILE);
        for (int i = 0; i < readings.length; i += 2) {
            station.set(readings[i], readings[i + 1]);
        }
        Activity main = launch();
        startServices();
        Activity stations = next(main);
        stations.findViewById(R.id.btn_modify_connected_station).performClick();
        idle(10);
        stations.onBackPressed();
        back(stations, main);
        idle(10);
        return main;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void idle(long seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(seconds, TimeUnit.SECONDS);
    }

    /** The texts the view shows, in layout order, one per line. */
    public static String texts(View view) {
        StringBuilder out = new StringBuilder();
        collect(view, out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
