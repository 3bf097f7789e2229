package com.soldario.aiCharts.Base;

/**
 * Describes the values of a series' points.
 */
public final class ChartPointDeclaration {
	/** Index of the Y value that is plotted and used as the default label. */
	public int YValueIndex = 0;
}
