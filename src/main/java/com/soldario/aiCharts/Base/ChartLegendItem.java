package com.soldario.aiCharts.Base;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;

/**
 * One row of a legend: a series of cells, each an image or a text.
 */
public class ChartLegendItem {
	private static final int c_padding = 4;

	/** The cells; a null cell keeps its column empty. */
	final ArrayList<Cell> m_cells = new ArrayList<Cell>();
	/** The legend that shows the item; its text paint draws the text cells. */
	ChartLegend m_legend = null;

	/** Adds an image cell; the image is drawn at its intrinsic size. */
	public void addCell(final Drawable drawable) {
		m_cells.add(new DrawableCell(drawable));
		invalidate();
	}

	/** Adds a text cell. */
	public void addCell(final String text) {
		m_cells.add(new TextCell(text));
		invalidate();
	}

	/**
	 * Replaces a cell with a text cell.
	 * @param index - index of the cell
	 * @param text - new text
	 */
	public void setCell(final int index, final String text) {
		m_cells.set(index, new TextCell(text));
		invalidate();
	}

	/** Lets the legend measure the item again. */
	private void invalidate() {
		if (m_legend != null) m_legend.invalidateChart(true);
	}

	/** A cell of a legend item. */
	abstract static class Cell {
		/** Writes the size of the cell. */
		abstract void measure(Point outSize);

		/** Draws the cell in the given rectangle. */
		abstract void draw(Canvas canvas, Rect cellRect);
	}

	/** Cell that shows an image, centred vertically. */
	private static final class DrawableCell extends Cell {
		private final Drawable m_drawable;

		DrawableCell(final Drawable drawable) {
			m_drawable = drawable;
		}

		@Override
		void measure(final Point outSize) {
			outSize.set(Math.max(0, m_drawable.getIntrinsicWidth()) + 2 * c_padding, Math.max(0, m_drawable.getIntrinsicHeight()));
		}

		@Override
		void draw(final Canvas canvas, final Rect cellRect) {
			final int w = Math.max(0, m_drawable.getIntrinsicWidth()), h = Math.max(0, m_drawable.getIntrinsicHeight());
			final int left = cellRect.left + c_padding, top = cellRect.centerY() - h / 2;
			m_drawable.setBounds(left, top, left + w, top + h);
			m_drawable.draw(canvas);
		}
	}

	/** Cell that shows a text in the legend's text paint, centred vertically. */
	private final class TextCell extends Cell {
		private final String m_text;

		TextCell(final String text) {
			m_text = text;
		}

		private Paint getPaint() {
			return m_legend != null ? m_legend.getTextPaint() : new Paint();
		}

		@Override
		void measure(final Point outSize) {
			final Paint paint = getPaint();
			outSize.set((int) Math.ceil(paint.measureText(m_text)) + 2 * c_padding, (int) Math.ceil(paint.getFontSpacing()));
		}

		@Override
		void draw(final Canvas canvas, final Rect cellRect) {
			final Paint paint = getPaint();
			final Paint.FontMetrics fm = paint.getFontMetrics();
			canvas.drawText(m_text, cellRect.left + c_padding, cellRect.exactCenterY() - (fm.ascent + fm.descent) / 2, paint);
		}
	}
}
