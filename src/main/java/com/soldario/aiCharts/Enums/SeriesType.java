package com.soldario.aiCharts.Enums;

/**
 * The way a series is drawn. The name is the value of the series' "type" attribute in a chart XML.
 */
public enum SeriesType {
	/** A line through the points; X runs along the horizontal axis. */
	Line(false),
	/** One horizontal bar per point; X runs along the vertical axis and the bar length is the Y value. */
	HorizontalBar(true);

	private final boolean m_rotated;

	private SeriesType(final boolean rotated) {
		m_rotated = rotated;
	}

	/** Returns true when each point takes its own palette colour. */
	public boolean colorPerPoint() {
		return false;
	}

	/** Returns true when the X values run along the vertical axis. */
	public boolean isRotated() {
		return m_rotated;
	}
}
