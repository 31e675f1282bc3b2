/*
 * Shows one sensor channel's hourly history for temperature, humidity or pressure as a graph, with
 * the live reading and one day's max and min, and keeps that history in a local database that it
 * tops up over Bluetooth LE. onResume asks the database when the channel was last synced. If hours
 * are missing, it broadcasts a connect command, and the service's replies arrive through
 * mGattUpdateReceiver: a temperature/humidity request once the device is ready, then a pressure
 * request on channel 0 when the model name contains neither 213 nor 211. didReceiveHistoryData
 * gathers these replies in the three list fields, saveData writes the newest hoursNeedToSyn hours
 * to the database, and updateChart reloads the lists from the database and draws them. The sensor
 * buttons, the history list screen and the day picked there all redraw through the shared fields
 * mSelectType, mFirstIndex, mLastIndex and dayIndex.
 */
package com.dravelor.weatherstation_v.ui.activity;

import android.app.ActionBar;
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
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.format.DateFormat;
import android.text.format.Time;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dravelor.weatherstation_v.R;
import com.dravelor.weatherstation_v.api.WeatherStationBLEService;
import com.dravelor.weatherstation_v.api.WeatherStationData;
import com.dravelor.weatherstation_v.data.History;
import com.dravelor.weatherstation_v.data.HistoryData;
import com.dravelor.weatherstation_v.helper.SharedPreferencesHelper;
import com.dravelor.weatherstation_v.helper.WSDatabaseHelper;
import com.dravelor.weatherstation_v.ui.ProgressHUD;
import com.dravelor.weatherstation_v.utilities.GraphView;
import com.dravelor.weatherstation_v.utilities.UnitConversion;
import com.dravelor.weatherstation_v.utilities.Utilities;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

/**
 * Implements OnCancelListener so the progress HUD can hand its cancel event back to onCancel,
 * which only dismisses the HUD.
 */
public class HistoryActivity extends Activity implements DialogInterface.OnCancelListener {

    private static final String TAG = HistoryActivity.class.getSimpleName();

    /**
     * Extra key under which the current mSelectType is passed to HistoryListActivity.
     */
    public static final String KEY_WEATHERTYPE = "blews.KEY_WEATHERTYPE";

    /**
     * Extra key under which the seven per-day HistoryData rows built by getHistoryDataFromList are
     * passed to HistoryListActivity.
     */
    public static String KEY_HISTORY = "history";

    private ViewGroup mHistoryGraph;
    private TextView mMaxTextView;
    private TextView mMinTextView;
    private TextView mDateTextView;
    private TextView mTimestampTextView;

    private ImageView mTemperatureImageView;
    private ImageView mHumidityImageView;
    private ImageView mPressureImageView;
    private ImageView mRainfallImageView;
    private ImageView mUvImageView;
    private ImageView mWindspeedImageView;


    private Context mContext;
    /**
     * When true, every pressure value gets mSeaLevelPressure * 0.112 added before unit conversion,
     * both in the live text and in the max/min texts.
     */
    private boolean mShowPressure = false;
    private String mTemperatureUnit;
    private String mPressureUnit;
    private float mSeaLevelPressure;
    /**
     * After switchSensor runs it holds one of the string literals "blews.KEY_TEMPERATURE",
     * "blews.KEY_HUMIDITY" or "blews.KEY_PRESSURE". The literal identity matters for the == tests
     * in onOptionsItemSelected.
     */
    private String mSelectType = "";

    private String mStoredDeviceAddress;
    /**
     * Per-hour values in received order, filled either from a service reply or rebuilt from
     * database rows in updateChart. They stay null until data arrives, and that null state gates
     * graph redraws in switchSensor and the history menu.
     */
    private ArrayList<Object> mTemperatureHistoryList;
    private ArrayList<Object> mHumidityHistoryList;
    private ArrayList<Object> mPressureHistoryList;
    /**
     * Database rows for this device and channel; GraphView draws from this list, not from the
     * three value lists.
     */
    private ArrayList<History> mHistoryList;
    private WSDatabaseHelper dbHelper;

    /**
     * Day shown in the max/min texts: 0 is today, n is n days back, and -1 (sent by the history
     * list) means the whole week.
     */
    private int dayIndex = 0;

    private float mPressureLive;
    private String mTemperatureLive;

    private String mHumidityLive;
    private boolean mFirstLaunch = true;

    private ProgressHUD mProgressHUD;

    /**
     * Set in onResume from the last sync time. It is sent as the data count in getHistory and
     * bounds the rows saveData writes, where it can be lowered to the reply's size.
     */
    private int hoursNeedToSyn = 0;
    /**
     * Fires once after 30 seconds with one-second ticks that do nothing. On finish it takes down
     * the progress HUD if no reply has done so already.
     */
    private CountDownTimer mDeviceSearchTimeOut = new CountDownTimer(30000, 1000) {

        public void onTick(long millisUntilFinished) {
        }

        public void onFinish() {
            Utilities.getLog(TAG, "mDeviceSearchTimeOut");
            dismissProgressHUD();
            cancelDeviceSearchTimer();
        }
    };

    /**
     * Start and end hour indexes handed to GraphView; updateGraphData moves them to the chosen day
     * or to the full range.
     */
    private int mFirstIndex;
    private int mLastIndex;
    private int mSelectedChannel;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history);

        final IntentFilter bondChangeFilter = new IntentFilter();
        bondChangeFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        bondChangeFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);

        // The receiver is registered only when the device supports Bluetooth LE; onDestroy checks
        // the same feature so registration and unregistration stay paired.
        if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {

            registerReceiver(bleStatusChangeReceiver, bondChangeFilter);
        }

        mContext = this;

        ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        SharedPreferences mSharedPreferences = mContext.getSharedPreferences("com.dravelor.weatherstation", Context.MODE_PRIVATE);

        String[] temperatureUnitChoices = mContext.getResources().getStringArray(R.array.temperature_units);
        // With no stored preference, the first entry of the resource array is used as the unit;
        // pressure below follows the same rule.
        mTemperatureUnit = mSharedPreferences.getString(mContext.getString(R.string.pref_temperature_units), temperatureUnitChoices[0]);

        String[] pressureUnitChoices = mContext.getResources().getStringArray(R.array.pressure_units);
        mPressureUnit = mSharedPreferences.getString(mContext.getString(R.string.pref_pressure_units), pressureUnitChoices[0]);
        Utilities.setShowDisconnected(mSharedPreferences.getBoolean(getString(R.string.key_show_sensor), false));
        mShowPressure = mSharedPreferences.getBoolean(getString(R.string.key_show_pressure), false);
        // Read from the altitudemeter key; the default 0 makes the pressure offset add nothing.
        mSeaLevelPressure = mSharedPreferences.getFloat(getString(R.string.key_altitudemeter), 0.f);

        Intent intent = getIntent();
        mStoredDeviceAddress = intent.getStringExtra("blews.KEY_DEVICE_ADDRESS");
        mSelectType = intent.getStringExtra("selectType");
        mSelectedChannel = intent.getIntExtra("blews.KEY_SELECTED_CHANNEL", 0);

        float pressure = 0f;
        // The live pressure arrives as a string; a non-numeric value makes Float.parseFloat throw
        // NumberFormatException out of onCreate.
        if (intent.getStringExtra("blews.KEY_PRESSURE_LIVE") != null) {
            pressure = Float.parseFloat(intent.getStringExtra("blews.KEY_PRESSURE_LIVE"));
        }

        String temperatureLive = "";
        if (intent.getStringExtra("blews.KEY_TEMPERATURE_LIVE") != null) {
            temperatureLive = intent.getStringExtra("blews.KEY_TEMPERATURE_LIVE");
        }

        String humidity = "";
        if (intent.getStringExtra("blews.KEY_HUMIDITY_LIVE") != null) {
            humidity = intent.getStringExtra("blews.KEY_HUMIDITY_LIVE");
        }


        mPressureLive = pressure;
        mTemperatureLive = temperatureLive;
        mHumidityLive = humidity;

        // For day 0, updateGraphData sets the first index to BLEWS_NUMBER_OF_HISTORY - 24, so 144
        // is the same window only when that constant is 168.
        mFirstIndex = 144;
        mLastIndex = WeatherStationBLEService.BLEWS_NUMBER_OF_HISTORY;

        // Must run after the preferences and intent extras above are read, because switchSensor
        // reads the units, mSelectType, mSelectedChannel and the live values.
        initUiComponent();

        // Uses the same model-name test as didReceiveHistoryData, which also skips the pressure
        // fetch for names containing 213 or 211.
        if (Utilities.isInvalidValue(mPressureLive, 2) || WeatherStationBLEService.mModelName.contains("213") || WeatherStationBLEService.mModelName.contains("211")) {
            mPressureImageView.setEnabled(false);
        }

        if (mTemperatureLive == null || Utilities.isInvalidValue(Float.parseFloat(mTemperatureLive), 2)) {
            mTemperatureImageView.setEnabled(false);
        }

        if (mHumidityLive == null || Utilities.isInvalidValue(Float.parseFloat(mHumidityLive), 2)) {
            mHumidityImageView.setEnabled(false);
        }

        // Checks deviceName, not mModelName, for 211.
        if (WeatherStationBLEService.deviceName.contains("211")) {
            mHumidityImageView.setEnabled(false);
        }


        String mSensorName = intent.getStringExtra("blews.KEY_DEVICENAME");
        if (mSensorName != null) {
            // A name containing "Main" or its Chinese form shows the main-unit label; any other
            // name shows the channel label plus the name's second space-separated word.
            if (mSensorName.contains("Main") || mSensorName.contains("主机")) {
                TextView channelNumberTextView = (TextView) findViewById(R.id.deviceNameTextView);
                channelNumberTextView.setText(getString(R.string.main));
            } else {
                // For example "Sensor 2" splits into ["Sensor", "2"] and shows the Channel string
                // followed by "2". A single-word name leaves the label unchanged.
                String[] s = mSensorName.split(" ");
                if (s.length > 1) {
                    String number = s[1];
                    TextView channelNumberTextView = (TextView) findViewById(R.id.deviceNameTextView);
                    channelNumberTextView.setText(getString(R.string.Channel) + number);
                }
            }
        }
        // The database helper is set up here, before onResume first uses dbHelper.
        WSDatabaseHelper.initialize(mContext);
        dbHelper = WSDatabaseHelper.getInstance();

    }

    @Override
    protected void onResume() {
        super.onResume();

        // On API 33 and later the receiver is registered as not exported, so broadcasts from other
        // apps are not delivered to it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter(), Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
        }

        // The last sync time is kept per device address and channel; null means nothing has been
        // stored yet.
        Time lastSynTime = dbHelper.getLastSynTime(mStoredDeviceAddress,mSelectedChannel);

        if (lastSynTime == null) {
            // With no stored sync, the full history length is requested.
            hoursNeedToSyn = WeatherStationBLEService.BLEWS_NUMBER_OF_HISTORY;
        } else {
            hoursNeedToSyn = Utilities.getNumberOfHourfromTime(lastSynTime);
        }

        Log.d(TAG, "Hours which needs to sync : " + hoursNeedToSyn);

        // With nothing missing, the chart is drawn from the database without any Bluetooth
        // traffic.
        if (hoursNeedToSyn == 0) {
            updateChart();
        } else if (mFirstLaunch) {
            Log.d(TAG, "FIRST LAUNCH");
            // startShowingProgress cancels and restarts the timer itself, so this earlier start is
            // reset a moment later.
            startDeviceSearchTimer();
            startShowingProgress();
            mFirstLaunch = false;
            connect();
        }

    }

    @Override
    protected void onPause() {
        super.onPause();

        // Pairs with the registration in onResume; unregistering a receiver that is not registered
        // throws IllegalArgumentException.
        unregisterReceiver(mGattUpdateReceiver);
    }

    @Override
    protected void onDestroy() {
        // registered in onCreate on devices with Bluetooth LE
        if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            unregisterReceiver(bleStatusChangeReceiver);
        }
        super.onDestroy();
    }

    private void initUiComponent() {
        mHistoryGraph = (ViewGroup) findViewById(R.id.histroryGraph);
        mMaxTextView = (TextView) findViewById(R.id.maxTextView);
        mMinTextView = (TextView) findViewById(R.id.minTextView);
        mDateTextView = (TextView) findViewById(R.id.dateTextView);
        mTimestampTextView = (TextView) findViewById(R.id.timestampTextView);
        mTemperatureImageView = (ImageView) findViewById(R.id.temperatureImageView);
        mHumidityImageView = (ImageView) findViewById(R.id.humidityImageView);
        mPressureImageView = (ImageView) findViewById(R.id.pressureImageView);
        mRainfallImageView = (ImageView) findViewById(R.id.rainfallImageView);
        mUvImageView = (ImageView) findViewById(R.id.uvImageView);
        mWindspeedImageView = (ImageView) findViewById(R.id.windspeedImageView);

        // Only channel 0 offers pressure, matching the pressure fetch in didReceiveHistoryData,
        // which is limited to channel 0.
        if (mSelectedChannel != 0) {
            mPressureImageView.setEnabled(false);
        }
        // Only the first three buttons get listeners, mapping to indexes 0 to 2; rainfall, UV and
        // wind speed have none.
        mTemperatureImageView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                switchSensor(0);
            }
        });
        mHumidityImageView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                switchSensor(1);
            }
        });
        mPressureImageView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                switchSensor(2);
            }
        });

        // If the extra matches none of the three keys, no button is selected at start and
        // mSelectType keeps the intent's value.
        if (mSelectType.equals("blews.KEY_TEMPERATURE")) {
            switchSensor(0);
        } else if (mSelectType.equals("blews.KEY_HUMIDITY")) {
            switchSensor(1);
        } else if (mSelectType.equals("blews.KEY_PRESSURE")) {
            switchSensor(2);
        }
        // The date label starts as today; onActivityResult replaces it when another day or the
        // week is picked.
        mDateTextView.setText(DateFormat.format(getResources().getString(R.string.date_format), Calendar.getInstance().getTime()));
        displayLastSyncTimestamp();
    }

    /**
     * The three arrays run in parallel: 0 temperature, 1 humidity, 2 pressure, 3 rainfall, 4 UV, 5
     * wind speed. Indexes 3 to 5 fall to the default case, which leaves the unit empty and
     * mSelectType unchanged.
     */
    private void switchSensor(int index) {
        ImageView[] imageViews = new ImageView[]{mTemperatureImageView
                , mHumidityImageView
                , mPressureImageView
                , mRainfallImageView
                , mUvImageView
                , mWindspeedImageView};
        int[] drawableIconIds = new int[]{R.drawable.temp_icon_blue
                , R.drawable.humidity_icon_blue
                , R.drawable.pressure_icon_blue
                , R.drawable.temp_icon_blue
                , R.drawable.temp_icon_blue
                , R.drawable.temp_icon_blue};
        int[] sensortypeStringIds = new int[]{R.string.TEMPERATURE
                , R.string.HUMIDITY
                , R.string.PRESSURE
                , R.string.RAINFALL
                , R.string.UV
                , R.string.WIND_SPEED
        };
        // Clears every button before selecting one, so exactly one button shows as selected.
        for (ImageView iv : imageViews) {
            iv.setSelected(false);
        }
        imageViews[index].setSelected(true);
        ImageView sensorTypeIconImageView = (ImageView) findViewById(R.id.sensorIconImageView);
        sensorTypeIconImageView.setImageResource(drawableIconIds[index]);
        TextView sensorTypeTextView = (TextView) findViewById(R.id.sensorTypeTextView);
        sensorTypeTextView.setText(getString(sensortypeStringIds[index]));
        // A fresh GraphView is made on each call and draws into mHistoryGraph.
        GraphView graphView = new GraphView();
        String unit = "";

        TextView mLiveTextView = (TextView) findViewById(R.id.liveTextView);
        switch (index) {
            case 0:
                mSelectType = "blews.KEY_TEMPERATURE";
                unit = mTemperatureUnit;
                // The live temperature also shows N/A when the parsed value is 253 or above.
                if (mTemperatureLive == null || Utilities.isInvalidValue(Float.parseFloat(mTemperatureLive), 2) || Float.parseFloat(mTemperatureLive) >= 253f) {
                    mLiveTextView.setText(getString(R.string.na));
                } else {
                    mLiveTextView.setText(UnitConversion.getDisplayedTemperatureString(mContext, Double.parseDouble(mTemperatureLive), mTemperatureUnit));
                }
                // The graph is drawn from mHistoryList; the temperature list only signals that
                // data has arrived, since updateChart fills all three lists together.
                if (mTemperatureHistoryList != null) {
                    graphView.setHistoryData(mHistoryGraph, mHistoryList, mContext, mFirstIndex, mLastIndex, mSelectType);
                }
                break;

            case 1:
                mSelectType = "blews.KEY_HUMIDITY";
                unit = "%";
                // A valid humidity is shown as the received string, with no number formatting.
                if (mHumidityLive == null || Utilities.isInvalidValue(Float.parseFloat(mHumidityLive), 1)) {
                    mLiveTextView.setText(getString(R.string.na));
                } else {
                    mLiveTextView.setText(mHumidityLive);
                }

                if (mHumidityHistoryList != null) {
                    graphView.setHistoryData(mHistoryGraph, mHistoryList, mContext, mFirstIndex, mLastIndex, mSelectType);
                }
                break;

            case 2: {
                // DecimalFormat "0" rounds to a whole number with half-even rounding, so 1011.5
                // shows "1012" and 1012.5 also shows "1012".
                NumberFormat mFormatter_2 = new DecimalFormat("0");
                mSelectType = "blews.KEY_PRESSURE";
                unit = mPressureUnit;
                if (mShowPressure) {
                    // For example, a live value of 1000 with mSeaLevelPressure 100 becomes 1000 +
                    // 11.2 = 1011.2 before conversion. This path has no 750..1050 range check.
                    mLiveTextView.setText(String.valueOf(mFormatter_2.format(UnitConversion.getConvertedPressure(mContext, mPressureLive+mSeaLevelPressure*0.112, mPressureUnit))));
                } else {
                    String pressureString = String.valueOf(mFormatter_2.format(UnitConversion.getConvertedPressure(mContext, mPressureLive, mPressureUnit)));
                    // A converted reading of "--" is left as is. A reading outside 750..1050 hPa
                    // is replaced with "--".
                    if (!pressureString.equals("--")) {
                        // The range test uses the raw live value, not the converted string, so it
                        // is the same whatever unit is chosen.
                        if (mPressureLive >= 750 && mPressureLive <= 1050) {
                            mLiveTextView.setText(pressureString);
                        } else {
                            mLiveTextView.setText("--");
                        }
                    }
                }

                if (mPressureHistoryList != null) {
                    graphView.setHistoryData(mHistoryGraph, mHistoryList, mContext, mFirstIndex, mLastIndex, mSelectType);
                }
            }
            break;
            default:
                break;
        }
        // The same unit string labels the live, max and min texts; it stays empty for indexes
        // without a case.
        TextView liveUnitTextView = (TextView) findViewById(R.id.liveUnitTextView);
        liveUnitTextView.setText(unit);
        TextView maxUnitTextView = (TextView) findViewById(R.id.maxUnitTextView);
        maxUnitTextView.setText(unit);
        TextView minUnitTextView = (TextView) findViewById(R.id.minUnitTextView);
        minUnitTextView.setText(unit);
        // Refreshes the max/min for the day already chosen, so switching sensor keeps the picked
        // day.
        setMaxMinTextView(dayIndex);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.history_menu, menu);
        return true;
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // HistoryListActivity.REQUEST is the request code used when opening HistoryListActivity.
        // ACTION_DISPLAY selects a day and ACTION_REFRESH asks for a re-sync.
        if (resultCode == Activity.RESULT_OK && requestCode == HistoryListActivity.REQUEST) {
            // A missing action extra reads as 0.
            int action = data.getIntExtra(HistoryListActivity.KEY_ACTION, 0);
            if (action == HistoryListActivity.ACTION_DISPLAY) {
                int index = data.getIntExtra(HistoryListActivity.KEY_RESULT, 0);
                Utilities.getLog(TAG, "Need implement history update here index: " + index);
                // Stored so the next switchSensor or updateChart shows this day's max and min.
                dayIndex = index;
                Calendar cal = Calendar.getInstance();
                Log.d("test", "index: " + index);
                // -1 means the whole week: end is today, and start is six days back, which gives
                // seven calendar days in the label.
                if (index == -1) {
                    cal.add(Calendar.DAY_OF_YEAR, 0);
                    Date end = cal.getTime();

                    cal.add(Calendar.DAY_OF_YEAR, -6);
                    Date start = cal.getTime();

                    String dateString = DateFormat.format(getResources().getString(R.string.date_format_2), start)
                            + " - " + DateFormat.format(getResources().getString(R.string.date_format_2), end);
                    mDateTextView.setText(dateString);
                } else {

                    // For example, index 2 shows the date two days before today.
                    cal.add(Calendar.DAY_OF_YEAR, -index);
                    mDateTextView.setText(DateFormat.format(getResources().getString(R.string.date_format), cal.getTime()));
                }
                updateGraphData(index);

            } else if (action == HistoryListActivity.ACTION_REFRESH) {
                Log.d(TAG, "Refreshing...");
                // A refresh reuses the hoursNeedToSyn computed in the last onResume.
                startDeviceSearchTimer();
                startShowingProgress();
                connect();
            }
        }
    }

    /**
     * Moves the shared graph window. For index -1 it spans the whole history; for day n it is the
     * 24 hours that end n days before the newest hour.
     */
    private void updateGraphData(int index) {
        GraphView graphView = new GraphView();
        if (index == -1) {
            mFirstIndex = 0;
            mLastIndex = WeatherStationBLEService.BLEWS_NUMBER_OF_HISTORY;
        } else {
            // For example, if BLEWS_NUMBER_OF_HISTORY is 168, index 2 gives 168 - 72 = 96 as the
            // first index and 120 as the last.
            mFirstIndex = WeatherStationBLEService.BLEWS_NUMBER_OF_HISTORY - 24 * (1 + index);
            mLastIndex = mFirstIndex + 24;
        }
        graphView.setHistoryData(mHistoryGraph, mHistoryList, mContext, mFirstIndex, mLastIndex, mSelectType);
    }

    @Override
    public void onBackPressed() {
        Utilities.finish(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Handle item selection
        switch (menuItem.getItemId()) {
            case R.id.history_menu_item:
                // The history list opens only once some data has arrived; otherwise the item does
                // nothing.
                if (mTemperatureHistoryList != null || mHumidityHistoryList != null || mPressureHistoryList != null) {

                    Intent intent = new Intent(this, HistoryListActivity.class);
                    intent.putExtra(KEY_WEATHERTYPE, mSelectType);
                    // The == tests compare identity, so they match only because switchSensor
                    // assigns these same literals. If no branch matches, the list screen gets no
                    // history extra.
                    if (mSelectType == "blews.KEY_HUMIDITY" && mHumidityHistoryList != null) {
                        intent.putParcelableArrayListExtra(KEY_HISTORY, getHistoryDataFromList(mHumidityHistoryList, "blews.KEY_HUMIDITY"));
                    } else if (mSelectType == "blews.KEY_TEMPERATURE" && mTemperatureHistoryList != null) {
                        intent.putParcelableArrayListExtra(KEY_HISTORY, getHistoryDataFromList(mTemperatureHistoryList, "blews.KEY_TEMPERATURE"));
                    } else if (mSelectType == "blews.KEY_PRESSURE" && mPressureHistoryList != null) {
                        intent.putParcelableArrayListExtra(KEY_HISTORY, getHistoryDataFromList(mPressureHistoryList, "blews.KEY_PRESSURE"));
                    }
                    // The result comes back to onActivityResult with this request code.
                    startActivityForResult(intent, HistoryListActivity.REQUEST);
                    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                }
                break;
            default:
                // Every other item, including the action bar's up button, leaves through
                // Utilities.finish.
                Utilities.finish(this);
                break;
        }

        return true;
    }

    /**
     * Builds seven rows, one per day, with index i being i days back. Conversion is chosen from
     * mSelectType, not the weatherType argument, and pressure gets no sea-level offset here,
     * unlike setMaxMinTextView.
     */
    private ArrayList<HistoryData> getHistoryDataFromList(ArrayList<?> list, String weatherType) {
        ArrayList<HistoryData> dataList = new ArrayList<HistoryData>();

        for (int i = 0; i < 7; i++) {
            float max = Utilities.getMaxFromSevenDaysList(list, i, weatherType);
            float min = Utilities.getMinFromSevenDaysList(list, i, weatherType);
            if (mSelectType.equals("blews.KEY_TEMPERATURE")) {
                max = (float) UnitConversion.getConvertedTemperature(mContext, max, mTemperatureUnit);
                min = (float) UnitConversion.getConvertedTemperature(mContext, min, mTemperatureUnit);
            } else if (mSelectType.equals("blews.KEY_PRESSURE")) {
                max = (float) UnitConversion.getConvertedPressure(mContext, max, mPressureUnit);
                min = (float) UnitConversion.getConvertedPressure(mContext, min, mPressureUnit);
            }
            // Each row's Calendar is the current moment moved back i days, so it keeps the present
            // time of day.
            Calendar cal = Calendar.getInstance();
            cal.add(Calendar.DAY_OF_YEAR, -i);

            HistoryData data = new HistoryData(cal, max, min);
            dataList.add(data);

        }
        return dataList;
    }


    /**
     * Dismisses any HUD and restarts the timer before showing a new HUD, so each call gets a full
     * 30 seconds.
     */
    protected void startShowingProgress() {
        dismissProgressHUD();
        cancelDeviceSearchTimer();
        startDeviceSearchTimer();

        showProgressHUD();
    }

    private void showProgressHUD() {
        // Passing this as the cancel listener routes a cancelled HUD to onCancel.
        mProgressHUD = ProgressHUD.show(this, getString(R.string.loading) + getString(R.string.dotdotdot), true, false, this);
    }

    private void dismissProgressHUD() {
        // The HUD is null until first shown, so dismissing before any show does nothing.
        if (mProgressHUD != null && mProgressHUD.isShowing()) {
            mProgressHUD.dismiss();
        }
    }

    private void cancelDeviceSearchTimer() {
        if (mDeviceSearchTimeOut != null) {
            mDeviceSearchTimeOut.cancel();
        }
    }

    private void startDeviceSearchTimer() {
        if (mDeviceSearchTimeOut != null) {
            mDeviceSearchTimeOut.start();
        }
    }

    /**
     * Shows the chosen day's max and min for the selected type. When the matching list is null or
     * the type differs, both stay 0 before the validity checks.
     */
    private void setMaxMinTextView(int dayIndex) {
        NumberFormat mFormatter_2 = new DecimalFormat("0");
        float max = 0;
        float min = 0;

        if (mTemperatureHistoryList != null && mSelectType.equals("blews.KEY_TEMPERATURE")) {
            max = Utilities.getMaxFromSevenDaysList(mTemperatureHistoryList, dayIndex, mSelectType);
            min = Utilities.getMinFromSevenDaysList(mTemperatureHistoryList, dayIndex, mSelectType);
            // Only temperature and pressure are converted; humidity keeps its raw values.
            max = (float) UnitConversion.getConvertedTemperature(mContext, max, mTemperatureUnit);
            min = (float) UnitConversion.getConvertedTemperature(mContext, min, mTemperatureUnit);
        } else if (mHumidityHistoryList != null && mSelectType.equals("blews.KEY_HUMIDITY")) {
            max = Utilities.getMaxFromSevenDaysList(mHumidityHistoryList, dayIndex, mSelectType);
            min = Utilities.getMinFromSevenDaysList(mHumidityHistoryList, dayIndex, mSelectType);
        } else if (mPressureHistoryList != null && mSelectType.equals("blews.KEY_PRESSURE")) {
            max = Utilities.getMaxFromSevenDaysList(mPressureHistoryList, dayIndex, mSelectType);
            min = Utilities.getMinFromSevenDaysList(mPressureHistoryList, dayIndex, mSelectType);
            if (mShowPressure) {
                max = (float) UnitConversion.getConvertedPressure(mContext, (max+mSeaLevelPressure*0.112), mPressureUnit);
                min = (float) UnitConversion.getConvertedPressure(mContext, (min+mSeaLevelPressure*0.112), mPressureUnit);
            } else {
                max = (float) UnitConversion.getConvertedPressure(mContext, max, mPressureUnit);
                min = (float) UnitConversion.getConvertedPressure(mContext, min, mPressureUnit);
            }
        }

        // Pressure and the other types use different isInvalidValue variants. An invalid value is
        // replaced with the -1000 marker.
        if (mSelectType.equals("blews.KEY_PRESSURE") ? Utilities.isInvalidValue(max, 1) : Utilities.isInvalidValue(max, 2)) {
            max = -1000;
        }

        if (mSelectType.equals("blews.KEY_PRESSURE") ? Utilities.isInvalidValue(min, 1) : Utilities.isInvalidValue(min, 2)) {
            min = -1000;
        }


        // Pressure shows "0" when outside 750..1050 hPa, taken in the chosen unit. Other types
        // show one decimal place.
        if (mSelectType.equals("blews.KEY_PRESSURE")) {
            // The 750 and 1050 hPa bounds are converted to the chosen unit so they compare with
            // the converted values. In hPa, a max of 1011.2 shows "1011" and 1060 shows "0".
            float low = (float) UnitConversion.getConvertedPressure(mContext, 750, mPressureUnit);
            float high = (float) UnitConversion.getConvertedPressure(mContext, 1050, mPressureUnit);
            if (max >= low && max <= high) {
                mMaxTextView.setText(mFormatter_2.format(max));
            } else {
                mMaxTextView.setText("0");
            }
            if (min >= low && min <= high) {
                mMinTextView.setText(mFormatter_2.format(min));
            } else {
                mMinTextView.setText("0");
            }
        } else {
            // String.format uses the default locale, so the decimal separator can be a comma.
            mMaxTextView.setText(String.format("%.1f", max));
            mMinTextView.setText(String.format("%.1f", min));
        }
        // The -1000 marker set above for an invalid max shows "--" for both.
        if (max <= -1000) {
            mMaxTextView.setText("--");
            mMinTextView.setText("--");
        }
    }

    /**
     * Registers many service actions, but mGattUpdateReceiver acts only on discover failure, GATT
     * disconnect, device ready and the two history data actions; the rest arrive and are ignored.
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
        intentFilter.addAction("blews.EXTRA_DATA_LOGGER_DATA");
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

    public void onBLEServiceDisconnected() {
        Utilities.getLog(TAG, "onBLEServiceDisconnected");
    }

    /**
     * Only logs, so the HUD stays up until the timer or a cancel dismisses it.
     */
    public void onStartDiscoverFailed() {
        Utilities.getLog(TAG, "onStartDiscoverFailed");
    }

    /**
     * Dismisses the HUD but leaves the timer running; its later onFinish finds no HUD showing and
     * does nothing visible.
     */
    protected void onGattDisconnected() {
        Log.i(TAG, "onGattDisconnected");
        dismissProgressHUD();
    }

    /**
     * Commands reach WeatherStationBLEService as app broadcasts carrying an action id; the address
     * is the one passed in the intent.
     */
    private void connect() {
        Intent sendCommandIntent = new Intent();
        sendCommandIntent.setAction(WeatherStationBLEService.ACTION_WEATHER_STATION_BLE_SERVICE);
        sendCommandIntent.putExtra(WeatherStationBLEService.ACTION_ID, WeatherStationBLEService.ACTION_CONNECT);
        sendCommandIntent.putExtra(WeatherStationBLEService.VALUE_DEVICE_ADDRESS, mStoredDeviceAddress);
        this.sendBroadcast(sendCommandIntent);
    }

    private void disconnect() {
        Intent sendCommandIntent = new Intent();
        sendCommandIntent.setAction(WeatherStationBLEService.ACTION_WEATHER_STATION_BLE_SERVICE);
        sendCommandIntent.putExtra(WeatherStationBLEService.ACTION_ID, WeatherStationBLEService.ACTION_DISCONNECT);
        this.sendBroadcast(sendCommandIntent);
    }

    /**
     * The channel is sent under VALUE_DAY_INDEX and the hour count under VALUE_DATA_NUMBER, so the
     * request asks for the hoursNeedToSyn set in onResume.
     */
    private void getHistory(WeatherStationData.ENUM_SENSOR sensorType, int channel) {
        Intent sendCommandIntent = new Intent();
        sendCommandIntent.setAction(WeatherStationBLEService.ACTION_WEATHER_STATION_BLE_SERVICE);
        sendCommandIntent.putExtra(WeatherStationBLEService.ACTION_ID, WeatherStationBLEService.ACTION_GET_HISTORY_FOR_SENSOR);
        sendCommandIntent.putExtra(WeatherStationBLEService.VALUE_SENSOR_TYPE, sensorType.toString());
        sendCommandIntent.putExtra(WeatherStationBLEService.VALUE_DAY_INDEX, channel);
        sendCommandIntent.putExtra(WeatherStationBLEService.VALUE_DATA_NUMBER, hoursNeedToSyn);
        this.sendBroadcast(sendCommandIntent);

    }

    /**
     * A sync arrives as one or two replies: first temperature and humidity, then pressure when it
     * applies. The lists carry over between calls, so the pressure reply is saved together with
     * the earlier temperature and humidity lists.
     */
    protected void didReceiveHistoryData(HashMap<String, Object> history) {
        Log.d("HistoryActivity", "didReceivedHistoryData");
        boolean done = false;
        // The sync timestamp is written on every reply, including the first of two.
        SharedPreferencesHelper.getInstance().setLastSyncTimestampOfChannel(mSelectedChannel,new Date());
        if (history != null) {
            if (history.get("blews.KEY_PRESSURE") != null) {

                mPressureHistoryList = (ArrayList<Object>) history.get("blews.KEY_PRESSURE");
                done = true;
            } else {
                // Unchecked casts; a value of another type fails later where its elements are
                // used.
                mTemperatureHistoryList = (ArrayList<Object>) history.get("blews.KEY_TEMPERATURE");
                mHumidityHistoryList = (ArrayList<Object>) history.get("blews.KEY_HUMIDITY");
                // a new fetch: the pressure of an earlier one is not this one's
                mPressureHistoryList = null;
            }

            // Channel 0 on models whose name contains neither 213 nor 211 needs a pressure reply
            // before saving, so a follow-up request is sent and this call stops.
            if (mSelectedChannel == 0 && mPressureHistoryList == null && !WeatherStationBLEService.mModelName.contains("213") && !WeatherStationBLEService.mModelName.contains("211")) {
                done = false;
                getHistory(WeatherStationData.ENUM_SENSOR.BLEWSPressureSensor, mSelectedChannel);
            } else {
                done = true;
            }

            Log.e("onCommandRead", "7 days graph data: " + history.toString());

            if(done){
                // Saves before updateChart so the chart reads the new rows back from the database.
                saveData();

                dismissProgressHUD();
                displayLastSyncTimestamp();

                updateChart();
            }
        }
    }

    private void updateChart(){
        // Replaces the service lists with values rebuilt from stored rows, so index i in each list
        // matches row i of mHistoryList.
        mHistoryList = dbHelper.getHistory(mStoredDeviceAddress,mSelectedChannel);

        mTemperatureHistoryList = new ArrayList<Object>();
        mHumidityHistoryList = new ArrayList<Object>();
        mPressureHistoryList = new ArrayList<Object>();


        for (History h : mHistoryList){
            mTemperatureHistoryList.add(h.getTemperature());
            mPressureHistoryList.add(h.getPressure());
            mHumidityHistoryList.add(h.getHumidity());
        }

        GraphView graphView = new GraphView();
        graphView.setHistoryData(mHistoryGraph, mHistoryList, mContext, mFirstIndex, mLastIndex, mSelectType);

        setMaxMinTextView(dayIndex);
    }

    public void saveData() {
        // With nothing missing there is nothing to save.
        if (hoursNeedToSyn == 0) return;
        // The reply size comes from the temperature list; the pressure and humidity lists are
        // indexed with the same positions.
        int dataSize = mTemperatureHistoryList.size();
        Time time = Utilities.getCurrentTimeToHour();

        ArrayList<History> list = new ArrayList<>();

        // Caps the hours to save at the number of values received.
        if(hoursNeedToSyn>dataSize){
            hoursNeedToSyn = dataSize;
        }

        // Takes the last hoursNeedToSyn values. For example, with 3 hours and 168 values it reads
        // indexes 165, 166 and 167, stamped two hours ago, one hour ago and the current hour.
        for(int i = 0 ; i<hoursNeedToSyn ; i++){
            // The casts need Float for temperature and pressure and Integer for humidity. A null
            // pressure list, as after a reply without pressure, saves 0.
            float temp  = mTemperatureHistoryList==null?0: (Float)mTemperatureHistoryList.get(dataSize-hoursNeedToSyn+i);
            float press = mPressureHistoryList==null?0:(Float)mPressureHistoryList.get(dataSize-hoursNeedToSyn+i);
            int humid  = mHumidityHistoryList==null?0:(Integer)mHumidityHistoryList.get(dataSize-hoursNeedToSyn+i);
            list.add(new History(mStoredDeviceAddress,mSelectedChannel,Utilities.getOffsetTime(time,Calendar.HOUR,-hoursNeedToSyn+1+i),temp,humid,press));

        }

        // Keeps at most a 168-hour (7-day) window: rows older than 168 hours before the current
        // hour are dropped first. The Calendar.HOUR passed to getOffsetTime must match the one used
        // for the new rows, or the window and the new timestamps will drift apart.
        dbHelper.deleteHistoryBeforeTime(
                Utilities.getOffsetTime(time, Calendar.HOUR, -WeatherStationBLEService.BLEWS_NUMBER_OF_HISTORY),
                mStoredDeviceAddress,
                mSelectedChannel);

        // The first row built carries the oldest time in the batch.
        History oldest = list.get(0);

        // Removes stored rows for this device and channel that come after the batch's oldest time,
        // so the inserted hours replace them instead of sitting beside them.
        dbHelper.deleteHistoryAfterTime(oldest.getTime(),oldest.getDeviceAddress(),mSelectedChannel);

        dbHelper.insertHistory(list);

    }


    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            Log.i("STH action: ", action);

            if ("blews.EXTRA_DATA_ERROR_START_DISCOVER_FAIL".equals(action)) {
                onStartDiscoverFailed();
            } else if ("blews.ACTION_GATT_DISCONNECTED".equals(action)) {
                onGattDisconnected();
            } else if ("blews.ACTION_DEVICE_READY".equals(action)) {
                // A ready device triggers the temperature/humidity request; the pressure request
                // follows from didReceiveHistoryData.
                getHistory(WeatherStationData.ENUM_SENSOR.BLEWSTemperatureHumiditySensor, mSelectedChannel);
            } else if ("blews.EXTRA_DATA_COMMAND".equals(action) || "blews.EXTRA_DATA_LOGGER_DATA".equals(action)) {
                try {
                    // Any exception here, such as a failed cast, is only printed; the HUD then
                    // stays until the timer fires.
                    HashMap<String, Object> history = (HashMap<String, Object>) intent.getSerializableExtra("blews.EXTRA_DATA");
                    didReceiveHistoryData(history);
                    return;
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

        }
    };


    // Receive bond state and adapter state changes
    private final BroadcastReceiver bleStatusChangeReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

        }
    };

    @Override
    public void onCancel(DialogInterface dialogInterface) {
        dismissProgressHUD();
    }

    private void displayLastSyncTimestamp() {
        // The timestamp pattern comes from resources and is applied in the default locale. With no
        // stored timestamp for the channel, the N/A string is shown.
        SimpleDateFormat formatter = new SimpleDateFormat(mContext.getString(R.string.date_timestamp_format));
        Date timestamp = SharedPreferencesHelper.getInstance().getLastSyncTimestampOfChannel(mSelectedChannel);
        if (timestamp != null)
            mTimestampTextView.setText(getString(R.string.last_sync) + " : " + formatter.format(timestamp));
        else
            mTimestampTextView.setText(getString(R.string.last_sync) + " : " + getString(R.string.na));
    }
}
