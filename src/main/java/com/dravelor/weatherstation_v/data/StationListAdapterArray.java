package com.dravelor.weatherstation_v.data;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.dravelor.weatherstation_v.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Adapter for the station list: one row per channel map, showing its "blews.KEY_ITEM_DISPLAY_NAME".
 * The grabber icon is the drag handle, shown only while the list is draggable.
 */
public class StationListAdapterArray extends ArrayAdapter<HashMap<String, Object>> {
	private final Context context;
	private final int resource;
	private final int textViewResourceId;
	private ArrayList<HashMap<String, Object>> mValues;
	private boolean draggable = false;

	public StationListAdapterArray(Context ctx, int resource, int textViewResourceId, ArrayList<HashMap<String, Object>> values) {
		super(ctx, resource, textViewResourceId, values);
		this.context = ctx;
		this.resource = resource;
		this.textViewResourceId = textViewResourceId;
		this.mValues = values;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View rowView = inflater.inflate(resource, parent, false);
		TextView label = (TextView) rowView.findViewById(textViewResourceId);
		label.setText((String) getItem(position).get("blews.KEY_ITEM_DISPLAY_NAME"));
		rowView.findViewById(R.id.grabber_icon).setVisibility(draggable ? View.VISIBLE : View.GONE);
		return rowView;
	}

	/** Renames the channel at position. */
	public void setValue(int position, String name) {
		getItem(position).put("blews.KEY_ITEM_DISPLAY_NAME", name);
		notifyDataSetChanged();
	}

	/** The channel maps in their current order. */
	public ArrayList<HashMap<String, Object>> getValues() {
		return mValues;
	}

	/** Shows or hides the drag handles, which turns dragging on or off. */
	public void toggleDraggable() {
		draggable = !draggable;
		notifyDataSetChanged();
	}
}
