package com.soldario.aiCharts.Base;

/**
 * Ordered set of colours given to the series that have no colour of their own.
 */
public final class ChartPalette {
	/** Palette used when the chart defines none. */
	static final ChartPalette DEFAULT = new ChartPalette(0xFF33B5E5, 0xFFFF8800, 0xFF99CC00, 0xFFAA66CC, 0xFFFF4444);

	private final int[] m_colors;

	/**
	 * Initializes a new instance of the ChartPalette class.
	 * @param colors - ARGB colours, at least one
	 */
	public ChartPalette(final int... colors) {
		if (colors.length == 0) throw new IllegalArgumentException("colors");
		m_colors = colors.clone();
	}

	/**
	 * Gets the colour for an index; indexes past the end wrap around.
	 * @param index - series or point index
	 * @return ARGB colour
	 */
	public int getColor(final int index) {
		return m_colors[Math.floorMod(index, m_colors.length)];
	}
}
