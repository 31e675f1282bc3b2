/*
 * Builds the rows of the main station list from maps keyed "displayName", "weatherType",
 * "batteryLevel", "pressure", "temperature" and "humidity". When the BLE service's model name
 * contains neither "213" nor "211", row 0 becomes a large panel with the forecast icon, pressure,
 * today's date and the last sync time. Every other row, and row 0 for those models, uses the
 * layout passed to the constructor and shows temperature and humidity. Unit preferences are read
 * again on each getView call. Tapping a value that is not "--" broadcasts an ACTION_FILTER intent
 * carrying an action id and the row position.
 */
package com.dravelor.weatherstation_v.data;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dravelor.weatherstation_v.R;
import com.dravelor.weatherstation_v.api.WeatherStationBLEService;
import com.dravelor.weatherstation_v.api.WeatherStationData;
import com.dravelor.weatherstation_v.helper.SharedPreferencesHelper;
import com.dravelor.weatherstation_v.utilities.IntentMessager;
import com.dravelor.weatherstation_v.utilities.UnitConversion;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class MainListAdapter extends ArrayAdapter<HashMap<String, Object>> {
	private static final String mTag = "Main List Adapter";
	private Context mContext;
	private LayoutInflater mInflater;
	/**
	 * This is the layout for the regular rows. The superclass receives 0 because getView inflates
	 * every view itself.
	 */
	private int mResourceId = 0;
	/**
	 * The click handlers compare displayed text with this placeholder, so tapping a missing
	 * reading sends no broadcast.
	 */
	private String mNaString = "--";
	private SharedPreferences mSharedPreference;

	public MainListAdapter(Context ctx, int resourceId, List<HashMap<String, Object>> objects) {
		super(ctx, 0, objects);
		mResourceId = resourceId;
		mInflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mContext = ctx;
	}
	
	/**
	 * Because getView re-reads the unit preferences, redrawing here also picks up any unit change
	 * made since the last draw.
	 */
	public void refresh(){
		notifyDataSetChanged();
	}
	
	public View getView(int position, View convertView, ViewGroup parent) {
		// convertView is never read, so every call inflates a new view and the visibility of each
		// view starts from its layout.
		View view = null;
		// When no unit preference is stored, the unit falls back to the first entry of its
		// resource array.
		final SharedPreferences prefs = mContext.getSharedPreferences("com.dravelor.weatherstation", Context.MODE_PRIVATE);
		String[] temperatureUnits = mContext.getResources().getStringArray(R.array.temperature_units);
		final String temperatureUnit = prefs.getString(mContext.getString(R.string.pref_temperature_units), temperatureUnits[0]);
		String[] pressureUnits = mContext.getResources().getStringArray(R.array.pressure_units);
		final String pressureUnit = prefs.getString(mContext.getString(R.string.pref_pressure_units), pressureUnits[0]);
        // For example, a model name containing "211" sends row 0 to the regular branch below, so
        // that model shows no large panel.
        if (position == 0&&!WeatherStationBLEService.mModelName.contains("213")&&!WeatherStationBLEService.mModelName.contains("211")) { 
            // Inflate the large station panel for the first row
        	view = mInflater.inflate(R.layout.station_panel_large, parent, false);     
        	final TextView airPressureTextView = (TextView)view.findViewById(R.id.air_pressure_tv);
        	final TextView weatherDescriptionTv = (TextView)view.findViewById(R.id.weather_description_tv);
        	final TextView dateTv = (TextView)view.findViewById(R.id.home_panel_date_tv);
			final TextView timestampTv = (TextView)view.findViewById(R.id.home_panel_timestamp_tv);
			final ImageView weatherIconView = (ImageView) view.findViewById(R.id.grabber_icon);
			final ImageView batteryIcon = (ImageView) view.findViewById(R.id.station_battery);
			final TextView pressureUnitTv = (TextView)view.findViewById(R.id.pressureUnitTextView);
			final TextView stationNameTv = (TextView)view.findViewById(R.id.station_name_tv);
			final LinearLayout pressureLinearLayout=(LinearLayout)view.findViewById(R.id.pressureLinearLayout);
			// The tag stores the row position. The click handler parses it back to an int for the
			// VALUE_SELECTED_PRESSURE extra.
			pressureLinearLayout.setTag(Integer.valueOf(position));
			pressureLinearLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					
					if(!airPressureTextView.getText().equals(mNaString)){
						Intent i = new Intent();
						i.setAction(IntentMessager.ACTION_FILTER);
						i.putExtra(IntentMessager.ACTION_ID, IntentMessager.ACTION_GET_PRESSURE);
						i.putExtra(IntentMessager.VALUE_SELECTED_PRESSURE, Integer.parseInt(pressureLinearLayout.getTag().toString()));
						mContext.sendBroadcast(i);
					}
				}
			});
        	// Get the different data elements to be displayed from the 'items' array
			HashMap<String, Object> item = getItem(position);
        	// Set the text in the views by looking at the correct key in the hashmap array
			if (item.get("displayName").toString().equals("Main") || item.get("displayName").toString().equals("主机")) {
				stationNameTv.setText(mContext.getString(R.string.main));
			}else{
				stationNameTv.setText(item.get("displayName").toString());
			}
			// A null weatherType leaves the icon and description as the layout defines them.
			// BLEWSWeatherNoData shows the partly-cloudy icon and text.
			WeatherStationData.ENUM_WEATHER_TYPE weatherType = (WeatherStationData.ENUM_WEATHER_TYPE)item.get("weatherType");
			if(weatherType!=null){
				switch (weatherType) {
				case BLEWSWeatherPartlyCloudy:
					weatherIconView.setImageResource(R.drawable.live_forecast_partly_cloudy);
					weatherDescriptionTv.setText(R.string.partly_cloudy);
					break;
				case BLEWSWeatherCloudy:
					weatherIconView.setImageResource(R.drawable.live_forecast_cloudy);
					weatherDescriptionTv.setText(R.string.cloudy);
					break;
				case BLEWSWeatherRainy:
					weatherIconView.setImageResource(R.drawable.live_forecast_rainy);
					weatherDescriptionTv.setText(R.string.rainy);
					break;
				case BLEWSWeatherSunny:
					weatherIconView.setImageResource(R.drawable.live_forecast_sunny);
					weatherDescriptionTv.setText(R.string.sunny);
					break;	
				case BLEWSWeatherSnowy:
					weatherIconView.setImageResource(R.drawable.live_forecast_snowy);
					weatherDescriptionTv.setText(R.string.snowy);
					break;		
				case BLEWSWeatherNoData:
					weatherIconView.setImageResource(R.drawable.live_forecast_partly_cloudy);
					weatherDescriptionTv.setText(R.string.partly_cloudy);
					break;	
				default:
					break;
				}
			}
			Log.i("getView: ", "11position:"+item.get("batteryLevel"));
			// The value is unboxed to boolean, and true selects the low-battery icon. A missing
			// key would throw a NullPointerException during unboxing.
			if((boolean)item.get("batteryLevel")){
				Log.i("getView: ", "22position:"+position);
				batteryIcon.setImageResource(R.drawable.battery_low);
			} else {
				Log.i("getView: ", "33position:"+position);
				batteryIcon.setImageResource(R.drawable.battery);
			}
			String pressureString = (String)item.get("pressure");
			// If pressure is not "--", it must parse as a number. A reading within 750 to 1050 hPa
			// is converted to the chosen unit and rounded, so 1013.2 shows "1013" in hPa and "30"
			// in inHg; any other reading shows "--".
			if(!pressureString.equals("--")) {
				// convert pressure string
				double pressureValue = Double.parseDouble(pressureString);
				// The range test on the next line uses the unconverted pressureValue, so the 750
				// to 1050 bounds always apply in the original reading, whatever unit is chosen. If
				// the stored pressure is "--", this block is skipped and the view keeps its layout
				// text.
				pressureString = Long.toString(Math.round(UnitConversion.getConvertedPressure(mContext, pressureValue, pressureUnit)));
				if(pressureValue >= 750&&pressureValue <= 1050){
					airPressureTextView.setText(pressureString);
				}else{
					airPressureTextView.setText("--");
				}
			}
			Calendar calendar = Calendar.getInstance();
			// This shows the device's current date when the row is drawn, not the time of the
			// reading.
			dateTv.setText(new SimpleDateFormat(mContext.getString(R.string.date_format)).format(calendar.getTime()));
			final SimpleDateFormat sdf = new SimpleDateFormat(mContext.getString(R.string.date_timestamp_format));
			// The last sync time comes from the SharedPreferencesHelper singleton. When it is
			// null, the localized "na" string is shown after the label.
			final Date timestamp = SharedPreferencesHelper.getInstance().getLastSyncTimestamp();
			if(timestamp!=null)
				timestampTv.setText(getContext().getString(R.string.last_sync)+" : "+sdf.format(timestamp));
			else
				timestampTv.setText(getContext().getString(R.string.last_sync)+" : "+getContext().getString(R.string.na));
			pressureUnitTv.setText(pressureUnit);
        }else if ((position >= 0&&(WeatherStationBLEService.mModelName.contains("213")||WeatherStationBLEService.mModelName.contains("211")))||
        		position > 0){
            // Inflate the regular station row
			view = mInflater.inflate(mResourceId, parent, false);
        	final TextView temperatureTextView = (TextView)view.findViewById(R.id.temperature_tv);
        	final TextView humidityTextView = (TextView)view.findViewById(R.id.humidity_tv);
 		    final TextView stationNameTv = (TextView)view.findViewById(R.id.station_name_tv);
	        final ImageView batteryIcon = (ImageView) view.findViewById(R.id.station_battery);
			final TextView unitTv = (TextView)view.findViewById(R.id.unit_tv);
           final ImageView temperatureImageView = (ImageView) view.findViewById(R.id.temperatureImageView);
           final ImageView humidityImageView = (ImageView) view.findViewById(R.id.humidityImageView);
           final TextView humidityPercentTv = (TextView)view.findViewById(R.id.TextView02);
           // The icon and the text for each reading carry the same position tag and send the same
           // action, so either one can be tapped. Both handlers check the text view, not the icon.
           temperatureImageView.setTag(Integer.valueOf(position));
           temperatureImageView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(!temperatureTextView.getText().equals(mNaString)){
				Intent i = new Intent();
				i.setAction(IntentMessager.ACTION_FILTER);
				i.putExtra(IntentMessager.ACTION_ID, IntentMessager.ACTION_GET_TEMPERATURE);
				i.putExtra(IntentMessager.VALUE_SELECTED_TEMPERATURE, Integer.parseInt(temperatureImageView.getTag().toString()));
				mContext.sendBroadcast(i);}
			}
		});
           temperatureTextView.setTag(Integer.valueOf(position));
           temperatureTextView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(!temperatureTextView.getText().equals(mNaString)){
					Intent i = new Intent();
					i.setAction(IntentMessager.ACTION_FILTER);
					i.putExtra(IntentMessager.ACTION_ID, IntentMessager.ACTION_GET_TEMPERATURE);
					i.putExtra(IntentMessager.VALUE_SELECTED_TEMPERATURE, Integer.parseInt(temperatureTextView.getTag().toString()));
					mContext.sendBroadcast(i);}
			}
		});
           humidityImageView.setTag(Integer.valueOf(position));
           humidityImageView.setOnClickListener(new View.OnClickListener() { 
			
			@Override
			public void onClick(View v) {
				if(!humidityTextView.getText().equals(mNaString)){
				Intent i = new Intent();
				i.setAction(IntentMessager.ACTION_FILTER);
				i.putExtra(IntentMessager.ACTION_ID, IntentMessager.ACTION_GET_HUMIDITY);
				i.putExtra(IntentMessager.VALUE_SELECTED_HUMIDITY, Integer.parseInt(humidityImageView.getTag().toString()));
				mContext.sendBroadcast(i);}
			}
		});
           humidityTextView.setTag(Integer.valueOf(position));
           humidityTextView.setOnClickListener(new View.OnClickListener() { 
			
			@Override
			public void onClick(View v) {
				if(!humidityTextView.getText().equals(mNaString)){
				Intent i = new Intent();
				i.setAction(IntentMessager.ACTION_FILTER);
				i.putExtra(IntentMessager.ACTION_ID, IntentMessager.ACTION_GET_HUMIDITY);
				i.putExtra(IntentMessager.VALUE_SELECTED_HUMIDITY, Integer.parseInt(humidityTextView.getTag().toString()));
				mContext.sendBroadcast(i);}
			}
		});
			// This check uses deviceName, while the branch choice above uses mModelName. For 211
			// devices it hides all three humidity views.
			if(WeatherStationBLEService.deviceName.contains("211")){
				 humidityImageView.setVisibility(View.GONE);
				 humidityTextView.setVisibility(View.GONE);
				 humidityPercentTv.setVisibility(View.GONE);
			}else {
				 humidityImageView.setVisibility(View.VISIBLE);
				 humidityTextView.setVisibility(View.VISIBLE);
				 humidityPercentTv.setVisibility(View.VISIBLE);
			}
        	// Get the different data elements to be displayed from the 'items' array
			HashMap<String, Object> item = getItem(position);
			Log.i("getView: ", "44position:"+position);
			// This branch uses the same low-battery rule as the large panel.
			if((boolean)item.get("batteryLevel")){
				Log.i("getView: ", "55position:"+position);
				batteryIcon.setImageResource(R.drawable.battery_low);
			} else {
				Log.i("getView: ", "66position:"+position);
				batteryIcon.setImageResource(R.drawable.battery);
			}
        	String temperatureString = (String)item.get("temperature");
        	// "--" passes through unchanged. Any other value must parse as a double before it is
        	// formatted for the chosen unit.
        	if(!temperatureString.equals("--"))
        		temperatureString = UnitConversion.getDisplayedTemperatureString(mContext, Double.parseDouble(temperatureString), temperatureUnit);
        	// Set the text in the views by looking at the correct key in the hashmap array
        	if(((String) item.get("displayName")).contains("Main")||(((String) item.get("displayName")).contains("主机"))){
        		stationNameTv.setText(mContext.getString(R.string.main));
        	}else{
				String sourceString = (String) item.get("displayName");
				String res[] = sourceString.split(" ");
				if(res.length>1)
					stationNameTv.setText(mContext.getString(R.string.Channel) + res[1]);
				else
					stationNameTv.setText(sourceString);
			}
			temperatureTextView.setText(temperatureString);
        	// A missing humidity still shows "--" in the text view but hides the icon and the
        	// percent sign, even after they were made visible above.
        	if(((String) item.get("humidity")).equals("--")){
        		humidityTextView.setText("--");
				humidityImageView.setVisibility(View.GONE);
				humidityPercentTv.setVisibility(View.GONE);
        	}else
        		humidityTextView.setText((String) item.get("humidity"));
			unitTv.setText(temperatureUnit);
        }
		return view;
	}

}
