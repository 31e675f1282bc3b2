/*
 * Draws a line chart of one sensor's readings over a slice of the history list into a container
 * view, using achartengine. createGraph reads the unit and altitude preferences, turns each record
 * in the slice into a display value or a missing point, tracks the valid minimum and maximum for
 * the Y range, and labels midnight and noon records. buildRenderer with setRenderer styles the
 * chart, setChartSettings fixes the axis ranges and colors, and buildDateDataset pairs the x
 * positions with the values. Every createGraph call also copies the show-disconnected preference
 * into the static flag in Utilities.
 */
package com.dravelor.weatherstation_v.utilities;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.format.Time;
import android.view.ViewGroup;

import com.dravelor.weatherstation_v.R;
import com.dravelor.weatherstation_v.data.History;

import java.util.ArrayList;
import java.util.List;

import org.achartengine.GraphicalView;
import org.achartengine.chart.LineChart;
import org.achartengine.chart.PointStyle;
import org.achartengine.model.TimeSeries;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

public class GraphView {
	protected ViewGroup mGraph;

	/**
	 * Forwards to createGraph with the arguments reordered; fromIndex is inclusive and toIndex
	 * exclusive.
	 */
	public void setHistoryData(ViewGroup graph, ArrayList<History> historyArray,
			Context mContext, int fromIndex, int toIndex, String sensor) {
		createGraph(graph, mContext, historyArray, fromIndex, toIndex, sensor);
	}

	/**
	 * Plots toIndex minus fromIndex points with x running 0, 1, 2 and so on, whatever the real
	 * times are; the times only feed the text labels. A null historyArray leaves the container
	 * empty, and a null container still computes everything but shows nothing.
	 */
	public void createGraph(final ViewGroup graph, final Context ctx,
			ArrayList<History> historyArray, int fromIndex, int toIndex,
			String sensor) {

		// Clearing first means each call replaces the previous chart instead of adding a second
		// one.
		if (graph != null)
			graph.removeAllViews();

		SharedPreferences settings = ctx.getSharedPreferences(
				Utilities.KEY_PACKAGE, Context.MODE_PRIVATE);
		String[] temperatureUnits = ctx.getResources().getStringArray(
				R.array.temperature_units);
		String temperatureUnitPref = settings.getString(
				ctx.getString(R.string.pref_temperature_units),
				temperatureUnits[0]);

		String[] pressureUnits = ctx.getResources().getStringArray(
				R.array.pressure_units);
		String pressureUnitPref = settings.getString(
				ctx.getString(R.string.pref_pressure_units), pressureUnits[0]);

		Utilities.setShowDisconnected(settings.getBoolean(
				ctx.getString(R.string.key_show_sensor), false));
		boolean bShowAltitude = settings.getBoolean(
				ctx.getString(R.string.key_show_pressure), false);
		// use meter
		float altitude = settings.getFloat(
				ctx.getString(R.string.key_altitudemeter), 0f);

		if (historyArray != null) {
			int dataLen = toIndex - fromIndex;
			GraphicalView mChart = null;
			String[] titles = new String[] { "" };
			List<Integer[]> x = new ArrayList<Integer[]>();
			for (int i = 0; i < titles.length; i++) {
				Integer[] date = new Integer[dataLen];
				for (int j = 0; j < dataLen; j++) {
					date[j] = j;

				}
				x.add(date);

			}

			List<double[]> values = new ArrayList<double[]>();
			double[] value = new double[dataLen];
			Float retFlt;
			double retDbl;

			// Labels are stored at output positions, so hourTxt is filled from 0 for the slice,
			// and entries for other hours stay null.
			String[] hourTxt = new String[historyArray.size()];
			// When the slice runs past the end, the window moves back to end at the last record,
			// keeping its length where the history is long enough.
			if (toIndex > historyArray.size()) {
				toIndex = historyArray.size();
				fromIndex = Math.max(0, toIndex - dataLen);
			}
			int maxTempDegree = Integer.MIN_VALUE;
			int minTempDegree = Integer.MAX_VALUE;
			// i walks the history records, while j and m both count output positions from 0; with
			// fromIndex 24, the record at 24 goes to position 0.
			for (int i = fromIndex, j = 0, m = 0; i < toIndex; i++, j++, m++) {
				History data = historyArray.get(i);
				Time t = data.getTime();
				// Only records at hour 0 or 12 get a label: midnight shows day/month, such as
				// 05/03, and noon shows hours and minutes.
				if (t.hour % 12 == 0) {
					if (t.hour == 0)
						hourTxt[j] = t.format("%d/%m");
					else
						hourTxt[j] = t.format("%H:%M");
				}
				retFlt = data.getValue(sensor);
				retDbl = data.getValue(sensor);

				// Sensor keys are matched as literal strings; any other key makes every point
				// Double.MAX_VALUE, which achartengine treats as its null value, so nothing is
				// plotted and the Y range falls back to around 0.
				if (sensor.equals("blews.KEY_TEMPERATURE")) {

					// Readings equal to one of the two-byte status codes, or at 253 and above, are
					// not plotted and do not affect the Y range.
					if ((float) retDbl != Utilities.TWO_BYTES_END_OF_LOGGER
							&& (float) retDbl != Utilities.TWO_BYTES_NO_DATA
							&& (float) retDbl != Utilities.TWO_BYTES_NOT_AVAILABLE
							&& (float) retDbl != Utilities.TWO_BYTES_OVER_RANGE
							&& (float) retDbl != Utilities.TWO_BYTES_UNDER_RANGE
									&& !retFlt.equals(Double.MAX_VALUE) && retDbl < 253) {
						value[m] = UnitConversion.getConvertedTemperature(ctx, retDbl,
								temperatureUnitPref);

						// Math.min on an int and a double yields a double, and the cast truncates
						// toward zero, so a minimum of 21.6 is kept as 21 and -3.7 as -3.
						minTempDegree = (int) Math.min(minTempDegree, value[m]);
						maxTempDegree = (int) Math.max(maxTempDegree, value[m]);
					} else {
						value[m] = Double.MAX_VALUE;
					}
				} else if (sensor.equals("blews.KEY_HUMIDITY")) {

					if ((float) retDbl != Utilities.ONE_BYTES_END_OF_LOGGER
							&& (float) retDbl != Utilities.ONE_BYTES_NO_DATA
							&& (float) retDbl != Utilities.ONE_BYTES_NOT_AVAILABLE
							&& (float) retDbl != Utilities.ONE_BYTES_OVER_RANGE
							&& (float) retDbl != Utilities.ONE_BYTES_UNDER_RANGE
									&& !retFlt.equals(Double.MAX_VALUE)) {
						value[m] = retDbl;

						minTempDegree = (int) Math.min(minTempDegree, value[m]);
						maxTempDegree = (int) Math.max(maxTempDegree, value[m]);
					} else {
						value[m] = Double.MAX_VALUE;
					}
				} else if (sensor.equals("blews.KEY_PRESSURE")) {
					if ((float) retDbl != Utilities.TWO_BYTES_END_OF_LOGGER
							&& (float) retDbl != Utilities.TWO_BYTES_NO_DATA
							&& (float) retDbl != Utilities.TWO_BYTES_NOT_AVAILABLE
							&& (float) retDbl != Utilities.TWO_BYTES_OVER_RANGE
							&& (float) retDbl != Utilities.TWO_BYTES_UNDER_RANGE
									&& !retFlt.equals(Double.MAX_VALUE)) {
						// The altitude correction is added in the base unit before converting: 100
						// m adds 100 × 0.112 = 11.2 to the raw reading.
						if (bShowAltitude) {
							value[m] = retDbl + altitude * 0.112;
							value[m] = UnitConversion.getConvertedPressure(ctx, value[m],
									pressureUnitPref);
						} else {
							value[m] = UnitConversion.getConvertedPressure(ctx, retDbl,
									pressureUnitPref);
						}
						minTempDegree = (int) Math.min(minTempDegree, value[m]);
						maxTempDegree = (int) Math.max(maxTempDegree, value[m]);
					} else {
						value[m] = Double.MAX_VALUE;
					}
				} else {
					value[m] = Double.MAX_VALUE;

				}
			}

			values.add(value);

			// Series are paired with renderers by index, so the single series built below takes
			// the orange renderer with circle points.
			XYMultipleSeriesRenderer renderer = buildRenderer(
					new int[] { Color.argb(0xff, 0xff, 0x7d, 0x00), Color.BLUE
					}, new PointStyle[] { PointStyle.CIRCLE, PointStyle.DIAMOND
					});

			int length = renderer.getSeriesRendererCount();
			for (int i = 0; i < length; i++) {
				((XYSeriesRenderer) renderer.getSeriesRendererAt(i))
						.setFillPoints(true);
			}

			// Y padding is 10% of the span, with a floor of 2. For example, min 10 and max 30 give
			// margin 2, so the axis runs from 8 to 32. With no valid point the axis runs around 0.
			if (maxTempDegree < minTempDegree) {
				maxTempDegree = 0;
				minTempDegree = 0;
			}
			float margin = (float) ((maxTempDegree - minTempDegree) * 0.1);
			if (margin < 2)
				margin = 2;

			// The x axis runs from 0 to dataLen, one step past the last point at dataLen - 1.
			setChartSettings(renderer, "", "", "", 0, dataLen, minTempDegree
					- margin, maxTempDegree + margin, Color.LTGRAY,
					Color.LTGRAY);

			// Each label sits at the x of its point; points count from 0.
			for (int i = 0; i < historyArray.size(); i++) {

				renderer.addXTextLabel(i, hourTxt[i % hourTxt.length]);
			}

			// Zero automatic x labels leaves only the text labels added above, and this text size
			// of 20 replaces the 15 from setRenderer because it is applied later.
			renderer.setXLabels(0);
			renderer.setLabelsTextSize(20);
			renderer.setYLabels(10);
			renderer.setShowGrid(true);
			renderer.setXLabelsAlign(Paint.Align.CENTER);
			renderer.setYLabelsAlign(Paint.Align.RIGHT);

			if (graph != null) {
				XYMultipleSeriesDataset mDataset = buildDateDataset(titles, x,
						values);
				mChart = new GraphicalView(ctx, new LineChart(mDataset,
						renderer));
				graph.addView(mChart, new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));

			}
		}
	}

	/**
	 * Pairs the i-th x array with the i-th y array for each title; each y array must be at least
	 * as long as its x array, because the x length drives the loop. Series titles are left empty
	 * whatever titles holds.
	 */
	protected XYMultipleSeriesDataset buildDateDataset(String[] titles,
			List<Integer[]> xValues, List<double[]> yValues) {
		XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();
		int length = titles.length;
		for (int i = 0; i < length; i++) {
			TimeSeries series = new TimeSeries("");

			Integer[] xV = xValues.get(i);
			double[] yV = yValues.get(i);

			int seriesLength = xV.length;
			for (int k = 0; k < seriesLength; k++) {
				series.add(xV[k], yV[k]);
			}
			dataset.addSeries(series);
		}

		return dataset;
	}

	/**
	 * Both background colors have alpha 0, so the chart shows through to the container, and this
	 * background call replaces the one made in setRenderer.
	 */
	protected void setChartSettings(XYMultipleSeriesRenderer renderer,
			String title, String xTitle, String yTitle, double xMin,
			double xMax, double yMin, double yMax, int axesColor, int labelsColor) {
		renderer.setChartTitle(title);
		renderer.setXTitle(xTitle);
		renderer.setYTitle(yTitle);
		renderer.setXAxisMin(xMin);
		renderer.setXAxisMax(xMax);
		renderer.setYAxisMin(yMin);
		renderer.setYAxisMax(yMax);
		renderer.setApplyBackgroundColor(true);
		renderer.setBackgroundColor(Color.argb(0, 1, 1, 1));
		renderer.setMarginsColor(Color.argb(0, 1, 1, 1));
		renderer.setAxesColor(axesColor);
		renderer.setLabelsColor(labelsColor);
	}

	protected XYMultipleSeriesRenderer buildRenderer(int[] colors,
			PointStyle[] styles) {
		XYMultipleSeriesRenderer renderer = new XYMultipleSeriesRenderer();
		setRenderer(renderer, colors, styles);
		return renderer;
	}

	/**
	 * Adds one series renderer per color with the point style at the same index, so styles needs
	 * at least as many entries as colors or the loop throws ArrayIndexOutOfBoundsException.
	 */
	protected void setRenderer(XYMultipleSeriesRenderer renderer, int[] colors,
			PointStyle[] styles) {
		renderer.setAxisTitleTextSize(16);
		renderer.setChartTitleTextSize(20);
		renderer.setLabelsTextSize(15);
		renderer.setLegendTextSize(15);
		renderer.setBackgroundColor(0x0);

		renderer.setPointSize(5f);
		renderer.setBarWidth(5f);
		renderer.setMargins(new int[] { 50, 50, 0, 30 });
		int length = colors.length;
		for (int i = 0; i < length; i++) {
			XYSeriesRenderer r = new XYSeriesRenderer();
			r.setColor(colors[i]);
			r.setPointStyle(styles[i]);

			renderer.addSeriesRenderer(r);
		}

	}

}
