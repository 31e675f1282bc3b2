/*
 * Main settings screen: opens a sub-screen for the station, altitude and each measurement unit,
 * and keeps three on/off preferences. Each toggle row holds its own preference key in a hidden
 * key_tv, so the same code loads and stores any toggle. Unit labels are reloaded from preferences
 * in onResume, so changes made in a sub-screen show up when the user comes back. The station label
 * starts from the "mainName" extra and is updated from a sub-screen's result.
 */
package com.dravelor.weatherstation_v.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.dravelor.weatherstation_v.R;
import com.dravelor.weatherstation_v.api.WeatherStationBLEService;
import com.dravelor.weatherstation_v.utilities.Utilities;

public class SettingsActivity extends Activity implements View.OnClickListener
{
	/**
	 * Order matters: the index of a unit button here is sent to UnitSettingActivity, so
	 * temperature is 1, pressure 2, rainfall 3 and wind speed 4.
	 */
	public static Integer[] stationView = { R.id.button_station, 
		R.id.button_temperature, 
		R.id.button_pressure, 
		R.id.button_rainfall, 
		R.id.button_windspeed, 
		R.id.button_altitude };
	
	public static Integer[] stationName = { R.string.STATION, 
		R.string.TEMPERATURE, 
		R.string.PRESSURE, 
		R.string.RAINFALL, 
		R.string.WIND_SPEED };
	
	/**
	 * Each id is a layout holding a toggle, a title and a key_tv whose text is the preference key.
	 */
	public static Integer[] toggleName = { R.id.show_sea_level_pressure,
	    R.id.automatic_sync_time,
	    R.id.show_unavailable_sensor};
	
	private TextView station;
	private String mainName;
	private Context mContext;
	
	@Override
	protected void onResume(){
	    super.onResume();
	    
	    // Set again here because getUnitPreference reads through it on every resume.
	    mContext = this;
	    
	    getUnitPreference();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);
		mContext = this;
		try
		{
			PackageInfo pInfo =    getPackageManager().getPackageInfo(getPackageName(), 0);
			TextView version = (TextView) findViewById(R.id.versionNumberTextView);
			// If the package lookup fails, the version label keeps its layout text.
			version.setText(mContext.getString(R.string.version)+ " "+ pInfo.versionName+ " "+mContext.getString(R.string.build)+" "+ pInfo.versionCode);               
		}
		catch (PackageManager.NameNotFoundException e)
		{
			e.printStackTrace();
		}
		
		// setup listeners for each button
		for (int i = 0; i < stationView.length; i++)
		{
			findViewById(stationView[i]).setOnClickListener(this);
		}
		getActionBar().setDisplayHomeAsUpEnabled(true);
		for (int i = 0; i < toggleName.length; i++)
		{
			final ViewGroup toggle_layout = (ViewGroup) findViewById(toggleName[i]);
			final ToggleButton button = (ToggleButton) toggle_layout.findViewById(R.id.toggle);
			TextView title_tv = (TextView) toggle_layout.findViewById(R.id.title_tv);
			final TextView key_tv = (TextView) toggle_layout.findViewById(R.id.key_tv);
			SharedPreferences settings = getSharedPreferences("com.dravelor.weatherstation", Context.MODE_PRIVATE);
			// A key never saved reads as false, so every toggle starts off.
			boolean checked = settings.getBoolean(key_tv.getText().toString(), false);
			button.setChecked(checked);
			button.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
			{

				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked)
				{
				    
                    // Only switching the sync-time toggle on sends the broadcast; switching it off
                    // just saves the preference.
                    if(key_tv.getText().toString().equals(getString(R.string.key_sync_time))) {
                        if (isChecked){
                                Intent intent = new Intent();
                                intent.setAction(WeatherStationBLEService.ACTION_WEATHER_STATION_BLE_SERVICE);
                                intent.putExtra(WeatherStationBLEService.ACTION_ID, WeatherStationBLEService.ACTION_SET_DEVICE_DATE);
                                sendBroadcast(intent);	
                        }
                    }
				    
					SharedPreferences settings = 
					    getSharedPreferences("com.dravelor.weatherstation", Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = settings.edit();
					
                    editor.putBoolean(key_tv.getText().toString(), isChecked);
					// commit writes synchronously, so the value is saved before the listener
					// returns.
					editor.commit();
					
                    if (key_tv.getText().toString().equals(getString(R.string.key_show_sensor)))
                        Utilities.setShowDisconnected(isChecked);
				}
			});
		}

		station = (TextView) findViewById(R.id.label);
		mainName = getIntent().getStringExtra("mainName");
		if (mainName != null)
		{
			// Either of two fixed default names is replaced with the localized STATION string; any
			// other name is shown as is, and a missing extra leaves the label empty.
			if (mainName.equals("Main") || mainName.equals("主机"))
				station.setText(getString(R.string.STATION));
			else
				station.setText(mainName);
		}
		else
			station.setText("");
	}
	
	/**
	 * Each unit falls back to the first entry of its array when none is saved. Altitude is
	 * converted the same way as on the altitude screen and rounded to a whole number, so 100
	 * stored with the first unit shows "328" followed by the unit name.
	 */
	private void getUnitPreference() {

        SharedPreferences settings = mContext.getSharedPreferences(
            "com.dravelor.weatherstation", Context.MODE_PRIVATE);

        //Temperature
        String[] temperature_units = mContext.getResources().getStringArray(R.array.temperature_units);
          
        String temperature_unit = settings.getString(mContext.getString(R.string.pref_temperature_units), 
            temperature_units[0]);

        //Pressure
        String[] pressure_units = mContext.getResources().getStringArray(R.array.pressure_units);
          
        String pressure_unit = settings.getString(mContext.getString(R.string.pref_pressure_units), 
            pressure_units[0]);

        //Rainfall
        String[] rainfall_units = mContext.getResources().getStringArray(R.array.rainfall_units);
          
        String rainfall_unit = settings.getString(mContext.getString(R.string.pref_rainfall_units),
            rainfall_units[0]);

        String[] windspeed_units = mContext.getResources().getStringArray(R.array.windspeed_units);
        
        String windspeed_unit = settings.getString(mContext.getString(R.string.pref_windspeed_units), 
            windspeed_units[0]);

        String[] altitude_units = mContext.getResources().getStringArray(R.array.altitude_units);
        
        String altitude_unit = settings.getString(mContext.getString(R.string.pref_altitude_units), 
            altitude_units[0]);
        
        String[] altitudeUnits = getResources().
                                 getStringArray(R.array.altitude_units);
        String altitudeUnitSetting = 
            Utilities.getStringSetting(mContext, 
                getString(R.string.pref_altitude_units));
        double altitude;
        if(!altitudeUnitSetting.equals(altitudeUnits[1])){
            altitude=Utilities.getFloatSetting(mContext,getString(R.string.key_altitudemeter) )*3.28084;
        } else {
            altitude=Utilities.getFloatSetting(mContext,getString(R.string.key_altitudemeter) );
        }
        
        ((TextView)findViewById(R.id.temperatureUnitTextView) ).setText(temperature_unit);
        ((TextView)findViewById(R.id.pressureUnitTextView) ).setText(pressure_unit);
        ((TextView)findViewById(R.id.rainfallUnitTextView) ).setText(rainfall_unit);
        ((TextView)findViewById(R.id.windspeedUnitTextView) ).setText(windspeed_unit);
        ((TextView)findViewById(R.id.altitudeUnitTextView) ).setText(Math.round(altitude)+" "+altitude_unit);
      
	}
	
	@Override
	public void onClick(View v)
	{
		// start new activity for each setting
		for (int i = 0; i < stationView.length; i++)
		{
			// The loop only finds the index of the clicked button; anything not in stationView
			// does nothing.
			if (v.getId() == stationView[i])
			{
				Intent intent;
				if (v.getId() == R.id.button_station)
				{
					intent = new Intent(this, StationListActivity.class);
					intent.putExtra("mainName", mainName);
				}
				else if(v.getId() == R.id.button_altitude){
				    intent = new Intent(this, AltitudeSettingActivity.class);
				} else
				{
					intent = new Intent(this, UnitSettingActivity.class);
					intent.putExtra(getString(R.string.Measurement_Unit), i);
				}
				// Every sub-screen uses request code 0, so onActivityResult handles all of their
				// results in one case.
				startActivityForResult(intent, 0);
				overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
				return;
			}
		}
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        Utilities.finish(this);
        return true;
    }

    @Override
    public void onBackPressed()
    {
        Utilities.finish(this);
    }

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		super.onActivityResult(requestCode, resultCode, intent);

		switch (requestCode)
		{
			// Only a RESULT_OK that carries a station name changes the label; results from the
			// unit or altitude screens without that extra leave it as it is.
			case 0:
				if (resultCode == Activity.RESULT_OK)
				{
					// get the station name from result and set it
					String name = intent.getStringExtra(getString(R.string.station_name_extra));
					if (name != null)
						station.setText(name);
				}
				break;
		}
	}
}
