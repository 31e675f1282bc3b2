/*
 * Stand-in for the AChartEngine charting library, which no package registry serves: only the
 * members this app calls, written from its callers. See the README.
 */
package org.achartengine.chart;

/** The mark drawn at each point of a series. */
public enum PointStyle {
    CIRCLE, DIAMOND
}
