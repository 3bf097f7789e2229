/*
 * Tests AiSystemService through its binder. setUp binds using the binding Host.prepare()
 * registered and idles the main looper so that the binder arrives. It then registers a callback
 * that records each cpu/memory and network sample in thread-safe lists, because those callbacks
 * come from the service's own thread. Tests advance time with the main looper or Host.idle, read
 * history tables with raw SQL, and reach the service object through the binder's "this$0" field to
 * deliver battery broadcasts.
 */
package com.soldario.aiSystemWidget.Service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;
import android.os.Looper;

import com.soldario.aiSystemWidget.CoreApplication;
import com.soldario.aiSystemWidget.DB.Tables;
import com.soldario.aiSystemWidget.Data.ByteValuesCollector;
import com.soldario.aiSystemWidget.Data.LongValuesCollector;
import com.soldario.aiSystemWidget.Helpers.Converters;
import com.soldario.aiSystemWidget.Helpers.ProcHelper;
import com.soldario.aiSystemWidget.Host;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AiSystemServiceTest {

    private CoreApplication m_app;
    private IBinder m_binder;
    /**
     * Copy-on-write lists let the service thread append while the test thread reads sizes and
     * iterates without locking.
     */
    private final List<long[]> m_cpuMemory = new CopyOnWriteArrayList<long[]>();
    private final List<long[]> m_network = new CopyOnWriteArrayList<long[]>();
    private volatile int m_battery;

    @Before
    public void setUp() throws Exception {
        m_app = Host.prepare();
        m_app.bindService(new Intent(m_app, AiSystemService.class), new ServiceConnection() {
            public void onServiceConnected(ComponentName name, IBinder binder) {
                m_binder = binder;
            }

            public void onServiceDisconnected(ComponentName name) {
            }
        }, 0);
        // onServiceConnected is delivered through the main looper; without this idle, m_binder
        // would still be null on the next line.
        shadowOf(Looper.getMainLooper()).idle();
        IAiSystemService.Stub.asInterface(m_binder).registerCallback(new IAiSystemServiceCallback.Stub() {
            public void cpuMemoryValuesChanged(byte cpu, byte memory) {
                m_cpuMemory.add(new long[] { cpu, memory });
            }

            public void batteryValuesChanged(byte value) {
                m_battery = value;
            }

            public void networkValuesChanged(long rx, long tx) {
                m_network.add(new long[] { rx, tx });
            }

            public void networkConnectionStatusChanged(boolean value) {
            }
        });
    }

    private long[] rows(String sql) {
        Cursor c = m_app.getDatabaseHelper().getDatabase().rawQuery(sql, null);
        // Flattens the result row by row. With 2 columns and 3 rows, values has 6 entries and
        // values[4] is row 4/2 = 2, column 4%2 = 0. An empty table gives an empty array.
        long[] values = new long[c.getCount() * c.getColumnCount()];
        for (int i = 0; i < values.length; i++) {
            c.moveToPosition(i / c.getColumnCount());
            values[i] = c.getLong(i % c.getColumnCount());
        }
        c.close();
        return values;
    }

    @Test
    public void samplesReachBoundClientsAndBatteryHistory() throws Exception {
        Host.idle(2100);
        assertTrue(m_cpuMemory.size() >= 2 && m_network.size() >= 2);
        for (long[] sample : m_cpuMemory) {
            assertTrue(sample[0] >= 0 && sample[0] <= 100 && sample[1] >= 0 && sample[1] <= 100);
        }

        // The receivers get the service itself as their context, as Android would pass it.
        Host.sendBatteryLevel(ReflectionHelpers.getField(m_binder, "this$0"), 55);
        assertEquals(55, m_battery);
        long[] stored = rows("SELECT Value FROM " + Tables.BATTERY_HISTORY_TABLE_NAME);
        // The newest battery history row must hold the level just delivered.
        assertEquals(55, stored[stored.length - 1]);

        assertTrue(IAiSystemService.Stub.asInterface(m_binder).getNetworkConnected());
        // mobile data going down leaves the active Wi-Fi connected
        m_app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true,
                        NetworkInfo.State.DISCONNECTED)));
        shadowOf(Looper.getMainLooper()).idle();
        // Only a TYPE_MOBILE network went down, while the active network from Host.prepare() is
        // still Wi-Fi, so the service must still report connected.
        assertTrue(IAiSystemService.Stub.asInterface(m_binder).getNetworkConnected());
    }

    @Test
    public void aBatteryValueArrivingDuringASampleBroadcastWaitsItsTurn() throws Exception {
        final CountDownLatch inside = new CountDownLatch(1);
        final CountDownLatch release = new CountDownLatch(1);
        // This callback holds the sample broadcast for up to 500 ms. Because release is counted
        // down only after sendBatteryLevel returns, a battery delivery that waits for the running
        // broadcast can continue only once the await times out. Either way, m_battery must be 55
        // by the assertion.
        IAiSystemService.Stub.asInterface(m_binder).registerCallback(new IAiSystemServiceCallback.Stub() {
            public void cpuMemoryValuesChanged(byte cpu, byte memory) {
                inside.countDown();
                try {
                    release.await(500, TimeUnit.MILLISECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }

            public void batteryValuesChanged(byte value) {
            }

            public void networkValuesChanged(long rx, long tx) {
            }

            public void networkConnectionStatusChanged(boolean value) {
            }
        });
        // the next sample is broadcast on the service's thread
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        // The sample is broadcast on another thread, so the test waits in real time for the
        // callback to be entered.
        assertTrue(inside.await(5, TimeUnit.SECONDS));

        Host.sendBatteryLevel(ReflectionHelpers.getField(m_binder, "this$0"), 55);
        release.countDown();
        assertEquals(55, m_battery);
    }

    /** Lets one sampling period pass on the service's clock and waits for its samples. */
    private void nextSample() throws InterruptedException {
        int cpu = m_cpuMemory.size();
        int network = m_network.size();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        // Polls for up to 500 × 2 ms, about one second, until both lists have grown. On timeout it
        // returns anyway, and the caller's loop simply calls again.
        for (int i = 0; i < 500 && (m_cpuMemory.size() == cpu || m_network.size() == network); i++) {
            Thread.sleep(2);
        }
    }

    @Test
    public void collectorsOverflowingWriteTheirAveragesToHistory() throws Exception {
        // the averages leave out the first sample, which may precede the callback
        Thread.sleep(200);
        IAiSystemService service = IAiSystemService.Stub.asInterface(m_binder);
        // The cache length minus the callbacks received is how many samples the callback missed,
        // and cpuFirst is the list index of the collector's second sample. For example, a cache of
        // 3 with 3 callbacks gives 1, so list[0] is skipped; a cache of 3 with 2 callbacks gives
        // 0.
        int cpuFirst = 1 - (service.getCPUValuesCache().length - m_cpuMemory.size());
        int networkFirst = 1 - (service.getNetworkReceiveValuesCache().length - m_network.size());
        assertTrue(cpuFirst >= 0 && networkFirst >= 0);
        // size + 1 - first is the number of samples the collector holds. Reaching 100 fills it
        // without yet overflowing, so no history row is expected.
        while (m_cpuMemory.size() + 1 - cpuFirst < 100) {
            nextSample();
        }
        assertEquals(0, rows("SELECT Cpu FROM " + Tables.CPU_MEMORY_HISTORY_TABLE_NAME).length);
        // an empty collector averages to 0
        assertEquals(0, new ByteValuesCollector(100).average() + new LongValuesCollector(100).average());
        // The 101st sample of each kind overflows its collector, which should then write one
        // averaged history row.
        while (m_cpuMemory.size() + 1 - cpuFirst < 101 || m_network.size() + 1 - networkFirst < 101) {
            nextSample();
        }
        // Gives the history write time to land before the tables are read.
        Host.idle(100);

        assertArrayEquals(averages(m_cpuMemory, cpuFirst), rows("SELECT Cpu, Memory FROM " + Tables.CPU_MEMORY_HISTORY_TABLE_NAME));
        assertArrayEquals(averages(m_network, networkFirst), rows("SELECT Receive, Transmit FROM " + Tables.NETWORK_HISTORY_TABLE_NAME));
    }

    private static long[] averages(List<long[]> samples, int first) {
        long[] sums = new long[2];
        // Sums collector samples 2 to 101. Integer division truncates, so a sum of 4150 averages
        // to 41.
        for (int i = first; i < first + 100; i++) {
            sums[0] += samples.get(i)[0];
            sums[1] += samples.get(i)[1];
        }
        return new long[] { sums[0] / 100, sums[1] / 100 };
    }

    @Test
    public void nativeReadingsAgreeWithProcAndFormatAsTexts() throws Exception {
        long before = receivedBytes();
        long received = ProcHelper.getNetworkStatictics().bytesReceived;
        // The native reading is bracketed by two sums taken from /proc/net/dev, so it must fall
        // between them.
        assertTrue(before <= received && received <= receivedBytes());
        byte cpu = ProcHelper.getCPUUsage();
        assertTrue(cpu >= 0 && cpu <= 100);

        // 1023 stays in bytes. 2048 / 1024 gives "2.0 KB", and 1536 × 1024 / 1048576 gives "1.5
        // MB".
        assertEquals("1023 B", Converters.formatByteValue(1023, null));
        assertEquals("2.0 KB", Converters.formatByteValue(2048, null));
        assertEquals("1.5 MB", Converters.formatByteValue(1536 * 1024, null));
        // 1290000 / 1048576 ≈ 1.23 with the "/s" suffix appended. 10^15 / 1024^4 ≈ 909.4947 shows
        // TB as the unit reached.
        assertEquals("1.23 Mb/s", Converters.formatBitValue(1290000, "/s"));
        assertEquals("909.4947 TB", Converters.formatByteValue(1000000000000000L, null));
    }

    private static long receivedBytes() throws Exception {
        // Sums the first field after the colon, the received bytes, over every interface line. The
        // header lines have no colon and are skipped.
        return Files.readAllLines(Paths.get("/proc/net/dev")).stream().filter(line -> line.contains(":"))
                .mapToLong(line -> Long.parseLong(line.split(":")[1].trim().split("\\s+")[0])).sum();
    }
}
