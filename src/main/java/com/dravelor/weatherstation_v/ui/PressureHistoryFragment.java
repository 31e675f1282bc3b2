/*
 * Shows pressure history: it inflates its layout, fills the date with the current time, and fills
 * the device name and three unit labels from the fragment arguments. It then hands the chart
 * container to the base class as graph.
 */
package com.dravelor.weatherstation_v.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dravelor.weatherstation_v.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class PressureHistoryFragment extends GraphViewBaseFragment {
    /**
     * The Bundle size is only an initial capacity; it still grows to hold both the device name and
     * the unit.
     */
    public static final PressureHistoryFragment newInstance(String device_name, String unit) {
        PressureHistoryFragment f = new PressureHistoryFragment();
        Bundle args = new Bundle(1);
        args.putString(EXTRA_DEVICE_NAME, device_name);
        args.putString(UNIT, unit);
        f.setArguments(args);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_history_pressure, container, false);
        final SimpleDateFormat df = new SimpleDateFormat(getActivity().getString(R.string.date_format));
        TextView date_tv = (TextView) rootView.findViewById(R.id.home_panel_date_tv);
        date_tv.setText(df.format(Calendar.getInstance().getTime()));
        TextView devicename_tv = (TextView) rootView.findViewById(R.id.devicename_tv);
        devicename_tv.setText(getArguments().getString(EXTRA_DEVICE_NAME, ""));
        TextView liveUnit_tv = (TextView) rootView.findViewById(R.id.liveUnitTextView);
        // All three labels start with the passed unit; setLiveData later replaces them with the
        // preferred pressure unit when the live value is a Float and the type is pressure.
        liveUnit_tv.setText(getArguments().getString(UNIT, ""));
        TextView maxUnit_tv = (TextView) rootView.findViewById(R.id.maxUnitTextView);
        maxUnit_tv.setText(getArguments().getString(UNIT, ""));
        TextView minUnit_tv = (TextView) rootView.findViewById(R.id.minUnitTextView);
        minUnit_tv.setText(getArguments().getString(UNIT, ""));
        // Must be assigned here, because setHistoryData draws into graph and does not check it.
        graph = (ViewGroup) rootView.findViewById(R.id.graph1);
        return rootView;
    }
}
