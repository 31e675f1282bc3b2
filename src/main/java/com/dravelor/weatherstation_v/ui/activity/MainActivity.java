/*
 * Shows the home screen of a Bluetooth LE weather station: a list with a main-station row
 * (pressure and weather type) followed by one row per sensor channel, and opens a history screen
 * when asked by broadcast. No data comes from direct calls; the activity sends command broadcasts
 * to WeatherStationBLEService (connect, enable live data, set date) and reacts to the broadcasts
 * the service sends back through mGattUpdateReceiver. Each reply updates shared state, chiefly
 * mDeviceListViewInfo (the per-device channel list saved through Utilities), the latest pressure
 * and the weather type, and makeList then rebuilds mainList and a fresh adapter from that state.
 * The usual order is onResume, connect, device info, then temperature/humidity and pressure
 * packets, with two ten-second timers hiding the progress overlay if replies do not come. The
 * stored device address in shared preferences decides whether to connect or to open the station
 * list first.
 */
package com.dravelor.weatherstation_v.ui.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.dravelor.weatherstation_v.R;
import com.dravelor.weatherstation_v.api.WeatherStationBLEService;
import com.dravelor.weatherstation_v.api.WeatherStationData;
import com.dravelor.weatherstation_v.data.MainListAdapter;
import com.dravelor.weatherstation_v.helper.SharedPreferencesHelper;
import com.dravelor.weatherstation_v.ui.ProgressHUD;
import com.dravelor.weatherstation_v.utilities.IntentMessager;
import com.dravelor.weatherstation_v.utilities.Utilities;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * Cancelling the progress overlay reaches onCancel because this activity is passed to
 * ProgressHUD.show as its listener.
 */
public class MainActivity extends Activity implements
		ActionBar.OnNavigationListener, AdapterView.OnItemClickListener,
		DialogInterface.OnCancelListener {

	private String mTag = "MainActivity";
	/**
	 * Most recent device info map from the service; null until the first reply and reset to null
	 * when no device is stored, which makes the history receiver send channel 0 only.
	 */
	private HashMap<String, Object> mDeviceInformation;
	/**
	 * Channel list saved for the stored device address, one map per sensor with blews.* keys such
	 * as KEY_ITEM_KEYNAME (the channel key), KEY_ITEM_ORDER, display name, state, battery flag and
	 * the latest temperature/humidity maps; null when no device is stored.
	 */
	private ArrayList<HashMap<String, Object>> mDeviceListViewInfo;
	/**
	 * Maps a visible sensor row position (as a string, counted from 0 without the main row) to
	 * that sensor's index in mDeviceListViewInfo; makeList rebuilds it so hidden disconnected
	 * sensors are skipped.
	 */
	private HashMap<String, String> mDeviceOrderWithoutDisconnect;
	/****************************************************************************************************
	 * constant
	 ****************************************************************************************************/
	protected static final int REQUEST_SELECT_DEVICE = 1;
	/**
	 * Request code for the system Bluetooth enable dialog started in onResume.
	 */
	protected static final int REQUEST_ENABLE_BT = 2;
	protected static final int BLE_PROFILE_CONNECTED = 20;
	protected static final int BLE_PROFILE_DISCONNECTED = 21;
	protected static final int BLE_SERVICE_DISCOVERED = 22;
	protected static final int STATE_READY = 10;

	/**
	 * Intent extra keys read by HistoryActivity; the live values are passed as strings.
	 */
	public static final String KEY_DEVICE_ADDRESS = "blews.KEY_DEVICE_ADDRESS";
	public static final String KEY_DEVICENAME = "blews.KEY_DEVICENAME";
	public static final String KEY_SELECTED_CHANNEL = "blews.KEY_SELECTED_CHANNEL";
	public static final String KEY_TEMPERATURE_LIVE = "blews.KEY_TEMPERATURE_LIVE";
	public static final String KEY_HUMIDITY_LIVE = "blews.KEY_HUMIDITY_LIVE";
	public static final String KEY_PRESSURE_LIVE = "blews.KEY_PRESSURE_LIVE";

	/****************************************************************************************************
	 * member variables
	 ****************************************************************************************************/
	private ListView mMainList;
	private MainListAdapter mMainListAdapter = null;

	/**
	 * Address of the chosen station; an empty string means none has been chosen yet. It is re-read
	 * from preferences before each connect, so a station saved by another screen is picked up.
	 */
	private String mStoredDeviceAddress;
	private ProgressHUD mProgressHUD;
	private BluetoothAdapter mBluetoothAdapter;
	private SharedPreferences mSharedPreferences;
	/**
	 * Rows bound to MainListAdapter, each a map with displayName, temperature, humidity, pressure,
	 * weatherType and batteryLevel; makeList replaces it with a new list on every call.
	 */
	private ArrayList<HashMap<String, Object>> mainList;
	private float mPressureLive;
	private WeatherStationData.ENUM_WEATHER_TYPE mWeatherType = WeatherStationData.ENUM_WEATHER_TYPE.BLEWSWeatherNoData;
	/**
	 * Low-battery flag of the channel whose key is "0", shown on the main row.
	 */
	private boolean mMainBattery = false;
	/**
	 * KEY_ITEM_ORDER of the channel whose key is "0"; the history receiver uses it when the main
	 * row is picked.
	 */
	private int mOrderOfMainChannel = 0;
	/**
	 * Read from the altitude preference and added, scaled by 0.112, to the shown pressure when
	 * mShowPressure is true.
	 */
	private float mSeaLevelPressure;
	private boolean mShowPressure = false;
	/**
	 * True once a date sync has been scheduled; onResume, reLoad and the refresh menu item clear
	 * it before connecting, so each of those connections sets the device date at most once.
	 */
	private boolean isSync = false;
	private BroadcastReceiver mBroadcastReceiver;
	/**
	 * Main-looper handler, so the delayed date-sync broadcast runs on the UI thread.
	 */
	private Handler mHandler = new Handler(Looper.getMainLooper());

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		this.setTitle(getString(R.string.HOME));
		// Must be initialised before didReceiveTemperatureHumidityData calls getInstance to record
		// the sync time.
		SharedPreferencesHelper.initialize(this);
		mMainList = (ListView) findViewById(R.id.main_list);

		final IntentFilter intent = new IntentFilter();
		intent.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
		intent.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);

		// The status receiver is registered only on devices with Bluetooth LE; onDestroy checks
		// the same feature, so unregisterReceiver is never called for a receiver that was not
		// registered, which would throw.
		if (getPackageManager().hasSystemFeature(
				PackageManager.FEATURE_BLUETOOTH_LE)) {
			registerReceiver(bleStatusChangeReceiver, intent);
		}

		if (getPackageManager().hasSystemFeature(
				PackageManager.FEATURE_BLUETOOTH_LE)) {
			// Started rather than bound, so the activity talks to the service only through
			// broadcasts.
			startService(new Intent(this, WeatherStationBLEService.class));
		}

		BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		mBluetoothAdapter = bluetoothManager.getAdapter();
		mSharedPreferences = getSharedPreferences(
				"com.dravelor.weatherstation", Context.MODE_PRIVATE);
		mStoredDeviceAddress = mSharedPreferences.getString(
				"blews.KEY_STORED_DEVICE_ADDRESS", "");

		// With no stored station, the station list screen opens first; onResume reads the address
		// from preferences again, so a station saved there is connected once this screen resumes.
		if (mStoredDeviceAddress.equals("")) {
			Intent intents = new Intent(this, StationListActivity.class);
			startActivityForResult(intents, 0);
			overridePendingTransition(R.anim.slide_in_right,
					R.anim.slide_out_left);
		}
		// opens the history screen for the selected channel and value type
		mBroadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {

				int action_id = 0;
				int channelSelect = 0;
				String selectType;

				// The action id picks which value type the history screen shows and which extra
				// holds the chosen row; unknown ids fall back to temperature.
				action_id = intent.getIntExtra(IntentMessager.ACTION_ID, 0);

				switch (action_id) {
				case IntentMessager.ACTION_GET_TEMPERATURE:
					channelSelect = intent.getIntExtra(
							IntentMessager.VALUE_SELECTED_TEMPERATURE, 0);
					selectType = "blews.KEY_TEMPERATURE";
					break;
				case IntentMessager.ACTION_GET_HUMIDITY:
					channelSelect = intent.getIntExtra(
							IntentMessager.VALUE_SELECTED_HUMIDITY, 0);
					selectType = "blews.KEY_HUMIDITY";
					break;
				case IntentMessager.ACTION_GET_PRESSURE:
					channelSelect = intent.getIntExtra(
							IntentMessager.VALUE_SELECTED_PRESSURE, 0);
					selectType = "blews.KEY_PRESSURE";
					break;
				default:
					channelSelect = intent.getIntExtra(
							IntentMessager.VALUE_SELECTED_TEMPERATURE, 0);
					selectType = "blews.KEY_TEMPERATURE";
					break;
				}

				Intent intents = new Intent(MainActivity.this,
						HistoryActivity.class);

				// Lists for models whose name contains 213 or 211 have no main row (makeList
				// removes it), so the position is shifted up here and back down below, giving the
				// same sensor position. For other models row 0 is the main station and maps to its
				// channel order plus one, with the pressure flag set; any other row keeps its
				// number and is decremented below, e.g. row 2 becomes sensor position 1.
				if (WeatherStationBLEService.mModelName.contains("213")
						|| WeatherStationBLEService.mModelName.contains("211")) {
					channelSelect++;
				} else {
					if (channelSelect == 0) {
						channelSelect = mOrderOfMainChannel + 1;
						intents.putExtra("blews.KEY_PRESSURE", "1");

					} else
						intents.putExtra("blews.KEY_PRESSURE", "0");
				}

				if (mDeviceInformation != null) {
					String displayName = "";
					int key = 0;
					int index = 0;

					// With disconnected sensors shown, rows match mDeviceListViewInfo one to one,
					// so the decremented row is the index; otherwise the visible position goes
					// through mDeviceOrderWithoutDisconnect. Example: sensors A, B (disconnected),
					// C with B hidden, visible position 1 maps to index 2, sensor C.
					if (Utilities.isShowDisconnected()) {
						channelSelect--;
						if (!isListIndex(channelSelect)) {
							return;
						}
						index = channelSelect;
						key = Integer
								.parseInt(mDeviceListViewInfo
										.get(channelSelect)
										.get("blews.KEY_ITEM_KEYNAME")
										.toString());

						displayName = mDeviceListViewInfo.get(channelSelect)
								.get("blews.KEY_ITEM_DISPLAY_NAME")
								.toString();

					} else {

						// If the order map was never built, key and index stay 0, so key 0 with an
						// empty name and the readings of the first saved sensor are sent.
						if (mDeviceOrderWithoutDisconnect != null) {
							String orderValue = mDeviceOrderWithoutDisconnect
									.get(String.valueOf(--channelSelect));
							if (orderValue == null) {
								return;
							}
							int order = Integer.parseInt(orderValue);
							if (!isListIndex(order)) {
								return;
							}
							displayName = mDeviceListViewInfo.get(order)
									.get("blews.KEY_ITEM_DISPLAY_NAME")
									.toString();
							index = order;
							key = Integer.parseInt(mDeviceListViewInfo.get(order)
									.get("blews.KEY_ITEM_KEYNAME").toString());
						}
					}

					// Stops here when no channel list is loaded, so no history screen opens.
					if (!isListIndex(index)) {
						return;
					}
					intents.putExtra(KEY_SELECTED_CHANNEL, key);
					intents.putExtra(KEY_DEVICENAME, displayName);
					intents.putExtra(KEY_DEVICE_ADDRESS, mStoredDeviceAddress);
					HashMap temperatureMap = (HashMap) mDeviceListViewInfo.get(index)
							.get("blews.KEY_TEMPERATURE");
					HashMap humidityMap = (HashMap) mDeviceListViewInfo.get(index)
							.get("blews.KEY_HUMIDITY");
					// a channel with no reading yet is sent as no data
					String temperature = temperatureMap == null ? String.valueOf(Utilities.TWO_BYTES_NO_DATA)
							: temperatureMap.get("blews.KEY_LIVE").toString();
					String humidity = humidityMap == null ? String.valueOf(Utilities.ONE_BYTES_NO_DATA)
							: humidityMap.get("blews.KEY_LIVE").toString();
					intents.putExtra(KEY_TEMPERATURE_LIVE, temperature);
					intents.putExtra(KEY_HUMIDITY_LIVE, humidity);
					// Pressure is the last value stored by onPressureRead, sent whichever row was
					// picked.
					intents.putExtra(KEY_PRESSURE_LIVE,
							String.valueOf(mPressureLive));

				} else {
					// Without device info only channel 0 and the value type are passed.
					intents.putExtra(KEY_SELECTED_CHANNEL, 0);
				}

				intents.putExtra("selectType", selectType);
				startActivityForResult(intents, 0);
				overridePendingTransition(R.anim.slide_in_right,
						R.anim.slide_out_left);
			}
		};

		IntentFilter filter = new IntentFilter();
		filter.addAction(IntentMessager.ACTION_FILTER);
		// Registered once in onCreate and removed in onDestroy, so history requests are handled
		// even while another screen is in front.
		registerReceiver(mBroadcastReceiver, filter);
	}

	@Override
	public void onResume() {
		super.onResume();
		showProgress();

		// This only asks the user to turn Bluetooth on; the connect request below is sent
		// regardless of the answer.
		if (!mBluetoothAdapter.isEnabled()) {
			if (getPackageManager().hasSystemFeature(
					PackageManager.FEATURE_BLUETOOTH_LE)) {
				Intent enableBtIntent = new Intent(
						BluetoothAdapter.ACTION_REQUEST_ENABLE);
				startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
			}
		}
		isSync = false;

		// Registered here and unregistered in onPause, so service replies are handled only while
		// the screen is in front; the pair must stay balanced or unregisterReceiver throws.
		registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
		mSharedPreferences = getSharedPreferences(
				"com.dravelor.weatherstation", Context.MODE_PRIVATE);
		// Settings are re-read on every resume, so changes made on the settings screen take effect
		// in the next makeList.
		Utilities.setShowDisconnected(mSharedPreferences.getBoolean(
				this.getString(R.string.key_show_sensor), false));
		mShowPressure = mSharedPreferences.getBoolean(
				this.getString(R.string.key_show_pressure), false);
		mSeaLevelPressure = mSharedPreferences.getFloat(
				this.getString(R.string.key_altitudemeter), 0);
		mStoredDeviceAddress = mSharedPreferences.getString(
				"blews.KEY_STORED_DEVICE_ADDRESS", "");

		// Built from the current state before connecting, so saved values or placeholders show
		// while the service connects.
		makeList();

		if (mMainListAdapter != null) {
			mMainListAdapter.refresh();
		}

		// Same choice as the service-ready branch of mGattUpdateReceiver: connect to the stored
		// station, or clear the list when none is chosen.
		if (!mStoredDeviceAddress.equals("")) {
			connect();
		} else {
			mDeviceListViewInfo = null;
			mDeviceInformation = null;
			makeList();
		}
		refresh();
	}
	/**
	 * Builds two placeholder rows from one map instance and binds them, then rebinds with the
	 * first row removed for 211/213 models; nothing happens while mainList is still null.
	 */
	private void initData(){
		
		if(mainList != null){
			mainList.clear();
			HashMap<String, Object> list = new HashMap<String, Object>();
			list.put("displayName", getString(R.string.main));
			list.put("temperature", getString(R.string.na));
			list.put("humidity", getString(R.string.na));
			list.put("pressure", getString(R.string.na));
			list.put("weatherType", mWeatherType);
			list.put("batteryLevel", mMainBattery);
			mainList.add(list);
			mainList.add(list);
			mMainListAdapter = new MainListAdapter(this,
					R.layout.station_panel_small, mainList);
			mMainList
					.setAdapter(mMainListAdapter);
		if (mainList.size() > 0
				&& WeatherStationBLEService.mModelName.length() > 0) {

			if (WeatherStationBLEService.mModelName.contains("213")
					|| WeatherStationBLEService.mModelName.contains("211")) {
				mainList.remove(0);
			}
			mMainListAdapter = new MainListAdapter(this,
					R.layout.station_panel_small, mainList);
			mMainList
					.setAdapter(mMainListAdapter);
			mMainList.setOnItemClickListener(this);
		}
		}
	}
	/**
	 * Re-arms the date sync, reconnects to the stored address and starts the refresh timeout.
	 */
	private void reLoad() {
		isSync = false;
		connect();
		refresh();
	}

	@Override
	protected void onPause() {
		super.onPause();
		mRefreshTimeout.cancel();
		// Must mirror onResume, which registers this receiver on every resume.
		unregisterReceiver(mGattUpdateReceiver);
		dismissProgress();
	}

	@Override
	public void onDestroy() {

		// Unregisters in reverse of onCreate, with the same Bluetooth LE check used at
		// registration.
		unregisterReceiver(mBroadcastReceiver);
		if (getPackageManager().hasSystemFeature(
				PackageManager.FEATURE_BLUETOOTH_LE)) {
			unregisterReceiver(bleStatusChangeReceiver);
		}
		super.onDestroy();
	}

	/**
	 * Lists every service broadcast the GATT receiver listens for; its onReceive acts only on
	 * service ready, disconnected, device ready, device info, the three temperature/humidity
	 * packets and pressure, so the other actions arrive and are dropped.
	 */
	private static IntentFilter makeGattUpdateIntentFilter() {
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("blews.ACTION_SERVICE_READY");
		intentFilter.addAction("blews.ACTION_GATT_CONNECTED");
		intentFilter.addAction("blews.ACTION_GATT_DISCONNECTED");
		intentFilter.addAction("blews.ACTION_DEVICE_READY");
		intentFilter.addAction("blews.ACTION_DATA_AVAILABLE");
		intentFilter.addAction("blews.EXTRA_DATA_DEVICE_INFO");
		intentFilter.addAction("blews.EXTRA_DATA_COMMAND");
		intentFilter.addAction("blews.EXTRA_DATA_SETTING");
		intentFilter.addAction("blews.EXTRA_DATA_FIRMWARE_VERSION");
		intentFilter.addAction("blews.EXTRA_DATA_HARDWARE_VERSION");
		intentFilter.addAction("blews.EXTRA_DATA_BATTERY_LEVEL");
		intentFilter
				.addAction("blews.EXTRA_DATA_INDOOR_AND_CH1_TO_3_TH_DATA");
		intentFilter
				.addAction("blews.EXTRA_DATA_INDOOR_AND_CH1_TO_3_EXTRA_TEMPERATURE_DATA");
		intentFilter.addAction("blews.EXTRA_DATA_CH4_TO_7_TH_DATA");
		intentFilter
				.addAction("blews.EXTRA_DATA_CH4_TO_7_EXTRA_TEMPERATURE_DATA");
		intentFilter.addAction("blews.EXTRA_DATA_CH8_TO_11_TH_DATA");
		intentFilter
				.addAction("blews.EXTRA_DATA_CH8_TO_11_EXTRA_TEMPERATURE_DATA");
		intentFilter.addAction("blews.EXTRA_DATA_PRESSURE_DATA");
		intentFilter.addAction("blews.EXTRA_DATA_RAINFALL_DATA");
		intentFilter.addAction("blews.EXTRA_DATA_SETTINGS_DATA");
		intentFilter.addAction("blews.EXTRA_DATA_SOIL_DATA");
		intentFilter.addAction("blews.EXTRA_DATA_WIND_DATA");
		intentFilter
				.addAction("blews.EXTRA_DATA_ERROR_ACCESS_CODE_DESCRIPTOR_READ_FAIL");
		intentFilter
				.addAction("blews.EXTRA_DATA_ERROR_START_DISCOVER_FAIL");
		return intentFilter;
	}

	/**
	 * Asks the service to connect by broadcast; the address is re-read from preferences first.
	 * Both timers start before the request, so the overlay is hidden after ten seconds even if the
	 * service never answers.
	 */
	private void connect() {
		Log.i("onConnectionStateChange:", "刷新连接");
		mRefreshTimeout.start();
		mConnectTimeout.start();

		showProgress();
		mStoredDeviceAddress = mSharedPreferences.getString(
				"blews.KEY_STORED_DEVICE_ADDRESS", "");
		Intent intent = new Intent();
		intent.setAction(WeatherStationBLEService.ACTION_WEATHER_STATION_BLE_SERVICE);
		intent.putExtra(WeatherStationBLEService.ACTION_ID, WeatherStationBLEService.ACTION_CONNECT);
		intent.putExtra(WeatherStationBLEService.VALUE_DEVICE_ADDRESS,
				mStoredDeviceAddress);
		sendBroadcast(intent);

	}

	/**
	 * Asks the service to disconnect; no address is sent.
	 */
	private void disconnect() {
		Intent intent = new Intent();
		intent.setAction(WeatherStationBLEService.ACTION_WEATHER_STATION_BLE_SERVICE);
		intent.putExtra(WeatherStationBLEService.ACTION_ID, WeatherStationBLEService.ACTION_DISCONNECT);
		sendBroadcast(intent);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		return;
	}

	/**
	 * Called for each pressure packet: stores pressure and weather type and rebuilds the whole
	 * list, which is also when temperature/humidity values stored by
	 * didReceiveTemperatureHumidityData appear for models other than 211/213. With time sync
	 * enabled, every pressure packet also asks the service to set the device date.
	 */
	protected void onPressureRead(float pressure, float aPressure,
			int aAltitude, WeatherStationData.ENUM_WEATHER_TYPE weather_type) {
		mPressureLive = pressure;
		mWeatherType = weather_type;
		makeList();

		if (mSharedPreferences.getBoolean(
				this.getString(R.string.key_sync_time), false)) {
			Intent intent = new Intent();
			intent.setAction(WeatherStationBLEService.ACTION_WEATHER_STATION_BLE_SERVICE);
			intent.putExtra(WeatherStationBLEService.ACTION_ID, WeatherStationBLEService.ACTION_SET_DEVICE_DATE);
			sendBroadcast(intent);
		}
	}

	/**
	 * Merges one temperature/humidity packet into the channel list. The packet holds parallel
	 * temperature and humidity lists whose position j belongs to channel key j plus KEY_OFFSET;
	 * e.g. offset 4 with four entries fills keys 4 to 7. Matched entries get new maps and other
	 * channels keep their old values. mDeviceListViewInfo must already be loaded by
	 * onDeviceInfoRead; a null list throws, and the receiver catches and prints it.
	 */
	protected void didReceiveTemperatureHumidityData(HashMap<String, Object> set) {
		// A packet counts as a finished refresh, so the refresh timeout is cancelled and the sync
		// time saved.
		completeRefresh();
		SharedPreferencesHelper.getInstance()
				.setLastSyncTimestamp(new Date());
		Log.d(mTag, "data refresh success");
		Log.d(mTag, "data set:" + set);
		Log.i("didReceiveTemperatureHumidityData:", "offset: "
				+ set.get("blews.KEY_OFFSET"));
		int offset = (Integer) set.get("blews.KEY_OFFSET");
		ArrayList<Object> temperature = (ArrayList<Object>) set
				.get("blews.KEY_TEMPERATURE");
		ArrayList<Object> humidity = (ArrayList<Object>) set
				.get("blews.KEY_HUMIDITY");

		for (int i = 0; i < mDeviceListViewInfo.size(); i++) {
			for (int j = 0; j < temperature.size(); j++) {
				if (Integer.parseInt(mDeviceListViewInfo.get(i)
						.get("blews.KEY_ITEM_KEYNAME").toString()) == j
						+ offset) {

					mDeviceListViewInfo.get(i).put(
							"blews.KEY_TEMPERATURE",
							temperature.get(j));
					mDeviceListViewInfo.get(i).put(
							"blews.KEY_HUMIDITY", humidity.get(j));
				}
			}
		}

		// Only 211/213 models rebuild here; other models show the new values on the next makeList,
		// such as after a pressure packet.
		if (WeatherStationBLEService.mModelName.contains("213")
				|| WeatherStationBLEService.mModelName.contains("211")) {
			makeList();
		}

	}

	/****************************************************************************************************
	 * progressHUD
	 ****************************************************************************************************/
	protected void showProgress() {
		// Dismissing first keeps at most one overlay open when showProgress is called again, as
		// connect does right after onResume.
		dismissProgress();
		mProgressHUD = ProgressHUD.show(this,
				this.getString(R.string.loading)
						+ this.getString(R.string.dotdotdot), true, false, this);
	}

	/****************************************************************************************************
	 * activity callbacks
	 ****************************************************************************************************/

	protected void onDeviceInfoRead(HashMap<String, Object> result) {
		// Reloads the saved channel list for the stored address and copies each channel's state
		// and low-battery flag from the device info, using the channel's KEY_ITEM_KEYNAME as an
		// index into its temperature/humidity list, then saves the updated list. A missing key or
		// a short list throws; the exception is caught and printed, keeping whatever was assigned
		// so far.
		mDeviceInformation = result;

		if (!mStoredDeviceAddress.equals("")) {
			try {
				mDeviceListViewInfo = Utilities.deserializeMapToList(
						mStoredDeviceAddress, this);

				if (mDeviceInformation != null) {

					ArrayList<HashMap<String, Object>> temperatures_humiditys = (ArrayList<HashMap<String, Object>>) mDeviceInformation
							.get("blews.KEY_TEMPERATURE_HUMIDITY");
					for (HashMap<String, Object> map : mDeviceListViewInfo) {

						map.put("blews.state",
								temperatures_humiditys.get(
										(Integer) map
												.get("blews.KEY_ITEM_KEYNAME"))
										.get("blews.state"));

						map.put("blews.is_low_battery",
								temperatures_humiditys
										.get((Integer) map
												.get("blews.KEY_ITEM_KEYNAME"))
										.get("blews.is_low_battery"));
					}
					Utilities.serializeMap(mStoredDeviceAddress,
							mDeviceListViewInfo, this);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			mDeviceListViewInfo = null;
		}

		// The main row's battery flag comes from the channel whose key is "0"; if none exists the
		// previous value stays.
		for (int i = 0; mDeviceListViewInfo != null && i < mDeviceListViewInfo.size(); i++) {
			if (mDeviceListViewInfo.get(i).get("blews.KEY_ITEM_KEYNAME")
					.toString().equals("0")) {
				mMainBattery = ((Boolean) mDeviceListViewInfo.get(i).get(
						"blews.is_low_battery"));
				Log.i("onDeviceInfoRead: ", "" + mMainBattery);
			}
		}
	}

	/**
	 * A dropped connection only hides the overlay; the list keeps its last values.
	 */
	protected void onGattDisconnected() {
		dismissProgress();
	}

	/**
	 * Sends the same live-data request as the device-ready branch of the GATT receiver.
	 */
	protected void onServicesDiscovered() {
		Intent intent = new Intent();
		intent.setAction(WeatherStationBLEService.ACTION_WEATHER_STATION_BLE_SERVICE);
		intent.putExtra(WeatherStationBLEService.ACTION_ID, WeatherStationBLEService.ACTION_ENABLE_LIVE_DATA_INDICATOR);
		sendBroadcast(intent);
	}

	/**
	 * Rebuilds the rows and binds a new adapter in three passes: find the channel keyed "0" for
	 * the main row's name and order, build row 0 plus one row per saved channel, then drop hidden
	 * disconnected channels while filling mDeviceOrderWithoutDisconnect. Models whose name
	 * contains 213 or 211 then lose row 0. It ends by dismissing the overlay, so every rebuild
	 * also hides it.
	 */
	public void makeList() {
		String temperatureText = null;

		mainList = new ArrayList<HashMap<String, Object>>();
		mainList.clear();
		HashMap<String, Object> list;

		// Without a saved list, other models get two identical placeholder rows showing n/a;
		// 211/213 models get none, so the size check below skips binding and the previous adapter
		// stays.
		if (mDeviceListViewInfo == null) {

			if (!WeatherStationBLEService.mModelName.contains("213")
					&& !WeatherStationBLEService.mModelName.contains("211")) {

				list = new HashMap<String, Object>();
				list.put("displayName", getString(R.string.main));
				list.put("temperature", getString(R.string.na));
				list.put("humidity", getString(R.string.na));
				list.put("pressure", getString(R.string.na));
				list.put("weatherType", mWeatherType);
				list.put("batteryLevel", mMainBattery);
				mainList.add(list);
				mainList.add(list);
			}
		} else {
			Log.i("mDeviceListViewInfo list", "mDeviceListViewInfo list: "
					+ mDeviceListViewInfo.toString());
			String mainName = "";
			// If several entries have key "0" the last one wins; with none, the main name stays
			// empty and mOrderOfMainChannel keeps its old value.
			for (int i = 0; i < mDeviceListViewInfo.size() + 1; i++) {
				if (i > 0) {
					if (mDeviceListViewInfo.get(i - 1)
							.get("blews.KEY_ITEM_KEYNAME").toString()
							.equals("0")) {
						mOrderOfMainChannel = Integer.parseInt(mDeviceListViewInfo
								.get(i - 1).get("blews.KEY_ITEM_ORDER")
								.toString());
						mainName = (mDeviceListViewInfo.get(i - 1)
								.get("blews.KEY_ITEM_DISPLAY_NAME").toString());
					}

				}
			}

			// row 0 is the main station, rows 1..n are the sensor channels
			for (int i = 0; i < mDeviceListViewInfo.size() + 1; i++) {
				String humidityText = null;
				if (i > 0) {
					if (mDeviceListViewInfo.get(i - 1).get(
							"blews.KEY_TEMPERATURE") != null) {

						temperatureText = ((HashMap) mDeviceListViewInfo
								.get(i - 1)
								.get("blews.KEY_TEMPERATURE"))
								.get("blews.KEY_LIVE").toString();

					} else {
						temperatureText = null;
					}
				} else {
					temperatureText = null;
				}

				if (i > 0) {

					if (mDeviceListViewInfo.get(i - 1).get(
							"blews.KEY_HUMIDITY") != null) {

						humidityText = ((HashMap) mDeviceListViewInfo
								.get(i - 1)
								.get("blews.KEY_HUMIDITY"))
								.get("blews.KEY_LIVE").toString();

					}
				}
				final HashMap<String, Object> content_map = new HashMap<String, Object>();

				// Row 0 has no temperature or humidity keys. Pressure is cut to whole units and,
				// with the pressure option on, the altitude setting times 0.112 is added as a
				// decimal: 1013.7 with a setting of 500 gives 1013 plus about 56, shown as roughly
				// 1069.0.
				if (i == 0) {
					if(mShowPressure){
						content_map.put("pressure", String.valueOf((int) mPressureLive
							+ mSeaLevelPressure* 0.112));	
					} else {
						content_map.put("pressure", String.valueOf((int) mPressureLive));
					}
					
					content_map.put("displayName", mainName);
					content_map.put("weatherType", mWeatherType);
					content_map.put("batteryLevel", mMainBattery);

				} else {
					if (temperatureText != null) {

						// A temperature rejected by Utilities.isInvalidValue(value, 2), at or
						// above 253, or missing shows n/a; humidity uses isInvalidValue(value, 1).
						if (Utilities.isInvalidValue(
								Float.parseFloat(temperatureText),
								2)
								|| Float.parseFloat(temperatureText) >= 253) {
							temperatureText = this.getString(R.string.na);

						}

					} else {
						temperatureText = this.getString(R.string.na);
					}
					if (humidityText != null) {
						if (Utilities.isInvalidValue(
								Float.parseFloat(humidityText),
								1)) {
							humidityText = this.getString(R.string.na);
						}
					} else {
						humidityText = this.getString(R.string.na);
					}
					content_map.put("displayName",
							mDeviceListViewInfo.get(i - 1).get(
									"blews.KEY_ITEM_DISPLAY_NAME"));
					content_map.put("temperature", temperatureText);
					content_map.put("humidity", humidityText);
					content_map.put("batteryLevel",
							mDeviceListViewInfo.get(i - 1).get(
									"blews.is_low_battery"));
				}
				mainList.add(content_map);
			}
			// hide disconnected sensors unless enabled, and map visible rows to list positions
			mDeviceOrderWithoutDisconnect = new HashMap<String, String>();
			int j = 0;
			// j counts rows kept so far, so j + 1 is the current channel's row in mainList after
			// the main row. Example: channels A, B (disconnected), C with disconnected hidden give
			// map 0->0 and 1->2, and B's row at position 2 is removed.
			for (int i = 0; i < mDeviceListViewInfo.size(); i++) {
				if (mDeviceListViewInfo.get(i).get("blews.state") == WeatherStationData.ENUM_SENSOR_STATE.BLEWSSensorDisconnected
						&& !Utilities.isShowDisconnected()) {
					mainList.remove(j + 1);
				} else {
					mDeviceOrderWithoutDisconnect.put(String.valueOf(j),
							String.valueOf(i));
					j++;
				}

			}
		}
		
		Log.i("main list", "main list: " + mainList.toString());
		// An empty model name also skips binding, whatever rows were built.
		if (mainList.size() > 0
				&& WeatherStationBLEService.mModelName.length() > 0) {

			if (WeatherStationBLEService.mModelName.contains("213")
					|| WeatherStationBLEService.mModelName.contains("211")) {
				mainList.remove(0);
			}
			mMainListAdapter = new MainListAdapter(this,
					R.layout.station_panel_small, mainList);
			mMainList
					.setAdapter(mMainListAdapter);
			mMainList.setOnItemClickListener(this);
		}
		dismissProgress();
	}


	/****************************************************************************************************
	 * actionbar
	 ****************************************************************************************************/
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		this.getMenuInflater().inflate(R.menu.actionbar_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}
	

	/*
	 * refresh
	 */
	public void refresh() {

		// Only starts the ten-second refresh timeout; the data request itself is made by connect.
		mRefreshTimeout.start();
	}
	/*
	 * complete refresh.
	 */
	public void completeRefresh() {

		if (mRefreshTimeout != null) {
			mRefreshTimeout.cancel();
		}
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intents;
		switch (item.getItemId()) {
		case R.id.itemRefresh:
			// The address is re-read so a station chosen elsewhere is used; nothing happens
			// without one.
			mStoredDeviceAddress = mSharedPreferences.getString(
					"blews.KEY_STORED_DEVICE_ADDRESS", "");
			if (!mStoredDeviceAddress.equals("")) {
				isSync = false;
				connect();
				refresh();
			}
			return true;

		case R.id.itemSettings:
			intents = new Intent(this, SettingsActivity.class);
			// Passes the display name of the first saved channel entry, which need not be the
			// channel keyed "0".
			if (mDeviceListViewInfo != null) {
				intents.putExtra("mainName", mDeviceListViewInfo.get(0)
						.get("blews.KEY_ITEM_DISPLAY_NAME").toString());
			}
			startActivityForResult(intents, 0);
			overridePendingTransition(R.anim.slide_in_right,
					R.anim.slide_out_left);
			return true;

		default:
			// Unknown items are still reported as handled.
			return true;
		}
	}

	@Override
	public boolean onNavigationItemSelected(int itemPosition, long itemId) {
		// Navigation ids 0 to 2 are handled; every branch returns false.
		switch ((int) itemId) {
		case 0:
			return false;
		case 1:
			Toast.makeText(this, "Refresh", Toast.LENGTH_SHORT).show();
			return false;
		case 2:
			Intent intent = new Intent(this, SettingsActivity.class);
			startActivityForResult(intent, 0);
			overridePendingTransition(R.anim.slide_in_right,
					R.anim.slide_out_left);
			return false;
		default:
			return false;
		}
	}

	/***
	 * MainListView item Event
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
	}

	/***
	 * Cancel
	 */
	@Override
	public void onCancel(DialogInterface dialog) {
		// Runs when the user cancels the overlay.
		dismissProgress();
	}

	private void dismissProgress() {
		// Works with no overlay created yet or one already closed.
		if (mProgressHUD != null && mProgressHUD.isShowing())
			mProgressHUD.dismiss();
	}

	private boolean isListIndex(int index) {
		// Bounds check for mDeviceListViewInfo that also fails when the list is null.
		return mDeviceListViewInfo != null && index >= 0
				&& index < mDeviceListViewInfo.size();
	}

	private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			Log.i("STS action: ", action);
			if ("blews.ACTION_SERVICE_READY".equals(action)) {
				Log.e("STS", "ACTION_SERVICE_READY");
				// Mirrors onResume: once the service is ready, connect to the stored station or
				// clear the list when none is chosen.
				if (!mStoredDeviceAddress.equals("")) {
					connect();
				} else {
					mDeviceListViewInfo = null;
					mDeviceInformation = null;
					makeList();
				}
				refresh();

			} else if ("blews.ACTION_GATT_DISCONNECTED"
					.equals(action)) {
				onGattDisconnected();

			} else if ("blews.ACTION_DEVICE_READY".equals(action)) {

				// The device is ready, so ask the service to enable the live data indicator.
				final Intent intents = new Intent();
				intents.setAction(WeatherStationBLEService.ACTION_WEATHER_STATION_BLE_SERVICE);
				intents.putExtra(WeatherStationBLEService.ACTION_ID, WeatherStationBLEService.ACTION_ENABLE_LIVE_DATA_INDICATOR);
				sendBroadcast(intents);
			} else if ("blews.EXTRA_DATA_DEVICE_INFO"
					.equals(action)) {

				// Schedules one date-set request 3 seconds after the first device info; the
				// preference is checked when the delay ends, not now. Later device info broadcasts
				// skip this until isSync is cleared.
				if (!isSync) {
					mHandler.postDelayed(new Runnable() {
						public void run() {
							if (mSharedPreferences.getBoolean(
									getString(R.string.key_sync_time), false)) {
								Intent intents = new Intent();
								intents.setAction(WeatherStationBLEService.ACTION_WEATHER_STATION_BLE_SERVICE);
								intents.putExtra(WeatherStationBLEService.ACTION_ID, WeatherStationBLEService.ACTION_SET_DEVICE_DATE);
								sendBroadcast(intents);
							}
						}
					}, 3000);

					isSync = true;
				}
				// Cast failures or errors inside onDeviceInfoRead are caught and printed, keeping
				// the state as far as it got.
				try {
					HashMap<String, Object> map = (HashMap<String, Object>) intent
							.getSerializableExtra("blews.EXTRA_DATA_DEVICE_INFO");
					onDeviceInfoRead(map);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (action
					.equals("blews.EXTRA_DATA_INDOOR_AND_CH1_TO_3_TH_DATA")) {
				 // The three temperature/humidity packets are handled alike;
				 // didReceiveTemperatureHumidityData reads each packet's channel range from
				 // KEY_OFFSET.
				 try {
					 HashMap<String, Object> map = (HashMap<String, Object>) intent
					 .getSerializableExtra("blews.EXTRA_DATA");
					 didReceiveTemperatureHumidityData(map);
				} catch (Exception e) {
					e.printStackTrace();
				}

			} else if (action.equals("blews.EXTRA_DATA_CH4_TO_7_TH_DATA")) {
				try {
					HashMap<String, Object> map = (HashMap<String, Object>) intent
							.getSerializableExtra("blews.EXTRA_DATA");
					didReceiveTemperatureHumidityData(map);
				} catch (Exception e) {
					e.printStackTrace();
				}

			} else if (action.equals("blews.EXTRA_DATA_CH8_TO_11_TH_DATA")) {
				 try {
					 HashMap<String, Object> map = (HashMap<String, Object>) intent
					 .getSerializableExtra("blews.EXTRA_DATA");
					 didReceiveTemperatureHumidityData(map);
				 } catch (Exception e) {
					 e.printStackTrace();
				 }

			} else if (action.equals("blews.EXTRA_DATA_PRESSURE_DATA")) {
				// Missing extras read as 0.
				float pressure = intent.getFloatExtra(
						"blews.EXTRA_DATA_PRESSURE", 0);
				float aPressure = intent.getFloatExtra(
						"blews.EXTRA_DATA_AlTITUDE_PRESSURE", 0);
				int aAltitude = intent.getIntExtra(
						"blews.EXTRA_DATA_ALTITUDE", 0);
				int weatherCode = intent.getIntExtra(
						"blews.EXTRA_DATA_WEATHER", 0);
				WeatherStationData.ENUM_WEATHER_TYPE type;
				// weather codes above 5 are clamped to index 5
				if (weatherCode > 5) {
					type = WeatherStationData.ENUM_WEATHER_TYPE.values()[5];
					onPressureRead(pressure, aPressure, aAltitude, type);
				} else if (weatherCode < 0) {
					type = WeatherStationData.ENUM_WEATHER_TYPE.BLEWSWeatherNoData;
					onPressureRead(pressure, aPressure, aAltitude, type);
				} else {
					type = WeatherStationData.ENUM_WEATHER_TYPE.values()[weatherCode];
					onPressureRead(pressure, aPressure, aAltitude, type);
				}
			}
		}
	};

	/**
	 * receiver registered for bond and adapter state changes; it ignores them
	 */
	private final BroadcastReceiver bleStatusChangeReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	};

	/**
	 * Ten-second timeout started by connect and refresh; it ticks every second but acts only when
	 * it finishes, hiding the overlay. Data packets cancel it through completeRefresh.
	 */
	private CountDownTimer mRefreshTimeout = new CountDownTimer(10000, 1000) {
		public void onTick(long millisUntilFinished) {
		}

		public void onFinish() {
			Utilities.getLog(mTag, "mRefreshTimeout");
			completeRefresh();
			dismissProgress();
		}
	};

	/**
	 * Second ten-second timeout, started only by connect, which hides the overlay when it ends;
	 * its three-second ticks do nothing.
	 */
	private CountDownTimer mConnectTimeout = new CountDownTimer(10000, 3000) {
		public void onTick(long millisUntilFinished) {
		}

		public void onFinish() {
			dismissProgress();
		}
	};

}
