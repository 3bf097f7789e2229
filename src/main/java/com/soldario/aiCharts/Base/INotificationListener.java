package com.soldario.aiCharts.Base;

/**
 * Receives the chart's notifications about changes of its content.
 */
public interface INotificationListener {
	/**
	 * Called when the chart content changes.
	 * @param type - kind of the change, e.g. {@link ChartEngine#NOTIFY_SERIES}
	 */
	void onNotify(int type);
}
