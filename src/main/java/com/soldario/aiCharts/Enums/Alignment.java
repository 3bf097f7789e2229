package com.soldario.aiCharts.Enums;

/**
 * Alignment of a point label relative to its marker.
 */
public enum Alignment {
	/** The label is centred on the marker. */
	Center;
}
