package com.soldario.aiCharts.Base;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import java.util.List;

import com.soldario.aiCharts.Enums.SeriesType;

/**
 * A data series: its points and the attributes they inherit. A series is plotted in the chart's
 * first area; without a colour of its own it takes the palette colour of its index.
 */
public final class ChartSeries extends ChartPointAttributes implements INamedChartItem {
	private String m_name = null;
	private SeriesType m_type = SeriesType.Line;
	private final ChartPointCollection m_points = new ChartPointCollection(this);
	private final ChartPointDeclaration m_pointDeclaration = new ChartPointDeclaration();

	/** Gets the series name, shown by the legends. */
	public String getName() {
		return m_name;
	}

	/** Sets the series name; it must be unique among the chart's series. */
	public void setName(final String name) {
		if (m_chart != null) m_chart.getSeries().validateName(name);
		m_name = name;
		onChanged(ChangeMessage.EMPTY);
	}

	/** Gets the way the series is drawn. */
	public SeriesType getType() {
		return m_type;
	}

	/** Gets the points. */
	public ChartPointCollection getPoints() {
		return m_points;
	}

	/** Gets the description of the point values. */
	public ChartPointDeclaration getPointDeclaration() {
		return m_pointDeclaration;
	}

	/** Gets the palette that colours the series: the chart's, or the default one when detached. */
	public ChartPalette getPalette() {
		return m_chart != null ? m_chart.getPalette() : ChartPalette.DEFAULT;
	}

	/** Gets the area the series is plotted in, or null when detached. */
	ChartArea getArea() {
		return m_chart != null && m_chart.getAreas().size() > 0 ? m_chart.getAreas().get(0) : null;
	}

	/** Gets the axis the X values run along, or null when detached. */
	ChartAxis getActualXAxis() {
		final ChartArea area = getArea();
		return area == null ? null : m_type.isRotated() ? area.getDefaultYAxis() : area.getDefaultXAxis();
	}

	/** Gets the axis the Y values run along, or null when detached. */
	public ChartAxis getActualYAxis() {
		final ChartArea area = getArea();
		return area == null ? null : m_type.isRotated() ? area.getDefaultXAxis() : area.getDefaultYAxis();
	}

	/**
	 * (Internal method) Keeps the points ordered when a point's X changes.
	 * @param added - the point after its change, or null
	 * @param removed - the point before its change, or null
	 */
	void onPointsChanged(final ChartPoint added, final ChartPoint removed) {
		if (added != null) m_points.reorder(added);
	}

	/**
	 * Draws the series: a line with the markers, or the bars.
	 * @param canvas - canvas
	 * @param bar - place of this series among the bar series
	 * @param bars - number of bar series, which share the room of a point
	 */
	void draw(final Canvas canvas, final int bar, final int bars) {
		final Mapping map = new Mapping(bar, bars);
		final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		if (m_type.isRotated()) {
			for (final ChartPoint point : m_points.m_points) {
				paint.setColor(point.getBackColor());
				canvas.drawRect(map.getRect(point), paint);
			}
			return;
		}
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(getLineWidth());
		paint.setStrokeJoin(Paint.Join.ROUND);
		paint.setColor(getBackColor());
		final Path path = new Path();
		boolean first = true;
		for (final ChartPoint point : m_points.m_points) {
			final float x = map.m_x.toPixel(point.getX(), map.m_xMin, map.m_xMax), y = map.m_y.toPixel(map.getY(point), map.m_yMin, map.m_yMax);
			if (first) path.moveTo(x, y);
			else path.lineTo(x, y);
			first = false;
		}
		canvas.drawPath(path, paint);
		for (final ChartPoint point : m_points.m_points) {
			final Drawable marker = point.getMarkerDrawable();
			if (marker != null) {
				final RectF rect = map.getRect(point);
				marker.setBounds((int) rect.left, (int) rect.top, (int) rect.right, (int) rect.bottom);
				marker.draw(canvas);
			}
		}
	}

	/** Adds the points drawn at (x, y) to the list. */
	void hitTest(final int x, final int y, final int bar, final int bars, final List<Object> result) {
		final Mapping map = new Mapping(bar, bars);
		for (final ChartPoint point : m_points.m_points) {
			if (map.getRect(point).contains(x, y)) result.add(point);
		}
	}

	/** Maps the point values to pixels for the current visible ranges. */
	private final class Mapping {
		final ChartAxis m_x = getActualXAxis(), m_y = getActualYAxis();
		final double m_xMin = m_x.getScale().getVisibleMinimum(), m_xMax = m_x.getScale().getVisibleMaximum();
		final double m_yMin = m_y.getScale().getVisibleMinimum(), m_yMax = m_y.getScale().getVisibleMaximum();
		final int m_index = m_pointDeclaration.YValueIndex;
		float m_from, m_to;

		Mapping(final int bar, final int bars) {
			// a point's room: the interval, or else the smallest gap between points, or else a tenth of the range
			Double room = m_x.getScale().getIntervalValue();
			if (room == null) {
				for (int i = 1; i < m_points.size(); i++) {
					final double gap = m_points.m_points.get(i).getX() - m_points.m_points.get(i - 1).getX();
					if (gap > 0 && (room == null || gap < room)) room = gap;
				}
			}
			final float size = Math.abs(m_x.toPixel(room == null ? (m_xMax - m_xMin) / 10 : room, 0, m_xMax - m_xMin) - m_x.toPixel(0, 0, m_xMax - m_xMin));
			// the bar series share 80% of the room, side by side
			m_from = size * (-0.4f + 0.8f * bar / Math.max(1, bars));
			m_to = m_from + 0.8f * size / Math.max(1, bars);
		}

		double getY(final ChartPoint point) {
			return point.getY(m_index);
		}

		/** Gets the bar of a point, or a marker-sized square around it on a line. */
		RectF getRect(final ChartPoint point) {
			final float x = m_x.toPixel(point.getX(), m_xMin, m_xMax), y = m_y.toPixel(getY(point), m_yMin, m_yMax);
			if (m_type.isRotated()) {
				final float zero = m_y.toPixel(0, m_yMin, m_yMax);
				return new RectF(Math.min(zero, y), x - m_to, Math.max(zero, y), x - m_from);
			}
			final Point size = point.getMarkerSize();
			return new RectF(x - size.x / 2f, y - size.y / 2f, x + size.x / 2f, y + size.y / 2f);
		}
	}

	@Override
	protected Integer getLocalBackColor() {
		final Integer color = super.getLocalBackColor();
		return color == null && m_chart != null ? getPalette().getColor(m_chart.getSeries().m_items.indexOf(this)) : color;
	}

	@Override
	protected void onChanged(final ChangeMessage message) {
		if (m_chart != null) m_chart.notify(ChartEngine.NOTIFY_SERIES);
	}

	@Override
	protected void setChart(final ChartEngine chart) {
		m_chart = chart;
		super.setChart(chart);
	}

	@Override
	protected void inflateAttributes(final Resources res, final String name, final int i, final AttributeSet attrs) {
		if ("name".equalsIgnoreCase(name))
			setName(attrs.getAttributeValue(i));
		else if ("type".equalsIgnoreCase(name))
			m_type = SeriesType.valueOf(attrs.getAttributeValue(i));
		else
			super.inflateAttributes(res, name, i, attrs);
	}
}
