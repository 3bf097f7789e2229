package com.soldario.aiCharts.Base;

import java.util.ArrayList;
import java.util.Date;

/**
 * The points of a series, kept in order of their X values. Every change redraws the chart, unless
 * it happens between {@link #beginUpdate()} and {@link #endUpdate()}.
 */
public final class ChartPointCollection {
	private final ChartSeries m_series;
	/** The points, ordered by X. */
	final ArrayList<ChartPoint> m_points = new ArrayList<ChartPoint>();
	private int m_updateLevel = 0;

	ChartPointCollection(final ChartSeries series) {
		m_series = series;
	}

	/** Adds a point; it goes after the points with a lower or equal X. */
	public void add(final ChartPoint point) {
		insert(point);
		point.setSeries(m_series);
		changed();
	}

	/** Adds a point with one Y value. */
	public void addXY(final double x, final double y) {
		add(new ChartPoint(x, y));
	}

	/**
	 * Adds a point at a time.
	 * @param date - time in milliseconds since the epoch; the X value of the point
	 * @param yValues - Y values of the point
	 */
	public void addDate(final long date, final double... yValues) {
		add(new ChartPoint(date, yValues));
	}

	/** Adds a point at a time. */
	public void addDate(final Date date, final double... yValues) {
		addDate(date.getTime(), yValues);
	}

	/** Replaces all points with (i, values[i]); null leaves the collection empty. */
	public void setData(final byte[] values) {
		beginUpdate();
		clear();
		if (values != null) for (int i = 0; i < values.length; i++) addXY(i, values[i]);
		endUpdate();
	}

	/** Replaces all points with (i, values[i]); null leaves the collection empty. */
	public void setData(final long[] values) {
		beginUpdate();
		clear();
		if (values != null) for (int i = 0; i < values.length; i++) addXY(i, values[i]);
		endUpdate();
	}

	/** Removes the point at an index (0 is the lowest X). */
	public void removeAt(final int index) {
		m_points.remove(index).setSeries(null);
		changed();
	}

	/** Gets the number of points. */
	public int size() {
		return m_points.size();
	}

	/** Gets the index of a point, or -1. */
	public int indexOf(final ChartPoint point) {
		return m_points.indexOf(point);
	}

	/** Holds the redraws back until {@link #endUpdate()}; calls may nest. */
	public void beginUpdate() {
		m_updateLevel++;
	}

	/** Ends a batch of changes started by {@link #beginUpdate()} and redraws once. */
	public void endUpdate() {
		if (m_updateLevel > 0 && --m_updateLevel == 0) changed();
	}

	/** Puts a point whose X changed back in order. */
	void reorder(final ChartPoint point) {
		if (m_points.remove(point)) {
			insert(point);
			changed();
		}
	}

	private void insert(final ChartPoint point) {
		// after the last point with X lower or equal, so appending in order costs one comparison
		int index = m_points.size();
		while (index > 0 && ChartPoint.X_COMPARATOR.compare(m_points.get(index - 1), point) > 0) index--;
		m_points.add(index, point);
	}

	private void clear() {
		for (final ChartPoint point : m_points) point.setSeries(null);
		m_points.clear();
		changed();
	}

	private void changed() {
		final ChartEngine chart = m_series.getChart();
		if (m_updateLevel == 0 && chart != null) chart.invalidate(ChartEngine.INVALIDATE_LAYOUT);
	}
}
