package com.soldario.aiCharts.Base;

import android.content.res.Resources;
import android.util.AttributeSet;

/**
 * Base class of every part of a chart: it knows the chart it belongs to and reads its settings
 * from a chart XML definition.
 */
public abstract class ChartElement {
	/** The chart this element belongs to, or null when it is not attached. */
	protected ChartEngine m_chart = null;

	/** Gets the chart this element belongs to. */
	protected ChartEngine getChart() {
		return m_chart;
	}

	/** (Internal method) Attaches the element to a chart, or detaches it with null. */
	protected void setChart(final ChartEngine chart) {
		m_chart = chart;
	}

	/**
	 * Reads one attribute of the element's XML definition.
	 * @param res - resources
	 * @param name - attribute name
	 * @param index - attribute index
	 * @param attrs - the attributes
	 */
	protected void inflateAttributes(final Resources res, final String name, final int index, final AttributeSet attrs) {
	}

	/**
	 * Asks the chart to redraw.
	 * @param layout - true when sizes changed and the chart must lay its parts out again
	 */
	protected void invalidateChart(final boolean layout) {
		final ChartEngine chart = getChart();
		if (chart != null) chart.invalidate(layout ? ChartEngine.INVALIDATE_LAYOUT : 0);
	}
}
