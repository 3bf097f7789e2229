package com.soldario.aiCharts.Base;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;

/**
 * A chart part docked to an edge of the chart (titles, legends). The chart measures it with the
 * space left, gives it a strip along its edge and keeps the rest for the areas.
 */
public abstract class ChartLayoutElement extends ChartElement {
	/** Edge an element is docked to. */
	public static enum Dock {
		/** Left edge. */
		Left(true),
		/** Top edge. */
		Top(false),
		/** Right edge. */
		Right(true),
		/** Bottom edge. */
		Bottom(false);

		/** True for the side edges, where elements stack from top to bottom. */
		final boolean vertical;

		private Dock(final boolean isVertical) {
			vertical = isVertical;
		}
	}

	/** Edge the element is docked to. */
	protected Dock m_dock = Dock.Top;
	/** Bounds given by the chart layout. */
	protected final Rect m_bounds = new Rect();
	/** Size found by the last measure. */
	protected int m_measuredWidth, m_measuredHeight;

	/** Sets the edge the element is docked to. */
	public void setDock(final Dock dock) {
		m_dock = dock;
		invalidateChart(true);
	}

	/**
	 * Measures the element.
	 * @param inOutSize - in: the available size; out: the measured size
	 */
	public abstract void measure(Point inOutSize);

	/** Draws the element inside its bounds. */
	public abstract void draw(Canvas canvas);
}
