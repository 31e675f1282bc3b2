/*
 * Stand-in for the AChartEngine charting library, which no package registry serves: only the
 * members this app calls, written from its callers. See the README.
 */
package org.achartengine.model;

import java.util.ArrayList;
import java.util.List;

/** The series one chart draws. */
public class XYMultipleSeriesDataset {
    private final List<TimeSeries> series = new ArrayList<TimeSeries>();

    public void addSeries(TimeSeries s) {
        series.add(s);
    }

    public int getSeriesCount() {
        return series.size();
    }

    public TimeSeries getSeriesAt(int index) {
        return series.get(index);
    }
}
