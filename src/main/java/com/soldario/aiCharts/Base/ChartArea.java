package com.soldario.aiCharts.Base;

import android.graphics.Canvas;
import android.graphics.Rect;

import com.soldario.aiCharts.Enums.CoordinateSystem;

/**
 * A plot with its two default axes. It takes the chart space that docked titles and legends
 * leave; the series are drawn in the first area.
 */
public final class ChartArea extends ChartElement {
	private final ChartAxis m_xAxis = new ChartAxis(this, false);
	private final ChartAxis m_yAxis = new ChartAxis(this, true);
	private final Rect m_bounds = new Rect();
	/** The plot: the bounds less the labels. */
	final Rect m_plot = new Rect();

	/** Gets the coordinate system of the area. */
	public CoordinateSystem getCoordinateSystem() {
		return CoordinateSystem.Cartesian;
	}

	/** Gets the bounds of the area, labels included. */
	public Rect getBounds() {
		return m_bounds;
	}

	/** Gets the horizontal axis along the bottom of the plot. */
	public ChartAxis getDefaultXAxis() {
		return m_xAxis;
	}

	/** Gets the vertical axis along the left side of the plot. */
	public ChartAxis getDefaultYAxis() {
		return m_yAxis;
	}

	@Override
	protected void setChart(final ChartEngine chart) {
		super.setChart(chart);
		m_xAxis.setChart(chart);
		m_yAxis.setChart(chart);
	}

	/** Places the plot and the axes inside the given bounds, reading the label paints. */
	void layout(final Rect bounds) {
		m_bounds.set(bounds);
		final float spacing = m_yAxis.getLabelPaint().getFontSpacing();
		final int top = bounds.top + (int) Math.ceil(spacing / 2);
		final int bottom = Math.max(top, bounds.bottom - (int) Math.ceil(m_xAxis.getLabelPaint().getFontSpacing()) - 2 * ChartAxis.c_padding);
		// the Y labels are measured for the plot height before their width is taken off
		m_yAxis.m_bounds.set(bounds.left, top, bounds.left, bottom);
		final int left = Math.min(bounds.right, bounds.left + m_yAxis.measureLabels(bottom - top));
		final int right = Math.max(left, bounds.right - ChartAxis.c_padding);
		m_plot.set(left, top, right, bottom);
		m_yAxis.m_bounds.set(bounds.left, top, left, bottom);
		m_xAxis.m_bounds.set(left, bottom, right, bounds.bottom);
	}

	/** Draws the axes and the series of the area. */
	void draw(final Canvas canvas) {
		m_yAxis.draw(canvas, m_plot, m_bounds);
		m_xAxis.draw(canvas, m_plot, m_bounds);
		if (m_chart == null) return;
		canvas.save();
		canvas.clipRect(m_plot);
		int bar = 0, bars = 0;
		for (final ChartSeries series : m_chart.getSeries()) if (series.getType().isRotated()) bars++;
		for (final ChartSeries series : m_chart.getSeries()) {
			if (series.getArea() != this) continue;
			series.draw(canvas, series.getType().isRotated() ? bar++ : 0, bars);
		}
		canvas.restore();
	}
}
