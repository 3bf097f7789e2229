package com.soldario.aiCharts.Base;

/**
 * Receives the chart's requests to be redrawn.
 */
public interface IInvalidateListener {
	/** Called whenever anything shown by the chart has changed. */
	void onInvalidate();
}
