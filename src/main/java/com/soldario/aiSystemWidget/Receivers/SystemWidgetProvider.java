package com.soldario.aiSystemWidget.Receivers;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.soldario.aiSystemWidget.CoreApplication;
import com.soldario.aiSystemWidget.Service.AiSystemService;

/**
 * Provider of the home-screen widget. It starts the service that pushes values into the widgets,
 * and passes added and removed widgets on to the application.
 */
public class SystemWidgetProvider extends AppWidgetProvider {

	// ===========================================================
	// Methods for/from SuperClass/Interfaces
	// ===========================================================

	/* (non-Javadoc)
	* @see android.appwidget.AppWidgetProvider#onEnabled(android.content.Context)
	*/
	@Override
	public void onEnabled(final Context context) {
		super.onEnabled(context);

		// The first widget: it is handed on like an update, as the service may run already.
		final AppWidgetManager manager = AppWidgetManager.getInstance(context);
		onUpdate(context, manager, manager.getAppWidgetIds(new ComponentName(context, SystemWidgetProvider.class)));
	}

	/* (non-Javadoc)
	* @see android.appwidget.AppWidgetProvider#onUpdate(android.content.Context, android.appwidget.AppWidgetManager, int[])
	*/
	@Override
	public void onUpdate(final Context context, final AppWidgetManager appWidgetManager, final int[] appWidgetIds) {
		super.onUpdate(context, appWidgetManager, appWidgetIds);

		// Starting a running service does nothing more; a new one counts the widgets itself.
		context.startService(new Intent(context, AiSystemService.class));

		// Only ids the service does not count yet reach its listener.
		((CoreApplication) context.getApplicationContext()).notifyWidgetsUpdated(appWidgetIds);
	}

	/* (non-Javadoc)
	* @see android.appwidget.AppWidgetProvider#onDeleted(android.content.Context, int[])
	*/
	@Override
	public void onDeleted(final Context context, final int[] appWidgetIds) {
		super.onDeleted(context, appWidgetIds);

		((CoreApplication) context.getApplicationContext()).notifyWidgetsDeleted(appWidgetIds);
	}
}
