/*
 * Lets the user pick the unit of one measurement, given by the Measurement_Unit extra as the index
 * of its button on the settings screen: 1 temperature, 2 pressure, 3 rainfall, 4 wind speed. The
 * stored unit is ticked (the first entry when none is stored), and a tap stores the tapped unit.
 */
package com.dravelor.weatherstation_v.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dravelor.weatherstation_v.R;
import com.dravelor.weatherstation_v.utilities.Utilities;

public class UnitSettingActivity extends Activity
{
	/** Unit arrays and their preference keys, indexed by the Measurement_Unit extra. */
	private static final int[] unitArrays = { 0, R.array.temperature_units, R.array.pressure_units,
		R.array.rainfall_units, R.array.windspeed_units };
	private static final int[] unitKeys = { 0, R.string.pref_temperature_units, R.string.pref_pressure_units,
		R.string.pref_rainfall_units, R.string.pref_windspeed_units };

	private int mUnitIndex;
	private String mUnitKey;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_unitsetting);
		getActionBar().setDisplayHomeAsUpEnabled(true);

		int measurement = getIntent().getIntExtra(getString(R.string.Measurement_Unit), 1);
		setTitle(getString(SettingsActivity.stationName[measurement]));

		final String[] units = getResources().getStringArray(unitArrays[measurement]);
		mUnitKey = getString(unitKeys[measurement]);
		String unit = Utilities.getStringSetting(this, mUnitKey);
		for (int i = 0; i < units.length; i++) {
			if (units[i].equals(unit)) {
				mUnitIndex = i;
				break;
			}
		}

		final ListView unitListView = (ListView) findViewById(R.id.unitListView);
		final UnitArrayAdapter adapter = new UnitArrayAdapter(this, units);
		unitListView.setAdapter(adapter);
		unitListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				Utilities.saveSetting(UnitSettingActivity.this, mUnitKey, units[position]);
				mUnitIndex = position;
				adapter.notifyDataSetChanged();
			}
		});
	}

	/** One row per unit, with the top, middle or bottom row layout by position. */
	private class UnitArrayAdapter extends ArrayAdapter<String> {
		private final String[] values;

		public UnitArrayAdapter(Context context, String[] values) {
			super(context, R.layout.rowlayout_middle, values);
			this.values = values;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			int layout = R.layout.rowlayout_middle;
			if (position == 0) {
				layout = R.layout.rowlayout_top;
			} else if (position == values.length - 1) {
				layout = R.layout.rowlayout_bottom;
			}
			View view = LayoutInflater.from(getContext()).inflate(layout, parent, false);
			((TextView) view.findViewById(R.id.label)).setText(values[position]);
			view.findViewById(R.id.tick_icon).setVisibility(position == mUnitIndex ? View.VISIBLE : View.INVISIBLE);
			return view;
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
}
