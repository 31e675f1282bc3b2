/*
 * Shows a paired weather station's channels as a drag-sortable, renameable list, and drives
 * pairing and unpairing by sending broadcasts to the BLE service. onCreate checks location
 * settings and permission, then loads the saved device address from shared preferences. It fills
 * the list from the map serialized under that address, or from a default list when none exists.
 * Pairing sends a connect broadcast, shows a progress dialog and starts a 30-second timer, while
 * the GATT receiver records the connected address and, on device info, persists it and rebuilds
 * the list. Reorders and renames are written back through Utilities.serializeMap under the stored
 * address.
 */
package com.dravelor.weatherstation_v.ui.activity;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Toast;

import com.dravelor.weatherstation_v.R;
import com.dravelor.weatherstation_v.api.WeatherStationBLEService;
import com.dravelor.weatherstation_v.data.StationListAdapterArray;
import com.dravelor.weatherstation_v.ui.ProgressHUD;
import com.dravelor.weatherstation_v.utilities.Utilities;
import com.mobeta.android.dslv.DragSortController;
import com.mobeta.android.dslv.DragSortListView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The activity is its own button click handler and the progress dialog's cancel listener, so both
 * events come back into this instance.
 */
public class StationListActivity extends Activity implements View.OnClickListener, DialogInterface.OnCancelListener{
	/** Preference key of the stored device address. */
	static final String KEY_STORED_DEVICE_ADDRESS = 			"blews.KEY_STORED_DEVICE_ADDRESS";
	private static final String mTag = 	StationListActivity.class.getSimpleName();
	/** Address of the currently connected device. */
	private String mLinkedDeviceAddress;
	/**
	 * Key under which the station list is serialized; loaded in onCreate and replaced by the
	 * linked address once device info has been read.
	 */
	private String mStoredDeviceAddress;
	/*package*/ Button mConnectRemoveButton;
	/**
	 * Shown while pairing; dismissed on device info, GATT disconnect, dialog cancel or timer
	 * expiry, each guarded by a null and isShowing check.
	 */
	private ProgressHUD mProgressHUD;
	/**
	 * Replaced by a new instance whenever the list is rebuilt or cleared, so other code must read
	 * it through this field.
	 */
	StationListAdapterArray 	adapter;
	DragSortListView 			listView;
	/**
	 * Main unit's name after a rename, returned to the caller on up navigation; stays null until a
	 * row whose key name is 0 is renamed.
	 */
	private String 				name;
	private String 				mainName;
	/**
	 * Row index of the last click, kept so onActivityResult knows which row the rename applies to.
	 */
	private int mPosition;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		/**
		 * check gps is open
		 */
		if (!isLocationOpen(StationListActivity.this)) {
			// Only on API M and above is the location settings screen opened, with request code
			// 100; onActivityResult handles its return.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				if (!isLocationOpen(StationListActivity.this)) {
					startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), 100);
				}
			}
		} else if (isLocationOpen(StationListActivity.this)) {
			// request the coarse and fine location permissions
			Log.i("fang", " request location permission success");
			// Permission is requested only when coarse location is not yet granted, asking for
			// coarse and fine together under code 100.
			if(ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION)!= PackageManager.PERMISSION_GRANTED) {
				ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.ACCESS_COARSE_LOCATION, android.Manifest.permission.ACCESS_FINE_LOCATION}, 100);
				ActivityCompat.shouldShowRequestPermissionRationale(this,android.Manifest.permission.ACCESS_COARSE_LOCATION);
			}
		}else {
			finish();
		}

		// Bond and adapter state actions; the receiver is registered only on BLE-capable devices,
		// and onDestroy unregisters it under the same check so the calls stay paired.
		final IntentFilter filter = new IntentFilter();
		filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
		filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
		// Register the receiver to handle future Bluetooth state changes
		if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
			registerReceiver(bleStatusChangeReceiver, filter);
		}

		// Get the stored device address
		SharedPreferences sharedPreferences = getSharedPreferences("com.dravelor.weatherstation", Context.MODE_PRIVATE);
		mStoredDeviceAddress = sharedPreferences.getString(KEY_STORED_DEVICE_ADDRESS, "");

		setContentView(R.layout.activity_station);
		
		// Select up navigation button.
		getActionBar().setDisplayHomeAsUpEnabled(true);
		
		mainName = getIntent().getStringExtra("mainName");
		
		// When the extra equals either of two fixed literals, the generic station title is used;
		// otherwise the passed name becomes the title, and with no extra the default title
		// remains.
		if (mainName!=null) {
			if (mainName.equals("Main")||mainName.equals("主机")) {
				setTitle(getString(R.string.STATION));
			}else{
				setTitle(mainName);
			}
		}
		// Must be looked up before populateDeviceList, which may set its text.
		mConnectRemoveButton = (Button)findViewById(R.id.btn_modify_connected_station);
		mConnectRemoveButton.setOnClickListener(this);
		// for sorting
		listView = (DragSortListView) findViewById(R.id.station_list);
		// With count 0, a missing saved list yields a default loop that runs zero times, so an
		// empty list is shown and saved.
		populateDeviceList(mStoredDeviceAddress, 0);
		listView.setDropListener(onDrop);
		listView.setRemoveListener(onRemove);

		// Dragging starts only from the grabber icon, with sorting on and removal off in the
		// controller.
		DragSortController controller = new DragSortController(listView);
		controller.setDragHandleId(R.id.grabber_icon);
		controller.setRemoveEnabled(false);
		controller.setSortEnabled(true);
		controller.setDragInitMode(DragSortController.ON_DRAG);
		listView.setFloatViewManager(controller);
		listView.setOnTouchListener(controller);
		
		listView.setDragEnabled(true);
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
				// Stored before starting RenameActivity because the result arrives later in
				// onActivityResult.
				mPosition = position;
				@SuppressWarnings("unchecked")
				HashMap<String, Object> map = adapter.getItem(position);
				Intent intent=new Intent();
				intent.setClass(StationListActivity.this, RenameActivity.class);
				// Sends the row's current display name; the new name comes back under the same
				// extra key.
				intent.putExtra(getString(R.string.station_name_extra),(String) map.get("blews.KEY_ITEM_DISPLAY_NAME"));
				startActivityForResult(intent, RenameActivity.REQUEST);
				overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
			}
		});
		
	}

	/** Whether any location provider is enabled. */
	public static boolean isLocationOpen(final Context context) {
		// True when either the GPS or the network provider is enabled, for example GPS off and
		// network on gives true.
		LocationManager locationManager = (LocationManager) context
				.getSystemService(Context.LOCATION_SERVICE);
		// device gps is open
		boolean gps = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		// network location is open
		boolean network = locationManager
				.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		if (gps || network) {
			return true;
		}
		return false;
	}
	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Registered only while resumed and removed in onPause, so broadcasts sent while another
		// activity is in front are not received here.
		registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		unregisterReceiver(mGattUpdateReceiver);
	}
	
	@Override
	public void onDestroy() {
		// Cancelling the timer stops onFinish from touching the dialog or showing a toast after
		// destruction.
		mDeviceSearchTimeOut.cancel();
		// only registered on devices with Bluetooth LE
		if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
			unregisterReceiver(bleStatusChangeReceiver);
		}
		super.onDestroy();
	};
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			if (requestCode == RenameActivity.REQUEST) {
				String newName = data.getStringExtra(getString(R.string.station_name_extra));
				// The adapter is updated first, then the row's key name is checked, and finally
				// the whole list is serialized so the rename survives restarts.
				adapter.setValue(mPosition, newName);
				// only the main unit's name titles this screen and goes back to the caller
				if ("0".equals(String.valueOf(adapter.getItem(mPosition).get("blews.KEY_ITEM_KEYNAME")))) {
					name = newName;
					setTitle(name);
				}
				Utilities.serializeMap(mStoredDeviceAddress, adapter.getValues(), this);
			}
		}

		// Handled whatever the result code; if location is still off the activity finishes,
		// otherwise the permission request runs as in onCreate.
		if (requestCode == 100) {
			if (isLocationOpen(StationListActivity.this)) {
				Log.i("fang", " request location permission success");
				if(ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)!= PackageManager.PERMISSION_GRANTED) {
					ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}, 100);
					ActivityCompat.shouldShowRequestPermissionRationale(this,Manifest.permission.ACCESS_COARSE_LOCATION);
				}
			}else{
				finish();
			}
		}

	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.stations_menu, menu);
		return true;
	}

	@Override
	public void onClick(View view) {
		if (view.getId()==R.id.btn_modify_connected_station) {
			Button button = (Button)findViewById(R.id.btn_modify_connected_station);
			ArrayList<HashMap<String, Object>> values = new ArrayList<HashMap<String, Object>>();
			// Removing swaps in an empty adapter, serializes that empty list, clears the stored
			// address in preferences and asks the service to disconnect.
			if (button.getText().equals(getString(R.string.remove_station))) {
				button.setText(getString(R.string.connect_station));
				adapter = new StationListAdapterArray(this, 
						R.layout.rowlayout_station, R.id.label,values);

				listView.setAdapter(adapter);
				Utilities.serializeMap("", adapter.getValues(), this);
				SharedPreferences sharedPreferences = getSharedPreferences("com.dravelor.weatherstation", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = sharedPreferences.edit();

				editor.putString(KEY_STORED_DEVICE_ADDRESS,"");
				editor.commit();
				disconnect();
			} else if (button.getText().equals(getString(R.string.connect_station))) {
				// Ask the BLE service to start pairing.
				Intent intent = new Intent();
				// Connecting broadcasts a pairing-mode connect, starts the 30-second timeout and
				// shows the dialog; the outcome arrives through mGattUpdateReceiver.
				intent.setAction(WeatherStationBLEService.ACTION_WEATHER_STATION_BLE_SERVICE);
				intent.putExtra(WeatherStationBLEService.ACTION_ID, WeatherStationBLEService.ACTION_CONNECT);
				intent.putExtra(WeatherStationBLEService.VALUE_PAIRING_MODE, true);
				sendBroadcast(intent);
				mDeviceSearchTimeOut.start();
				Utilities.getLog(mTag, "populateList");
				showProgress();
				}
		}
	}
	protected void showProgress() {
		// Passing this activity as the last argument makes onCancel the dialog's cancel handler.
		mProgressHUD = ProgressHUD.show(this, getString(R.string.loading)+getString(R.string.dotdotdot), true,
				false, this);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// Toggles drag mode on the adapter; the null check covers an adapter that was never
		// created.
		case R.id.edit_button:
			if (adapter != null) {
				adapter.toggleDraggable();
			}
			return true;
		// Any other item, including home up, returns name with RESULT_OK, which is null if the
		// main unit was never renamed.
		default:
			Intent intent = new Intent();
			intent.putExtra(getString(R.string.station_name_extra), name);
			setResult(RESULT_OK, intent);
			Utilities.finish(this);
			return true;
		}
	}
	
	
	private void disconnect(){
		// stop connection
		Intent intent = new Intent();
		intent.setAction(WeatherStationBLEService.ACTION_WEATHER_STATION_BLE_SERVICE);
		intent.putExtra(WeatherStationBLEService.ACTION_ID, WeatherStationBLEService.ACTION_DISCONNECT);
		sendBroadcast(intent);
	}

	@Override
	public void onBackPressed() {
		// Finishes through the utility without calling setResult, unlike up navigation.
		Utilities.finish(this);
	}
	
	/** Stores the linked device address and rebuilds the channel list from the device info. */
	protected void onDeviceInfoRead(HashMap<String, Object> map) {
		Log.e("ST Station List Activity", "onDeviceInfoRead");
		mConnectRemoveButton.setText(getString(R.string.remove_station));
		/** store device address if you read device info, to avoid connect to a different device */
		if (mLinkedDeviceAddress != null) {
			mStoredDeviceAddress = mLinkedDeviceAddress;
			// Try to reconnect with this device when returned to this activity.
			SharedPreferences sharedPreferences = getSharedPreferences("com.dravelor.weatherstation", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sharedPreferences.edit();
			editor.putString(KEY_STORED_DEVICE_ADDRESS, mLinkedDeviceAddress);
			editor.commit();
			// check how many channel we got
			
			ArrayList<Integer> list = (ArrayList<Integer>)map.get("blews.KEY_TEMPERATURE_HUMIDITY");
			int count = 0;
			if (list!=null) {
				count = list.size();
			}
			
			populateDeviceList(mStoredDeviceAddress, count);
		}
		if (mProgressHUD != null && mProgressHUD.isShowing()) {
			mProgressHUD.dismiss();
		}
	}

	protected void onGattDisconnected() {
		if (mProgressHUD != null && mProgressHUD.isShowing()) {
			mProgressHUD.dismiss();
		}
	}
	
	private DragSortListView.DropListener onDrop = new DragSortListView.DropListener() {
		@Override
		public void drop(int from, int to) {
			// For a drop from 0 to 2 of rows A, B, C, A moves to the end; the loop below then
			// renumbers the order keys to B=0, C=1, A=2, overwriting the value set here.
			if (from != to) {
				HashMap<String, Object> item = adapter.getItem(from);
				item.put("blews.KEY_ITEM_ORDER", to);
				adapter.remove(item);
				adapter.insert(item, to);
			}
			for (int i=0; i<adapter.getCount(); i++) {
				adapter.getItem(i).put("blews.KEY_ITEM_ORDER", i);
			}
			// Saved after every drop, even when from equals to, so the stored order always matches
			// list positions.
			Utilities.serializeMap(mStoredDeviceAddress, adapter.getValues(), StationListActivity.this);
		}
	};
	
	private DragSortListView.RemoveListener onRemove = new DragSortListView.RemoveListener() {
		@Override
		public void remove(int which) {
			// Only the adapter changes; nothing is serialized here.
			adapter.remove(adapter.getItem(which));
		}
	};
	
	private void populateDeviceList(String address, int count) {
		Log.e("STSL", "populateDeviceList");
		try {
			// A saved list is shown as is and the button set to remove; a null result builds the
			// default list instead.
			ArrayList<HashMap<String,Object>> list = Utilities.deserializeMapToList(address, this);
			if(list!=null) {
				adapter = new StationListAdapterArray(this, R.layout.rowlayout_station,R.id.label, list);
				listView.setAdapter(adapter);
				mConnectRemoveButton.setText(getString(R.string.remove_station));
			} else {
				// build a default list: main station plus one entry per channel
				ArrayList<HashMap<String, Object>> defaultList = new ArrayList<HashMap<String, Object>>();
				// For count 3 this builds Main, Channel 1 and Channel 2, with key names and order
				// values 0, 1 and 2.
				for(int i=0; i<(count); i++){
					Log.e("STS", ""+i);
					HashMap<String, Object> item = new HashMap<String, Object>();
					if(i==0){
						item.put("blews.KEY_ITEM_KEYNAME", i);
						item.put("blews.KEY_ITEM_DISPLAY_NAME", getString(R.string.main));
					} else{
						item.put("blews.KEY_ITEM_KEYNAME", i);
						item.put("blews.KEY_ITEM_DISPLAY_NAME", getString(R.string.Channel)+" "+i);
					}
					item.put("blews.KEY_ITEM_ORDER", i);
					defaultList.add(item);
				}
				
				adapter = new StationListAdapterArray(this,
						R.layout.rowlayout_station,R.id.label, defaultList);
				
				listView.setAdapter(adapter);
				
				// Saved under mStoredDeviceAddress, which is what both callers pass as address, so
				// the next deserialization finds this list.
				Utilities.serializeMap(mStoredDeviceAddress, defaultList, this);
			}
		} catch (Exception e) {
			
			// Any exception is only printed, leaving the previous adapter in place.
			e.printStackTrace();
		
		}
	}
	
	/**
	 * Subscribes to many service actions, though the receiver below reacts to only four of them.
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
        intentFilter.addAction("blews.EXTRA_DATA_INDOOR_AND_CH1_TO_3_TH_DATA");
        intentFilter.addAction("blews.EXTRA_DATA_INDOOR_AND_CH1_TO_3_EXTRA_TEMPERATURE_DATA");
        intentFilter.addAction("blews.EXTRA_DATA_CH4_TO_7_TH_DATA");
        intentFilter.addAction("blews.EXTRA_DATA_CH4_TO_7_EXTRA_TEMPERATURE_DATA");
        intentFilter.addAction("blews.EXTRA_DATA_CH8_TO_11_TH_DATA");
        intentFilter.addAction("blews.EXTRA_DATA_CH8_TO_11_EXTRA_TEMPERATURE_DATA");
		intentFilter.addAction("blews.EXTRA_DATA_PRESSURE_DATA");
		intentFilter.addAction("blews.EXTRA_DATA_RAINFALL_DATA");
        intentFilter.addAction("blews.EXTRA_DATA_SETTINGS_DATA");
        intentFilter.addAction("blews.EXTRA_DATA_SOIL_DATA");
		intentFilter.addAction("blews.EXTRA_DATA_WIND_DATA");
		intentFilter.addAction("blews.EXTRA_DATA_ERROR_ACCESS_CODE_DESCRIPTOR_READ_FAIL");
		intentFilter.addAction("blews.EXTRA_DATA_ERROR_START_DISCOVER_FAIL");
        return intentFilter;
    }

    /** Parses incoming broadcasts. */
    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            Log.i("StationListActivity action: ", action);
            
            if ("blews.ACTION_GATT_CONNECTED".equals(action)) {
            	// Remembered so onDeviceInfoRead can persist it as the stored address.
            	mLinkedDeviceAddress = intent.getStringExtra("blews.EXTRA_DATA_DEVICE_ADDRESS");
            } else if ("blews.ACTION_GATT_DISCONNECTED".equals(action)) {
            	onGattDisconnected();
            } else if ("blews.ACTION_DEVICE_READY".equals(action)) {
            	// Once the device is ready, the service is asked to enable its live data
            	// indicator.
            	Intent intentInfo = new Intent();
        		intentInfo.setAction(WeatherStationBLEService.ACTION_WEATHER_STATION_BLE_SERVICE);
        		intentInfo.putExtra(WeatherStationBLEService.ACTION_ID, WeatherStationBLEService.ACTION_ENABLE_LIVE_DATA_INDICATOR);
        		sendBroadcast(intentInfo);
			} else if ("blews.EXTRA_DATA_DEVICE_INFO".equals(action)) {
            	// The device-info map is read as a serializable extra; a failed cast or an error
            	// while handling it is caught and printed.
            	try {
					@SuppressWarnings("unchecked")
					HashMap<String, Object> map = (HashMap<String, Object>)intent.getSerializableExtra("blews.EXTRA_DATA_DEVICE_INFO");
	            	onDeviceInfoRead(map);
				} catch (Exception e) {
					e.printStackTrace();
				}
            }
        }
    };
    
    /**
     * Runs for 30 seconds, ticking every second; only onFinish does anything.
     */
    private CountDownTimer mDeviceSearchTimeOut = new CountDownTimer(1000*30, 1000*1) {
		public void onTick(long millisUntilFinished) {

		}
		public void onFinish() {
			Utilities.getLog(mTag, "mDeviceSearchTimeOut");
			// The toast appears only if the dialog is still showing, so a pairing that already
			// dismissed it produces no message.
			if (mProgressHUD != null && mProgressHUD.isShowing()) {
				mProgressHUD.dismiss();
	        	// 设备未连接，请重新尝试。
	        	Toast.makeText(StationListActivity.this, R.string.device_not_found_please_try_again, Toast.LENGTH_SHORT).show();
			}

		}
	};

	// Receives Bluetooth bond and adapter state changes; currently ignored
	private final BroadcastReceiver bleStatusChangeReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
	    }
	};
	
	@Override
	public void onCancel(DialogInterface d) {
		if (mProgressHUD != null && mProgressHUD.isShowing()) {
			mProgressHUD.dismiss();
		}
	}
}
