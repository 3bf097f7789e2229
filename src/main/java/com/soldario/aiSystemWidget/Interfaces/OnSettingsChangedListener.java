/*
 * Callbacks for changed settings: refresh intervals in milliseconds for CPU, memory, network and
 * battery, plus a history interval.
 */
package com.soldario.aiSystemWidget.Interfaces;

public interface OnSettingsChangedListener {
	public void onCPUUpdateSpeedChanged(int newUpdateSpeedInMillis);

	public void onMemoryUpdateSpeedChanged(int newUpdateSpeedInMillis);

	public void onNetworkUpdateSpeedChanged(int newUpdateSpeedInMillis);

	public void onBatteryUpdateSpeedChanged(int newUpdateSpeedInMillis);

	public void onHistoryIntervalChanged(final int newInterval);
}
