package com.soldario.aiCharts.Base;

import android.text.format.DateUtils;

import java.util.Date;

/**
 * The value range of an axis. The real range comes from the data (or is fixed); a zoom window of
 * {@link #getZoomSize()} starting at {@link #getZoomPosition()} shows a part of it.
 */
public final class ChartAxisScale {
	/** Unit of the interval. */
	public static enum IntervalType {
		/** The interval is in axis values. */
		Number(1),
		/** The interval counts days on an axis of times in milliseconds. */
		Days(DateUtils.DAY_IN_MILLIS);

		final double unit;

		private IntervalType(final double unitSize) {
			unit = unitSize;
		}
	}

	private final ChartAxis m_axis;
	private Double m_minimum = null, m_maximum = null;
	private boolean m_useMargin = false;
	private Double m_interval = null;
	private IntervalType m_intervalType = IntervalType.Number;
	private Double m_zoomSize = null;
	private double m_zoomPosition = 0;

	ChartAxisScale(final ChartAxis axis) {
		m_axis = axis;
	}

	/** Fixes the real range to the two times. */
	public void setDateRange(final Date minimum, final Date maximum) {
		setRange(Double.valueOf(minimum.getTime()), Double.valueOf(maximum.getTime()));
	}

	/** Fixes the ends of the real range; a null end stays as it is. */
	void setRange(final Double minimum, final Double maximum) {
		if (minimum != null) m_minimum = minimum;
		if (maximum != null) m_maximum = maximum;
		m_axis.invalidateChart(true);
	}

	/** Pads a range taken from the data by half an interval (5% without interval) on both ends. */
	public void setUseMargin(final boolean useMargin) {
		m_useMargin = useMargin;
		m_axis.invalidateChart(true);
	}

	/** Sets the step between labels and grid lines, in units of the interval type; null picks one. */
	public void setInterval(final Double interval) {
		m_interval = interval;
		m_axis.invalidateChart(true);
	}

	/** Sets the unit of the interval. */
	public void setIntervalType(final IntervalType type) {
		m_intervalType = type;
		m_axis.invalidateChart(true);
	}

	/** Gets the interval in axis values, or null when none is set. */
	Double getIntervalValue() {
		return m_interval == null ? null : m_interval * m_intervalType.unit;
	}

	/** Gets the low end of the whole range. */
	public double getRealMinimum() {
		return getRealRange()[0];
	}

	/** Gets the high end of the whole range. */
	public double getRealMaximum() {
		return getRealRange()[1];
	}

	/** Gets the size of the whole range, maximum less minimum. */
	public double getRealSize() {
		final double[] range = getRealRange();
		return range[1] - range[0];
	}

	private double[] getRealRange() {
		final double[] data = m_axis.getDataRange();
		double min = m_minimum != null ? m_minimum : Double.isNaN(data[0]) ? 0 : data[0];
		double max = m_maximum != null ? m_maximum : Double.isNaN(data[1]) ? 1 : data[1];
		if (m_useMargin) {
			final Double interval = getIntervalValue();
			final double margin = interval != null ? interval / 2 : (max - min) * 0.05;
			if (m_minimum == null) min -= margin;
			if (m_maximum == null) max += margin;
		}
		// an empty range (a single value) is widened so that it can be drawn
		if (max <= min) {
			if (m_maximum == null) max = min + 1;
			else min = max - 1;
		}
		return new double[] { min, max };
	}

	/** Gets the size of the zoom window, or null when the axis is not zoomed. */
	public Double getZoomSize() {
		return m_zoomSize;
	}

	/** Gets the low end of the zoom window. */
	public double getZoomPosition() {
		return getVisibleMinimum();
	}

	/** Gets the low end of the visible range. */
	public double getVisibleMinimum() {
		final double[] range = getRealRange();
		return m_zoomSize == null ? range[0] : MathUtils.clamp(m_zoomPosition, range[0], range[1] - m_zoomSize);
	}

	/** Gets the high end of the visible range. */
	public double getVisibleMaximum() {
		return m_zoomSize == null ? getRealMaximum() : getVisibleMinimum() + m_zoomSize;
	}

	/**
	 * Multiplies the zoom window size (the whole range when not zoomed) around its centre; a factor
	 * below 1 zooms in. A window as large as the range ends the zoom.
	 */
	public void mulZoom(final double factor) {
		final double center = (getVisibleMinimum() + getVisibleMaximum()) / 2;
		final double size = (m_zoomSize == null ? getRealSize() : m_zoomSize) * factor;
		if (size >= getRealSize() || !(size > 0)) {
			m_zoomSize = null;
		} else {
			m_zoomSize = size;
			m_zoomPosition = center - size / 2;
		}
		m_axis.invalidateChart(true);
	}

	/** Ends the zoom: the whole range is visible. */
	public void resetZoom() {
		m_zoomSize = null;
		m_axis.invalidateChart(true);
	}

	/** Moves the zoom window to start at a position, kept inside the real range. */
	public void scroll(final double position) {
		if (m_zoomSize != null && !Double.isNaN(position)) {
			m_zoomPosition = MathUtils.clamp(position, getRealMinimum(), getRealMaximum() - m_zoomSize);
			m_axis.invalidateChart(true);
		}
	}
}
