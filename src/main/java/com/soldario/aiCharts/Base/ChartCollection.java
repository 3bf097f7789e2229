package com.soldario.aiCharts.Base;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Ordered collection of chart items that reports additions and removals to its owner.
 * @param <T> - item type
 */
public class ChartCollection<T> implements Iterable<T> {
	/** The items. */
	protected final ArrayList<T> m_items = new ArrayList<T>();

	/** Adds an item at the end. */
	public void add(final T item) {
		m_items.add(item);
		onChanged(item, null);
	}

	/** Removes an item; returns false when it is not in the collection. */
	public boolean remove(final T item) {
		final boolean result = m_items.remove(item);
		if (result) onChanged(null, item);
		return result;
	}

	/** Gets the item at an index. */
	public T get(final int index) {
		return m_items.get(index);
	}

	/** Gets the number of items. */
	public int size() {
		return m_items.size();
	}

	@Override
	public Iterator<T> iterator() {
		return m_items.iterator();
	}

	/**
	 * Called after an item was added or removed.
	 * @param added - the added item or null
	 * @param removed - the removed item or null
	 */
	void onChanged(final T added, final T removed) {
	}
}
