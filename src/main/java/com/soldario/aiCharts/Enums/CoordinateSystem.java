package com.soldario.aiCharts.Enums;

/**
 * Coordinate system of a chart area.
 */
public enum CoordinateSystem {
	/** Two perpendicular axes: the default X axis runs horizontally, the default Y axis vertically. */
	Cartesian;
}
