package com.soldario.aiCharts.Base;

/**
 * Chart item that is identified by a name within its collection.
 */
public interface INamedChartItem {
	/** Gets the item name. */
	String getName();

	/** Sets the item name. */
	void setName(String name);
}
