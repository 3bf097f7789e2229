package com.soldario.aiCharts.Base;

import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Xml;

import com.soldario.license.LicenseData;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The chart model and renderer: areas, series, legends, titles and a palette. Titles and legends
 * are docked to the edges of the bounds, in that order, and the areas share the rest from top to
 * bottom. Every change is reported to the attached views through {@link IInvalidateListener}.
 * <br>
 * A chart XML definition has the root element {@code chart} (attribute {@code palette}, a reference
 * to an array of colours) holding {@code area} elements (with {@code xaxis} and {@code yaxis}
 * elements inside), {@code series} and {@code legend} elements. Attributes:
 * <ul>
 * <li>xaxis, yaxis: minimum, maximum;</li>
 * <li>series: name, type (Line, HorizontalBar) and the point attributes of
 * {@link ChartPointAttributes}: color, border, linewidth, marker, markersize, background...;</li>
 * <li>legend: name, dock (Left, Top, Right, Bottom), background.</li>
 * </ul>
 */
public final class ChartEngine {
	/** The chart library's licence; null here, since neither a licence file nor the chart library's key ships. */
	public static final LicenseData LICENSE = LicenseData.fromPackage(ChartEngine.class, "license.dat", null);

	/** Invalidate flag: sizes changed, the parts are laid out again. */
	static final int INVALIDATE_LAYOUT = 1;
	/** Notification: a series was added, removed or changed. */
	static final int NOTIFY_SERIES = 1;

	/** Redraws the chart when one of its drawables asks for it. */
	final Drawable.Callback DrawableCallback = new Drawable.Callback() {
		@Override public void invalidateDrawable(final Drawable who) { invalidate(0); }
		@Override public void scheduleDrawable(final Drawable who, final Runnable what, final long when) {}
		@Override public void unscheduleDrawable(final Drawable who, final Runnable what) {}
	};

	private final ChartCollection<ChartArea> m_areas = new ChartCollection<ChartArea>() {
		@Override void onChanged(final ChartArea added, final ChartArea removed) { attach(added, removed, 0); }
	};
	private final ChartNamedCollection<ChartSeries> m_series = new ChartNamedCollection<ChartSeries>() {
		@Override void onChanged(final ChartSeries added, final ChartSeries removed) { attach(added, removed, NOTIFY_SERIES); }
	};
	private final ChartNamedCollection<ChartLegend> m_legends = new ChartNamedCollection<ChartLegend>() {
		@Override void onChanged(final ChartLegend added, final ChartLegend removed) { attach(added, removed, 0); }
	};
	private final ChartCollection<ChartTitle> m_titles = new ChartCollection<ChartTitle>() {
		@Override void onChanged(final ChartTitle added, final ChartTitle removed) { attach(added, removed, 0); }
	};
	private final List<IInvalidateListener> m_invalidateListeners = new CopyOnWriteArrayList<IInvalidateListener>();
	private final List<INotificationListener> m_notificationListeners = new CopyOnWriteArrayList<INotificationListener>();
	private ChartPalette m_palette = ChartPalette.DEFAULT;
	private boolean m_hitTestEnabled = false;
	private final Rect m_bounds = new Rect();

	/** Initializes a new instance of the ChartEngine class with one area. */
	public ChartEngine() {
		m_areas.add(new ChartArea());
	}

	/**
	 * Initializes a new instance of the ChartEngine class from a chart XML definition.
	 * @param res - resources, for references in the definition
	 * @param parser - the definition
	 */
	public ChartEngine(final Resources res, final XmlPullParser parser) {
		final AttributeSet attrs = Xml.asAttributeSet(parser);
		try {
			ChartArea area = null;
			for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
				if (event != XmlPullParser.START_TAG) continue;
				final String name = parser.getName();
				if ("chart".equalsIgnoreCase(name)) {
					for (int i = 0; i < attrs.getAttributeCount(); i++) {
						if ("palette".equalsIgnoreCase(attrs.getAttributeName(i))) m_palette = readPalette(res, attrs.getAttributeResourceValue(i, 0));
					}
				} else if ("area".equalsIgnoreCase(name)) {
					m_areas.add(area = inflate(new ChartArea(), res, attrs));
				} else if ("xaxis".equalsIgnoreCase(name) || "yaxis".equalsIgnoreCase(name)) {
					if (area == null) throw new XmlPullParserException("An axis must be inside an area", parser, null);
					inflate("xaxis".equalsIgnoreCase(name) ? area.getDefaultXAxis() : area.getDefaultYAxis(), res, attrs);
				} else if ("series".equalsIgnoreCase(name)) {
					m_series.add(inflate(new ChartSeries(), res, attrs));
				} else if ("legend".equalsIgnoreCase(name)) {
					m_legends.add(inflate(new ChartLegend(), res, attrs));
				} else {
					throw new XmlPullParserException("Unknown chart element " + name, parser, null);
				}
			}
		} catch (final XmlPullParserException e) {
			throw new IllegalArgumentException(e);
		} catch (final IOException e) {
			throw new IllegalArgumentException(e);
		}
		if (m_areas.size() == 0) m_areas.add(new ChartArea());
	}

	/**
	 * Initializes a new instance of the ChartEngine class from a chart XML resource.
	 * @param res - resources
	 * @param xmlResId - id of the XML resource
	 */
	public ChartEngine(final Resources res, final int xmlResId) {
		this(res, res.getXml(xmlResId));
	}

	private static <T extends ChartElement> T inflate(final T element, final Resources res, final AttributeSet attrs) {
		for (int i = 0; i < attrs.getAttributeCount(); i++) element.inflateAttributes(res, attrs.getAttributeName(i), i, attrs);
		return element;
	}

	private static ChartPalette readPalette(final Resources res, final int arrayId) {
		final TypedArray array = res.obtainTypedArray(arrayId);
		final int[] colors = new int[array.length()];
		for (int i = 0; i < colors.length; i++) colors[i] = array.getColor(i, 0);
		array.recycle();
		return new ChartPalette(colors);
	}

	/** Attaches an element added to a collection, detaches a removed one, and redraws. */
	private void attach(final ChartElement added, final ChartElement removed, final int notification) {
		if (removed != null) removed.setChart(null);
		if (added != null) added.setChart(this);
		if (notification != 0) notify(notification);
		invalidate(INVALIDATE_LAYOUT);
	}

	/** Adds a view to redraw on changes. */
	public void addInvalidateListener(final IInvalidateListener listener) {
		m_invalidateListeners.add(listener);
	}

	/** Removes a view added by {@link #addInvalidateListener}. */
	public void removeInvalidateListener(final IInvalidateListener listener) {
		m_invalidateListeners.remove(listener);
	}

	/** Adds a listener of content changes. */
	void addNotificationListener(final INotificationListener listener) {
		m_notificationListeners.add(listener);
	}

	/** Removes a listener of content changes. */
	void removeNotificationListener(final INotificationListener listener) {
		m_notificationListeners.remove(listener);
	}

	/** Tells the listeners about a content change. */
	void notify(final int type) {
		for (final INotificationListener listener : m_notificationListeners) listener.onNotify(type);
		invalidate(0);
	}

	/**
	 * Asks every attached view to redraw.
	 * @param flags - {@link #INVALIDATE_LAYOUT} to lay the parts out again at once (once bounds are set)
	 */
	void invalidate(final int flags) {
		if ((flags & INVALIDATE_LAYOUT) != 0 && !m_bounds.isEmpty()) layout();
		for (final IInvalidateListener listener : m_invalidateListeners) listener.onInvalidate();
	}

	/** Gets the colours of the series that have none of their own. */
	public ChartPalette getPalette() {
		return m_palette;
	}

	/** Sets the colours of the series that have none of their own. */
	public void setPalette(final ChartPalette palette) {
		m_palette = palette == null ? ChartPalette.DEFAULT : palette;
		notify(NOTIFY_SERIES);
	}

	/** Enables or disables {@link #hitTest}. */
	public void setHitTestEnabled(final boolean enabled) {
		m_hitTestEnabled = enabled;
	}

	/** Tells whether {@link #hitTest} is enabled. */
	public boolean isHitTestEnabled() {
		return m_hitTestEnabled;
	}

	/**
	 * Finds the chart parts at a position: points, then areas, legends and titles.
	 * @return the parts; empty when hit testing is disabled
	 */
	public List<Object> hitTest(final int x, final int y) {
		final ArrayList<Object> result = new ArrayList<Object>();
		if (m_hitTestEnabled) {
			int bar = 0, bars = 0;
			for (final ChartSeries series : m_series) if (series.getType().isRotated()) bars++;
			for (final ChartSeries series : m_series) series.hitTest(x, y, series.getType().isRotated() ? bar++ : 0, bars, result);
			for (final ChartArea area : m_areas) if (area.getBounds().contains(x, y)) result.add(area);
			for (final ChartLegend legend : m_legends) if (legend.m_bounds.contains(x, y)) result.add(legend);
			for (final ChartTitle title : m_titles) if (title.m_bounds.contains(x, y)) result.add(title);
		}
		return result;
	}

	/** Gets the areas. */
	public ChartCollection<ChartArea> getAreas() {
		return m_areas;
	}

	/** Gets the series. */
	public ChartNamedCollection<ChartSeries> getSeries() {
		return m_series;
	}

	/** Gets the legends. */
	public ChartNamedCollection<ChartLegend> getLegends() {
		return m_legends;
	}

	/** Gets the titles. */
	public ChartCollection<ChartTitle> getTitles() {
		return m_titles;
	}

	/** Sets the rectangle the chart is drawn in and lays the parts out. */
	public void setBounds(final Rect bounds) {
		m_bounds.set(bounds);
		layout();
	}

	/** Sets the chart size; the chart is drawn from (0, 0). */
	public void setBounds(final int width, final int height) {
		setBounds(new Rect(0, 0, width, height));
	}

	/** Docks the titles and legends to the edges and gives the rest to the areas. */
	private void layout() {
		final Rect rest = new Rect(m_bounds);
		final ArrayList<ChartLayoutElement> docked = new ArrayList<ChartLayoutElement>();
		for (final ChartTitle title : m_titles) docked.add(title);
		for (final ChartLegend legend : m_legends) docked.add(legend);
		final Point size = new Point();
		for (final ChartLayoutElement element : docked) {
			size.set(Math.max(0, rest.width()), Math.max(0, rest.height()));
			element.measure(size);
			final Rect b = element.m_bounds;
			switch (element.m_dock) {
			case Left: b.set(rest.left, rest.top, rest.left + size.x, rest.bottom); rest.left = b.right; break;
			case Right: b.set(rest.right - size.x, rest.top, rest.right, rest.bottom); rest.right = b.left; break;
			case Top: b.set(rest.left, rest.top, rest.right, rest.top + size.y); rest.top = b.bottom; break;
			default: b.set(rest.left, rest.bottom - size.y, rest.right, rest.bottom); rest.bottom = b.top; break;
			}
		}
		final int count = m_areas.size();
		for (int i = 0; i < count; i++) {
			m_areas.get(i).layout(new Rect(rest.left, rest.top + rest.height() * i / count, rest.right, rest.top + rest.height() * (i + 1) / count));
		}
	}

	/** Draws the chart; the parts are laid out first, so paint changes show. */
	public void draw(final Canvas canvas) {
		layout();
		for (final ChartTitle title : m_titles) title.draw(canvas);
		for (final ChartLegend legend : m_legends) legend.draw(canvas);
		for (final ChartArea area : m_areas) area.draw(canvas);
	}
}
