package com.soldario.aiCharts.Base;

/**
 * Collection of chart items with names that are unique within it.
 * @param <T> - item type
 */
public class ChartNamedCollection<T extends INamedChartItem> extends ChartCollection<T> {
	/**
	 * Checks that no item has the name yet.
	 * @param name - the new name of an item; null is always accepted
	 * @throws IllegalArgumentException when an item already has the name
	 */
	public void validateName(final String name) {
		if (name != null) {
			for (final T item : m_items) {
				if (name.equals(item.getName())) throw new IllegalArgumentException("Name is already used: " + name);
			}
		}
	}

	@Override
	public void add(final T item) {
		validateName(item.getName());
		super.add(item);
	}
}
