/*
 * A broadcast receiver whose onReceive body is empty, so any broadcast delivered to it is accepted
 * and nothing is read from the intent and no work follows.
 */
package com.soldario.aiSystemWidget.Receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AutostartHandler extends BroadcastReceiver {

	// ===========================================================
	// Methods for/from SuperClass/Interfaces
	// ===========================================================

	/* (non-Javadoc)
	* @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
	*/
	@Override
	public void onReceive(final Context context, final Intent intent) {

	}
}
