package com.soldario.aiCharts.Base;

import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;

import java.util.ArrayList;
import java.util.List;

/**
 * Supplies the items a legend shows.
 */
public abstract class LegendItemsProvider {
	/** The legend served, or null. */
	protected ChartLegend m_legend = null;

	/** Links the provider to a legend; null unlinks it. */
	void setLegend(final ChartLegend legend) {
		m_legend = legend;
	}

	/**
	 * Tells whether the items must be built again after a chart notification.
	 * @param notificationType - the notification, e.g. {@link ChartEngine#NOTIFY_SERIES}
	 */
	abstract boolean needUpdate(int notificationType);

	/** Gets the items to show; never null. */
	abstract List<ChartLegendItem> getLegendItems();

	/**
	 * Builds one item per series of the chart: a swatch in the series colour and the series name.
	 */
	public static class SmartItemsProvider extends LegendItemsProvider {
		private static final int c_swatchSize = 12;

		@Override
		boolean needUpdate(final int notificationType) {
			return notificationType == ChartEngine.NOTIFY_SERIES;
		}

		@Override
		List<ChartLegendItem> getLegendItems() {
			final ArrayList<ChartLegendItem> result = new ArrayList<ChartLegendItem>();
			final ChartEngine chart = null != m_legend ? m_legend.getChart() : null;
			if (null != chart) {
				for (final ChartSeries series : chart.getSeries()) {
					final ShapeDrawable swatch = new ShapeDrawable(new RectShape());
					swatch.getPaint().setColor(series.getBackColor());
					swatch.setIntrinsicWidth(c_swatchSize);
					swatch.setIntrinsicHeight(c_swatchSize);

					final ChartLegendItem item = new ChartLegendItem();
					item.addCell(swatch);
					item.addCell(null == series.getName() ? "" : series.getName());
					item.m_legend = m_legend;
					result.add(item);
				}
			}
			return result;
		}
	}

	/**
	 * Shows the items of a list given by the caller; later changes to the items show as well.
	 * @param <T> - item type
	 */
	public static class CustomItemsProvider<T extends ChartLegendItem> extends LegendItemsProvider {
		private final List<T> m_items;

		/**
		 * Initializes a new instance of the CustomItemsProvider class.
		 * @param items - the items, kept by reference
		 */
		public CustomItemsProvider(final List<T> items) {
			m_items = items;
		}

		@Override
		boolean needUpdate(final int notificationType) {
			return false;
		}

		@Override
		@SuppressWarnings("unchecked")
		List<ChartLegendItem> getLegendItems() {
			for (final T item : m_items) item.m_legend = m_legend;
			return (List<ChartLegendItem>) m_items;
		}
	}
}
