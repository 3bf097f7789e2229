package com.soldario.aiCharts.Base;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.text.TextPaint;

/**
 * A line of text docked to an edge of the chart; on the left and right edges it runs upwards and
 * downwards.
 */
public final class ChartTitle extends ChartLayoutElement {
	private static final int c_padding = 4;

	private String m_text;
	private final TextPaint m_textPaint = new TextPaint();

	/**
	 * Initializes a new instance of the ChartTitle class.
	 * @param text - title text
	 */
	public ChartTitle(final String text) {
		m_text = text;
		m_textPaint.setColor(Color.WHITE);
		m_textPaint.setAntiAlias(true);
		m_textPaint.setTextAlign(Paint.Align.CENTER);
	}

	/** Gets the paint of the text; changes show on the next redraw. */
	public TextPaint getTextPaint() {
		return m_textPaint;
	}

	@Override
	public void measure(final Point inOutSize) {
		final int along = null == m_text ? 0 : (int) Math.ceil(m_textPaint.measureText(m_text));
		final int across = (int) Math.ceil(m_textPaint.getFontSpacing()) + 2 * c_padding;
		m_measuredWidth = Math.min(m_dock.vertical ? across : along, inOutSize.x);
		m_measuredHeight = Math.min(m_dock.vertical ? along : across, inOutSize.y);
		inOutSize.set(m_measuredWidth, m_measuredHeight);
	}

	@Override
	public void draw(final Canvas canvas) {
		if (null == m_text) return;
		final Paint.FontMetrics fm = m_textPaint.getFontMetrics();
		canvas.save();
		canvas.translate(m_bounds.exactCenterX(), m_bounds.exactCenterY());
		if (m_dock.vertical) canvas.rotate(m_dock == Dock.Left ? -90 : 90);
		canvas.drawText(m_text, 0, -(fm.ascent + fm.descent) / 2, m_textPaint);
		canvas.restore();
	}
}
