/*
 * Draws a slice of stored sensor readings as one line chart using AChartEngine, and fills a live,
 * max and min text panel for the current reading. Subclasses inflate a layout in onCreateView and
 * set rootView and graph, which the later calls rely on. createGraph turns the slice into y
 * values, marks placeholder readings with Double.MAX_VALUE, pads the y range, then builds the
 * renderer through buildRenderer, setRenderer and setChartSettings and the dataset through
 * buildDateDataset. setLiveData posts its view updates to the UI thread and formats values by
 * reading type and the unit chosen in shared preferences.
 */
package com.dravelor.weatherstation_v.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dravelor.weatherstation_v.R;
import com.dravelor.weatherstation_v.utilities.UnitConversion;
import com.dravelor.weatherstation_v.utilities.Utilities;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import org.achartengine.GraphicalView;
import org.achartengine.chart.LineChart;
import org.achartengine.chart.PointStyle;
import org.achartengine.model.TimeSeries;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

public class GraphViewBaseFragment extends Fragment {
    private static final String TAG = GraphViewBaseFragment.class.getSimpleName();
    public static final String EXTRA_DEVICE_NAME = "EXTRA_DEVICE_NAME";
    public static final String UNIT = "UNIT";
    /**
     * Set by subclasses in onCreateView; setLiveData and setDate do nothing while it is still
     * null.
     */
    protected View rootView = null;
    /**
     * Chart container found in the subclass layout; setHistoryData draws into it, so it must be
     * set before that call.
     */
    protected ViewGroup graph = null;

    /**
     * Every slot holds Double.MAX_VALUE, a Double, so createGraph reads each one as 0 and then
     * treats it as missing; with endpoint 23 only 23 of the 24 values are drawn, on an empty y
     * axis from -2 to 2.
     */
    public void createFakeData(ViewGroup container, Context context) {
        ArrayList<Double> datas = new ArrayList<Double>(Arrays.asList(
                                                                 new Double[]{Double.MAX_VALUE, Double.MAX_VALUE, Double.MAX_VALUE, Double.MAX_VALUE, Double.MAX_VALUE
                                                                         , Double.MAX_VALUE, Double.MAX_VALUE, Double.MAX_VALUE, Double.MAX_VALUE, Double.MAX_VALUE, Double.MAX_VALUE, Double.MAX_VALUE, Double.MAX_VALUE, Double.MAX_VALUE, Double.MAX_VALUE,
                                                                 Double.MAX_VALUE, Double.MAX_VALUE, Double.MAX_VALUE, Double.MAX_VALUE, Double.MAX_VALUE, Double.MAX_VALUE, Double.MAX_VALUE, Double.MAX_VALUE, Double.MAX_VALUE}));

        createGraph(container, context, datas, 0, 23, "");
    }

    /**
     * Uses the fragment's own graph container and activity as context, so it needs onCreateView to
     * have run and the fragment to be attached.
     */
    public void setHistoryData(ArrayList<Object> datas, int startpoint, int endpoint, String type) {
        createGraph(graph, getActivity(), datas, startpoint, endpoint, type);
    }

    /**
     * Reads datas from startpoint up to but not including endpoint, so datas must hold at least
     * endpoint items; points are plotted at x 0 to length-1, counted from startpoint, not at their
     * index in datas.
     */
    public void createGraph(ViewGroup container, Context context, ArrayList<?> datas, int startpoint, int endpoint, String type) {
        // Clearing first makes each call replace the previous chart instead of stacking a new one
        // under it.
        container.removeAllViews();
        if (datas != null) {
            Log.e("this.getTag()", "this.getTag(): " + this.getTag());
            // These stay at their extremes when every point is missing; the y range then runs
            // around 0.
            int max = Integer.MIN_VALUE;
            int min = Integer.MAX_VALUE;
            // Number of points plotted, e.g. startpoint 0 and endpoint 24 give 24 points at x 0 to
            // 23.
            int length = endpoint - startpoint;
            // The fragment tag is the single title, so exactly one x array and one series are
            // built.
            String[] titles = new String[]{this.getTag()};

            List<Integer[]> x = new ArrayList<Integer[]>();
            for (int i = 0; i < titles.length; i++) {
                Integer[] array_x = new Integer[length];
                for (int a = 0; a < length; a++) {
                    array_x[a] = a;
                }
                x.add(array_x);
            }

            List<double[]> values = new ArrayList<double[]>();

            double[] array_y = new double[length];

            // m fills array_y from 0 while a walks the source range from startpoint.
            int m = 0;
            for (int a = startpoint; a < endpoint; a++) {
                Object obj = datas.get(a);
                double d;
                // Classes are compared exactly, so only Float and Integer values are read; any
                // other type, Double included, becomes 0 before the placeholder test.
                if (obj.getClass() == Float.class) {
                    d = ((Float) obj).doubleValue();
                } else if (obj.getClass() == Integer.class) {
                    d = ((Integer) obj).doubleValue();
                } else {
                    d = 0;
                }
                // Testing both the float and the truncated int lets fractional readings match too,
                // e.g. 3276.5 and 255.7 both truncate to a placeholder and are marked missing.
                float f = (float) d;
                int j = (int) d;
                // Sensor placeholder readings (65535, 125, 3276, 255) are treated as missing values
                if (f != 65535 && f != 125 && j != 3276 && f != 255 && j != 255 && !obj.equals(Double.MAX_VALUE)) {
                    array_y[m] = d;
                    // Both bounds are truncated to int, e.g. readings 21.8 and 18.3 give min 18
                    // and max 21; the padding added below keeps such points inside the axis.
                    min = (int) Math.min(min, d);
                    max = (int) Math.max(max, d);
                } else {
                    // Missing points keep their slot with Double.MAX_VALUE as the value, so x
                    // positions stay aligned with the source range.
                    array_y[m] = Double.MAX_VALUE;
                }
                m++;
            }
            values.add(array_y);
            // Series renderers are matched to dataset series by index, so the single series is
            // drawn with the first color and style.
            int[] colors = {Color.RED, Color.BLUE};
            PointStyle[] styles;
            styles = new PointStyle[]{PointStyle.CIRCLE, PointStyle.DIAMOND};
            XYMultipleSeriesRenderer renderer = buildRenderer(colors, styles);
            int length_renderer = renderer.getSeriesRendererCount();
            for (int i = 0; i < length_renderer; i++) {
                ((XYSeriesRenderer) renderer.getSeriesRendererAt(i)).setFillPoints(true);
            }

            // With no kept point the range becomes 0 to 0, which the padding below widens to -2 to
            // 2.
            if (max < min) {
                max = 0;
                min = 0;
            }
            // Pads by 10% of the span, at least 2, e.g. min 18 and max 21 give 0.3, raised to 2,
            // for an axis of 16 to 23; min 0 and max 100 give 10, for -10 to 110.
            float yAxisScale = (float) ((max - min) * 0.1);
            if (yAxisScale < 2.0f) {
                yAxisScale = 2.0f;
            }
            // The x axis ends at length, one unit past the last point index.
            setChartSettings(renderer, "", "", "", 0, length, min - yAxisScale, max + yAxisScale, Color.LTGRAY, Color.LTGRAY);

            renderer.setXLabels(10);
            renderer.setYLabels(10);
            renderer.setShowGrid(true);
            renderer.setXLabelsAlign(Paint.Align.CENTER);
            renderer.setYLabelsAlign(Paint.Align.RIGHT);
            if (container != null) {
                View chartView;
                LineChart chart = new LineChart(buildDateDataset(titles, x, values), renderer);
                chartView = new GraphicalView(context, chart);
                container.addView(chartView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            }
        }
    }

    /**
     * Builds an XY multiple dataset using the provided values.
     */
    protected XYMultipleSeriesDataset buildDateDataset(String[] titles,
                                                       List<Integer[]> xValues, List<double[]> yValues) {
        // Builds one TimeSeries per title, pairing titles, xValues and yValues by index; each x
        // array sets the point count, so its y array must be at least as long.
        XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();
        int length = titles.length;
        for (int i = 0; i < length; i++) {
            TimeSeries series = new TimeSeries("");
            Integer[] xV = xValues.get(i);
            double[] yV = yValues.get(i);
            int seriesLength = xV.length;
            for (int k = 0; k
                    < seriesLength; k++) {
                // The Integer x is unboxed to a number, so the x axis carries point positions, not
                // times.
                series.add(xV[k], yV[k]);
            }
            dataset.addSeries(series);
        }
        return dataset;
    }

    /**
     * Sets a few of the series renderer settings.
     */
    protected void setChartSettings(XYMultipleSeriesRenderer renderer, String title,
                                    String xTitle, String yTitle, double xMin, double xMax, double yMin,
                                    double yMax, int axesColor, int labelsColor) {

        renderer.setChartTitle(title);
        renderer.setXTitle(xTitle);
        renderer.setYTitle(yTitle);
        renderer.setXAxisMin(xMin);
        renderer.setXAxisMax(xMax);
        renderer.setYAxisMin(yMin);
        renderer.setYAxisMax(yMax);

        renderer.setApplyBackgroundColor(true);
        // Alpha 0 makes both the chart background and its margins transparent, so the layout
        // behind shows through.
        renderer.setBackgroundColor(Color.argb(0, 1, 1, 1));
        renderer.setMarginsColor(Color.argb(0, 1, 1, 1));

        renderer.setAxesColor(axesColor);
        renderer.setLabelsColor(labelsColor);
    }

    /**
     * Builds an XY multiple series renderer.
     */
    protected XYMultipleSeriesRenderer buildRenderer(int[] colors, PointStyle[] styles) {
        XYMultipleSeriesRenderer renderer = new XYMultipleSeriesRenderer();
        setRenderer(renderer, colors, styles);
        return renderer;
    }

    /**
     * Adds one series renderer per color, taking the style at the same index, so styles must be at
     * least as long as colors.
     */
    protected void setRenderer(XYMultipleSeriesRenderer renderer, int[] colors, PointStyle[] styles) {
        renderer.setAxisTitleTextSize(16);
        renderer.setChartTitleTextSize(20);
        renderer.setLabelsTextSize(15);
        renderer.setLegendTextSize(15);
        renderer.setBackgroundColor(0);
        renderer.setPointSize(5f);
        renderer.setBarWidth(5f);
        renderer.setMargins(new int[]{50, 50, 0, 30});
        int length = colors.length;
        for (int i = 0; i < length; i++) {
            XYSeriesRenderer r = new XYSeriesRenderer();
            r.setColor(colors[i]);
            r.setPointStyle(styles[i]);
            renderer.addSeriesRenderer(r);
        }
    }

    /**
     * May be called off the UI thread; all view work is posted through runOnUiThread, so
     * getActivity() must be non-null at the call. The live value is read from the map under
     * "blews.KEY_LIVE", while f_high and f_low are shown as max and min.
     */
    public void setLiveData(final Context context, final HashMap<String, Object> hashmap, final float f_high, final float f_low, final Calendar cal, final String type) {
        if (hashmap == null) {
            return;
        }
        Utilities.getLog(TAG, hashmap.toString());
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (rootView == null) {
                    return;
                }

                // When a unit preference is unset, the first entry of the matching resource array
                // is used as the label.
                SharedPreferences prefs = context.getSharedPreferences("com.dravelor.weatherstation", Context.MODE_PRIVATE);
                String[] availableTemperatureUnitLabelsArray = context.getResources().getStringArray(R.array.temperature_units);
                String temperatureUnitLabel = prefs.getString(context.getString(R.string.pref_temperature_units), availableTemperatureUnitLabelsArray[0]);

                String[] availablePressureUnitLabelsArray = context.getResources().getStringArray(R.array.pressure_units);
                String pressureUnitLabel = prefs.getString(context.getString(R.string.pref_pressure_units), availablePressureUnitLabelsArray[0]);

                final SimpleDateFormat df = new SimpleDateFormat(getActivity().getString(R.string.date_format));
                TextView date_tv = (TextView) rootView.findViewById(R.id.home_panel_date_tv);
                TextView live_tv = (TextView) rootView.findViewById(R.id.live_tv);
                TextView max_tv = (TextView) rootView.findViewById(R.id.max_tv);
                TextView min_tv = (TextView) rootView.findViewById(R.id.min_tv);
                TextView live_unit_tv = (TextView) rootView.findViewById(R.id.liveUnitTextView);
                TextView max_unit_tv = (TextView) rootView.findViewById(R.id.maxUnitTextView);
                TextView min_unit_tv = (TextView) rootView.findViewById(R.id.minUnitTextView);

                date_tv.setText(df.format(cal.getTime()));

                // Only a Float live value gets type-specific formatting; any other type shows raw
                // text for all three, e.g. Integer 45 shows "45" and an f_high of 50 shows "50.0".
                if (hashmap.get("blews.KEY_LIVE").getClass() == Float.class) {
                    // Temperatures are converted to the chosen unit, and all three unit labels are
                    // set to that unit.
                    if(type.equals("blews.KEY_TEMPERATURE")){
                        live_tv.setText(UnitConversion.getDisplayedTemperatureString(context, Float.parseFloat(hashmap.get("blews.KEY_LIVE").toString()), temperatureUnitLabel));
                        max_tv.setText(UnitConversion.getDisplayedTemperatureString(context, f_high, temperatureUnitLabel));
                        min_tv.setText(UnitConversion.getDisplayedTemperatureString(context, f_low, temperatureUnitLabel));

                        live_unit_tv.setText(temperatureUnitLabel);
                        max_unit_tv.setText(temperatureUnitLabel);
                        min_unit_tv.setText(temperatureUnitLabel);
                    }else if(type.equals("blews.KEY_PRESSURE")){
                        // Both formats give one decimal; the live value goes through String.format
                        // and max and min through this DecimalFormat.
                        NumberFormat decimalFormat = new DecimalFormat("0.0");
                        // Live, max and min are converted to the chosen unit.
                        live_tv.setText(String.format("%.1f", UnitConversion.getConvertedPressure(context, (Float) hashmap.get("blews.KEY_LIVE"), pressureUnitLabel)));
                        max_tv.setText(decimalFormat.format(UnitConversion.getConvertedPressure(context, f_high, pressureUnitLabel)));
                        min_tv.setText(decimalFormat.format(UnitConversion.getConvertedPressure(context, f_low, pressureUnitLabel)));

                        live_unit_tv.setText(pressureUnitLabel);
                        max_unit_tv.setText(pressureUnitLabel);
                        min_unit_tv.setText(pressureUnitLabel);
                    }else{
                        // For other types the unit labels are left unchanged, keeping the text the
                        // subclass set in onCreateView.
                        live_tv.setText(String.format("%.1f", hashmap.get("blews.KEY_LIVE")));
                        max_tv.setText(String.format("%.1f", f_high));
                        min_tv.setText(String.format("%.1f", f_low));
                    }
                }else{
                    live_tv.setText(String.valueOf(hashmap.get("blews.KEY_LIVE")));
                    max_tv.setText(String.valueOf(f_high));
                    min_tv.setText(String.valueOf(f_low));
                }
            }
        });
    }

    /**
     * Touches a view directly rather than posting it, so it has to be called on the UI thread; it
     * returns quietly if the view or the date field is absent.
     */
    public void setDate(Calendar cal) {
        if (rootView == null) {
            return;
        }

        final SimpleDateFormat df = new SimpleDateFormat(getActivity().getString(R.string.date_format));
        TextView date_tv = (TextView) rootView.findViewById(R.id.home_panel_date_tv);
        if (date_tv != null) {
            date_tv.setText(df.format(cal.getTime()));
        }
    }

    public void setValue(final HashMap<String, Object> hashmap) {
    }
}
