/*
 * Checks that the CPU/memory, battery and network pages draw the running service's value caches as
 * chart series. The test finds the AiSystemService that Host.prepare started through the
 * connectivity receiver it registered, and wraps its binder to read the caches. It then builds the
 * three pages, advances time and sends a battery level, and compares each series point for point
 * with its cache laid out as (index, value) pairs. Finally it drops the network connection and
 * hands the CPU page a binder whose every call fails.
 */
package com.soldario.aiSystemWidget.Activities.Main;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.DeadObjectException;
import android.os.Parcel;
import android.os.RemoteException;
import android.view.View;

import com.soldario.aiCharts.Base.ChartPointCollection;
import com.soldario.aiCharts.ChartView;
import com.soldario.aiSystemWidget.Host;
import com.soldario.aiSystemWidget.R;
import com.soldario.aiSystemWidget.Service.AiSystemService;
import com.soldario.aiSystemWidget.Service.IAiSystemService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PageChartsTest {

    /** The service Host.prepare created: the outer instance of its connectivity receiver. */
    private static AiSystemService service() {
        // Scans the application's registered receivers for the one filtering CONNECTIVITY_ACTION;
        // this$0 is the field an inner class keeps for its enclosing instance, which here is the
        // service. When no such receiver is registered, for example because Host.prepare was not
        // called, the loop ends and the test fails with "no service".
        for (ShadowApplication.Wrapper receiver : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
            if (receiver.getIntentFilter().hasAction(ConnectivityManager.CONNECTIVITY_ACTION)) {
                return ReflectionHelpers.getField(receiver.getBroadcastReceiver(), "this$0");
            }
        }
        throw new AssertionError("no service");
    }

    private static ChartPointCollection series(Activity page, int chartId, int index) {
        // Index 0 is the chart's first series (CPU or received), index 1 the second (memory or
        // sent).
        return ((ChartView) page.findViewById(chartId)).getSeries().get(index).getPoints();
    }

    /** The values a cache holds, as the points a live chart shows: x counts from 0. */
    private static double[][] asPoints(long[] values) {
        // Each value becomes a point at its position, for example {5, 7} becomes {{0, 5}, {1, 7}}.
        double[][] points = new double[values.length][];
        for (int i = 0; i < values.length; i++) {
            points[i] = new double[] { i, values[i] };
        }
        return points;
    }

    /**
     * Widens each byte with its sign kept, so -1 stays -1; the CPU, memory and battery caches come
     * back as byte arrays, while the network caches are already longs and go to asPoints directly.
     */
    private static long[] longs(byte[] values) {
        long[] result = new long[values.length];
        for (int i = 0; i < values.length; i++) {
            result[i] = values[i];
        }
        return result;
    }

    @Test
    public void liveChartsShowTheCacheAndEachValueTheServiceSends() throws Exception {
        Host.prepare();
        AiSystemService service = service();
        // Wraps the service's binder in the same interface the pages use, so the test reads
        // exactly what they read.
        IAiSystemService binder = IAiSystemService.Stub.asInterface(service.onBind(null));

        Activity cpu = Robolectric.buildActivity(PageCPUMemoryActivity.class).setup().get();
        Activity battery = Robolectric.buildActivity(PageBatteryActivity.class).setup().get();
        Activity network = Robolectric.buildActivity(PageNetworkActivity.class).setup().get();
        // 2.5 s of simulated time lets the service sample several times, so the CPU and network
        // series reach the three points asserted below.
        Host.idle(2500);
        // The level 55 sent here must show up as the last battery point, checked exactly (delta 0)
        // further down.
        Host.sendBatteryLevel(service, 55);
        Host.idle(100);

        double[][] cpuPoints = Host.points(series(cpu, R.id.chartViewCPUMemory, 0));
        assertTrue(cpuPoints.length >= 3);
        assertArrayEquals(asPoints(longs(binder.getCPUValuesCache())), cpuPoints);
        assertArrayEquals(asPoints(longs(binder.getMemoryValuesCache())), Host.points(series(cpu, R.id.chartViewCPUMemory, 1)));

        double[][] batteryPoints = Host.points(series(battery, R.id.chartViewBattery, 0));
        assertArrayEquals(asPoints(longs(binder.getBatteryValuesCache())), batteryPoints);
        assertEquals(55, batteryPoints[batteryPoints.length - 1][1], 0);

        double[][] inPoints = Host.points(series(network, R.id.chartViewNetwork, 0));
        assertTrue(inPoints.length >= 3);
        assertArrayEquals(asPoints(binder.getNetworkReceiveValuesCache()), inPoints);
        assertArrayEquals(asPoints(binder.getNetworkTransmitValuesCache()), Host.points(series(network, R.id.chartViewNetwork, 1)));
        assertEquals(View.VISIBLE, network.findViewById(R.id.chartViewNetwork).getVisibility());
        assertEquals(View.GONE, network.findViewById(R.id.no_network).getVisibility());

        // the connection drops: the chart gives way to the no-network text
        NetworkInfo none = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, false, NetworkInfo.State.DISCONNECTED);
        // Both signals say there is no connection: no active network, and a broadcast whose extra
        // says DISCONNECTED.
        shadowOf((ConnectivityManager) network.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, none));
        Host.idle(100);
        assertEquals(View.GONE, network.findViewById(R.id.chartViewNetwork).getVisibility());
        assertEquals(View.VISIBLE, network.findViewById(R.id.no_network).getVisibility());

        // a service whose cache calls fail leaves the CPU chart empty
        ((PageCPUMemoryActivity) cpu).onSecviceConected(IAiSystemService.Stub.asInterface(new Binder() {
            // Every transaction throws DeadObjectException, which is a RemoteException, so each
            // cache call made through this proxy fails.
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                throw new DeadObjectException();
            }
        }));
        // The CPU series had three or more points before this connect; after the failing connect
        // it has none.
        assertEquals(0, series(cpu, R.id.chartViewCPUMemory, 0).size());
    }
}
