/*
 * Runs as an Android Service that scans for a BLE weather station, connects to it over GATT,
 * subscribes to its characteristics one at a time, and turns incoming notification bytes into
 * Intent broadcasts carrying decoded values, maps and arrays. Commands come in through a
 * BroadcastReceiver registered in onCreate, which reads an integer ACTION_ID and dispatches to
 * scanning, disconnecting, clock sync, live or history subscription, or a history request. GATT
 * callbacks drive the rest: service discovery fills the characteristic fields and a work queue,
 * and each descriptor-write or read completion advances that queue until ACTION_DEVICE_READY goes
 * out. History and multi-packet live replies are buffered in fields across callbacks and broadcast
 * once a packet count or a completion flag is reached. onBind returns null, so clients talk to the
 * service only through broadcasts.
 */
package com.dravelor.weatherstation_v.api;

import android.annotation.SuppressLint;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

public class WeatherStationBLEService extends Service {
    /**
     * Extra names read from incoming command intents: ACTION_ID selects the command in the
     * receiver's switch, and the VALUE_ keys carry its arguments, such as the device address, the
     * pairing flag and the history sensor, channel and data number.
     */
    public static final String ACTION_ID = "ACTION_ID";
    public static final String VALUE_DEVICE_ADDRESS = "VALUE_DEVICE_ADDRESS";
    public static final String VALUE_PAIRING_MODE = "VALUE_PAIRING_MODE";
    public static final String VALUE_DAY_INDEX = "VALUE_DAY_INDEX";
    public static final String VALUE_DATA_NUMBER = "VALUE_DATA_NUMBER";
    public static final String VALUE_SENSOR_TYPE = "VALUE_SENSOR_TYPE";
    public static final String VALUE_SCAN_BLE_DEVICE = "VALUE_SCAN_BLE_DEVICE";
    public static final String VALUE_DATE_TIME = "VALUE_DATE_TIME";

    private static final String TAG = WeatherStationBLEService.class.getSimpleName();
    /**
     * Action the command receiver filters on; a sender must use this exact string and put an int
     * ACTION_ID extra, or the switch falls to its default case and nothing happens.
     */
    public static final String ACTION_WEATHER_STATION_BLE_SERVICE = "com.dravelor.weatherstation.api.WeatherStationBLEService";

    /**
     * Command codes chained from 2, giving CONNECT 2, DISCONNECT 3, SET_DEVICE_DATE 4,
     * SCAN_BLE_DEVICE 5, ENABLE_LIVE_DATA_INDICATOR 6, ENABLE_HISTORY_DATA_INDICATOR 7 and
     * GET_HISTORY_FOR_SENSOR 8; inserting or reordering a line shifts every later value, which
     * breaks senders that hold the old numbers.
     */
    public static final int ACTION_CONNECT = 2;
    public static final int ACTION_DISCONNECT = ACTION_CONNECT + 1;
    public static final int ACTION_SET_DEVICE_DATE = ACTION_DISCONNECT + 1;
    public static final int ACTION_SCAN_BLE_DEVICE = ACTION_SET_DEVICE_DATE + 1;
    public static final int ACTION_ENABLE_LIVE_DATA_INDICATOR = ACTION_SCAN_BLE_DEVICE + 1;
    public static final int ACTION_ENABLE_HISTORY_DATA_INDICATOR = ACTION_ENABLE_LIVE_DATA_INDICATOR + 1;
    public static final int ACTION_GET_HISTORY_FOR_SENSOR = ACTION_ENABLE_HISTORY_DATA_INDICATOR + 1;


    /**
     * Actions of the status broadcasts this service sends when it starts, when the GATT link goes
     * up or down, when the subscription pass finishes, and when a characteristic write completes.
     */
    public static final String ACTION_SERVICE_READY = "blews.ACTION_SERVICE_READY";
    public final static String ACTION_GATT_CONNECTED = "blews.ACTION_GATT_CONNECTED";
    public final static String ACTION_GATT_DISCONNECTED = "blews.ACTION_GATT_DISCONNECTED";
    public final static String ACTION_DEVICE_READY = "blews.ACTION_DEVICE_READY";
    public final static String ACTION_DATA_AVAILABLE = "blews.ACTION_DATA_AVAILABLE";
    public final static String ACTION_CHARACTERISTIC_WROTE = "blews.ACTION_CHARACTERISTIC_WROTE";
    /**
     * Several EXTRA_ names serve two roles: they are intent extra keys, and they are also the
     * action string passed to broadcastUpdate, which builds new Intent(action) from them, so a
     * receiver for decoded data registers for the EXTRA_ constant itself as an action.
     */
    public final static String EXTRA_DATA = "blews.EXTRA_DATA";
    public final static String EXTRA_DATA_COMMAND = "blews.EXTRA_DATA_COMMAND";
    public final static String EXTRA_DATA_DEVICE_ADDRESS = "blews.EXTRA_DATA_DEVICE_ADDRESS";
    public final static String EXTRA_DATA_DEVICE_INFO = "blews.EXTRA_DATA_DEVICE_INFO";
    public final static String EXTRA_DATA_INDOOR_AND_CH1_TO_3_TH_DATA = "blews.EXTRA_DATA_INDOOR_AND_CH1_TO_3_TH_DATA";
    public final static String EXTRA_DATA_INDOOR_AND_CH1_TO_3_EXTRA_TEMPERATURE_DATA = "blews.EXTRA_DATA_INDOOR_AND_CH1_TO_3_EXTRA_TEMPERATURE_DATA";
    public final static String EXTRA_DATA_CH4_TO_7_TH_DATA = "blews.EXTRA_DATA_CH4_TO_7_TH_DATA";
    public final static String EXTRA_DATA_CH4_TO_7_EXTRA_TEMPERATURE_DATA = "blews.EXTRA_DATA_CH4_TO_7_EXTRA_TEMPERATURE_DATA";
    public final static String EXTRA_DATA_CH8_TO_11_TH_DATA = "blews.EXTRA_DATA_CH8_TO_11_TH_DATA";
    public final static String EXTRA_DATA_CH8_TO_11_EXTRA_TEMPERATURE_DATA = "blews.EXTRA_DATA_CH8_TO_11_EXTRA_TEMPERATURE_DATA";
    public final static String EXTRA_DATA_PRESSURE = "blews.EXTRA_DATA_PRESSURE";
    public final static String EXTRA_DATA_ALTITUDE_PRESSURE = "blews.EXTRA_DATA_AlTITUDE_PRESSURE";
    public final static String EXTRA_DATA_ALTITUDE = "blews.EXTRA_DATA_ALTITUDE";
    public final static String EXTRA_DATA_WEATHER = "blews.EXTRA_DATA_WEATHER";
    public final static String EXTRA_DATA_WIND_DATA = "blews.EXTRA_DATA_WIND_DATA";
    public final static String EXTRA_DATA_RAINFALL_DATA = "blews.EXTRA_DATA_RAINFALL_DATA";
    public final static String EXTRA_DATA_SOIL_DATA = "blews.EXTRA_DATA_SOIL_DATA";
    public final static String EXTRA_DATA_PRESSURE_DATA = "blews.EXTRA_DATA_PRESSURE_DATA";
    public final static String EXTRA_DATA_SETTINGS_DATA = "blews.EXTRA_DATA_SETTINGS_DATA";
    public final static String EXTRA_DATA_HARDWARE_VERSION = "blews.EXTRA_DATA_HARDWARE_VERSION";
    public final static String EXTRA_DATA_FIRMWARE_VERSION = "blews.EXTRA_DATA_FIRMWARE_VERSION";
    public final static String EXTRA_DATA_BATTERY_LEVEL = "blews.EXTRA_DATA_BATTERY_LEVEL";
    public final static String EXTRA_DATA_STRING = "blews.EXTRA_DATA_STRING";
    public final static String EXTRA_DATA_BYTES = "blews.EXTRA_DATA_BYTES";
    public final static String EXTRA_DATA_SETTING = "blews.EXTRA_DATA_SETTING";
    public final static String EXTRA_DATA_ERROR_NOT_INIT = "blews.EXTRA_DATA_ERROR_NOT_INIT";
    public final static String EXTRA_DATA_ERROR_DEVICE_NOT_FOUND = "blews.EXTRA_DATA_ERROR_DEVICE_NOT_FOUND";
    public final static String EXTRA_DATA_ERROR_START_DISCOVER_FAIL = "blews.EXTRA_DATA_ERROR_START_DISCOVER_FAIL";
    public final static String EXTRA_DATA_ERROR_DESCRIPTOR_NOT_FOUND = "blews.EXTRA_DATA_ERROR_DESCRIPTOR_NOT_FOUND";
    public final static String EXTRA_DATA_ERROR_DESCRIPTOR_READ_FAIL = "blews.EXTRA_DATA_ERROR_DESCRIPTOR_READ_FAIL";
    public final static String EXTRA_DATA_ERROR_DESCRIPTOR_WRITE_FAIL = "blews.EXTRA_DATA_ERROR_DESCRIPTOR_WRITE_FAIL";
    public final static String EXTRA_DATA_ERROR_CHARACTERISTIC_NOT_FOUND = "blews.EXTRA_DATA_ERROR_CHARACTERISTIC_NOT_FOUND";
    public final static String EXTRA_DATA_ERROR_ACCESS_CODE_DESCRIPTOR_READ_FAIL = "blews.EXTRA_DATA_ERROR_ACCESS_CODE_DESCRIPTOR_READ_FAIL";
    public final static String EXTRA_DATA_LOGGER_DATA = "blews.EXTRA_DATA_LOGGER_DATA";
    // keys
    public static final String KEY_HUMIDITY = "blews.KEY_HUMIDITY";
    public static final String KEY_PRESSURE = "blews.KEY_PRESSURE";
    public static final String KEY_PRESSURE_VALUE = "blews.KEY_PRESSURE_VALUE";
    public static final String KEY_PRESSURE_ALTITUDE = "blews.KEY_PRESSURE_ALTITUDEPRESSURE";
    public static final String KEY_PRESSURE_ALTITUDEPRESSURE = "blews.KEY_PRESSURE_ALTITUDEPRESSURE";
    public static final String KEY_PRESSURE_WEATHER = "blews.KEY_PRESSURE_WEATHER";
    public static final String KEY_MAX = "blews.KEY_MAX";
    public static final String KEY_MIN = "blews.KEY_MIN";
    public static final String KEY_OFFSET = "blews.KEY_OFFSET";
    /**
     * KEY_OFFSET and KEY_SEQUENCE_NUMBER are bookkeeping entries stored inside the live and
     * history buffers, so the maps broadcast to clients carry them alongside the data lists.
     */
    public static final String KEY_SEQUENCE_NUMBER = "blews.KEY_SEQUENCE_NUMBER";
    public static final String KEY_TEMPERATURE_HUMIDITY = "blews.KEY_TEMPERATURE_HUMIDITY";
    public static final String KEY_TEMPERATURE = "blews.KEY_TEMPERATURE";
    public static final String KEY_SENSOR_WIND = "blews.KEY_SENSOR_WIND";
    public static final String KEY_WIND = "blews.KEY_WIND";
    public static final String KEY_SENSOR_RAIN = "blews.KEY_SENSOR_RAIN";
    public static final String KEY_RAIN = "blews.KEY_RAIN";
    public static final String KEY_SENSOR_UV = "blews.KEY_SENSOR_UV";
    public static final String KEY_UV = "blews.KEY_UV";
    public static final String KEY_SENSOR_SOLAR = "blews.KEY_SENSOR_SOLAR";
    public static final String KEY_SOLAR = "blews.KEY_SOLAR";
    public static final String KEY_SENSOR_BARO = "blews.KEY_SENSOR_BARO";
    public static final String KEY_SENSOR_RF_CLOCK = "blews.KEY_SENSOR_RF_CLOCK";
    public static final String KEY_CLOCK = "blews.KEY_CLOCK";
    /**
     * Entries of each per-sensor map built by processDeviceInformation, holding an
     * ENUM_SENSOR_STATE value and a Boolean battery flag.
     */
    public static final String KEY_IS_LOW_BATTERY = "blews.is_low_battery";
    public static final String KEY_STATE = "blews.state";
    // keys for Item represents one of the sensors
    public static final String KEY_ITEM_HUMIDITY = "blews.KEY_ITEM_HUMIDITY";
    public static final String KEY_ITEM_DEGREE = "blews.KEY_ITEM_DEGREE";
    public static final String KEY_ITEM_MIN_DEGREE = "blews.KEY_ITEM_MIN_DEGREE";
    public static final String KEY_ITEM_MAX_DEGREE = "blews.KEY_ITEM_MAX_DEGREE";
    public static final String KEY_ITEM_MIN_HUMIDITY = "blews.KEY_ITEM_MIN_HUMIDITY";
    public static final String KEY_ITEM_MAX_HUMIDITY = "blews.KEY_ITEM_MAX_HUMIDITY";
    public static final String KEY_ITEM_ORDER = "blews.KEY_ITEM_ORDER";
    public static final String KEY_ITEM_PRESSURE = "blews.KEY_ITEM_PRESSURE";
    public static final String KEY_ITEM_MIN_PRESSURE = "blews.KEY_ITEM_MIN_PRESSURE";
    public static final String KEY_ITEM_MAX_PRESSURE = "blews.KEY_ITEM_MAX_PRESSURE";
    public static final String KEY_ITEM_KEYNAME = "blews.KEY_ITEM_KEYNAME";
    public static final String KEY_ITEM_DISPLAY_NAME = "blews.KEY_ITEM_DISPLAY_NAME";
    public static final String KEY_LIVE = "blews.KEY_LIVE";

    public static final float INVALID_TEMPERATURE = 3276.5f;
    public static final int INVALID_HUMIDITY = 125;

    /**
     * Slot count of every history buffer, one slot per hour; 168 / 7 = 24 is the threshold
     * getHistory uses to choose the short request and that both history decoders use to choose the
     * expected packet count.
     */
    public static final int BLEWS_NUMBER_OF_HISTORY =168;
    /**
     * Gates broadcastLog and broadcastError; while it is false those calls log nothing, including
     * the adapter errors reported from onCreate.
     */
    private boolean mIsDebugMode = false;
    /**
     * Accumulates the hex dump of every received packet that printByte logs; it is only appended
     * to, and the whole text is stored again in shared preferences after each packet.
     */
    private String recordedData = "";

    /**
     * Manager and adapter are obtained once in onCreate; mBluetoothGatt and
     * mBluetoothDeviceAddress are set by connect and let a later connect to the same address reuse
     * the existing GATT object until close clears it.
     */
    private BluetoothManager mBluetoothManager;
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothGatt mBluetoothGatt;
    private String mBluetoothDeviceAddress;

    /**
     * mHandler is created in onCreate, so it is bound to that thread's looper and runs the scan
     * timers and the delayed history request; mUiThreadHandler is bound explicitly to the main
     * looper and moves the connect call out of the scan callback.
     */
    private Handler mHandler;
    private Handler mUiThreadHandler;
    /**
     * One scan burst lasts SCAN_PERIOD milliseconds and startScan allows SCAN_TOTAL_COUNT bursts
     * in a row, so an unanswered ACTION_CONNECT scans for at most 10 × 3000 ms = 30 s before
     * scanning stops.
     */
    private static final long SCAN_PERIOD = 3000;
    protected boolean mScanning;
    private static final int SCAN_TOTAL_COUNT = 10;
    private int mCurrentScanCount = 0;
    private BroadcastReceiver mBroadcastReceiver;

    /**
     * Values for mConnectionState, set to CONNECTING by connect and to CONNECTED or DISCONNECTED
     * by the GATT connection callback.
     */
    private static final int STATE_DISCONNECTED = 0;
    private static final int STATE_CONNECTING = 1;
    private static final int STATE_CONNECTED = 2;
    private int mConnectionState = STATE_DISCONNECTED;

    /**
     * Set from an ACTION_CONNECT intent and read in onLeScan: in pairing mode the first IDTW
     * device whose name ends with P is chosen, otherwise only the device whose address matches
     * mPendingDeviceAddress; both are cleared when the link drops.
     */
    private boolean mPairingMode = false;
    private String mPendingDeviceAddress;
    /**
     * Work queue of characteristics to subscribe or read, walked one entry per GATT completion
     * callback because BluetoothGatt accepts only one outstanding operation at a time; the index
     * points at the next entry to start.
     */
    private ArrayList<BluetoothGattCharacteristic> mCharacteristicsToEnable;
    private List<String> mServicesList;
    private int mCharacteristicToEnableIndex = 0;
    /**
     * Stays false until the first queue pass after service discovery finishes; that first pass
     * only writes descriptors, later passes also call setCharacteristicNotification, and while it
     * is true startScan just rebroadcasts ACTION_DEVICE_READY.
     */
    private boolean mOpenedAllChannel = false;
    /**
     * Pending history request saved by ACTION_GET_HISTORY_FOR_SENSOR and consumed when the history
     * queue pass completes; the data number also picks the expected packet count in both history
     * decoders.
     */
    private boolean mPendingToGetHistory = false;
    private WeatherStationData.ENUM_SENSOR mPendingToGetHistoryWithSensor;
    private int mPendingToGetHistoryWithChannel;
    private int mPendingToGetHistoryWithDataNumber;
    /**
     * mCharacteristicList holds the weather station service's characteristics, the set that
     * disableAllCharacteristicNotification turns off; the two queue lists are templates that the
     * live and history indicator methods copy into mCharacteristicsToEnable.
     */
    private ArrayList<BluetoothGattCharacteristic> mCharacteristicList = null;
    private ArrayList<BluetoothGattCharacteristic> liveDataCharacteristicQueue = null;
    private ArrayList<BluetoothGattCharacteristic> historyLogCharacteristicQueue = null;
    /**
     * Buffers filled across several notification packets: live temperature and humidity for one
     * four-channel group, and the hourly temperature, humidity and pressure histories, each with
     * its own packet counter.
     */
    private HashMap<String, Object> bufferedTemperatureHumidityData = null;
    private HashMap<String, Object> bufferedTemperatureHumidityHistory = null;
    /**
     * Public static so other classes can read it; set in the main-thread connect runnable to the
     * name of the scanned device.
     */
    public static String deviceName = "";
    private HashMap<String, Object> bufferedPressureHistory = null;
    private int pressureHistoryCount;
    private int temperatureHumidityHistoryCount;
    /**
     * Model name read from the device; containing "213" or "211" makes command notifications also
     * enable the logger characteristic and switches the history slot formula.
     */
    public static String mModelName = "";
    /**
     * Assigned in onServicesDiscovered by matching UUID strings; a field stays null when the
     * device lacks that characteristic, which the read and write helpers answer by returning
     * without doing anything.
     */
    private BluetoothGattCharacteristic deviceInfoCharacteristic;
    private BluetoothGattCharacteristic commandCharacteristic;
    private BluetoothGattCharacteristic loggerDataCharacteristic;
    private BluetoothGattCharacteristic indoorAndCH1TO3THDataCharacteristic;
    private BluetoothGattCharacteristic channel4To7THDataCharacteristic;
    private BluetoothGattCharacteristic pressureDataCharacteristic;
    private BluetoothGattCharacteristic settingsCharacteristic;
    private BluetoothGattCharacteristic firmwareVersionCharacteristic;
    private BluetoothGattCharacteristic hardwareVersionCharacteristic;
    private BluetoothGattCharacteristic batteryLevelCharacteristic;
    private BluetoothGattCharacteristic manufacturerNameCharacteristic;
    private BluetoothGattCharacteristic modelNameCharacteristic;
    /**
     * Holds the firmware text, a newline and a hex dump after the firmware read completes;
     * processPressureHistoryData parses its characters at positions 2 and 3 as an integer.
     */
    private String mFirmwareVersion = "";
    /**
     * Parsed once from the attribute string and exposed for clients that compare UUID objects
     * rather than strings.
     */
    public static final UUID UUID_BLEWS_ATTR_INDOOR_AND_CH1_TO_3_TH_DATA = UUID.fromString(WeatherStationAttributes.BLEWS_ATTR_INDOOR_AND_CH1_TO_3_TH_DATA);


    // Device scan callback.
    private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        // Called for each advertisement during a scan burst; unnamed devices are skipped, and only
        // names containing IDTW are candidates for a connection.
        @Override
        public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
            // Any exception from the name and address checks is printed and dropped, so one bad
            // result does not end scanning.
            try {
                if (device.getName() != null) {
                    if (device.getName().contains("IDTW")) {
                        Log.v("ST", "Device Name : " + device.getName());
                        Log.v("ST", "Device Address : " + device.getAddress());
                        boolean needRestart = false;
                        if (mPairingMode) {
                            // Clearing mPairingMode here means later advertisements are matched by
                            // address only, and with mPendingDeviceAddress null that match cannot
                            // succeed, so pairing picks one device.
                            if (device.getName().endsWith("P")) {
                                Log.v("ST", "onLeScan(): Pair this device");
                                mPairingMode = false;
                                needRestart = true;
                            }
                        }
                        else {
                            // The comparison ignores case, so a stored "aa:bb:..." matches an
                            // advertised "AA:BB:...".
                            if (device.getAddress().equalsIgnoreCase(mPendingDeviceAddress)) {
                                Log.v("ST", "onLeScan(): Connect paired device");
                                needRestart = true;
                            }
                        }

                        if (needRestart) {
                            // connect is posted to the main thread instead of being run in the
                            // scan callback; connect stops scanning itself, and deviceName is
                            // recorded after the connect call returns.
                            mUiThreadHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    connect(device.getAddress());
                                    deviceName = device.getName();
                                }
                            });
                        }
                    }
                    else {
                        // broadcastLog only writes to Logcat in debug mode, so non-IDTW devices
                        // are otherwise passed over silently.
                        broadcastLog("device =" + device.getName() + " is not contains \"IDTW\" ");
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    // Various callback methods defined by the BLE API.
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        // Only newState decides the branch; the status argument is not checked.
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status,
                                            int newState) {

            Log.v("ST", "onConnectionStateChange");
            String intentAction;
            // On connect the state is set and ACTION_GATT_CONNECTED is sent with the stored
            // address before discovery starts; the discovery result arrives later in
            // onServicesDiscovered.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                intentAction = ACTION_GATT_CONNECTED;

                mConnectionState = STATE_CONNECTED;
                Intent intent = new Intent(ACTION_GATT_CONNECTED);

                intent.putExtra(EXTRA_DATA_DEVICE_ADDRESS, mBluetoothDeviceAddress);
                sendBroadcast(intent);
                broadcastLog("Connected to GATT server.");
                Log.i(TAG, "onConnectionStateChange: 连接成功");
                // Attempts to discover services after successful connection.
                if (!mBluetoothGatt.discoverServices()) {
                    broadcastLog("Attempting to start service discovery: FAIL");
                    // The single-argument broadcastUpdate sends the error name as a bare action
                    // with no extras.
                    broadcastUpdate(EXTRA_DATA_ERROR_START_DISCOVER_FAIL);
                }
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // On disconnect ACTION_GATT_DISCONNECTED goes out and all pairing, queue and
                // pending-history state resets, with the data number back to 0xff (255, above 24,
                // so the 168-slot count applies); mBluetoothGatt is kept, so a reconnect to the
                // same address takes connect's reuse path.
                intentAction = ACTION_GATT_DISCONNECTED;
                mConnectionState = STATE_DISCONNECTED;
                broadcastUpdate(intentAction);
                Log.i(TAG, "onConnectionStateChange: 断开连接了");
                mPendingDeviceAddress = null;
                mPairingMode = false;
                mCharacteristicsToEnable = null;
                mCharacteristicToEnableIndex = 0;
                mOpenedAllChannel = false;
                mPendingToGetHistory = false;
                mPendingToGetHistoryWithSensor = WeatherStationData.ENUM_SENSOR.BLEWSTemperatureHumiditySensor;
                mPendingToGetHistoryWithChannel = 0;
                mPendingToGetHistoryWithDataNumber = 0xff;
                broadcastLog("Disconnected from GATT server.");
            }
        }

        // Does nothing unless status is GATT_SUCCESS, so a failed discovery leaves no queue and no
        // ready broadcast; otherwise it rebuilds both lists from scratch and resets the queue
        // index before walking the services.
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                mCharacteristicList = new ArrayList<BluetoothGattCharacteristic>();
                mCharacteristicsToEnable = new ArrayList<BluetoothGattCharacteristic>();
                mCharacteristicToEnableIndex = 0;
                for (BluetoothGattService service : gatt.getServices()) {
                    broadcastLog("onServicesDiscovered: " + service.getUuid().toString());
                    if (mServicesList.contains(service.getUuid().toString())) {
                        if ((service.getUuid().toString().equals(WeatherStationAttributes.BLEWS_SVC_BLE_WEATHER_STATION)) ||
                                (service.getUuid().toString().equals(WeatherStationAttributes.BLE_SVC_DEVICE_INFORMATION)) ||
                                (service.getUuid().toString().equals(WeatherStationAttributes.BLE_SVC_BATTERY_SERVICE))) {
                            List<BluetoothGattCharacteristic> characteristics = service.getCharacteristics();
                            for (BluetoothGattCharacteristic characteristic : characteristics) {
                                broadcastLog("Characteristic : " + characteristic.getUuid().toString());
                                // Every characteristic of the three listed services is queued,
                                // including device information and battery ones, so the first pass
                                // also reads readable values such as firmware and model name
                                // through enableCharacteristic's read path.
                                mCharacteristicsToEnable.add(characteristic);
                                if ((service.getUuid().toString().equals(WeatherStationAttributes.BLEWS_SVC_BLE_WEATHER_STATION))) {
                                    mCharacteristicList.add(characteristic);
                                }
                                // Each field is matched on the exact lower-case UUID string that
                                // UUID.toString produces, so the attribute constants must be
                                // written in that form to match.
                                if (characteristic.getUuid().toString().equals(WeatherStationAttributes.BLEWS_ATTR_DEVICE_INFORMATION)) {
                                    deviceInfoCharacteristic = characteristic;
                                } else if (characteristic.getUuid().toString().equals(WeatherStationAttributes.BLEWS_ATTR_INDOOR_AND_CH1_TO_3_TH_DATA)) {
                                    indoorAndCH1TO3THDataCharacteristic = characteristic;
                                } else if (characteristic.getUuid().toString().equals(WeatherStationAttributes.BLEWS_ATTR_CH4_TO_7_TH_DATA)) {
                                    channel4To7THDataCharacteristic = characteristic;
                                } else if (characteristic.getUuid().toString().equals(WeatherStationAttributes.BLEWS_ATTR_PRESSURE_DATA)) {
                                    pressureDataCharacteristic = characteristic;
                                } else if (characteristic.getUuid().toString().equals(WeatherStationAttributes.BLEWS_ATTR_COMMAND)) {
                                    commandCharacteristic = characteristic;
                                } else if (characteristic.getUuid().toString().equals(WeatherStationAttributes.BLEWS_ATTR_LOGGER_DATA)) {
                                    loggerDataCharacteristic = characteristic;
                                } else if (characteristic.getUuid().toString().equals(WeatherStationAttributes.BLEWS_ATTR_SETTINGS_DATA)) {
                                    settingsCharacteristic = characteristic;
                                } else if (characteristic.getUuid().toString().equals(WeatherStationAttributes.BLE_ATTR_FIRMWARE_REVISION)) {
                                    firmwareVersionCharacteristic = characteristic;
                                } else if (characteristic.getUuid().toString().equals(WeatherStationAttributes.BLE_ATTR_HARDWARE_REVISION)) {
                                    hardwareVersionCharacteristic = characteristic;
                                } else if (characteristic.getUuid().toString().equals(WeatherStationAttributes.BLE_ATTR_BATTERY_LEVEL)) {
                                    batteryLevelCharacteristic = characteristic;
                                } else if (characteristic.getUuid().toString().equals(WeatherStationAttributes.MANUFACTURER_NAME_CHAR)) {
                                    manufacturerNameCharacteristic = characteristic;
                                } else if (characteristic.getUuid().toString().equals(WeatherStationAttributes.MODEL_NAME_CHAR)) {
                                    modelNameCharacteristic = characteristic;
                                }
                            }
                            // The queues are rebuilt after each matching service, and because the
                            // fields persist across iterations the lists built after the last
                            // matching service see every characteristic found so far; pressure
                            // joins the live queue only when that characteristic exists.
                            if(pressureDataCharacteristic != null)
                            {

                                liveDataCharacteristicQueue = new ArrayList<BluetoothGattCharacteristic>(Arrays.asList(deviceInfoCharacteristic,
                                        indoorAndCH1TO3THDataCharacteristic, channel4To7THDataCharacteristic, pressureDataCharacteristic
                                ));

                            }else {
                                liveDataCharacteristicQueue = new ArrayList<BluetoothGattCharacteristic>(Arrays.asList(deviceInfoCharacteristic,
                                        indoorAndCH1TO3THDataCharacteristic, channel4To7THDataCharacteristic
                                ));

                            }

                            // The history queue holds only the command characteristic; the logger
                            // characteristic is enabled later from onCharacteristicChanged for 213
                            // and 211 models.
                            historyLogCharacteristicQueue = new ArrayList<BluetoothGattCharacteristic>(Arrays.asList(
                                    commandCharacteristic
                            ));


                        }
                    }
                }

                // Starts the subscription chain; each later step is triggered by onDescriptorWrite
                // or onCharacteristicRead calling enableNextCharacteristic again.
                enableNextCharacteristic();
            }
        }

        // Read completions both advance the enable queue and capture two values: the firmware
        // version and the model name; values of other characteristics read here are not kept.
        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicRead(gatt, characteristic, status);
            // The queue advances before the value is handled, so the next GATT operation starts as
            // soon as this read has finished.
            enableNextCharacteristic();
            byte[] data = characteristic.getValue();
            if (characteristic.equals(firmwareVersionCharacteristic)) {
                if (data != null && data.length > 0) {
                    final StringBuilder stringBuilder = new StringBuilder(data.length);
                    for (byte byteChar : data)
                        stringBuilder.append(String.format("%02X ", byteChar));
                    // Example: bytes 0x31 0x32 give "12" as text and "31 32 " as hex, so the
                    // stored string is "12\n31 32 ".
                    mFirmwareVersion =  new String(data) + "\n" + stringBuilder.toString();
                    Log.e("firmware:", "firmware: " + new String(data) + "\n" + stringBuilder.toString());
                }
            }


        if (characteristic.equals(modelNameCharacteristic)) {
            if (data != null && data.length > 0) {
                final StringBuilder stringBuilder = new StringBuilder(data.length);
                for (byte byteChar : data)
                    stringBuilder.append(String.format("%02X ", byteChar));
                // Only the text form is kept; the hex dump built above goes to the log alone.
                mModelName = new String(data);
                Log.e("modelNameCharacteristic:", "modelNameCharacteristic: " + new String(data) + "\n" + stringBuilder.toString());


            }
        }
        }

        // Reports every completed write with the characteristic UUID string in EXTRA_DATA; status
        // is not checked and the enable queue is not advanced here.
        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);
            broadcastLog("onCharacteristicWrite: " + characteristic.getUuid().toString());
            broadcastUpdate(ACTION_CHARACTERISTIC_WROTE, characteristic);
        }

        // Routes notifications: device info, command, logger, settings, firmware, hardware and
        // battery are matched by identity against the stored fields, the data characteristics by
        // UUID string; the first matching branch wins.
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt,
                                            BluetoothGattCharacteristic characteristic) {
            byte[] data = characteristic.getValue();
            // Characters 4 to 7 of the UUID string, the short 16-bit part in the standard base
            // layout, label the packet dump.
            printByte(characteristic.getUuid().toString().substring(4, 8) + " >>> ", data);
            if (characteristic.equals(deviceInfoCharacteristic)) {
                broadcastUpdate(EXTRA_DATA_DEVICE_INFO, characteristic);
            } else if (characteristic.equals(commandCharacteristic)) {
                broadcastUpdate(EXTRA_DATA_COMMAND, characteristic);
                // For models 211 and 213, every command notification also enables the logger
                // characteristic directly, bypassing the queue, and its notifications then reach
                // processHistoryData as well.
                if(mModelName.contains("213") || mModelName.contains("211") ) {
                    enableCharacteristic(loggerDataCharacteristic);
                }

            } else if (characteristic.equals(loggerDataCharacteristic)) {
                broadcastLog("blews.EXTRA_DATA_LOGGER_DATA : " + characteristic.getValue().toString());
                    broadcastUpdate(EXTRA_DATA_LOGGER_DATA, characteristic);

            } else if (characteristic.getUuid().toString().equals(WeatherStationAttributes.BLEWS_ATTR_INDOOR_AND_CH1_TO_3_TH_DATA)) {
                // Each data characteristic maps to its own EXTRA_ action; broadcastUpdate decodes
                // temperature/humidity, pressure and wind, while the extra-temperature and CH8
                // extra groups fall through to its raw text/hex/bytes branch.
                broadcastUpdate(EXTRA_DATA_INDOOR_AND_CH1_TO_3_TH_DATA, characteristic);
            } else if (characteristic.getUuid().toString().equals(WeatherStationAttributes.BLEWS_ATTR_INDOOR_AND_CH1_TO_3_EXTRA_TEMPERATURE_DATA)) {
                broadcastUpdate(EXTRA_DATA_INDOOR_AND_CH1_TO_3_EXTRA_TEMPERATURE_DATA, characteristic);
            } else if (characteristic.getUuid().toString().equals(WeatherStationAttributes.BLEWS_ATTR_CH4_TO_7_TH_DATA)) {
                broadcastUpdate(EXTRA_DATA_CH4_TO_7_TH_DATA, characteristic);
            } else if (characteristic.getUuid().toString().equals(WeatherStationAttributes.BLEWS_ATTR_CH4_TO_7_EXTRA_TEMPERATURE_DATA)) {
                broadcastUpdate(EXTRA_DATA_CH4_TO_7_EXTRA_TEMPERATURE_DATA, characteristic);
            } else if (characteristic.getUuid().toString().equals(WeatherStationAttributes.BLEWS_ATTR_CH8_TO_11_TH_DATA)) {
                broadcastUpdate(EXTRA_DATA_CH8_TO_11_TH_DATA, characteristic);
            } else if (characteristic.getUuid().toString().equals(WeatherStationAttributes.BLEWS_ATTR_CH8_TO_11_EXTRA_TEMPERATURE_DATA)) {
                broadcastUpdate(EXTRA_DATA_CH8_TO_11_EXTRA_TEMPERATURE_DATA, characteristic);
            } else if (characteristic.getUuid().toString().equals(WeatherStationAttributes.BLEWS_ATTR_PRESSURE_DATA)) {
                broadcastUpdate(EXTRA_DATA_PRESSURE_DATA, characteristic);
            } else if (characteristic.getUuid().toString().equals(WeatherStationAttributes.BLEWS_ATTR_WIND_DATA)) {
                broadcastUpdate(EXTRA_DATA_WIND_DATA, characteristic);
            } else if (characteristic.getUuid().toString().equals(WeatherStationAttributes.BLEWS_ATTR_RAINFALL_DATA)) {
                // Rainfall goes out under the generic EXTRA_DATA action, which matches no decoder
                // in broadcastUpdate and so is sent as raw text, hex and bytes.
                broadcastUpdate(EXTRA_DATA, characteristic);
            } else if (characteristic.equals(settingsCharacteristic)) {
                broadcastUpdate(EXTRA_DATA_SETTINGS_DATA, characteristic);
            } else if (characteristic.equals(firmwareVersionCharacteristic)) {
                // Firmware, hardware and battery notifications are also sent raw, through the
                // fallback branch of broadcastUpdate.
                broadcastUpdate(EXTRA_DATA_FIRMWARE_VERSION, characteristic);
            } else if (characteristic.equals(hardwareVersionCharacteristic)) {
                broadcastUpdate(EXTRA_DATA_HARDWARE_VERSION, characteristic);
            } else if (characteristic.equals(batteryLevelCharacteristic)) {
                broadcastUpdate(EXTRA_DATA_BATTERY_LEVEL, characteristic);
            }

        }

        // Descriptor reads, RSSI reads and reliable writes only call the base implementation; none
        // of them advances the enable queue.
        @Override
        public void onDescriptorRead(BluetoothGatt gatt,
                                     BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorRead(gatt, descriptor, status);

        }

        // Each descriptor write completion, successful or not, starts the next queued
        // characteristic.
        @Override
        public void onDescriptorWrite(BluetoothGatt gatt,
                                      BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorWrite(gatt, descriptor, status);
            enableNextCharacteristic();
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            super.onReadRemoteRssi(gatt, rssi, status);

        }

        @Override
        public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
            super.onReliableWriteCompleted(gatt, status);
        }
    };

    /**
     * Sets up the service list that onServicesDiscovered compares against, the handlers, the
     * Bluetooth adapter and the command receiver, then announces ACTION_SERVICE_READY; the
     * receiver is registered before that broadcast so commands sent in reply to it are received.
     */
    @Override
    public void onCreate() {
 //获取UUID
        mServicesList = new ArrayList<String>();
        // Service UUID strings allowed through onServicesDiscovered; characteristics of other
        // services are never queued or stored.
        mServicesList.add(WeatherStationAttributes.BLEWS_SVC_BLE_WEATHER_STATION);
        mServicesList.add(WeatherStationAttributes.BLE_SVC_DEVICE_INFORMATION);
        mServicesList.add(WeatherStationAttributes.BLE_SVC_BATTERY_SERVICE);
//获取搜索扫描任务
        mHandler = new Handler();
//获取线程
        mUiThreadHandler = new Handler(Looper.getMainLooper());
//获取蓝牙适配器
        broadcastLog("initialize BluetoothAdapter.");
        // A null manager is only reported through broadcastError, which logs nothing unless debug
        // mode is on.
        if (mBluetoothManager == null) {


            mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            if (mBluetoothManager == null) {
                broadcastError("Unable to initialize BluetoothManager.");

            }
        }
        mBluetoothAdapter = mBluetoothManager.getAdapter();
        // A null adapter leaves bleIsReady false and makes startScan log an error, so commands
        // needing Bluetooth then have no effect.
        if (mBluetoothAdapter == null) {
            broadcastError("Unable to obtain a BluetoothAdapter.");

        }
//接受对应的数据的广播
        mBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Intents without ACTION_ID read as -1 and fall to the default case.
                switch (intent.getIntExtra(ACTION_ID, -1)) {
                    case ACTION_CONNECT:
                        // The address and pairing flag are stored before scanning, because
                        // onLeScan uses them to choose which advertisement triggers connect.
                        mPendingDeviceAddress = intent.getStringExtra(VALUE_DEVICE_ADDRESS);
                        mPairingMode = intent.getBooleanExtra(VALUE_PAIRING_MODE, false);
                        if(mPairingMode){
                            Log.i("ST", "mPairingMode YES");
                        }
                        if (mPendingDeviceAddress != null && mPendingDeviceAddress.length() > 0) {
                            Log.i("ST", "mPendingDeviceAddress: " + mPendingDeviceAddress);

                        }
                        // If the device is already fully subscribed, startScan rebroadcasts
                        // ACTION_DEVICE_READY instead of scanning.
                        startScan();
                        break;

                    case ACTION_DISCONNECT:
                        disconnect();
                        break;

                    case ACTION_SET_DEVICE_DATE:
                        syncDeviceDateTime();
                        break;

                    case ACTION_ENABLE_LIVE_DATA_INDICATOR:
                        enableLiveDataIndicator();
                        break;

                    case ACTION_ENABLE_HISTORY_DATA_INDICATOR:
                        enableHistoryIndicator();
                        break;

                    // Requires VALUE_SENSOR_TYPE to be the name of an ENUM_SENSOR constant, since
                    // Enum.valueOf throws IllegalArgumentException for any other name; the channel
                    // is read from VALUE_DAY_INDEX (default 0) and the data number from
                    // VALUE_DATA_NUMBER (default 0xff).
                    case ACTION_GET_HISTORY_FOR_SENSOR:
                        String sensorType = intent.getStringExtra(VALUE_SENSOR_TYPE);
                        if (sensorType != null) {
                            enableHistoryIndicator();
                            // The pending flag is set after enableHistoryIndicator returns, so its
                            // synchronous queue step does not fire the request; the request fires
                            // from the later descriptor-write callback, once the command
                            // characteristic subscription is confirmed.
                            mPendingToGetHistory = true;
                            mPendingToGetHistoryWithSensor = WeatherStationData.ENUM_SENSOR.valueOf(intent.getStringExtra(VALUE_SENSOR_TYPE));
                            mPendingToGetHistoryWithChannel = intent.getIntExtra(VALUE_DAY_INDEX, 0);
                            mPendingToGetHistoryWithDataNumber = intent.getIntExtra(VALUE_DATA_NUMBER, 0xff);
                        }
                        break;

                    default:
                        break;
                }
            }
        };
        // Only ACTION_WEATHER_STATION_BLE_SERVICE intents reach the command switch.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ACTION_WEATHER_STATION_BLE_SERVICE);
        registerReceiver(mBroadcastReceiver, intentFilter);

        // Clients wait for this bare broadcast before sending commands.
        broadcastUpdate(ACTION_SERVICE_READY);

    }

    /**
     * Unregisters the command receiver before closing GATT, so no new command runs against a
     * closed connection.
     */
    @Override
    public void onDestroy() {
        unregisterReceiver(mBroadcastReceiver);
        close();
        super.onDestroy();
    }

    /**
     * Scans in bursts of SCAN_PERIOD: each call starts one burst and schedules either restartScan
     * or, on the tenth call in a row, stopScan; a call while mScanning is true only logs, so
     * repeated ACTION_CONNECTs do not stack scans.
     */
    private void startScan() {
        if (mBluetoothAdapter != null) {

            // A fully subscribed link answers a connect request with ACTION_DEVICE_READY and
            // resets the burst count instead of scanning.
            if (mOpenedAllChannel) {
                broadcastUpdate(ACTION_DEVICE_READY);
                Log.d(TAG, "startScan -- BLE is connected and opened all channel");
                mCurrentScanCount = 0;
            } else {
                if (!mScanning) {
                    mScanning = true;
                    mBluetoothAdapter.startLeScan(mLeScanCallback);
                    mCurrentScanCount++;
                    // Trace: calls 1 to 9 each schedule restartScan after 3 s; call 10 schedules
                    // stopScan and resets the count to 0, so the next ACTION_CONNECT starts a
                    // fresh series of ten.
                    if (mCurrentScanCount >= SCAN_TOTAL_COUNT) {
                        Log.d(TAG, "startScan -- schedule stop scanning, current:" + mCurrentScanCount);
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                stopScan();
                            }
                        }, SCAN_PERIOD);
                        mCurrentScanCount = 0;
                    } else {
                        Log.d(TAG, "startScan -- schedule restart scanning, current:" + mCurrentScanCount);
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                restartScan();
                            }
                        }, SCAN_PERIOD);
                    }
                } else {
                    Log.d(TAG, "startScan -- BLE is scanning");
                }
            }
        } else {
            Log.e(TAG, "startScan --  mBluetoothAdapter null");
        }
    }

    /**
     * Clearing mScanning is what lets restartScan's following startScan begin a new burst.
     */
    private void stopScan() {
        if (mBluetoothAdapter != null) {
            mScanning = false;
            mBluetoothAdapter.stopLeScan(mLeScanCallback);
        } else {
            Log.e("ST", "stopScan(): mBluetoothAdapter null");

        }
    }

    /**
     * Stops and restarts the LE scan so each burst runs as a new scan for the same callback.
     */
    private void restartScan() {
        stopScan();
        startScan();
    }

    /**
     * Returns true when a reused GATT accepts connect() or a new connectGatt has been started;
     * false for a null adapter or address, a failed reuse, or no device.
     */
    private boolean connect(final String address) {
        Log.i(TAG, "connect: address");
        if (mBluetoothAdapter == null || address == null) {
            broadcastLog("BluetoothAdapter not initialized or unspecified address.");
            return false;
        }

        // Scanning stops before connecting, so no further onLeScan match posts another connect.
        stopScan();

        // Previously connected device.  Try to reconnect.
        if (mBluetoothDeviceAddress != null && address.equals(mBluetoothDeviceAddress) && mBluetoothGatt != null) {
            // Same address and a kept GATT object: the link is reopened on that object instead of
            // creating a new one.
            broadcastLog("Trying to use an existing mBluetoothGatt for connection.");
            // Once connect() accepts the request, state and ACTION_GATT_CONNECTED are set right
            // away rather than waiting for onConnectionStateChange.
            if (mBluetoothGatt.connect()) {
                mConnectionState = STATE_CONNECTED;
                Intent intent = new Intent(ACTION_GATT_CONNECTED);
                intent.putExtra(EXTRA_DATA_DEVICE_ADDRESS, mBluetoothDeviceAddress);
                sendBroadcast(intent);
                broadcastLog("existing mBluetoothGatt for connection successfully");
                return true;
            } else {
                // A refused reconnect asks the old GATT to disconnect and scans again, so the
                // device can be found and connected afresh.
                broadcastLog("Trying to use an existing mBluetoothGatt for connection failed");
                disconnect();
                startScan();
                return false;
            }
        }

        // BluetoothAdapter.getRemoteDevice throws IllegalArgumentException for a malformed
        // address, which this method does not catch.
        final BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
        if (device == null) {
            broadcastLog("Device not found. Unable to connect.");
            broadcastError(EXTRA_DATA_ERROR_DEVICE_NOT_FOUND);
            return false;
        }

        // We want to directly connect to the device, so we are setting the autoConnect
        // parameter to false.
        Log.v("ST", "Trying to create a new connection.");
        mBluetoothGatt = device.connectGatt(this, false, mGattCallback);
        // Recording the address is what lets a later connect to the same device take the reuse
        // path; the state stays CONNECTING until the callback reports the link.
        mBluetoothDeviceAddress = address;

        mConnectionState = STATE_CONNECTING;
        return true;
    }

    /**
     * Only asks GATT to drop the link; state cleanup happens in onConnectionStateChange, and the
     * GATT object is kept until close.
     */
    private void disconnect() {
        if (!bleIsReady()) {
            broadcastLog("BluetoothAdapter not initialized");
            broadcastError(EXTRA_DATA_ERROR_NOT_INIT);
        } else {
            mBluetoothGatt.disconnect();
        }
    }


    /**
     * Maps the sensor and channel to a data-type byte, builds a generic command with command byte
     * 0x81, resets the history buffers and writes it to the command characteristic; replies come
     * back as command or logger notifications handled by processHistoryData.
     */
    private void getHistory(WeatherStationData.ENUM_SENSOR mSensor, int channel, int dataNumber) {
        Log.e("ST", "getHistory sensor: " + mSensor + " channel: " + channel);
        byte historyDataType = 1;
        switch (mSensor) {
            case BLEWSTemperatureHumiditySensor:
                // Temperature/humidity channels 1 to 10 map to 16 + channel - 1, so channel 3
                // gives 18; channel 0 or above 10 gives 0.
                if ((channel > 0) && (channel <= 10)) {
                    historyDataType = (byte) (16 + channel - 1);
                } else {
                    historyDataType = 0;
                }
                break;
            case BLEWSPressureSensor:
                // Pressure channel 0 gives 1 and channel 1 gives 30; any other channel gives 0.
                if (channel == 0) {
                    historyDataType = 1;
                } else if (channel == 1) {
                    historyDataType = 30;
                } else {
                    historyDataType = 0;
                }
                break;
            case BLEWSWindSensor:
                historyDataType = 26;
                break;
            case BLEWSRainSensor:
                historyDataType = 27;
                break;
            case BLEWSUVSensor:
                historyDataType = 28;
                break;
            case BLEWSSolarSensor:
                historyDataType = 29;
                break;
            default:
                historyDataType = 0;
                break;
        }
        // Without a GATT object the data type is computed but no command is built or sent.
        if (mBluetoothGatt != null) {
            WeatherStationData mWeatherStationData = new WeatherStationData();
            WeatherStationData.CMD_GENERIC_COMMAND mCMD_GENERIC_COMMAND = mWeatherStationData.new CMD_GENERIC_COMMAND();
            // The field order of the byte array comes from CMD_GENERIC_COMMAND.toByte.
            mCMD_GENERIC_COMMAND.command = (byte) 0x81;
            mCMD_GENERIC_COMMAND.data_type = historyDataType;
            // Requests of up to 24 values (168 / 7) use 0xfe, larger ones 0xff; for example 24
            // gives 0xfe and 25 gives 0xff, in step with the expected-count test in the history
            // decoders.
            mCMD_GENERIC_COMMAND.data_number = (byte) ((dataNumber <= (BLEWS_NUMBER_OF_HISTORY / 7)) ? 0xfe : 0xff);
            byte[] cmd = mCMD_GENERIC_COMMAND.toByte();
            Log.w("prepare to write: bytes: ", "data_type: " + historyDataType + ", data number: " + dataNumber);
            broadcastLog("prepare to write: bytes: " + cmd + " length: " + cmd.length);
            if (commandCharacteristic != null) {
                // Clearing the buffers and counters before writing keeps packets of an earlier,
                // unfinished reply from mixing with this one; the reset happens only when the
                // command can be sent.
                bufferedTemperatureHumidityHistory = null;
                bufferedPressureHistory = null;
                temperatureHumidityHistoryCount = 0;
                pressureHistoryCount = 0;
                writeCharacteristic(commandCharacteristic, cmd);
            } else {
                broadcastLog("Characteristic not found");
            }
        }
    }

    /**
     * Sends the phone's local date and time to the device as a settings record, with all moon, sun
     * and location fields zeroed.
     */
    private void syncDeviceDateTime() {
        Calendar mCalendar = Calendar.getInstance();
        // This turns off notifications for the weather station characteristics and turns local
        // notification on for settings only, without a descriptor write, before the settings
        // write.
        enableSettingsCharacteristic();
        WeatherStationData mWeatherStationData = new WeatherStationData();
        WeatherStationData.DATA_SETTINGS mDATA_SETTINGS = mWeatherStationData.new DATA_SETTINGS();

        mDATA_SETTINGS.status = 0;
        // The year is sent as two digits (year modulo 100) and the month as Calendar.MONTH + 1,
        // because Calendar months start at 0.
        mDATA_SETTINGS.year = (byte) (mCalendar.get(Calendar.YEAR) % 100);
        mDATA_SETTINGS.month = (byte) (mCalendar.get(Calendar.MONTH) + 1);
        mDATA_SETTINGS.day = (byte) (mCalendar.get(Calendar.DAY_OF_MONTH));
        mDATA_SETTINGS.hour = (byte) (mCalendar.get(Calendar.HOUR_OF_DAY));
        mDATA_SETTINGS.minute = (byte) (mCalendar.get(Calendar.MINUTE));
        mDATA_SETTINGS.second = (byte) (mCalendar.get(Calendar.SECOND));
        mDATA_SETTINGS.moon_phase = 0;
        mDATA_SETTINGS.longitude = 0;
        mDATA_SETTINGS.latitude = 0;
        mDATA_SETTINGS.sun_rise_hour = 0;
        mDATA_SETTINGS.sun_rise_minute = 0;
        mDATA_SETTINGS.sun_set_hour = 0;
        mDATA_SETTINGS.sun_set_minute = 0;
        mDATA_SETTINGS.moon_rise_hour = 0;
        mDATA_SETTINGS.moon_rise_minute = 0;
        mDATA_SETTINGS.moon_set_hour = 0;
        mDATA_SETTINGS.moon_set_minute = 0;

        // writeCharacteristic returns without writing when settingsCharacteristic is null or BLE
        // is not ready.
        writeCharacteristic(settingsCharacteristic, mDATA_SETTINGS.toBytes());
    }

    /**
     * Each read helper queues one GATT read, whose result arrives in onCharacteristicRead, which
     * also advances the enable queue.
     */
    private void readFirmwareVersion() {
        readCharacteristic(firmwareVersionCharacteristic);
    }

    private void readHardwareVersion() {
        readCharacteristic(hardwareVersionCharacteristic);
    }

    /**
     * Looks the characteristic up through the device information service instead of the stored
     * field; mBluetoothGatt must be non-null, and despite the method name it reads the
     * manufacturer name characteristic.
     */
    private void readModelNumber() {
        BluetoothGattService deviceInfoService = mBluetoothGatt.getService(UUID.fromString(WeatherStationAttributes.BLE_SVC_DEVICE_INFORMATION));
        readCharacteristic(deviceInfoService.getCharacteristic(UUID.fromString(WeatherStationAttributes.MANUFACTURER_NAME_CHAR)));
    }

    private void readBatteryLevel() {
        readCharacteristic(batteryLevelCharacteristic);
    }

    private void readModelName() {
        readCharacteristic(modelNameCharacteristic);
    }

    private void readManufacturerName() {
        readCharacteristic(manufacturerNameCharacteristic);
    }

    /**
     * The RSSI result arrives in onReadRemoteRssi, which keeps nothing.
     */
    private void readRSSI() {
        mBluetoothGatt.readRemoteRssi();
    }


    /**
     * Releases the GATT object and nulls the field, so bleIsReady turns false and the next connect
     * creates a new connection.
     */
    public void close() {
        if (mBluetoothGatt != null) {
            mBluetoothGatt.close();
            mBluetoothGatt = null;
        }
    }

    /**
     * A null characteristic is ignored silently, and the boolean from readCharacteristic, whether
     * the read was started, is only logged.
     */
    private void readCharacteristic(BluetoothGattCharacteristic characteristic) {
        if (characteristic == null) {
            return;
        }
        if (!bleIsReady()) {
            broadcastLog("BluetoothAdapter not initialized");
            broadcastError(EXTRA_DATA_ERROR_NOT_INIT);
        } else {
            broadcastLog("readCharacteristic " + mBluetoothGatt.readCharacteristic(characteristic));
        }
    }

    /**
     * Returns silently when BLE is not ready or the characteristic is null; the write result is
     * only logged, so a refused write is not retried.
     */
    private void writeCharacteristic(BluetoothGattCharacteristic characteristic, byte[] cmd) {
        if (!bleIsReady()) {
            return;
        }
        if (characteristic == null) {
            return;
        }
        printByte("write:", cmd);
        // The value is stored on the characteristic object first, because writeCharacteristic
        // sends whatever value the object holds.
        characteristic.setValue(cmd);
        boolean status = mBluetoothGatt.writeCharacteristic(characteristic);//写入

        Log.i("ST", "writeCharacteristic - status = " + status);

    }

    /**
     * Starts one queued entry per call; once the index reaches the queue size it either marks the
     * first full pass done and broadcasts ACTION_DEVICE_READY, or, on later passes, posts the
     * pending history request after 2000 ms.
     */
    private void enableNextCharacteristic() {
        if ((mCharacteristicsToEnable != null) && (mCharacteristicToEnableIndex < mCharacteristicsToEnable.size())) {
            BluetoothGattCharacteristic enableMe = mCharacteristicsToEnable.get(mCharacteristicToEnableIndex++);
            enableCharacteristic(enableMe);
        }
        // Trace with four entries: the call that starts entry 3 leaves the index at 4 and runs
        // this branch right away, and the callback for entry 3 runs it again; the first-pass flag
        // and the cleared pending flag keep each effect to one run.
        if (mCharacteristicToEnableIndex >= mCharacteristicsToEnable.size()) {
            if (mOpenedAllChannel == false) {
                mOpenedAllChannel = true;
                broadcastUpdate(ACTION_DEVICE_READY);
            }
            else if(mPendingToGetHistory) {
                // The flag is cleared before the delayed run, so further completion callbacks do
                // not schedule the request again.
                mPendingToGetHistory = false;
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        getHistory(mPendingToGetHistoryWithSensor, mPendingToGetHistoryWithChannel, mPendingToGetHistoryWithDataNumber);
                    }
                }, 2000);

            }
        }
    }

    /**
     * Subscribes or reads one characteristic; the chain moves on only when the step started here
     * ends in a GATT callback, so an entry that starts neither a descriptor write nor a read
     * produces no callback to advance the queue.
     */
    private void enableCharacteristic(BluetoothGattCharacteristic characteristic) {
        if (!bleIsReady()) {
            Log.e("ST", "enableCharacteristic() BLE is not ready");
            return;
        }
        // characteristics without descriptors are read directly
        boolean ble_read = true;
        // Property values follow the GATT bit flags: 0x02 read, 0x08 write, 0x10 notify, 0x20
        // indicate; only the exact combinations tested below are handled.
        if (characteristic.getDescriptors().size() > 0) {
            String uuid = characteristic.getUuid().toString();
            // Local notification routing is switched on only after the first full pass; during
            // that pass only the descriptors are written.
            if (mOpenedAllChannel) {
                mBluetoothGatt.setCharacteristicNotification(characteristic, true);
            }
            int properties = characteristic.getProperties();
            // Exact values 0x28 (write + indicate), 0x20, 0x12 (read + notify) and 0x10 get a
            // descriptor write; a value such as 0x1A does not match and is left alone.
            if ((properties == 0x28) || (properties == 0x20) || (properties == 0x12) || (properties == 0x10)) {
                // Writes the first descriptor of the characteristic, so the client configuration
                // descriptor must come first in its list; for 0x12, 0x12 & 0x20 is 0 and 0x12 &
                // 0x10 is 0x10, so notifications are enabled.
                BluetoothGattDescriptor descriptor = characteristic.getDescriptors().get(0);
                if ((properties & 0x20) > 0) {
                    descriptor.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
                } else if ((properties & 0x10) > 0) {
                    descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                }
                boolean result = mBluetoothGatt.writeDescriptor(descriptor);

                Log.w("ST", "writeDescriptor: " + uuid.substring(4, 8) + " " + (result ? "success" : "fail"));
                ble_read = false;
            } else if (properties != 0x02) {
                // Descriptors present and a property value other than exactly 0x02 means no
                // operation is started.
                ble_read = false;
            }
        }
        // Characteristics without descriptors, or with descriptors and a pure read property, are
        // read instead.
        if (ble_read) {
            readCharacteristic(characteristic);
        }
    }

    /**
     * Turns off all weather-station notifications, then refills the queue from the live template
     * and starts it; because the first pass is done by then, finishing this pass only checks for a
     * pending history request.
     */
    private void enableLiveDataIndicator() {
        disableAllCharacteristicNotification();
        if (bleIsReady()) {
            mCharacteristicsToEnable = new ArrayList<BluetoothGattCharacteristic>();
            mCharacteristicToEnableIndex = 0;
            if (liveDataCharacteristicQueue != null) {
                for (BluetoothGattCharacteristic characteristic : liveDataCharacteristicQueue) {
                    mCharacteristicsToEnable.add(characteristic);
                }
            }

            enableNextCharacteristic();
        }
    }

    /**
     * Same pattern with the history template, which holds only the command characteristic.
     */
    private void enableHistoryIndicator() {
        disableAllCharacteristicNotification();
        if (bleIsReady()) {
            mCharacteristicsToEnable = new ArrayList<BluetoothGattCharacteristic>();
            mCharacteristicToEnableIndex = 0;
            for (BluetoothGattCharacteristic characteristic : historyLogCharacteristicQueue) {
                mCharacteristicsToEnable.add(characteristic);
            }
            enableNextCharacteristic();
        }
    }

    /**
     * Changes only local notification routing for the settings characteristic; nothing is written
     * to a descriptor and the enable queue is left untouched.
     */
    private void enableSettingsCharacteristic() {
        disableAllCharacteristicNotification();
        if (bleIsReady()) {
            if (settingsCharacteristic != null) {
                mBluetoothGatt.setCharacteristicNotification(settingsCharacteristic, true);
            } else {
                broadcastLog("settingsCharacteristic is null");
            }
        } else {
            Log.e("ST", "enableSettingsCharacteristic() BLE is not ready");
        }
    }

//禁用所有特征通知

    private boolean disableAllCharacteristicNotification() {
        // Returns true on every path; with no GATT or no weather-station list there is nothing to
        // turn off.
        if (!bleIsReady() || mCharacteristicList == null || mCharacteristicList.size() <= 0) return true;
        try {
            for (BluetoothGattCharacteristic characteristic : mCharacteristicList) {
                if (characteristic != null) {

                    mBluetoothGatt.setCharacteristicNotification(characteristic, false);
                }
            }
        } catch (ConcurrentModificationException exc) {
            // The exception is only logged, and the characteristics after the failing point keep
            // their notification setting.
            Log.e("Concurrent Modification Exception", exc.toString());
        }
        return true;
    }

    /**
     * Picks a decoder by action string; each decoder fills the given intent and sends it, the
     * settings branch only logs its fields, and unmatched actions fall to a raw text/hex/bytes
     * broadcast.
     */
    @SuppressLint("DefaultLocale")
    private void broadcastUpdate(final String action, final BluetoothGattCharacteristic characteristic) {
        final Intent intent = new Intent(action);
        if (action.equals(ACTION_CHARACTERISTIC_WROTE)) {
            intent.putExtra(EXTRA_DATA, characteristic.getUuid().toString());
            sendBroadcast(intent);
        } else if (action.equals(EXTRA_DATA_DEVICE_INFO)) {
            processDeviceInformation(intent, characteristic);

        } else if (action.equals(EXTRA_DATA_COMMAND)) {
            processHistoryData(intent, characteristic);
        }else if (action.equals(EXTRA_DATA_LOGGER_DATA)) {
            processHistoryData(intent, characteristic);
        } else if (action.equals(EXTRA_DATA_INDOOR_AND_CH1_TO_3_TH_DATA)) {
            decodeTemperatureHumidityData(characteristic.getValue(), 0, intent);
        } else if (action.equals(EXTRA_DATA_CH4_TO_7_TH_DATA)) {
            decodeTemperatureHumidityData(characteristic.getValue(), 0x04, intent);
        } else if (action.equals(EXTRA_DATA_CH8_TO_11_TH_DATA)) {
            decodeTemperatureHumidityData(characteristic.getValue(), 0x08, intent);
        } else if (action.equals(EXTRA_DATA_PRESSURE_DATA)) {
            processPressureData(intent, characteristic);
        } else if (action.equals(EXTRA_DATA_WIND_DATA)) {
            processWindData(intent, characteristic);
        } else if (action.equals(EXTRA_DATA_SETTINGS_DATA)) {
            // The settings notification is decoded for logging only; no broadcast is sent for it.
            WeatherStationData mWeatherStationData = new WeatherStationData();
            WeatherStationData.DATA_SETTINGS mDATA_SETTINGS = mWeatherStationData.new DATA_SETTINGS();
            mDATA_SETTINGS.copy(characteristic.getValue());

            broadcastLog("status " + (mDATA_SETTINGS.status & 0xff));
            broadcastLog("datetime " + mDATA_SETTINGS.year + "-" + mDATA_SETTINGS.month + "-" + mDATA_SETTINGS.day
                    + " " + mDATA_SETTINGS.hour + ":" + mDATA_SETTINGS.minute + ":" + mDATA_SETTINGS.second);
            broadcastLog("moon_phase " + mDATA_SETTINGS.moon_phase);
            broadcastLog("longitude " + mDATA_SETTINGS.longitude);
            broadcastLog("latitude " + mDATA_SETTINGS.latitude);
            broadcastLog("sun rise " + " :" + mDATA_SETTINGS.sun_rise_hour + ":" + mDATA_SETTINGS.sun_rise_minute);
            broadcastLog("sun set" + " :" + mDATA_SETTINGS.sun_set_hour + ":" + mDATA_SETTINGS.sun_set_minute);
            broadcastLog("moon rise " + mDATA_SETTINGS.moon_rise_hour + ":" + mDATA_SETTINGS.moon_rise_minute);
            broadcastLog("moon set" + " :" + mDATA_SETTINGS.moon_set_hour + ":" + mDATA_SETTINGS.moon_set_minute);

        } else {
            // Text uses the platform default charset; EXTRA_DATA gets text, a newline and hex,
            // EXTRA_DATA_STRING hex only, EXTRA_DATA_BYTES the raw array.
            final byte[] data = characteristic.getValue();
            if (data != null && data.length > 0) {
                final StringBuilder stringBuilder = new StringBuilder(data.length);
                for (byte byteChar : data)
                    stringBuilder.append(String.format("%02X ", byteChar));
                intent.putExtra(EXTRA_DATA, new String(data) + "\n" + stringBuilder.toString());
                intent.putExtra(EXTRA_DATA_STRING, stringBuilder.toString());
                intent.putExtra(EXTRA_DATA_BYTES, data);
            }
            // An empty or null value still broadcasts the action, with no data extras.
            sendBroadcast(intent);
        }
    }

    /**
     * Sends the action alone, used for status events and errors.
     */
    private void broadcastUpdate(final String action) {
        final Intent intent = new Intent(action);
        sendBroadcast(intent);
    }

    /**
     * True when an adapter and a GATT object exist; the GATT object is kept after a disconnect, so
     * true does not mean the link is up.
     */
    private boolean bleIsReady() {
        if ((mBluetoothAdapter == null) || (mBluetoothGatt == null)) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Splits history packets by length: 18 bytes are temperature/humidity logs, 19 bytes pressure
     * logs, and packets of any other length are dropped.
     */
    private void processHistoryData(Intent intent, BluetoothGattCharacteristic characteristic) {
        byte[] data = characteristic.getValue();
        if (data.length == 18) {
            processTemperatureHumidityHistoryData(intent, characteristic);
        } else if (data.length == 19) {
            processPressureHistoryData(intent, characteristic);
        }
    }

    /**
     * Each packet carries five hourly values, this hour and the four before, plus a start hour and
     * a sequence number; packets with the same sequence fill one 168-slot buffer, which is
     * broadcast when the expected packet count is reached.
     */
    private void processTemperatureHumidityHistoryData(Intent intent, BluetoothGattCharacteristic characteristic) {
        broadcastLog("TH Data");
        WeatherStationData mWeatherStationData = new WeatherStationData();
        WeatherStationData.DATA_TH_LOG mDATA_TH_LOG = mWeatherStationData.new DATA_TH_LOG();
        mDATA_TH_LOG.copy(characteristic.getValue());
        // Start hour and sequence number are read as unsigned bytes, 0 to 255.
        int startHour = mDATA_TH_LOG.start_hour & 0xff;
        float hourlyTemperature0 = getTemperatureWithHighByte(mDATA_TH_LOG.this_hour_temperature_high_byte, mDATA_TH_LOG.this_hour_temperature_low_byte);
        float hourlyTemperature1 = getTemperatureWithHighByte(mDATA_TH_LOG.past_1_hour_temperature_high_byte, mDATA_TH_LOG.past_1_hour_temperature_low_byte);
        float hourlyTemperature2 = getTemperatureWithHighByte(mDATA_TH_LOG.past_2_hour_temperature_high_byte, mDATA_TH_LOG.past_2_hour_temperature_low_byte);
        float hourlyTemperature3 = getTemperatureWithHighByte(mDATA_TH_LOG.past_3_hour_temperature_high_byte, mDATA_TH_LOG.past_3_hour_temperature_low_byte);
        float hourlyTemperature4 = getTemperatureWithHighByte(mDATA_TH_LOG.past_4_hour_temperature_high_byte, mDATA_TH_LOG.past_4_hour_temperature_low_byte);
        int sequenceNumber = mDATA_TH_LOG.sequence_number & 0xff;
        float[] hourlyTemperatures = new float[]{
                hourlyTemperature0,
                hourlyTemperature1,
                hourlyTemperature2,
                hourlyTemperature3,
                hourlyTemperature4
        };
        int[] hourlyHumidities = new int[]{
                mDATA_TH_LOG.this_hour_humidity & 0xff,
                mDATA_TH_LOG.past_1_hour_humidity & 0xff,
                mDATA_TH_LOG.past_2_hour_humidity & 0xff,
                mDATA_TH_LOG.past_3_hour_humidity & 0xff,
                mDATA_TH_LOG.past_4_hour_humidity & 0xff
        };
        // Packets with sequence number 0 are ignored.
        if (sequenceNumber > 0) {
            // A different sequence number drops the partly filled buffer and its count, and starts
            // over.
            if ((bufferedTemperatureHumidityHistory == null) || ((Integer) bufferedTemperatureHumidityHistory.get(KEY_SEQUENCE_NUMBER) != sequenceNumber)) {
                temperatureHumidityHistoryCount = 0;
                bufferedTemperatureHumidityHistory = new HashMap<String, Object>();
                bufferedTemperatureHumidityHistory.put(KEY_SEQUENCE_NUMBER, sequenceNumber);
                ArrayList<Float> bufferedTemperatures = new ArrayList<Float>();
                ArrayList<Integer> bufferedHumidities = new ArrayList<Integer>();
                // Every slot starts as the empty marker, so hours that never arrive stay marked
                // empty in the broadcast.
                for (int i = 0; i < BLEWS_NUMBER_OF_HISTORY; i++) {
                    bufferedTemperatures.add((float) (WeatherStationData.BLEWS_RES_2BYTES_EMPTY & 0xffff));
                    bufferedHumidities.add(WeatherStationData.BLEWS_RES_1BYTES_EMPTY & 0xff);
                }
                bufferedTemperatureHumidityHistory.put(KEY_TEMPERATURE, bufferedTemperatures);
                bufferedTemperatureHumidityHistory.put(KEY_HUMIDITY, bufferedHumidities);
            }
            for (int i = 0; i < 5; i++) {

                int bufferIndex = -1;
                // Slot choice, other models: seq 10 and start hour 3 give (10 - 3 + 168) % 168 =
                // 7, so values 0..4 go to indices 7..11; for 213/211 the index is i + start hour -
                // 1, so start hour 1 gives 0..4.
                if(!mModelName.contains("213") && !mModelName.contains("211") ) {
                    bufferIndex = i + ((sequenceNumber - startHour + BLEWS_NUMBER_OF_HISTORY) % BLEWS_NUMBER_OF_HISTORY);
                } else if (mModelName.contains("213") || mModelName.contains("211")) {
                    bufferIndex = i + (startHour - 1);
                }

                // Indices outside 0..167 are dropped, and kept ones are mirrored so index 0 lands
                // at slot 167; for example 7..11 become 160..156.
                if (bufferIndex >= 0 && bufferIndex < BLEWS_NUMBER_OF_HISTORY) {
                    bufferIndex = BLEWS_NUMBER_OF_HISTORY - bufferIndex - 1;
                    // Empty markers in the packet are skipped, so they do not overwrite a value
                    // already stored for that hour.
                    if (hourlyTemperatures[i] != (WeatherStationData.BLEWS_RES_2BYTES_EMPTY & 0xffff)) {
                        ((ArrayList<Float>) bufferedTemperatureHumidityHistory.get(KEY_TEMPERATURE)).set(bufferIndex, hourlyTemperatures[i]);
                    }
                    if (hourlyHumidities[i] != (WeatherStationData.BLEWS_RES_1BYTES_EMPTY & 0xff)) {
                        ((ArrayList<Integer>) bufferedTemperatureHumidityHistory.get(KEY_HUMIDITY)).set(bufferIndex, hourlyHumidities[i]);
                    }
                }
            }
            // Counts packets, not hours, so a repeated packet also counts toward the total.
            temperatureHumidityHistoryCount++;
            // A data number above 24 expects 168 hours, otherwise 24; at five values per packet
            // that needs (168 - 1) / 5 + 1 = 34 or (24 - 1) / 5 + 1 = 5 packets before the buffer
            // is broadcast in EXTRA_DATA and cleared.
            int expectedHistoryCount = (mPendingToGetHistoryWithDataNumber > (BLEWS_NUMBER_OF_HISTORY / 7)) ? BLEWS_NUMBER_OF_HISTORY : (BLEWS_NUMBER_OF_HISTORY / 7);

            if (temperatureHumidityHistoryCount == ((expectedHistoryCount - 1) / 5) + 1) {
                intent.putExtra(EXTRA_DATA, bufferedTemperatureHumidityHistory);
                bufferedTemperatureHumidityHistory = null;
                temperatureHumidityHistoryCount = 0;

                sendBroadcast(intent);
            }
            broadcastLog("start hr: " + startHour + " , seq no.: " + sequenceNumber);
            broadcastLog("temp. (n ... n-4), " + hourlyTemperatures[0] + " , " + hourlyTemperatures[1] + " , " + hourlyTemperatures[2] + " , " + hourlyTemperatures[3] + " , " + hourlyTemperatures[4]);
            broadcastLog("humi. (n ... n-4), " + hourlyHumidities[0] + " , " + hourlyHumidities[1] + " , " + hourlyHumidities[2] + " , " + hourlyHumidities[3] + " , " + hourlyHumidities[4]);
        }
    }

    /**
     * Same buffering as the temperature log but with eight hourly values per packet and one
     * pressure list; starting a new sequence here leaves pressureHistoryCount as it is.
     */
    private void processPressureHistoryData(Intent intent, BluetoothGattCharacteristic characteristic) {
        broadcastLog("Baro Data");
        WeatherStationData mWeatherStationData = new WeatherStationData();
        WeatherStationData.DATA_PRESSURE_LOG mDATA_Baro_LOG = mWeatherStationData.new DATA_PRESSURE_LOG();
        mDATA_Baro_LOG.copy(characteristic.getValue());
        int startHour = mDATA_Baro_LOG.start_hour & 0xff;
        float hourlyPressure0 = getPressureWithHighByte(mDATA_Baro_LOG.this_hour_pressure_high_byte, mDATA_Baro_LOG.this_hour_pressure_low_byte);
        float hourlyPressure1 = getPressureWithHighByte(mDATA_Baro_LOG.past_1_hour_pressure_high_byte, mDATA_Baro_LOG.past_1_hour_pressure_low_byte);
        float hourlyPressure2 = getPressureWithHighByte(mDATA_Baro_LOG.past_2_hour_pressure_high_byte, mDATA_Baro_LOG.past_2_hour_pressure_low_byte);
        float hourlyPressure3 = getPressureWithHighByte(mDATA_Baro_LOG.past_3_hour_pressure_high_byte, mDATA_Baro_LOG.past_3_hour_pressure_low_byte);
        float hourlyPressure4 = getPressureWithHighByte(mDATA_Baro_LOG.past_4_hour_pressure_high_byte, mDATA_Baro_LOG.past_4_hour_pressure_low_byte);
        float hourlyPressure5 = getPressureWithHighByte(mDATA_Baro_LOG.past_5_hour_pressure_high_byte, mDATA_Baro_LOG.past_5_hour_pressure_low_byte);
        float hourlyPressure6 = getPressureWithHighByte(mDATA_Baro_LOG.past_6_hour_pressure_high_byte, mDATA_Baro_LOG.past_6_hour_pressure_low_byte);
        float hourlyPressure7 = getPressureWithHighByte(mDATA_Baro_LOG.past_7_hour_pressure_high_byte, mDATA_Baro_LOG.past_7_hour_pressure_low_byte);
        int sequenceNumber = mDATA_Baro_LOG.sequence_number & 0xff;
        float[] hourlyPressures = new float[]{
                hourlyPressure0,
                hourlyPressure1,
                hourlyPressure2,
                hourlyPressure3,
                hourlyPressure4,
                hourlyPressure5,
                hourlyPressure6,
                hourlyPressure7
        };
        // Packets with sequence number 0 are ignored.
        if (sequenceNumber > 0) {

            // A new sequence number replaces the buffer with 168 empty-marker slots.
            if (bufferedPressureHistory == null || ((Integer) bufferedPressureHistory.get(KEY_SEQUENCE_NUMBER) != sequenceNumber)) {
                bufferedPressureHistory = new HashMap<String, Object>();
                bufferedPressureHistory.put(KEY_SEQUENCE_NUMBER, sequenceNumber);
                ArrayList<Float> bufferedPressures = new ArrayList<Float>();
                for (int i = 0; i < BLEWS_NUMBER_OF_HISTORY; i++) {
                    bufferedPressures.add((float) WeatherStationData.BLEWS_RES_2BYTES_EMPTY);
                }
                bufferedPressureHistory.put(KEY_PRESSURE, bufferedPressures);
            }
            // Trace: seq 10 and start hour 3 give base 7, so values 0..7 go to indices 7..14,
            // mirrored to slots 160..153; indices outside 0..167 are dropped.
            for (int i = 0; i < 8; i++) {
                int bufferIndex = i + ((sequenceNumber - startHour + BLEWS_NUMBER_OF_HISTORY) % BLEWS_NUMBER_OF_HISTORY);

                if (bufferIndex >= 0 && bufferIndex < BLEWS_NUMBER_OF_HISTORY) {
                    bufferIndex = BLEWS_NUMBER_OF_HISTORY - bufferIndex - 1;
                    if(hourlyPressures[i] != WeatherStationData.BLEWS_RES_2BYTES_EMPTY)
                    {
                        ((ArrayList<Float>) bufferedPressureHistory.get(KEY_PRESSURE)).set(bufferIndex, hourlyPressures[i]);
                    }

                }
            }
            // Counted per packet, compared below against the expected packet count.
            pressureHistoryCount++;
            int expectedHistoryCount = (mPendingToGetHistoryWithDataNumber > (BLEWS_NUMBER_OF_HISTORY / 7)) ? BLEWS_NUMBER_OF_HISTORY : (BLEWS_NUMBER_OF_HISTORY / 7);


            // Requires mFirmwareVersion to hold digits at positions 2 and 3, so the firmware read
            // must have completed first, otherwise substring or parseInt throws; below 16 the
            // count is (167 / 5) + 1 = 34 or 5 packets, from 16 up (167 / 8) + 1 = 21 or (23 / 8)
            // + 1 = 3.
            if (Integer.parseInt(mFirmwareVersion.substring(2,4))  < 16 && pressureHistoryCount == ((expectedHistoryCount - 1) / 5) + 1)
            {
                intent.putExtra(EXTRA_DATA, bufferedPressureHistory);
                bufferedPressureHistory = null;
                pressureHistoryCount = 0;
                sendBroadcast(intent);
            }else if (Integer.parseInt(mFirmwareVersion.substring(2,4))  >= 16 && pressureHistoryCount == ((expectedHistoryCount - 1) / 8) + 1)
            {
                intent.putExtra(EXTRA_DATA, bufferedPressureHistory);
                bufferedPressureHistory = null;
                pressureHistoryCount = 0;
                sendBroadcast(intent);
            } else {
                // No broadcast until the count matches exactly; the buffer keeps filling.
                broadcastLog("pressureHistoryCount not match no data has been sent");
            }


            broadcastLog("start hr: " + startHour + ", seq no.: " + sequenceNumber);
            broadcastLog("baro. (n ... n-7), " + hourlyPressures[0] + " " + hourlyPressures[1] + " " + hourlyPressures[2] + " " + hourlyPressures[3] + " " +
                    hourlyPressures[4] + " " + hourlyPressures[5] + " " + hourlyPressures[6] + " " + hourlyPressures[7]);
        }
    }

    /**
     * Decodes bytes 1 to 7 of the device information packet: the indoor flags byte, then three
     * little-endian 16-bit masks for registered sensors, link status and battery status, with bit
     * i describing sensor i; the result is a nested map sent under EXTRA_DATA_DEVICE_INFO.
     */
    private void processDeviceInformation(Intent intent, BluetoothGattCharacteristic characteristic) {
        byte[] data = characteristic.getValue();
        WeatherStationData mWeatherStationData = new WeatherStationData();
        WeatherStationData.DATA_TYPE_0_DEVICE_INFORMATION mDATA_DEVICE_INFORMATION = mWeatherStationData.new DATA_TYPE_0_DEVICE_INFORMATION();

        // Unsigned copies are used only for the main-unit low-battery test below.
        int[] unsigned_data = new int[data.length];
        for (int i = 0; i < data.length; i++) {
            unsigned_data[i] = (data[i] & 0xff);
        }

        mDATA_DEVICE_INFORMATION.information_type = data[0];
        mDATA_DEVICE_INFORMATION.indoor_information = data[1];
        Log.v("SS","data[1] "+data[1]);
        mDATA_DEVICE_INFORMATION.registered_remote_sensor_low_byte = data[2];
        mDATA_DEVICE_INFORMATION.registered_remote_sensor_high_byte = data[3];
        mDATA_DEVICE_INFORMATION.sensor_link_status_low_byte = data[4];
        mDATA_DEVICE_INFORMATION.sensor_link_status_high_byte = data[5];
        mDATA_DEVICE_INFORMATION.sensor_battery_status_low_byte = data[6];
        mDATA_DEVICE_INFORMATION.sensor_battery_status_high_byte = data[7];
        // Each mask is combined from its low and high bytes; for example low 0x01 and high 0x04
        // give 0x0401.
        short registered_remote_sensor = combineHighByte(mDATA_DEVICE_INFORMATION.registered_remote_sensor_high_byte, mDATA_DEVICE_INFORMATION.registered_remote_sensor_low_byte);
        short sensor_link_status = combineHighByte(mDATA_DEVICE_INFORMATION.sensor_link_status_high_byte, mDATA_DEVICE_INFORMATION.sensor_link_status_low_byte);
        short sensor_battery_status = combineHighByte(mDATA_DEVICE_INFORMATION.sensor_battery_status_high_byte, mDATA_DEVICE_INFORMATION.sensor_battery_status_low_byte);

        Log.v("SS", "information_type " + mDATA_DEVICE_INFORMATION.information_type);
        Log.v("SS", "indoor_information " + mDATA_DEVICE_INFORMATION.indoor_information);
        Log.v("SS", "registered_remote_sensor " + registered_remote_sensor);
        Log.v("SS", "sensor_link_status " + sensor_link_status);
        Log.v("SS", "sensor_battery_status " + sensor_battery_status);

        WeatherStationData.ENUM_INDOOR_INFORMATION_TYPE mENUM_INDOOR_INFORMATION_TYPE
                = WeatherStationData.ENUM_INDOOR_INFORMATION_TYPE.valueOf(mDATA_DEVICE_INFORMATION.indoor_information);

        // Map layout: a temperature/humidity list (index 0 indoor, 1 to 10 remote), pressure and
        // clock lists (index 0 indoor, 1 remote), and single maps for wind, rain, UV and solar.
        HashMap<String, Object> mDataValue = new HashMap<String, Object>();
        ArrayList mArrayList = new ArrayList();
        ArrayList mPressureList = new ArrayList();
        ArrayList mClockList = new ArrayList();

        // 0 through 10 inclusive gives 11 entries, matching mIndex values 1 to 10 for remote
        // channels plus the indoor slot.
        for (int i = 0; i <= 10; i++) {
            HashMap<String, Object> mTemp = new HashMap<String, Object>();
            mTemp.put(KEY_STATE, WeatherStationData.ENUM_SENSOR_STATE.BLEWSSensorDisconnected);
            mTemp.put(KEY_IS_LOW_BATTERY, false);
            mArrayList.add(mTemp);
        }
        // Two entries each, index 0 for the indoor unit and index 1 for the remote sensor set by
        // bits 14 and 15.
        for (int i = 0; i <= 1; i++) {
            HashMap<String, Object> mPressure = new HashMap<String, Object>();
            mPressure.put(KEY_STATE, WeatherStationData.ENUM_SENSOR_STATE.BLEWSSensorDisconnected);
            mPressure.put(KEY_IS_LOW_BATTERY, false);
            HashMap<String, Object> mClock = new HashMap<String, Object>();
            mClock.put(KEY_STATE, WeatherStationData.ENUM_SENSOR_STATE.BLEWSSensorDisconnected);
            mClock.put(KEY_IS_LOW_BATTERY, false);
            mPressureList.add(mPressure);
            mClockList.add(mClock);
        }

        mDataValue.put(KEY_TEMPERATURE_HUMIDITY, mArrayList);
        mDataValue.put(KEY_PRESSURE, mPressureList);
        mDataValue.put(KEY_CLOCK, mClockList);
        mDataValue.put(KEY_WIND, new HashMap<String, Object>());
        mDataValue.put(KEY_RAIN, new HashMap<String, Object>());
        mDataValue.put(KEY_UV, new HashMap<String, Object>());
        mDataValue.put(KEY_SOLAR, new HashMap<String, Object>());

        // Each indoor flag sets only the index-0 entry of its list to connected; the seven-day log
        // flag is only logged.
        if ((mENUM_INDOOR_INFORMATION_TYPE.getValue() & WeatherStationData.ENUM_INDOOR_INFORMATION_TYPE.BLEWSDeviceHasIndoorTH.getValue()) > 0) {
            try {
                ((HashMap<String, Object>) ((ArrayList) mDataValue.get(KEY_TEMPERATURE_HUMIDITY)).get(0)).put(KEY_STATE, WeatherStationData.ENUM_SENSOR_STATE.BLEWSSensorConnected);

            } catch (Exception e) {
                e.printStackTrace();
            }
            Log.v("SS", "Device Has Indoor TH");
        } else {
            Log.v("SS", "Device Has not Indoor TH");
        }
        if ((mENUM_INDOOR_INFORMATION_TYPE.getValue() & WeatherStationData.ENUM_INDOOR_INFORMATION_TYPE.BLEWSDeviceHasPressure.getValue()) > 0) {
            try {
                ((HashMap<String, Object>) ((ArrayList) mDataValue.get(KEY_PRESSURE)).get(0)).put(KEY_STATE, WeatherStationData.ENUM_SENSOR_STATE.BLEWSSensorConnected);

            } catch (Exception e) {
                e.printStackTrace();
            }
            Log.v("SS", "Device Has Pressure");
        } else {
            Log.v("SS", "Device Has not Pressure");
        }
        if ((mENUM_INDOOR_INFORMATION_TYPE.getValue() & WeatherStationData.ENUM_INDOOR_INFORMATION_TYPE.BLEWSDeviceHasRFClock.getValue()) > 0) {
            try {
                ((HashMap<String, Object>) ((ArrayList) mDataValue.get(KEY_CLOCK)).get(0)).put(KEY_STATE, WeatherStationData.ENUM_SENSOR_STATE.BLEWSSensorConnected);

            } catch (Exception e) {
                e.printStackTrace();
            }
            Log.v("SS", "Device Has RF Clock");
        } else {
            Log.v("SS", "Device Has not RF Clock");
        }
        if ((mENUM_INDOOR_INFORMATION_TYPE.getValue() & WeatherStationData.ENUM_INDOOR_INFORMATION_TYPE.BLEWSDeviceHas7DayDataLog.getValue()) > 0) {
            Log.v("SS", "Device Has 7 Day Data Log");
        } else {
            Log.v("SS", "Device Has not 7 Day Data Log");
        }
        // Tests the raw unsigned byte 1 against the low-battery flag and marks all three indoor
        // entries.
        if ((WeatherStationData.ENUM_INDOOR_INFORMATION_TYPE.BLEWSMainUnitIsLowBattery.getValue() & 0xff & unsigned_data[1]) > 0) {
            try {
                ((HashMap<String, Object>) ((ArrayList) mDataValue.get(KEY_TEMPERATURE_HUMIDITY)).get(0)).put(KEY_IS_LOW_BATTERY, true);
                ((HashMap<String, Object>) ((ArrayList) mDataValue.get(KEY_PRESSURE)).get(0)).put(KEY_IS_LOW_BATTERY, true);
                ((HashMap<String, Object>) ((ArrayList) mDataValue.get(KEY_CLOCK)).get(0)).put(KEY_IS_LOW_BATTERY, true);
            } catch (Exception e) {
                e.printStackTrace();
            }

            Log.v("SS", "Main Unit Is Low Battery");
        } else {
            Log.v("SS", "Main Unit Battery Ok");
        }

        // Bits 0 to 9 are TH1 to TH10 at list index i + 1; bit 10 is wind, 11 rain, 12 UV and 13
        // solar as single maps; bit 14 is the remote barometer and bit 15 the RF clock, both at
        // index 1; for example mask 0x0401 registers TH1 and wind.
        for (int i = 0; i < 16; i++) {
            String mSensorName = "TH" + (i + 1);
            String mClassName = "";
            int mIndex = -1;
            WeatherStationData.ENUM_SENSOR_STATE mState = WeatherStationData.ENUM_SENSOR_STATE.BLEWSSensorDisconnected;
            switch (i) {
                case 10:
                    mSensorName = KEY_SENSOR_WIND;
                    mClassName = KEY_WIND;
                    break;
                case 11:
                    mSensorName = KEY_SENSOR_RAIN;
                    mClassName = KEY_RAIN;
                    break;
                case 12:
                    mSensorName = KEY_SENSOR_UV;
                    mClassName = KEY_UV;
                    break;
                case 13:
                    mSensorName = KEY_SENSOR_SOLAR;
                    mClassName = KEY_SOLAR;
                    break;
                case 14:
                    mSensorName = KEY_SENSOR_BARO;
                    mClassName = KEY_PRESSURE;
                    mIndex = 1;
                    break;
                case 15:
                    mSensorName = KEY_SENSOR_RF_CLOCK;
                    mClassName = KEY_CLOCK;
                    mIndex = 1;
                    break;
                default:
                    mClassName = KEY_TEMPERATURE_HUMIDITY;
                    mIndex = i + 1;
                    break;
            }
            // Unregistered sensors keep the disconnected state and a false battery flag.
            int flag = 1 << i;
            boolean lowbattery = false;
            // The link and battery bits are read only for registered sensors.
            if ((registered_remote_sensor & flag) > 0) {
                Log.i(TAG, "processDeviceInformation: 11");
                boolean hasConnected = false;
                if ((sensor_link_status & flag) > 0) {
                    hasConnected = true;
                }
                if ((sensor_battery_status & flag) > 0) {
                    lowbattery = true;
                    Log.i(TAG, "processDeviceInformation: 99");
                }
                // As coded, a set link bit yields BLEWSSensorRegistered and a clear one
                // BLEWSSensorConnected.
                if (hasConnected) {
                    mState = WeatherStationData.ENUM_SENSOR_STATE.BLEWSSensorRegistered;
                } else {
                    mState = WeatherStationData.ENUM_SENSOR_STATE.BLEWSSensorConnected;
                }
                Log.v("SS", mSensorName + " is connected. It has" + ((hasConnected) ? "not" : "") + " been updated in 15 minutes. " + ((lowbattery) ? "(Low battery)" : "(Battery ok)"));
            } else {
                Log.i(TAG, "processDeviceInformation: 22");
                Log.v("SS", mSensorName + " is not connected.");
            }
            // Positive mIndex writes into a list entry; the wind, rain, UV and solar cases keep
            // mIndex -1 and write into their single map.
            if (mIndex > 0) {
                Log.i(TAG, "processDeviceInformation: 33");
                try {
                    ((HashMap<String, Object>) ((ArrayList) mDataValue.get(mClassName)).get(mIndex)).put(KEY_STATE, mState);
                    ((HashMap<String, Object>) ((ArrayList) mDataValue.get(mClassName)).get(mIndex)).put(KEY_IS_LOW_BATTERY, lowbattery);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            } else {
                try {
                    ((HashMap<String, Object>) mDataValue.get(mClassName)).put(KEY_STATE, mState);
                    ((HashMap<String, Object>) mDataValue.get(mClassName)).put(KEY_IS_LOW_BATTERY, lowbattery);
                    Log.i(TAG, "processDeviceInformation: 44" + "  " + lowbattery);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        // The whole map goes in EXTRA_DATA_DEVICE_INFO, on an intent whose action is also
        // EXTRA_DATA_DEVICE_INFO.
        intent.putExtra(EXTRA_DATA_DEVICE_INFO, mDataValue);
        Log.i("processDeviceInformation", mDataValue.toString());
        sendBroadcast(intent);
    }

    /**
     * Decodes one pressure packet into pressure and sea-level pressure in tenths, a signed raw
     * altitude and the weather byte, and broadcasts all four as separate extras.
     */
    private void processPressureData(Intent intent, BluetoothGattCharacteristic characteristic) {
        WeatherStationData mWeatherStationData = new WeatherStationData();
        WeatherStationData.DATA_PRESSURE mDATA_PRESSURE = mWeatherStationData.new DATA_PRESSURE();
        mDATA_PRESSURE.copy(characteristic.getValue());
        // Example: high 0x27 and low 0x8D give 0x278D = 10125, returned as 1012.5; marker values
        // are returned unscaled.
        float pressure = getPressureWithHighByte(mDATA_PRESSURE.pressure_high_byte, mDATA_PRESSURE.pressure_low_byte);
        float altitude_pressure = getPressureWithHighByte(mDATA_PRESSURE.altitude_pressure_high_byte, mDATA_PRESSURE.altitude_pressure_low_byte);
        // Altitude is the signed 16-bit value as is, not divided by ten.
        short altitude = combineHighByte(mDATA_PRESSURE.altitude_high_byte, mDATA_PRESSURE.altitude_low_byte);
        broadcastLog("pressure " + pressure);
        broadcastLog("altitude_pressure " + altitude_pressure);
        broadcastLog("altitude " + altitude);
        broadcastLog("weather " + mDATA_PRESSURE.weather);
        WeatherStationData.ENUM_WEATHER_TYPE mENUM_WEATHER_TYPE = WeatherStationData.ENUM_WEATHER_TYPE.BLEWSWeatherNoData;
        WeatherStationData.ENUM_WEATHER_TYPE[] weatherTypes = WeatherStationData.ENUM_WEATHER_TYPE.values();
        // The weather byte indexes the enum's declaration order; a no-data marker or an
        // out-of-range value keeps BLEWSWeatherNoData, and this enum is only logged.
        int weatherIndex = mDATA_PRESSURE.weather;
        if (mDATA_PRESSURE.weather != WeatherStationData.BLEWS_RES_1BYTES_NO_DATA
                && weatherIndex >= 0 && weatherIndex < weatherTypes.length) {
            mENUM_WEATHER_TYPE = weatherTypes[weatherIndex];
        }
        broadcastLog("ENUM_WEATHER_TYPE weather " + mENUM_WEATHER_TYPE);
        intent.putExtra(EXTRA_DATA_PRESSURE, pressure);
        intent.putExtra(EXTRA_DATA_ALTITUDE_PRESSURE, altitude_pressure);
        intent.putExtra(EXTRA_DATA_ALTITUDE, (int) altitude);
        // The broadcast carries the raw weather byte masked to 0 to 255, not the enum.
        intent.putExtra(EXTRA_DATA_WEATHER, mDATA_PRESSURE.weather & 0xff);
        sendBroadcast(intent);
    }

    /**
     * Copies the wind packet into DATA_WIND, logs each field, and broadcasts the seven fields as a
     * long array in EXTRA_DATA.
     */
    private void processWindData(Intent intent, BluetoothGattCharacteristic characteristic) {
        WeatherStationData mWeatherStationData = new WeatherStationData();
        WeatherStationData.DATA_WIND mDATA_WIND = mWeatherStationData.new DATA_WIND();
        mDATA_WIND.copy(characteristic.getValue());
        broadcastLog("gust_wind_speed  " + mDATA_WIND.gust_wind_speed);
        broadcastLog("average_wind_speed  " + mDATA_WIND.average_wind_speed);
        broadcastLog("gust_wind_direction  " + mDATA_WIND.gust_wind_direction);
        broadcastLog("average_wind_direction  " + mDATA_WIND.average_wind_direction);
        broadcastLog("dominant_direction  " + mDATA_WIND.dominant_direction);
        broadcastLog("wind_chill_temperature  " + mDATA_WIND.wind_chill_temperature);
        broadcastLog("feel_like_temperature  " + mDATA_WIND.feel_like_temperature);


        // Sixteen compass points in clockwise order, indexed by bit position in the
        // dominant-direction mask.
        String dirString[] = {
                "N", "NNE", "NE", "ENE",
                "E", "ESE", "SE", "SSE",
                "S", "SSW", "SW", "WSW",
                "W", "WNW", "NW", "NNW"
        };
        // Each set bit names one direction, so several can be logged; for example 0x0005 logs N
        // and NE.
        for (int i = 0; i < 16; i++) {
            if ((mDATA_WIND.dominant_direction & (1 << i)) > 0) {
                broadcastLog("Dominant Direction " + dirString[i]);
            }
        }
        // the seven values in packet order
        intent.putExtra(EXTRA_DATA, new long[]{mDATA_WIND.gust_wind_speed, mDATA_WIND.average_wind_speed,
                mDATA_WIND.gust_wind_direction, mDATA_WIND.average_wind_direction, mDATA_WIND.dominant_direction,
                mDATA_WIND.wind_chill_temperature, mDATA_WIND.feel_like_temperature});
        sendBroadcast(intent);
    }


    /**
     * Fills a four-channel live buffer for the group starting at bufferOffset (0, 4 or 8) from
     * type 1 packets (live temperatures, live humidity, part of the humidity min/max) and type 2
     * packets (temperature min/max and the remaining humidity min/max), and broadcasts it when a
     * packet has its high bit set.
     */
    private void decodeTemperatureHumidityData(byte[] dataArray, int bufferOffset, Intent intent) {
        broadcastLog("decodeTemperatureHumidityData");
        try {
            // Works on a copy of the value so decoding uses one fixed snapshot.
            byte[] data = new byte[dataArray.length];
            System.arraycopy(dataArray, 0, data, 0, dataArray.length);
            // Example: first byte 0x81 is 129, at least 128, so it is type 1 and completes the
            // buffer; 0x02 is type 2 and keeps buffering.
            int type = (data[0] & 0xff);
            int humidityWithChannel = (type >= 128) ? 1 : 0;
            if (humidityWithChannel > 0) {
                // high bit marks the packet that completes the buffer; strip it from the type
                type -= 128;
            }
            // A packet from a different channel group drops an unfinished buffer and starts a new
            // one.
            if ((bufferedTemperatureHumidityData == null) || ((Integer) bufferedTemperatureHumidityData.get(KEY_OFFSET) != bufferOffset)) {
                broadcastLog("create buffer");

                if (bufferedTemperatureHumidityData != null) {
                    broadcastLog("(Integer) bufferedTemperatureHumidityData.get(KEY_OFFSET) " + bufferedTemperatureHumidityData.get(KEY_OFFSET));
                }
                broadcastLog("offset " + bufferOffset);
                bufferedTemperatureHumidityData = new HashMap<String, Object>();
                bufferedTemperatureHumidityData.put(KEY_OFFSET, bufferOffset);
                ArrayList<HashMap<String, Object>> bufferedTemperature = new ArrayList<HashMap<String, Object>>();
                ArrayList<HashMap<String, Object>> bufferedHumidity = new ArrayList<HashMap<String, Object>>();
                for (int i = 0; i < 4; i++) {
                    HashMap<String, Object> mArray_temperature = new HashMap<String, Object>();
                    HashMap<String, Object> mArray_humidity = new HashMap<String, Object>();
                    // Slots start as the no-data marker masked to its low byte, stored as Integer;
                    // temperatures later become Float, so temperature entries may hold either
                    // type, while humidity entries must stay Integer for the casts when the buffer
                    // completes.
                    mArray_temperature.put(KEY_LIVE, (WeatherStationData.BLEWS_RES_2BYTES_NO_DATA & 0xff));
                    mArray_temperature.put(KEY_MIN, (WeatherStationData.BLEWS_RES_2BYTES_NO_DATA & 0xff));
                    mArray_temperature.put(KEY_MAX, (WeatherStationData.BLEWS_RES_2BYTES_NO_DATA & 0xff));
                    bufferedTemperature.add(mArray_temperature);
                    mArray_humidity.put(KEY_LIVE, (WeatherStationData.BLEWS_RES_2BYTES_NO_DATA & 0xff));
                    mArray_humidity.put(KEY_MIN, (WeatherStationData.BLEWS_RES_2BYTES_NO_DATA & 0xff));
                    mArray_humidity.put(KEY_MAX, (WeatherStationData.BLEWS_RES_2BYTES_NO_DATA & 0xff));
                    bufferedHumidity.add(mArray_humidity);
                }
                bufferedTemperatureHumidityData.put(KEY_TEMPERATURE, bufferedTemperature);
                bufferedTemperatureHumidityData.put(KEY_HUMIDITY, bufferedHumidity);
            }
            // Types other than 1 and 2 change nothing, but their high bit can still complete the
            // buffer.
            switch (type) {
                case 1:
                    WeatherStationData mWeatherStationData = new WeatherStationData();
                    WeatherStationData.DATA_GENERAL_4_CH_TH_TYPE_0 mGeneralTHData = mWeatherStationData.new DATA_GENERAL_4_CH_TH_TYPE_0();

                    // Field layout comes from DATA_GENERAL_4_CH_TH_TYPE_0.copy.
                    mGeneralTHData.copy(data);
                    for (int i = 0; i < 4; i++) {
                        float temperature = WeatherStationData.BLEWS_RES_2BYTES_NO_DATA;
                        switch (i) {
                            case 0:
                                temperature = getTemperatureWithHighByte(mGeneralTHData.index0_temperature_high_byte, mGeneralTHData.index0_temperature_low_byte);
                                break;
                            case 1:
                                temperature = getTemperatureWithHighByte(mGeneralTHData.index1_temperature_high_byte, mGeneralTHData.index1_temperature_low_byte);
                                break;
                            case 2:
                                temperature = getTemperatureWithHighByte(mGeneralTHData.index2_temperature_high_byte, mGeneralTHData.index2_temperature_low_byte);
                                break;
                            case 3:
                                temperature = getTemperatureWithHighByte(mGeneralTHData.index3_temperature_high_byte, mGeneralTHData.index3_temperature_low_byte);
                                break;
                        }
                        ArrayList<HashMap<String, Object>> bufferedTemperature = (ArrayList<HashMap<String, Object>>) bufferedTemperatureHumidityData.get(KEY_TEMPERATURE);
                        if (bufferedTemperature.size() > 0) bufferedTemperature.get(i).put(KEY_LIVE, temperature);

                    }
                    // A type 1 packet carries humidity min for channels 0 and 1 and max for
                    // channels 0 to 2; the other slots are written as no-data, so within a group a
                    // type 1 packet must come before the type 2 packet or it overwrites what type
                    // 2 stored.
                    for (int i = 0; i < 4; i++) {
                        int humidity = WeatherStationData.BLEWS_RES_1BYTES_NO_DATA & 0xff;
                        int humidity_min = WeatherStationData.BLEWS_RES_1BYTES_NO_DATA & 0xff;
                        int humidity_max = WeatherStationData.BLEWS_RES_1BYTES_NO_DATA & 0xff;
                        switch (i) {
                            case 0:
                                humidity = mGeneralTHData.index0_humidity & 0xff;
                                humidity_min = mGeneralTHData.index0_humidity_min & 0xff;
                                humidity_max = mGeneralTHData.index0_humidity_max & 0xff;
                                break;
                            case 1:
                                humidity = mGeneralTHData.index1_humidity & 0xff;
                                humidity_min = mGeneralTHData.index1_humidity_min & 0xff;
                                humidity_max = mGeneralTHData.index1_humidity_max & 0xff;
                                break;
                            case 2:
                                humidity = mGeneralTHData.index2_humidity & 0xff;
                                humidity_max = mGeneralTHData.index2_humidity_max & 0xff;
                                break;
                            case 3:
                                humidity = mGeneralTHData.index3_humidity & 0xff;
                                break;
                        }
                        // A failure for one channel is printed, and the loop goes on with the
                        // next.
                        try {
                            ArrayList<HashMap<String, Object>> bufferedHumidity = (ArrayList<HashMap<String, Object>>) bufferedTemperatureHumidityData.get(KEY_HUMIDITY);
                            bufferedHumidity.get(i).put(KEY_LIVE, humidity);
                            bufferedHumidity.get(i).put(KEY_MIN, humidity_min);
                            bufferedHumidity.get(i).put(KEY_MAX, humidity_max);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                // Type 2 fills temperature min and max for all four channels, plus humidity min
                // for channels 2 and 3 and max for channel 3.
                case 2:
                    WeatherStationData mWeatherStationData2 = new WeatherStationData();
                    WeatherStationData.DATA_GENERAL_4_CH_TH_TYPE_1 mGeneralTHData2 = mWeatherStationData2.new DATA_GENERAL_4_CH_TH_TYPE_1();
                    mGeneralTHData2.copy(data);
                    for (int i = 0; i < 4; i++) {
                        float temperature_min = WeatherStationData.BLEWS_RES_2BYTES_NO_DATA;
                        float temperature_max = WeatherStationData.BLEWS_RES_2BYTES_NO_DATA;
                        switch (i) {
                            case 0:
                                temperature_min = getTemperatureWithHighByte(mGeneralTHData2.index0_temperature_min_high_byte, mGeneralTHData2.index0_temperature_min_low_byte);
                                temperature_max = getTemperatureWithHighByte(mGeneralTHData2.index0_temperature_max_high_byte, mGeneralTHData2.index0_temperature_max_low_byte);
                                break;
                            case 1:
                                temperature_min = getTemperatureWithHighByte(mGeneralTHData2.index1_temperature_min_high_byte, mGeneralTHData2.index1_temperature_min_low_byte);
                                temperature_max = getTemperatureWithHighByte(mGeneralTHData2.index1_temperature_max_high_byte, mGeneralTHData2.index1_temperature_max_low_byte);
                                break;
                            case 2:
                                temperature_min = getTemperatureWithHighByte(mGeneralTHData2.index2_temperature_min_high_byte, mGeneralTHData2.index2_temperature_min_low_byte);
                                temperature_max = getTemperatureWithHighByte(mGeneralTHData2.index2_temperature_max_high_byte, mGeneralTHData2.index2_temperature_max_low_byte);
                                break;
                            case 3:
                                temperature_min = getTemperatureWithHighByte(mGeneralTHData2.index3_temperature_min_high_byte, mGeneralTHData2.index3_temperature_min_low_byte);
                                temperature_max = getTemperatureWithHighByte(mGeneralTHData2.index3_temperature_max_high_byte, mGeneralTHData2.index3_temperature_max_low_byte);
                                break;
                        }
                        try {
                            ((ArrayList<HashMap<String, Object>>) bufferedTemperatureHumidityData.get(KEY_TEMPERATURE)).get(i).put(KEY_MIN, temperature_min);
                            ((ArrayList<HashMap<String, Object>>) bufferedTemperatureHumidityData.get(KEY_TEMPERATURE)).get(i).put(KEY_MAX, temperature_max);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                    // Only the values this packet carries are written; the no-data defaults are
                    // skipped so type 1 humidity values stay.
                    for (int i = 0; i < 4; i++) {
                        int humidity_min = WeatherStationData.BLEWS_RES_1BYTES_NO_DATA & 0xff;
                        int humidity_max = WeatherStationData.BLEWS_RES_1BYTES_NO_DATA & 0xff;
                        switch (i) {
                            case 2:
                                humidity_min = mGeneralTHData2.index2_humidity_min & 0xff;
                                break;
                            case 3:
                                humidity_min = mGeneralTHData2.index3_humidity_min & 0xff;
                                humidity_max = mGeneralTHData2.index3_humidity_max & 0xff;
                                break;
                        }
                        // Compares the masked value against the constant as is.
                        if (humidity_min != WeatherStationData.BLEWS_RES_1BYTES_NO_DATA) {
                            ((ArrayList<HashMap<String, Object>>) bufferedTemperatureHumidityData.get(KEY_HUMIDITY)).get(i).put(KEY_MIN, humidity_min);
                        }
                        if (humidity_max != WeatherStationData.BLEWS_RES_1BYTES_NO_DATA) {
                            ((ArrayList<HashMap<String, Object>>) bufferedTemperatureHumidityData.get(KEY_HUMIDITY)).get(i).put(KEY_MAX, humidity_max);
                        }
                    }
                    break;
            }
            // A set high bit logs each channel, broadcasts the buffer in EXTRA_DATA and drops it,
            // so the next packet starts a new buffer.
            if (humidityWithChannel > 0) {
                try {
                    for (int i = 0; i < 4; i++) {
                        int currentOffset = (Integer) bufferedTemperatureHumidityData.get(KEY_OFFSET);
                        Object temperature = ((ArrayList<HashMap<String, Object>>) bufferedTemperatureHumidityData.get(KEY_TEMPERATURE)).get(i).get(KEY_LIVE);
                        Object temperature_min = ((ArrayList<HashMap<String, Object>>) bufferedTemperatureHumidityData.get(KEY_TEMPERATURE)).get(i).get(KEY_MIN);
                        Object temperature_max = ((ArrayList<HashMap<String, Object>>) bufferedTemperatureHumidityData.get(KEY_TEMPERATURE)).get(i).get(KEY_MAX);
                        int humidity = (Integer) ((ArrayList<HashMap<String, Object>>) bufferedTemperatureHumidityData.get(KEY_HUMIDITY)).get(i).get(KEY_LIVE);
                        int humidity_min = (Integer) ((ArrayList<HashMap<String, Object>>) bufferedTemperatureHumidityData.get(KEY_HUMIDITY)).get(i).get(KEY_MIN);
                        int humidity_max = (Integer) ((ArrayList<HashMap<String, Object>>) bufferedTemperatureHumidityData.get(KEY_HUMIDITY)).get(i).get(KEY_MAX);
                        broadcastLog(currentOffset + i + " (live, min, max) temp.: " + temperature + " , " + temperature_min + " , " + temperature_max + " humi.: " + humidity + " , " + humidity_min + " , " + humidity_max);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The HashMap goes into the intent as a Serializable extra.
                intent.putExtra(EXTRA_DATA, bufferedTemperatureHumidityData);
                sendBroadcast(intent);
                bufferedTemperatureHumidityData = null;
            }
        } catch (Exception e) {
            // Any failure in decoding is printed and swallowed; no broadcast is sent and the
            // buffer stays as it was.
            e.printStackTrace();
        }

    }


    /**
     * Logs a labelled hex dump; every label except "write:" is also appended to recordedData and
     * stored under "data".
     */
    private void printByte(String type, byte[] data) {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(type);
        stringBuilder.append(":\t");
        for (int i = 0; i < data.length; i++) {
            stringBuilder.append(String.format("%02X ", data[i]));
        }
        Log.i("ST", stringBuilder.toString());
        // Written commands are logged but not recorded.
        if (!type.equals("write:")) {
            recordedData += (stringBuilder.toString() + "\n");
            SharedPreferenceUtils.setString(this.getApplicationContext(), "data", recordedData);
        }
    }

    /**
     * Builds a signed 16-bit value from two bytes; for example high 0x01 and low 0x2C give 300,
     * and high 0xFF and low 0xF6 give -10.
     */
    private short combineHighByte(byte highByte, byte lowByte) {
        ByteBuffer byteBuffer = ByteBuffer.allocate(2);
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
        // In little-endian order the low byte goes first, so getShort(0) reads low + high × 256.
        byteBuffer.put(lowByte);
        byteBuffer.put(highByte);
        return byteBuffer.getShort(0);
    }

    /**
     * Converts a two-byte temperature to degrees in tenths, with marker values passed through in
     * set forms so callers can recognise them.
     */
    private float getTemperatureWithHighByte(byte temperatureHighByte, byte temperatureLowByte) {
        float temperature;
        short rawTemperature = combineHighByte(temperatureHighByte, temperatureLowByte);
        Log.d("Test", "highByte->" + Integer.toHexString(temperatureHighByte) + " lowByte->" + Integer.toHexString(temperatureLowByte));
        // Markers are compared as arrays in high-then-low order, so the WeatherStationData marker
        // arrays must be in that order too.
        byte[] temperatureArray = new byte[]{temperatureHighByte, temperatureLowByte};
        if (
                (Arrays.equals(temperatureArray, WeatherStationData.BLEWS_RES_2BYTES_ARRAY_NO_DATA))
                        || (Arrays.equals(temperatureArray, WeatherStationData.BLEWS_RES_2BYTES_ARRAY_NOT_AVAILABLE))
                        || (Arrays.equals(temperatureArray, WeatherStationData.BLEWS_RES_2BYTES_ARRAY_OVER_RANGE))
                ) {
            // No-data, not-available and over-range markers are returned as the unsigned value
            // divided by ten.
            temperature = (rawTemperature & 0xffff) / 10f;
        } else if (Arrays.equals(temperatureArray, WeatherStationData.BLEWS_RES_2BYTES_ARRAY_EMPTY)) {
            // The empty marker is returned as the unsigned raw value, matching the fill value used
            // in the history buffer and its skip test.
            temperature = (rawTemperature & 0xffff);
        } else if (rawTemperature == WeatherStationData.BLEWS_RES_2BYTES_UNDER_RANGE) {
            temperature = rawTemperature;
        } else {
            // Normal readings are signed tenths: bytes 0x00 0xFA give 250, returned as 25.0, and
            // 0xFF 0x9C give -100, returned as -10.0.
            temperature = ((rawTemperature > 10000) ? (short) (rawTemperature - 0x10000) : rawTemperature) / 10f;
        }
        return temperature;
    }

    /**
     * Converts a two-byte pressure to tenths, with marker values compared as signed shorts.
     */
    private float getPressureWithHighByte(byte pressureHighByte, byte pressureLowByte) {
        float pressure;
        short rawPressure = combineHighByte(pressureHighByte, pressureLowByte);
        if (((rawPressure == WeatherStationData.BLEWS_RES_2BYTES_NO_DATA))
                || ((rawPressure == WeatherStationData.BLEWS_RES_2BYTES_NOT_AVAILABLE))
                || ((rawPressure == WeatherStationData.BLEWS_RES_2BYTES_OVER_RANGE))
                || ((rawPressure == WeatherStationData.BLEWS_RES_2BYTES_UNDER_RANGE))
                || ((rawPressure == WeatherStationData.BLEWS_RES_2BYTES_EMPTY))) {
            // Marker values come back unscaled so callers can compare them with the constants.
            pressure = rawPressure;
        } else {
            // Example: raw 10125 becomes 1012.5.
            pressure = rawPressure / 10f;
        }
        return pressure;
    }

    /**
     * Upper-case hex with no separators; for example {0x0A, (byte) 0xFF} gives "0AFF".
     */
    private static String byteToString(byte[] bytes) {
        String result="";
        for(int i=0;i<bytes.length;i++){
            result+=String.format("%02X", bytes[i]);
        }
        return result;
    }

    /**
     * Reverse of byteToString: "0AFF" gives {0x0A, (byte) 0xFF}; the string length must be even,
     * since each step reads two characters.
     */
    private static byte[] hexStringToByteArray(String s) {
        int len = s.length();
        byte[] data = new byte[len / 2];
        // Each pair is high nibble × 16 + low nibble.
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                    + Character.digit(s.charAt(i+1), 16));
        }
        return data;
    }

    /**
     * Writes to Logcat only in debug mode; no broadcast is sent despite the name.
     */
    private void broadcastLog(String message) {
        if (mIsDebugMode)
            Log.v("broadcastLog", message);
    }

    /**
     * Same debug gate as broadcastLog, at error level.
     */
    private void broadcastError(String message) {
        if (mIsDebugMode)
            Log.e("broadcastError", message);
    }

    /**
     * Returning null means the service cannot be bound; clients start it and talk to it through
     * broadcasts.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }


}
