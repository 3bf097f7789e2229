package com.soldario.aiCharts.Base;

import java.text.MessageFormat;

/**
 * Label format of a point: a {@link MessageFormat} pattern whose argument {0} is the X value and
 * {1}, {2}... are the Y values (for a series, {0} is its label).
 */
public final class ChartStringFormat {
	/** The pattern. */
	public final String Pattern;

	/**
	 * Initializes a new instance of the ChartStringFormat class.
	 * @param pattern - {@link MessageFormat} pattern
	 */
	public ChartStringFormat(final String pattern) {
		Pattern = pattern;
	}

	/**
	 * Formats the label of a point or series.
	 * @param item - point or series
	 * @return formatted text
	 */
	public String toString(final ChartPointAttributes item) {
		Object[] args;
		if (item instanceof ChartPoint) {
			final ChartPoint point = (ChartPoint) item;
			final double[] y = point.getY();
			args = new Object[y.length + 1];
			args[0] = point.getX();
			for (int i = 0; i < y.length; i++) args[i + 1] = roundDouble(y[i]);
		} else {
			args = new Object[] { item.getLabel() };
		}
		return MessageFormat.format(Pattern, args);
	}

	/** Rounds a value to two decimal places. */
	public static double roundDouble(final double value) {
		return Math.round(value * 100) / 100.0;
	}
}
