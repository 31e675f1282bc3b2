/*
 * Stand-in for the Bluetooth LE weather station, a device that can't be had on these machines:
 * a plain stand-in on Robolectric's Bluetooth shadows that lets the app's own code run. It
 * advertises, takes the app's GATT connection, offers the station's services, answers each step
 * afterwards on the main looper as a real station does, sends its readings from a properties file
 * (stubs/station.properties), answers the history command and keeps the clock the phone writes.
 * See the README.
 */
package standin;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.UUID;

import static org.robolectric.Shadows.shadowOf;

public class StandInStation {
    public static final String DEFAULT_FILE = "stubs/station.properties";

    private static final String BASE = "-c6a4-11e2-b7a9-0002a5d5c51b";
    private static final String SIG = "-0000-1000-8000-00805f9b34fb";
    static final UUID WEATHER_SERVICE = UUID.fromString("74e7fe00" + BASE);
    static final UUID DEVICE_INFO = UUID.fromString("74e78e02" + BASE);
    static final UUID COMMAND = UUID.fromString("74e78e03" + BASE);
    static final UUID LOGGER = UUID.fromString("74e78e04" + BASE);
    static final UUID TH_0_TO_3 = UUID.fromString("74e78e10" + BASE);
    static final UUID TH_4_TO_7 = UUID.fromString("74e78e14" + BASE);
    static final UUID PRESSURE = UUID.fromString("74e78e20" + BASE);
    static final UUID WIND = UUID.fromString("74e78e24" + BASE);
    static final UUID SETTINGS = UUID.fromString("74e78e2c" + BASE);
    private static final UUID CCCD = UUID.fromString("00002902" + SIG);
    private static final int NOTIFY = BluetoothGattCharacteristic.PROPERTY_NOTIFY;
    private static final int READ = BluetoothGattCharacteristic.PROPERTY_READ;
    private static final int INDICATE_WRITE = BluetoothGattCharacteristic.PROPERTY_INDICATE | BluetoothGattCharacteristic.PROPERTY_WRITE;
    private static final int HOURS = 168;
    private static final long ADVERTISING_INTERVAL_MS = 1000;

    private final Properties readings;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private BluetoothAdapter adapter;
    private BluetoothDevice device;
    private BluetoothGatt connectedGatt;
    private String clock = "not set";
    private final List<byte[]> commands = new ArrayList<byte[]>();

    public StandInStation(Properties readings) {
        this.readings = readings;
    }

    public static StandInStation load(String path) throws IOException {
        Properties properties = new Properties();
        try (Reader in = new InputStreamReader(new FileInputStream(path), StandardCharsets.UTF_8)) {
            properties.load(in);
        }
        return new StandInStation(properties);
    }

    public String get(String key) {
        return readings.getProperty(key);
    }

    /** Changes a reading, as the station's sensors do; it is sent the next time it is asked for. */
    public void set(String key, String value) {
        readings.setProperty(key, value);
    }

    /** Starts advertising to the phone's adapter and takes the connections it opens. */
    public void bringIntoRange(BluetoothAdapter adapter) {
        this.adapter = adapter;
        device = adapter.getRemoteDevice(get("address"));
        ShadowBluetoothDevice shadowDevice = shadowOf(device);
        shadowDevice.setName(get("name"));
        shadowDevice.setGattConnectionInterceptor(this::accept);
        handler.post(this::advertise);
    }

    /** The date and time the phone last wrote to the settings characteristic. */
    public String getClock() {
        return clock;
    }

    /** The commands written to the command characteristic, oldest first. */
    public List<byte[]> getCommands() {
        return commands;
    }

    public boolean isConnected() {
        return connectedGatt != null;
    }

    public String describe() {
        return "station " + get("name") + " (" + get("address") + "), model " + get("model") + ", firmware "
                + get("firmware") + ", " + (isConnected() ? "connected" : "advertising") + ", clock " + clock;
    }

    /** Like a real peripheral, it advertises only while no phone is connected. */
    private void advertise() {
        if (connectedGatt == null) {
            for (BluetoothAdapter.LeScanCallback callback : new ArrayList<>(((ShadowBluetoothAdapter) shadowOf(adapter)).getLeScanCallbacks())) {
                // Each scan result carries a fixed signal strength of -60 and an empty scan
                // record. A real Android LE scan reports the measured signal strength and the
                // advertising data the device sent.
                callback.onLeScan(device, -60, new byte[0]);
            }
        }
        handler.postDelayed(this::advertise, ADVERTISING_INTERVAL_MS);
    }

    private void accept(BluetoothGatt gatt) {
        ShadowBluetoothGatt shadowGatt = shadowOf(gatt);
        for (BluetoothGattService service : services()) {
            shadowGatt.addDiscoverableService(service);
        }
        shadowGatt.setGattCallback(new Answers(gatt, shadowGatt.getGattCallback()));
        connectedGatt = gatt;
        gatt.connect();
    }

    private List<BluetoothGattService> services() {
        BluetoothGattService weather = new BluetoothGattService(WEATHER_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (UUID uuid : Arrays.asList(DEVICE_INFO, TH_0_TO_3, TH_4_TO_7, PRESSURE, WIND)) {
            weather.addCharacteristic(withDescriptor(uuid, NOTIFY | READ));
        }
        weather.addCharacteristic(withDescriptor(COMMAND, INDICATE_WRITE));
        weather.addCharacteristic(withDescriptor(LOGGER, NOTIFY));
        weather.addCharacteristic(withDescriptor(SETTINGS, INDICATE_WRITE));
        BluetoothGattService info = new BluetoothGattService(UUID.fromString("0000180a" + SIG), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        info.addCharacteristic(readable("00002a26", get("firmware")));
        info.addCharacteristic(readable("00002a27", get("hardware")));
        info.addCharacteristic(readable("00002a29", get("manufacturer")));
        info.addCharacteristic(readable("00002a24", get("model")));
        BluetoothGattService battery = new BluetoothGattService(UUID.fromString("0000180f" + SIG), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic level = new BluetoothGattCharacteristic(UUID.fromString("00002a19" + SIG), READ, BluetoothGattCharacteristic.PERMISSION_READ);
        level.setValue(new byte[]{(byte) Integer.parseInt(get("battery"))});
        battery.addCharacteristic(level);
        return Arrays.asList(weather, info, battery);
    }

    private static BluetoothGattCharacteristic withDescriptor(UUID uuid, int properties) {
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid, properties,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        characteristic.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
        return characteristic;
    }

    private static BluetoothGattCharacteristic readable(String shortUuid, String value) {
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(UUID.fromString(shortUuid + SIG), READ, BluetoothGattCharacteristic.PERMISSION_READ);
        characteristic.setValue(value.getBytes(StandardCharsets.UTF_8));
        return characteristic;
    }

    /** What the station sends when the phone enables a characteristic. */
    private List<byte[]> readingsOf(UUID uuid) {
        if (uuid.equals(DEVICE_INFO)) {
            return Arrays.asList(StationPackets.deviceInfo(this));
        } else if (uuid.equals(TH_0_TO_3)) {
            return StationPackets.temperatureHumidity(this, 0);
        } else if (uuid.equals(TH_4_TO_7)) {
            return StationPackets.temperatureHumidity(this, 4);
        } else if (uuid.equals(PRESSURE)) {
            return Arrays.asList(StationPackets.pressure(this));
        } else if (uuid.equals(WIND)) {
            return Arrays.asList(StationPackets.wind(this));
        }
        return new ArrayList<byte[]>();
    }

    private void written(BluetoothGattCharacteristic characteristic, BluetoothGattCallback app, BluetoothGatt gatt) {
        byte[] value = characteristic.getValue();
        if (characteristic.getUuid().equals(SETTINGS) && value.length == 20) {
            clock = String.format("20%02d-%02d-%02d %02d:%02d:%02d", value[1], value[2], value[3], value[4], value[5], value[6]);
        } else if (characteristic.getUuid().equals(COMMAND) && value.length == 3 && (value[0] & 0xff) == 0x81) {
            commands.add(value.clone());
            int span = (value[2] & 0xff) == 0xfe ? HOURS / 7 : HOURS;
            send(app, gatt, characteristic, StationPackets.history(this, value[1] & 0xff, span));
        }
    }

    private void send(final BluetoothGattCallback app, final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, List<byte[]> packets) {
        for (final byte[] packet : packets) {
            handler.post(() -> {
                if (connectedGatt == gatt) {
                    characteristic.setValue(packet);
                    app.onCharacteristicChanged(gatt, characteristic);
                }
            });
        }
    }

    /**
     * Robolectric's Gatt shadow calls back inside the call; this callback hands each answer to the
     * app's callback afterwards, on the main looper, and lets the station act on what was written.
     */
    private class Answers extends BluetoothGattCallback {
        private final BluetoothGatt gatt;
        private final BluetoothGattCallback app;

        Answers(BluetoothGatt gatt, BluetoothGattCallback app) {
            this.gatt = gatt;
            this.app = app;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (newState == BluetoothProfile.STATE_DISCONNECTED && connectedGatt == gatt) {
                connectedGatt = null;
            }
            handler.post(() -> app.onConnectionStateChange(g, status, newState));
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            handler.post(() -> app.onServicesDiscovered(g, status));
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            handler.post(() -> app.onDescriptorWrite(g, descriptor, status));
            if (!Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE)) {
                send(app, g, descriptor.getCharacteristic(), readingsOf(descriptor.getCharacteristic().getUuid()));
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic characteristic, byte[] value, int status) {
            handler.post(() -> app.onCharacteristicRead(g, characteristic, value, status));
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            handler.post(() -> app.onCharacteristicRead(g, characteristic, status));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            handler.post(() -> app.onCharacteristicWrite(g, characteristic, status));
            written(characteristic, app, g);
        }
    }
}
