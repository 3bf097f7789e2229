package com.soldario.aiCharts.Base;

/**
 * Math helpers of the chart library.
 */
public final class MathUtils {
	private MathUtils() {}

	/** Limits the value to [min, max]; when min is greater than max, min wins. */
	public static double clamp(final double value, final double min, final double max) {
		return Math.max(min, Math.min(value, max));
	}

	/** Limits the value to [min, max]; when min is greater than max, min wins. */
	public static int clamp(final int value, final int min, final int max) {
		return Math.max(min, Math.min(value, max));
	}
}
