/*
 * Renders one row per HistoryData entry, showing the entry's weekday, month and day plus its high
 * and low values for the single measurement kind given to the constructor. Readings that fail the
 * validity check are set to -1000, and the end of getView turns them into "--". Unit labels come
 * from shared preferences for temperature and pressure, and from the percent string for humidity.
 * Row views are reused when the list passes one back, so every view a row uses has its text set on
 * each call.
 */
package com.dravelor.weatherstation_v.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.dravelor.weatherstation_v.R;
import com.dravelor.weatherstation_v.utilities.UnitConversion;
import com.dravelor.weatherstation_v.utilities.Utilities;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public class HistoryItemAdapterArray extends ArrayAdapter<HistoryData> {
	private final Context context;
	private ArrayList<HistoryData> mValues;
	private ArrayList<View> views;
	/**
	 * Compared against "blews.KEY_TEMPERATURE", "blews.KEY_HUMIDITY" and "blews.KEY_PRESSURE". Any
	 * other value leaves the unit and value views with their layout text, except where the -1000
	 * marker writes "--".
	 */
	String weatherType;
	private SharedPreferences prefs;

	public HistoryItemAdapterArray(Context ctx, ArrayList<HistoryData> values, String type) {
		super(ctx, R.layout.history_list_item_layout, values);
		this.context = ctx;
		this.mValues = values;
		this.views = new ArrayList<View>();
		this.weatherType=type;
		// This is the same preferences file that MainListAdapter reads the unit settings from.
		prefs = ctx.getSharedPreferences("com.dravelor.weatherstation", Context.MODE_PRIVATE);
	}
	
	public HistoryItemAdapterArray(Context ctx, int resource, int textViewResourceId, ArrayList<HistoryData> values, String type) {
		super(ctx, resource, values);
		this.context = ctx;
		this.mValues = values;
		this.views = new ArrayList<View>();
		this.weatherType=type;
		prefs = ctx.getSharedPreferences("com.dravelor.weatherstation", Context.MODE_PRIVATE);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View rowView = convertView;
		// Only a newly inflated row is added to views. A recycled convertView is refilled in
		// place.
		if (rowView == null) {
			rowView = inflater.inflate(R.layout.history_list_item_layout, parent, false);
			views.add(rowView);
		}
		TextView weekdayTv = (TextView) rowView.findViewById(R.id.weekday_tv);
		TextView dayTv = (TextView) rowView.findViewById(R.id.day_tv);
		TextView monthTv = (TextView) rowView.findViewById(R.id.month_tv);
		TextView lowDegreeTv = (TextView) rowView.findViewById(R.id.low_degree_tv);
		TextView degreeUnitTv1 = (TextView) rowView.findViewById(R.id.degree_unit_tv1);
		TextView degreeUnitTv2 = (TextView) rowView.findViewById(R.id.degree_unit_tv2);
		TextView highDegreeTv = (TextView) rowView.findViewById(R.id.high_degree_tv);
		// The position indexes mValues, which is the same list handed to the superclass, so it
		// stays within the adapter's count.
		HistoryData currentData = mValues.get(position);
		float hiDegreeFloat = currentData.getHiDegree();
		float lowDegreeFloat  = currentData.getLowDegree();
		//Check NA degree
		if(weatherType.equals("blews.KEY_PRESSURE")){
			// Pressure values are checked with argument 1 and all other kinds with argument 2. A
			// value that fails becomes -1000.
			if(Utilities.isInvalidValue(hiDegreeFloat, 1))
				hiDegreeFloat = -1000;
			if(Utilities.isInvalidValue(lowDegreeFloat, 1))
				lowDegreeFloat = -1000;
		}else{
			if(Utilities.isInvalidValue(hiDegreeFloat, 2))
				hiDegreeFloat = -1000;
			if(Utilities.isInvalidValue(lowDegreeFloat, 2))
				lowDegreeFloat = -1000;		
		}
			if (weekdayTv!=null)
				weekdayTv.setText(""+currentData.getDate().getDisplayName(Calendar.DAY_OF_WEEK,Calendar.SHORT,Locale.getDefault()));
			if (monthTv!=null)
				monthTv.setText(""+currentData.getDate().getDisplayName(Calendar.MONTH,Calendar.SHORT,Locale.getDefault()));
			if (dayTv!=null)
				dayTv.setText(""+currentData.getDate().get(Calendar.DAY_OF_MONTH));
			if(weatherType.equals("blews.KEY_TEMPERATURE")){
				// The unit label falls back to the first temperature_units entry when no
				// preference is stored. Values are shown with one decimal in the default locale,
				// so 21.46 shows "21.5".
				String[] temperatureUnits = context.getResources().getStringArray(R.array.temperature_units);
				String unitsString = prefs.getString(context.getString(R.string.pref_temperature_units), temperatureUnits[0]);
				if (degreeUnitTv1!=null)
					degreeUnitTv1.setText(unitsString);
				if (degreeUnitTv2!=null)
					degreeUnitTv2.setText(unitsString);
				if (highDegreeTv!=null)
					highDegreeTv.setText(String.format("%.1f",hiDegreeFloat));
				if (lowDegreeTv!=null)
					lowDegreeTv.setText(String.format("%.1f",lowDegreeFloat));
				
			}else if(weatherType.equals("blews.KEY_HUMIDITY")){
				// Humidity is truncated by the int cast rather than rounded, so 55.9 shows "55".
				if (degreeUnitTv1!=null)
					degreeUnitTv1.setText(context.getString(R.string.percent));
				if (degreeUnitTv2!=null)
					degreeUnitTv2.setText(context.getString(R.string.percent));
				if (highDegreeTv!=null)
					highDegreeTv.setText(String.valueOf((int)hiDegreeFloat));
				if (lowDegreeTv!=null)
					lowDegreeTv.setText(String.valueOf((int)lowDegreeFloat));
				
			}else if(weatherType.equals("blews.KEY_PRESSURE")){
				// The high pressure is truncated without any range check, so 1013.7 shows "1013".
				String[] pressureUnits = context.getResources().getStringArray(R.array.pressure_units);
				String unitsString = prefs.getString(context.getString(R.string.pref_pressure_units), pressureUnits[0]);
				if (degreeUnitTv1!=null)
					degreeUnitTv1.setText(unitsString);
				if (degreeUnitTv2!=null)
					degreeUnitTv2.setText(unitsString);
				if (highDegreeTv!=null)
					highDegreeTv.setText(String.valueOf((int)hiDegreeFloat));
				
				if (lowDegreeTv!=null) {
					String pressureString = String.valueOf((int) lowDegreeFloat);
					// Only the low pressure is range-checked; a value below 750 or above 1050 hPa,
					// taken in the chosen unit, shows "--". For example, 745.8 hPa shows "--", and
					// 1013.7 hPa shows "1013".
					if(lowDegreeFloat >= UnitConversion.getConvertedPressure(context, 750, unitsString)
							&& lowDegreeFloat <= UnitConversion.getConvertedPressure(context, 1050, unitsString)){
						lowDegreeTv.setText(pressureString);
					}else{
						lowDegreeTv.setText("--");
					}
				}
			}
			// -1000 marks an invalid reading
			if(hiDegreeFloat <= -1000){
				// An invalid high blanks both columns, even when the low value is valid.
				if (highDegreeTv!=null)
					highDegreeTv.setText("--");
				if (lowDegreeTv!=null)
					lowDegreeTv.setText("--");
			}
			// This covers an invalid low paired with a valid high. For pressure, -1000 already
			// falls below the range check above.
			if(lowDegreeFloat <= -1000 && lowDegreeTv!=null)
				lowDegreeTv.setText("--");
		
		return rowView;
	}
}
