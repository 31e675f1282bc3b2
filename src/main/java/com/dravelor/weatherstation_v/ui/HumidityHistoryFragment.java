/*
 * Shows humidity history: it inflates its layout, fills the date with the current time and the
 * device name from the fragment arguments, and hands the chart container to the base class as
 * graph. Unlike the pressure and temperature screens, it sets no unit labels.
 */
package com.dravelor.weatherstation_v.ui;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dravelor.weatherstation_v.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class HumidityHistoryFragment extends GraphViewBaseFragment {
    private static final String TAG = HumidityHistoryFragment.class.getSimpleName();

    /**
     * Stores the device name in the arguments so that onCreateView can read it, falling back to ""
     * if it is absent.
     */
    public static final HumidityHistoryFragment newInstance(String device_name) {
        HumidityHistoryFragment f = new HumidityHistoryFragment();
        Bundle args = new Bundle(1);
        args.putString(EXTRA_DEVICE_NAME, device_name);
        f.setArguments(args);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.v(TAG, "HumidityHistoryFragment");
        rootView = inflater.inflate(R.layout.fragment_history_humidity, container, false);
        final SimpleDateFormat df = new SimpleDateFormat(getActivity().getString(R.string.date_format));
        TextView date_tv = (TextView) rootView.findViewById(R.id.home_panel_date_tv);
        date_tv.setText(df.format(Calendar.getInstance().getTime()));
        TextView devicename_tv = (TextView) rootView.findViewById(R.id.devicename_tv);
        devicename_tv.setText(getArguments().getString(EXTRA_DEVICE_NAME, ""));
        // Must be assigned here, because setHistoryData draws into graph and does not check it.
        graph = (ViewGroup) rootView.findViewById(R.id.graph1);
        return rootView;
    }
}
