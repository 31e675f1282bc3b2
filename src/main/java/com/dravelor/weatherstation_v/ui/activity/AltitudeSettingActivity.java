/*
 * Lets the user enter an altitude and pick the unit it is shown in, keeping both in settings. The
 * altitude setting always holds one base value: when the first entry of the altitude unit array is
 * chosen, it is multiplied by 3.28084 for display and divided by it on save. Picking a row in the
 * unit list converts the text already in the field to the new unit, then stores the new unit. The
 * list adapter shows a tick on the row that matches the stored unit.
 */
package com.dravelor.weatherstation_v.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Editable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dravelor.weatherstation_v.R;
import com.dravelor.weatherstation_v.utilities.UnitConversion;
import com.dravelor.weatherstation_v.utilities.Utilities;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Locale;

public class AltitudeSettingActivity extends Activity
{
	private String mTag = AltitudeSettingActivity.class.getSimpleName();
	private ListView mAltitudeListview;
	private Context mContext;
	/**
	 * Shared by every instance; one decimal place with a point in every locale, so a stored 100
	 * shown in the first unit reads "328.1" and parses back.
	 */
	private static NumberFormat mFormatter = new DecimalFormat("0.0", DecimalFormatSymbols.getInstance(Locale.US)); 
	/**
	 * Row of the stored unit in the unit array, used by the adapter to place the tick; stays 0 if
	 * no entry matches.
	 */
	private int mUnitIndex;
	/**
	 * Preference key for the altitude unit, read and written by the list click handler.
	 */
	private String mUnitKey;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		Resources res = getResources();

		super.onCreate(savedInstanceState);
		mContext = this;
		setContentView(R.layout.activity_altitudesetting);

		getActionBar().setDisplayHomeAsUpEnabled(true);

		final EditText altitudeEditText = (EditText) findViewById(R.id.sea_level_tv);

		String[] altitudeUnits = getResources().
		                         getStringArray(R.array.altitude_units);
		String altitudeUnitSetting = 
		    Utilities.getStringSetting(mContext, 
		        getString(R.string.pref_altitude_units));
		double altitude;
		// Picks the display scale from the stored unit, for example 100 stored with any unit but m
		// (ft, or none chosen yet) gives 328.084.
		if(!altitudeUnitSetting.equals(altitudeUnits[1])){
		    altitude=Utilities.getFloatSetting(mContext,getString(R.string.key_altitudemeter) )*3.28084;
		} else {
		    altitude=Utilities.getFloatSetting(mContext,getString(R.string.key_altitudemeter) );
		}
		altitudeEditText.setText(""+mFormatter.format(altitude));
		
		altitudeEditText.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event){
				  int result = actionId & EditorInfo.IME_MASK_ACTION;
				  // Only the Done action saves; any other editor action falls through with nothing
				  // saved.
				  switch(result & EditorInfo.IME_MASK_ACTION) 
				  {
					case EditorInfo.IME_ACTION_DONE:
					    
					    Editable editable = altitudeEditText.getText();
                        if(editable!= null){
                            saveAltitudeValue(editable.toString());
                        }else{
                            saveAltitudeValue("0.0");
                        }
				  }
				  // Returning false leaves the event unconsumed, so the framework's default Done
				  // handling still runs after the save.
				  return false;
			}
		});

        String[] units = res.getStringArray(R.array.altitude_units);
        
        mUnitKey = getString(R.string.pref_altitude_units);
        String unit = Utilities.getStringSetting(mContext, mUnitKey);

        mAltitudeListview = (ListView) findViewById(R.id.unitListView);
        final StableArrayAdapter adapter = new StableArrayAdapter(this, units);
        mAltitudeListview.setAdapter(adapter);
        
        // Linear match of the stored unit name against the array; the first equal entry wins.
        for(int i=0;i<units.length;i++){
            if(unit.equals(units[i])){
                mUnitIndex=i;
                break;
            }
        }
        
        mAltitudeListview.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id){
			    // Only the rows that are visible are children, so this clears the tick on each
			    // visible row before the chosen one is marked.
			    final int childCount = mAltitudeListview.getChildCount();
			    String unitString;
				for(int i = 0; i < childCount; i++)
				{
					View v = mAltitudeListview.getChildAt(i);
					ImageView image = (ImageView)v.findViewById(R.id.tick_icon);
					image.setVisibility(View.INVISIBLE);
				}
				unitString = adapter.getItem(position);
				// The old unit is read from settings here, before the save on the next line
				// overwrites it, so the conversion goes from the old unit to the new one; only the
				// text changes, because the stored altitude keeps its base value.
				try {
					altitudeEditText.setText(String.format(Locale.US, "%.1f", UnitConversion.getConvertedAltitude(mContext, Double.parseDouble(altitudeEditText.getText().toString()), 
							Utilities.getStringSetting(mContext,mUnitKey), unitString)));	
				} catch (NumberFormatException e) {
					// an empty or partly typed field has no number to convert; the unit still changes
				}
				Utilities.saveSetting(mContext, mUnitKey, unitString);
				mUnitIndex = position;
				ImageView image = (ImageView)view.findViewById(R.id.tick_icon);
				image.setVisibility(View.VISIBLE);
			}
        });
        mAltitudeListview.setItemChecked(2, true);
        
	}

	

	@Override
	protected void onStop()
	{
		super.onStop();
	}

	/**
	 * Backs the unit list with a plain string array and picks a top, middle or bottom row layout
	 * by position.
	 */
	private class StableArrayAdapter extends ArrayAdapter<String> {
	    private Context context;
		private final String[] values;

	    public StableArrayAdapter(Context context, String[] values) {
	      // The middle row layout is only the default passed to the superclass; getView inflates
	      // its own layout for each position.
	      super(context, R.layout.rowlayout_middle, values);
	      this.context = context;
	      this.values = values;
	    }

	    @Override
	    public boolean hasStableIds() {
	      return true;
	    }

		@Override
	    public String getItem(int position) {
	      // Reads straight from the array, so the position passed in must be within its bounds.
	      return values[position];
	    }

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
		    View view;
		    LayoutInflater inflater = (LayoutInflater) context
                      .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		    // With a single unit, position 0 is also the last and gets the top layout, because
		    // this test runs first.
		    if(position == 0){
		        view = inflater.inflate(R.layout.rowlayout_top, parent, false);
		    } else if(position == values.length - 1){
		        view = inflater.inflate(R.layout.rowlayout_bottom, parent, false);
		    } else {
		        view = inflater.inflate(R.layout.rowlayout_middle, parent, false);
		    }
		    
            TextView textView = (TextView) view.findViewById(R.id.label);
            textView.setText(values[position]);

            // mUnitIndex is the stored unit's row, found in onCreate and moved by each unit tap.
            if(position == mUnitIndex){
                ImageView image = (ImageView) view.findViewById(R.id.tick_icon);
                image.setVisibility(View.VISIBLE);
            }
		    
		    return view;
		}

	}

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
        // Runs after the default back handling, so the activity's own closing step follows it.
        Utilities.finish(this);
    }
	
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        Utilities.finish(this);
        return true;
    }
    
    /**
     * Stores the typed altitude in the base value kept under the altitude setting key. An empty
     * string, or one that holds no number such as "-", stores 0. Otherwise, with any unit but m
     * selected (ft, or none chosen yet), "328.1" becomes 328.1 / 3.28084 ≈ 100.0; with m the
     * parsed number is stored as it is.
     */
    private void saveAltitudeValue(String altitudeStr)
    {
        String[] altitudeUnits = getResources().
                                 getStringArray(R.array.altitude_units);
        try {
            Double.parseDouble(altitudeStr);
        } catch (NumberFormatException e) {
            altitudeStr = "";
        }
        if(altitudeStr.equals("")){
            Utilities.saveSetting(mContext,getString(R.string.key_altitudemeter) , (float)0);
        }else{
            if(!Utilities.getStringSetting(mContext, 
                getString(R.string.pref_altitude_units)).equals(altitudeUnits[1])){
                    
			    Utilities.saveSetting(mContext, getString(R.string.key_altitudemeter), 
			        Double.parseDouble(altitudeStr) / 3.28084);
            }else {
                Utilities.saveSetting(mContext, getString(R.string.key_altitudemeter), 
                Double.parseDouble(altitudeStr));
            }
        }
    }
}
