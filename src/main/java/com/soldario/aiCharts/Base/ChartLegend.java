package com.soldario.aiCharts.Base;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.util.AttributeSet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Legend for the chart
 * 
 */
public final class ChartLegend extends ChartLayoutElement implements INamedChartItem {

	/**
	 * LayoutMode
	 */
	public static enum LayoutMode {
		/**
		 * Shows legend items one over another.
		 */
		Vertical,
		/**
		 * Shows legend items from left to right.
		 */
		Horizontal,
		/**
		 * Defines orientation by the dock.
		 */
		Auto;
	}

	/** The layout mode. */
	private LayoutMode m_layoutMode = LayoutMode.Auto; // auto
	/** The name. */
	private String m_name = null;
	/** The amount of spacing. */
	private int m_spacing = 4;
	/** The content width. */
	private int m_contentWidth = 0;
	/** The content height. */
	private int m_contentHeight = 0;
	/** The paint. */
	private Paint m_paint = new Paint();
	/** The background drawable. */
	private Drawable m_backDrawable = null;
	/** The items provider. */
	private LegendItemsProvider m_itemsProvider;
	/** The generic items. */
	private List<ChartLegendItem> m_genericItems = null;
	/** The column and row counts. */
	private int m_columnsCount, m_rowsCount;
	/** The cell widths. */
	private final ArrayList<Integer> m_cellWidths = new ArrayList<Integer>();
	/** The item size. */
	private Point m_itemSize = new Point();
	/** The text paint. */
	private TextPaint m_textPaint = new TextPaint();

	/** Resets the legend items when the provider reports that an update is needed. */
	private final INotificationListener m_listener = new INotificationListener() {
		// Only the cached items are dropped here. The next measure or draw rebuilds them from the
		// provider through getItems.
		public void onNotify(int type) {
			if (m_itemsProvider.needUpdate(type) == true) {
				m_genericItems = null;
				m_chart.invalidate(ChartEngine.INVALIDATE_LAYOUT);
			}
		}
	};

	/**
	 * Initializes a new instance of the ChartLegend class.
	 * 
	 * @param itemsProvider
	 *            the items provider
	 */
	public ChartLegend(final LegendItemsProvider itemsProvider) {
		m_paint.setColor(Color.WHITE);
		m_textPaint.setColor(Color.WHITE);
		m_textPaint.setAntiAlias(true);

		// The provider is linked to this legend at once. setItemsProvider unlinks the old provider
		// before linking a new one.
		m_itemsProvider = itemsProvider;
		m_itemsProvider.setLegend(this);
	}

	/**
	 * Initializes a new instance of the ChartLegend class. Smart items provider
	 * will be used.
	 * 
	 * @see LegendItemsProvider.SmartItemsProvider
	 */
	public ChartLegend() {
		this(new LegendItemsProvider.SmartItemsProvider());
	}

	/** Controls the layout of the legend items. */
	public void setLayoutMode(final LayoutMode layoutMode) {
		m_layoutMode = layoutMode;
	}

	/** Returns the layout of the legend items. */
	public LayoutMode getLayoutMode() {
		return m_layoutMode;
	}

	/** Sets the provider of the legend items. */
	public void setItemsProvider(final LegendItemsProvider itemsProvider) {
		if (itemsProvider == null)
			throw new IllegalArgumentException("provider");

		// The old provider is unlinked before the swap so it no longer points at this legend.
		// invalidate then drops the items the old provider built.
		m_itemsProvider.setLegend(null);
		m_itemsProvider = itemsProvider;
		m_itemsProvider.setLegend(this);

		invalidate();
	}

	/** Returns the provider of the legend items. */
	public LegendItemsProvider getItemsProvider() {
		return m_itemsProvider;
	}

	/**
	 * Gets item name.
	 * 
	 * @return item name
	 */
	public String getName() {
		return m_name;
	}

	/**
	 * Sets item name.
	 * 
	 * @param name
	 *            new item name
	 */
	public void setName(final String name) {
		// The name is checked against the chart's legends only once the legend is attached. Before
		// that, any name is accepted.
		if (m_chart != null) m_chart.getLegends().validateName(name);
		m_name = name;
	}

	/**
	 * Define legend background.
	 * 
	 * @param drawable
	 *            legend background
	 */
	public void setBackDrawable(final Drawable drawable) {
		// Assigning the same drawable again does not invalidate the chart.
		if (m_backDrawable != drawable) {
			m_backDrawable = drawable;
			invalidateChart(true);
		}
	}

	/**
	 * <b>Get</b> background of the legend.
	 * 
	 * @return background drawable
	 */
	public Drawable getBackDrawable() {
		return m_backDrawable;
	}

	/**
	 * Gets text paint
	 * 
	 * @return {@link TextPaint} text paint
	 */
	public TextPaint getTextPaint() {
		return m_textPaint;
	}

	/**
	 * Lays the items out as a grid. A column's width is the widest cell at that index across all
	 * items, and the item height is the tallest cell. inOutSize brings in the available space and
	 * is overwritten with the measured size.
	 */
	@Override
	public void measure(final Point inOutSize) {
		Collection<ChartLegendItem> items = getItems();
		Rect padding = new Rect(); // by default padding is empty
		Point size = new Point(); // temporary size

		if (m_backDrawable != null) m_backDrawable.getPadding(padding); // setup the paddings
		
		m_cellWidths.clear(); // reset cells info
		m_itemSize.set(0, 0); // reset items size

		// first iteration to detect the width of all cells
		for (ChartLegendItem item : items) {
			final ArrayList<ChartLegendItem.Cell> cells = item.m_cells;
			int count = cells.size();
			for (int i = 0; i < count; i++) {
				ChartLegendItem.Cell cell = cells.get(i);
				// A null cell counts as 0x0 but still takes its column slot, so later cells keep
				// their column index.
				if (cell == null)
					size.set(0, 0);
				else
					cell.measure(size);
				
				// single item height is the height of the taller cell
				m_itemSize.y = Math.max(m_itemSize.y, size.y);

				// width of each column
				if (m_cellWidths.size() > i) {
					// An item with more cells than any seen before adds new columns.
					Integer w = m_cellWidths.get(i);
					m_cellWidths.set(i, Math.max(size.x, w));
				} else
					m_cellWidths.add(size.x);
			}
		}

		for (Integer w : m_cellWidths) {
			m_itemSize.x += w; // single item width of all columns
		}

		// Horizontal mode, or Auto on a non-vertical dock, fills rows left to right, so the column
		// count comes from the width. Vertical mode takes the default branch and derives the row
		// count from the height.
		boolean horizontal = false;
		switch (m_layoutMode) {
		case Auto:
			horizontal = !m_dock.vertical;
			break;
		case Horizontal:
			horizontal = true;
			break;
		default:
			break;
		}

		// build 'items array' if possible to fit it in 'max height/width'
		if (horizontal) {
			// Example: 200 px left after spacing and padding, item width 46, spacing 4 gives 200 /
			// 50 = 4 columns; 10 items then need ceil(10 / 4) = 3 rows. The clamp keeps at least
			// one column even when a single item is wider than the space.
			final int width = inOutSize.x - m_spacing - padding.left - padding.right;
			m_columnsCount = MathUtils.clamp(width / (m_itemSize.x + m_spacing), 1, items.size());
			m_rowsCount = (int) Math.ceil((float) items.size() / m_columnsCount);
			m_rowsCount = MathUtils.clamp(m_rowsCount, 1, items.size());
		} else {
			final int height = inOutSize.y - m_spacing - padding.top - padding.bottom;
			m_rowsCount = MathUtils.clamp(height / (m_itemSize.y + m_spacing), 1, items.size());
			m_columnsCount = (int) Math.ceil((float) items.size() / m_rowsCount);
			m_columnsCount = MathUtils.clamp(m_columnsCount, 1, items.size());
		}

		m_contentWidth = m_columnsCount * (m_itemSize.x + m_spacing);
		m_contentHeight = m_rowsCount * (m_itemSize.y + m_spacing);

		m_measuredWidth = m_spacing + m_contentWidth + padding.left + padding.right;
		m_measuredHeight = m_spacing + m_contentHeight + padding.top + padding.bottom;

		inOutSize.set(m_measuredWidth, m_measuredHeight);
	}

	/**
	 * Draws the items in the grid computed by measure, so measure must have run on the same item
	 * list. m_columnsCount is used as a divisor.
	 */
	public void draw(final Canvas canvas) {
		List<ChartLegendItem> items = getItems();
		Rect cellRect = new Rect();

		int startX = m_bounds.left + m_spacing;
		int startY = m_bounds.top + m_spacing;

		if (m_backDrawable != null) {
			// The padding is read into the same Rect that is later reused as the cell rectangle.
			m_backDrawable.getPadding(cellRect); // setup the paddings
			m_backDrawable.setBounds(m_bounds);
			m_backDrawable.draw(canvas);
			startX += cellRect.left;
			startY += cellRect.top;
		}

		int c = items.size();
		// Item i goes to column i % columns and row i / columns. With 4 columns, item 6 lands at
		// column 2, row 1.
		for (int i = 0; i < c; i++) {
			ChartLegendItem item = items.get(i);
			
			//compute cell rect
			cellRect.left = startX + (i % m_columnsCount) * (m_itemSize.x + m_spacing);
			cellRect.top = startY + (i / m_columnsCount) * (m_itemSize.y + m_spacing);
			cellRect.bottom = cellRect.top + m_itemSize.y;
			
			// update cell content in row
			for (int j = 0, count = item.m_cells.size(); j < count; ++j) {
				// Each cell uses the shared column width, so cells line up across items while
				// cellRect.left advances cell by cell.
				ChartLegendItem.Cell cell = item.m_cells.get(j);
				// width of the cell could be different based on column
				cellRect.right = cellRect.left + m_cellWidths.get(j);
				
				if (cell != null) // empty cell is possible in some cases
					cell.draw(canvas, cellRect);

				cellRect.left = cellRect.right; // shift start position
			}
		}
	}

	/** Invalidates the legend */
	protected void invalidate() {
		// Only the cached items are dropped; grid sizes stay until the next measure.
		m_genericItems = null;
	}

	/**
	 * Gets the <b>legend items</b>.
	 * 
	 * @return items array
	 */
	private List<ChartLegendItem> getItems() {
		// Items stay cached until invalidate or a provider notification clears them. A null result
		// from the provider is rejected.
		if (m_genericItems == null) {
			m_genericItems = m_itemsProvider.getLegendItems();
			if (m_genericItems == null)
				throw new NullPointerException("Legend items provider cannot retrun null for legend items");

		}
		return m_genericItems;
	}

	@Override
	protected void inflateAttributes(final Resources res, final String name, final int i, final AttributeSet attrs) {
		// The dock value must match an enum constant name exactly, or valueOf throws
		// IllegalArgumentException. The background is taken only when the value is a resource
		// reference and resources are given.
		if ("name".equalsIgnoreCase(name))
			setName(attrs.getAttributeValue(i));
		else if ("dock".equalsIgnoreCase(name))
			m_dock = Dock.valueOf(attrs.getAttributeValue(i));
		else if ("background".equalsIgnoreCase(name)) {
			int resId = attrs.getAttributeResourceValue(i, -1);
			if (resId != -1 && res != null) m_backDrawable = res.getDrawable(resId);
		}

		// The base class sees every attribute, including the ones handled here.
		super.inflateAttributes(res, name, i, attrs);
	}

	protected void setChart(final ChartEngine _chart) {
		// The listener follows the legend: it is removed from the old chart before super replaces
		// m_chart, and added to the new one afterwards.
		if (m_chart != null)
			m_chart.removeNotificationListener(m_listener);

		super.setChart(_chart);

		if (m_chart != null)
			m_chart.addNotificationListener(m_listener);
	}
}
