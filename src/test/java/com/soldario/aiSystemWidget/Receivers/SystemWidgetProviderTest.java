/*
 * Tests the home-screen widget provider under Robolectric, on the device, network, battery and
 * bound service that Host.prepare() supplies before each test. Widgets are created through the
 * shadow AppWidgetManager. Their text is read back by flattening the visible text views of each
 * widget's view, and the widget count is read from a private service field reached through the
 * application's listener. setUp also routes provider-wide view updates to the shadow's per-widget
 * views, which the text checks rely on.
 */
package com.soldario.aiSystemWidget.Receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.RemoteViews;

import com.android.internal.appwidget.IAppWidgetService;

import com.soldario.aiSystemWidget.Activities.Main.MainActivity;
import com.soldario.aiSystemWidget.CoreApplication;
import com.soldario.aiSystemWidget.Host;
import com.soldario.aiSystemWidget.R;
import com.soldario.aiSystemWidget.Service.AiSystemService;

import java.lang.reflect.Proxy;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SystemWidgetProviderTest {

    private CoreApplication m_app;
    private ShadowAppWidgetManager m_widgets;

    @Before
    public void setUp() {
        m_app = Host.prepare();
        AppWidgetManager manager = AppWidgetManager.getInstance(m_app);
        m_widgets = shadowOf(manager);
        // Android applies a provider's views to its widgets; this host's manager has no service
        ReflectionHelpers.setField(manager, "mService", Proxy.newProxyInstance(IAppWidgetService.class.getClassLoader(),
                new Class<?>[] { IAppWidgetService.class }, (proxy, method, args) -> {
                    // The proxy answers every IAppWidgetService call with null. Only
                    // updateAppWidgetProvider is turned into updateAppWidget on all of the
                    // provider's ids, so views pushed for the whole provider reach each widget the
                    // shadow holds.
                    if (method.getName().equals("updateAppWidgetProvider")) {
                        manager.updateAppWidget(manager.getAppWidgetIds((ComponentName) args[0]), (RemoteViews) args[1]);
                    }
                    return null;
                }));
    }

    /** cpu, memory, battery, network in, out and total */
    private String texts(int widget) {
        // Texts are joined with "|" in view-tree order, so cpu 12, memory 40 and battery 80 give
        // "12|40|80|...". Empty text views are skipped, so a blank field shifts every later field
        // one place left.
        return String.join("|", Host.texts(m_widgets.getViewFor(widget)));
    }

    private int count() {
        // "this$0" is the outer instance of the listener's inner class, taken here to be the
        // service. Its m_widgetsCount is read without going through any API.
        Object service = ReflectionHelpers.getField(ReflectionHelpers.getField(m_app, "m_widgetsListener"), "this$0");
        return (Integer) ReflectionHelpers.getField(service, "m_widgetsCount");
    }

    @Test
    public void addedWidgetShowsTheServicesValuesAndOpensTheMainScreen() {
        int widget = m_widgets.createWidget(SystemWidgetProvider.class, R.layout.widget);
        assertEquals(AiSystemService.class.getName(), shadowOf(m_app).getNextStartedService().getComponent().getClassName());
        // Waiting 2.2 seconds on both clocks leaves the service time to take samples and push them
        // to the widget before the text is checked.
        Host.idle(2200);

        // The pattern expects two integers for cpu and memory, the battery level 80 that
        // Host.prepare() sent, two bit rates with an optional K, M or G prefix, and a byte total
        // with an optional K to T prefix. The message argument shows the actual text on failure.
        assertTrue(texts(widget), texts(widget).matches("\\d+\\|\\d+\\|80\\|[\\d.]+ [KMG]?b/s\\|[\\d.]+ [KMG]?b/s\\|[\\d.]+ [KMGT]?B"));

        m_widgets.getViewFor(widget).findViewById(R.id.widget_layout).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(m_app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void widgetsAreCountedOnceAndRemovedOnes() {
        int[] ids = m_widgets.createWidgets(SystemWidgetProvider.class, R.layout.widget, 2);
        assertEquals(2, count());
        SystemWidgetProvider provider = (SystemWidgetProvider) m_widgets.getAppWidgetProviderFor(ids[0]);
        // Updating the same two ids again must not count them twice.
        provider.onUpdate(m_app, AppWidgetManager.getInstance(m_app), ids);
        assertEquals(2, count());
        // Id 12345 was never created, so deleting it together with ids[0] must lower the count by
        // one only, from 2 to 1.
        provider.onDeleted(m_app, new int[] { ids[0], 12345 });
        assertEquals(1, count());
    }

    @Test
    public void lostConnectionShowsNoNetworkValues() {
        int widget = m_widgets.createWidget(SystemWidgetProvider.class, R.layout.widget);
        NetworkInfo lost = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, false, NetworkInfo.State.DISCONNECTED);
        // The active network is cleared as well as broadcast as disconnected, so both sources the
        // service might consult agree that there is no connection.
        shadowOf((ConnectivityManager) m_app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        m_app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, lost));
        Host.idle(2200);
        assertTrue(texts(widget), texts(widget).endsWith("|n/a|n/a|n/a"));
    }

    @Test
    public void bootBroadcastIsReceivedAndDoesNothing() {
        Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED);
        assertEquals(AutostartHandler.class.getName(),
                m_app.getPackageManager().queryBroadcastReceivers(boot, 0).get(0).activityInfo.name);
        // Started services are cleared first, so the assertion sees only what onReceive itself
        // starts.
        shadowOf(m_app).clearStartedServices();
        new AutostartHandler().onReceive(m_app, boot);
        assertNull(shadowOf(m_app).getNextStartedService());
    }
}
