package com.soldario.aiCharts.Base;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.Format;
import java.util.ArrayList;
import java.util.TimeZone;

/**
 * An axis of a chart area: its scale, its labels and its grid lines. The default X axis runs
 * along the bottom of the plot, the default Y axis along its left side.
 */
public final class ChartAxis extends ChartElement {
	/** Kind of the axis values. */
	public static enum ValueType {
		/** Plain numbers. */
		Number,
		/** Times in milliseconds since the epoch. */
		Date;
	}

	/** Which labels the axis shows. */
	public static enum LabelsMode {
		/** Labels at every interval, plus the custom labels. */
		Auto,
		/** Only the custom labels. */
		NoLabels;
	}

	/** A text shown at a value of the axis. */
	public static class Label {
		final String m_text;
		final double m_value;

		/**
		 * Initializes a new instance of the Label class.
		 * @param text - the text
		 * @param value - the axis value it is shown at
		 */
		public Label(final String text, final double value) {
			m_text = text;
			m_value = value;
		}
	}

	/** Label gap, in pixels. */
	static final int c_padding = 4;
	/** Steps tried for time axes: 1, 5, 10, 15 and 30 minutes, 1, 2, 3, 6 and 12 hours, 1 day. */
	private static final long[] s_timeSteps = { 60000L, 300000L, 600000L, 900000L, 1800000L, 3600000L, 7200000L, 10800000L, 21600000L, 43200000L, 86400000L };

	private final ChartArea m_area;
	private final boolean m_vertical;
	private final ChartAxisScale m_scale = new ChartAxisScale(this);
	private final Paint m_labelPaint = new Paint();
	private final Paint m_linePaint = new Paint();
	private Format m_format = null;
	private ValueType m_valueType = ValueType.Number;
	private LabelsMode m_labelsMode = LabelsMode.Auto;
	private final ChartCollection<Label> m_customLabels = new ChartCollection<Label>() {
		@Override
		void onChanged(final Label added, final Label removed) {
			invalidateChart(true);
		}
	};
	/** Bounds: the plot's width and the labels' height for the X axis, the reverse for the Y axis. */
	final Rect m_bounds = new Rect();

	ChartAxis(final ChartArea area, final boolean vertical) {
		m_area = area;
		m_vertical = vertical;
		m_labelPaint.setColor(Color.LTGRAY);
		m_labelPaint.setAntiAlias(true);
		m_linePaint.setColor(Color.GRAY);
	}

	/** Gets the axis bounds, set by the chart layout. */
	public Rect getBounds() {
		return m_bounds;
	}

	/** Gets the scale: the range, zoom and interval. */
	public ChartAxisScale getScale() {
		return m_scale;
	}

	/** Sets the format of the labels; it gets the values as Double (times as milliseconds). */
	public void setFormat(final Format format) {
		m_format = format;
		invalidateChart(true);
	}

	/** Gets the paint of the labels; it is read each time the chart is drawn. */
	public Paint getLabelPaint() {
		return m_labelPaint;
	}

	/** Sets the kind of the axis values. */
	public void setValueType(final ValueType type) {
		m_valueType = type;
		invalidateChart(true);
	}

	/** Sets which labels the axis shows. */
	public void setLabelsMode(final LabelsMode mode) {
		m_labelsMode = mode;
		invalidateChart(true);
	}

	/** Gets the labels shown at given values, whatever the labels mode. */
	public ChartCollection<Label> getCustomLabels() {
		return m_customLabels;
	}

	/** Gets the range of the values plotted along this axis: {min, max}, NaN without data. */
	double[] getDataRange() {
		double min = Double.NaN, max = Double.NaN;
		final ChartEngine chart = getChart();
		if (chart != null) {
			for (final ChartSeries series : chart.getSeries()) {
				if (series.getArea() != m_area || series.getPoints().size() == 0) continue;
				final ArrayList<ChartPoint> points = series.getPoints().m_points;
				if (series.getActualXAxis() == this) {
					min = minOf(min, points.get(0).getX());
					max = maxOf(max, points.get(points.size() - 1).getX());
				}
				if (series.getActualYAxis() == this) {
					final int index = series.getPointDeclaration().YValueIndex;
					for (final ChartPoint point : points) {
						min = minOf(min, point.getY(index));
						max = maxOf(max, point.getY(index));
					}
					// bars grow from zero
					if (series.getType().isRotated()) {
						min = Math.min(min, 0);
						max = Math.max(max, 0);
					}
				}
			}
		}
		return new double[] { min, max };
	}

	private static double minOf(final double a, final double b) {
		return Double.isNaN(a) ? b : Math.min(a, b);
	}

	private static double maxOf(final double a, final double b) {
		return Double.isNaN(a) ? b : Math.max(a, b);
	}

	/** Gets the pixel of an axis value, for the visible range [min, max]. */
	float toPixel(final double value, final double min, final double max) {
		final double ratio = (value - min) / (max - min);
		return (float) (m_vertical ? m_bounds.bottom - ratio * m_bounds.height() : m_bounds.left + ratio * m_bounds.width());
	}

	/** Gets the labels of the visible range for an axis length in pixels. */
	ArrayList<Label> getLabels(final int length) {
		final ArrayList<Label> result = new ArrayList<Label>();
		final double min = m_scale.getVisibleMinimum(), max = m_scale.getVisibleMaximum();
		if (m_labelsMode == LabelsMode.Auto && length > 0) {
			final boolean time = m_valueType == ValueType.Date || m_format instanceof DateFormat;
			final Double interval = m_scale.getIntervalValue();
			final double step = interval != null ? interval : getStep(max - min, length, time);
			// time labels fall on whole local minutes, hours or days
			final double offset = time ? TimeZone.getDefault().getOffset((long) min) : 0;
			for (double v = Math.ceil((min + offset) / step) * step - offset; v <= max && result.size() < 1000; v += step) {
				result.add(new Label(format(v), v));
			}
		}
		for (final Label label : m_customLabels) {
			if (label.m_value >= min && label.m_value <= max) result.add(label);
		}
		return result;
	}

	/** Picks a round step that leaves room for the labels. */
	private double getStep(final double range, final int length, final boolean time) {
		final float room = m_vertical ? m_labelPaint.getFontSpacing() * 2
				: Math.max(m_labelPaint.measureText(format(m_scale.getVisibleMinimum())), m_labelPaint.measureText(format(m_scale.getVisibleMaximum()))) + m_labelPaint.getFontSpacing() * 2;
		final double raw = range / Math.max(1, Math.floor(length / room));
		if (time) {
			for (final long step : s_timeSteps) if (step >= raw) return step;
		}
		final double magnitude = Math.pow(10, Math.floor(Math.log10(raw)));
		final double norm = raw / magnitude;
		return (norm <= 1 ? 1 : norm <= 2 ? 2 : norm <= 5 ? 5 : 10) * magnitude;
	}

	/** Formats an axis value for a label. */
	String format(final double value) {
		final Format format = m_format != null ? m_format
				: m_valueType == ValueType.Date ? DateFormat.getDateInstance(DateFormat.SHORT) : new DecimalFormat("0.##");
		return format.format(Double.valueOf(value));
	}

	/** Gets the width the labels of the visible range need, for a vertical axis of a length. */
	int measureLabels(final int length) {
		float width = 0;
		for (final Label label : getLabels(length)) width = Math.max(width, m_labelPaint.measureText(label.m_text));
		return (int) Math.ceil(width) + 2 * c_padding;
	}

	/**
	 * Draws the grid lines over the plot and the labels beside it.
	 * @param canvas - canvas
	 * @param plot - the plot rectangle
	 * @param area - the whole area, which the labels stay inside
	 */
	void draw(final Canvas canvas, final Rect plot, final Rect area) {
		final double min = m_scale.getVisibleMinimum(), max = m_scale.getVisibleMaximum();
		final Paint.FontMetrics fm = m_labelPaint.getFontMetrics();
		final Paint grid = new Paint(m_linePaint);
		grid.setAlpha(m_linePaint.getAlpha() / 3);
		for (final Label label : getLabels(m_vertical ? plot.height() : plot.width())) {
			final float pixel = toPixel(label.m_value, min, max);
			final float width = m_labelPaint.measureText(label.m_text);
			if (m_vertical) {
				canvas.drawLine(plot.left, pixel, plot.right, pixel, grid);
				final float y = Math.max(area.top - fm.ascent, Math.min(area.bottom - fm.descent, pixel - (fm.ascent + fm.descent) / 2));
				canvas.drawText(label.m_text, plot.left - c_padding - width, y, m_labelPaint);
			} else {
				canvas.drawLine(pixel, plot.top, pixel, plot.bottom, grid);
				final float x = Math.max(area.left, Math.min(area.right - width, pixel - width / 2));
				canvas.drawText(label.m_text, x, plot.bottom + c_padding - fm.ascent, m_labelPaint);
			}
		}
		if (m_vertical) canvas.drawLine(plot.left, plot.top, plot.left, plot.bottom, m_linePaint);
		else canvas.drawLine(plot.left, plot.bottom, plot.right, plot.bottom, m_linePaint);
	}

	@Override
	protected void inflateAttributes(final Resources res, final String name, final int i, final AttributeSet attrs) {
		if ("minimum".equalsIgnoreCase(name))
			m_scale.setRange(Double.valueOf(attrs.getAttributeValue(i)), null);
		else if ("maximum".equalsIgnoreCase(name))
			m_scale.setRange(null, Double.valueOf(attrs.getAttributeValue(i)));
	}
}
