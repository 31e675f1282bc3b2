/*
 * Stand-in for the AChartEngine charting library, which no package registry serves: only the
 * members this app calls, written from its callers. See the README.
 */
package org.achartengine.chart;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

import org.achartengine.model.TimeSeries;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

/**
 * Draws each series as a line over the renderer's axis ranges, with grid, labels and point marks.
 * A point whose y is Double.MAX_VALUE is a gap: it is not drawn and breaks the line.
 */
public class LineChart {
    private final XYMultipleSeriesDataset dataset;
    private final XYMultipleSeriesRenderer renderer;

    public LineChart(XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer) {
        this.dataset = dataset;
        this.renderer = renderer;
    }

    public void draw(Canvas canvas, int x, int y, int width, int height, Paint paint) {
        ChartLayout layout = new ChartLayout(renderer, x, y, width, height);
        layout.drawFrame(canvas, paint);
        for (int s = 0; s < dataset.getSeriesCount(); s++) {
            // This stub reuses the renderers in turn when there are fewer renderers than series,
            // and throws ArithmeticException when there are none. The library instead takes the
            // renderer at each series' own index.
            XYSeriesRenderer seriesRenderer = renderer.getSeriesRendererAt(s % renderer.getSeriesRendererCount());
            drawSeries(canvas, paint, layout, dataset.getSeriesAt(s), seriesRenderer);
        }
    }

    private void drawSeries(Canvas canvas, Paint paint, ChartLayout layout, TimeSeries series, XYSeriesRenderer seriesRenderer) {
        paint.setColor(seriesRenderer.getColor());
        paint.setStrokeWidth(2);
        paint.setStyle(Paint.Style.STROKE);
        Path path = new Path();
        boolean drawing = false;
        for (int i = 0; i < series.getItemCount(); i++) {
            if (series.getY(i) == Double.MAX_VALUE) {
                drawing = false;
                continue;
            }
            float px = layout.toX(series.getX(i));
            float py = layout.toY(series.getY(i));
            if (drawing) {
                path.lineTo(px, py);
            } else {
                path.moveTo(px, py);
                drawing = true;
            }
        }
        canvas.drawPath(path, paint);
        paint.setStyle(seriesRenderer.isFillPoints() ? Paint.Style.FILL : Paint.Style.STROKE);
        for (int i = 0; i < series.getItemCount(); i++) {
            if (series.getY(i) != Double.MAX_VALUE) {
                drawPoint(canvas, paint, seriesRenderer.getPointStyle(), layout.toX(series.getX(i)), layout.toY(series.getY(i)), layout.pointSize);
            }
        }
    }

    private void drawPoint(Canvas canvas, Paint paint, PointStyle style, float px, float py, float size) {
        if (style == PointStyle.DIAMOND) {
            Path diamond = new Path();
            diamond.moveTo(px, py - size);
            diamond.lineTo(px + size, py);
            diamond.lineTo(px, py + size);
            diamond.lineTo(px - size, py);
            diamond.close();
            canvas.drawPath(diamond, paint);
        } else {
            canvas.drawCircle(px, py, size, paint);
        }
    }

    /** Maps chart values to pixels inside the margins, and draws background, grid, axes and labels. */
    private static class ChartLayout {
        private final XYMultipleSeriesRenderer r;
        private final float left, top, right, bottom;
        private final float pointSize;
        private final int x, y, width, height;

        ChartLayout(XYMultipleSeriesRenderer r, int x, int y, int width, int height) {
            this.r = r;
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            top = y + r.margins[0];
            left = x + r.margins[1];
            bottom = y + height - r.margins[2];
            right = x + width - r.margins[3];
            pointSize = r.pointSize;
        }

        float toX(double value) {
            // An axis range left unset here has both limits at 0, so the span is zero and every
            // point lands on the left (or bottom) margin. The library instead works out any limit
            // that was not set from the series data.
            double span = r.xAxisMax - r.xAxisMin;
            return (float) (left + (span == 0 ? 0 : (value - r.xAxisMin) / span * (right - left)));
        }

        float toY(double value) {
            double span = r.yAxisMax - r.yAxisMin;
            return (float) (bottom - (span == 0 ? 0 : (value - r.yAxisMin) / span * (bottom - top)));
        }

        /**
         * This stub draws no axis titles and no legend, so xTitle, yTitle and legendTextSize have
         * no effect. The library draws the axis titles when they are set, and it shows a legend by
         * default.
         */
        void drawFrame(Canvas canvas, Paint paint) {
            paint.setAntiAlias(true);
            paint.setStyle(Paint.Style.FILL);
            if (r.applyBackgroundColor) {
                paint.setColor(r.marginsColor);
                canvas.drawRect(x, y, x + width, y + height, paint);
                paint.setColor(r.backgroundColor);
                canvas.drawRect(left, top, right, bottom, paint);
            }
            paint.setTextSize(r.labelsTextSize);
            paint.setStrokeWidth(1);
            paint.setTextAlign(r.yLabelsAlign);
            for (int i = 0; i <= r.yLabels && r.yLabels > 0; i++) {
                double value = r.yAxisMin + (r.yAxisMax - r.yAxisMin) * i / r.yLabels;
                float py = toY(value);
                paint.setColor(r.axesColor);
                if (r.showGrid) {
                    canvas.drawLine(left, py, right, py, paint);
                }
                paint.setColor(r.labelsColor);
                canvas.drawText(String.format("%.1f", value), left - 4, py, paint);
            }
            paint.setTextAlign(r.xLabelsAlign);
            for (int i = 0; i <= r.xLabels && r.xLabels > 0; i++) {
                double value = r.xAxisMin + (r.xAxisMax - r.xAxisMin) * i / r.xLabels;
                drawXLabel(canvas, paint, toX(value), String.format("%.0f", value));
            }
            for (java.util.Map.Entry<Double, String> label : r.xTextLabels.entrySet()) {
                if (label.getKey() >= r.xAxisMin && label.getKey() <= r.xAxisMax) {
                    drawXLabel(canvas, paint, toX(label.getKey()), label.getValue());
                }
            }
            paint.setColor(r.axesColor);
            canvas.drawLine(left, bottom, right, bottom, paint);
            canvas.drawLine(left, top, left, bottom, paint);
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setTextSize(r.chartTitleTextSize);
            paint.setColor(r.labelsColor);
            canvas.drawText(r.chartTitle, x + width / 2f, y + r.chartTitleTextSize, paint);
        }

        private void drawXLabel(Canvas canvas, Paint paint, float px, String text) {
            paint.setColor(r.axesColor);
            if (r.showGrid) {
                canvas.drawLine(px, top, px, bottom, paint);
            }
            paint.setColor(r.labelsColor);
            canvas.drawText(text, px, bottom + r.labelsTextSize + 2, paint);
        }
    }
}
