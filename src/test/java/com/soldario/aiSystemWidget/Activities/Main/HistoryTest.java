/*
 * Tests the history charts of the CPU and memory, battery and network pages against rows in
 * DatabaseHelper's tables. load opens a page, checks and picks a day from its period dialog, then
 * lets the loader run until its setChart throws LicenseValidationException with the filled engine
 * already attached. The load states are static and keyed per page, so clearLoadStates resets them
 * before and after each test. Other tests open the full-screen chart by touch to check zoom and
 * panning, and run a load through an activity recreation.
 */
package com.soldario.aiSystemWidget.Activities.Main;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.soldario.aiCharts.Base.ChartAxisScale;
import com.soldario.aiCharts.Base.ChartEngine;
import com.soldario.aiCharts.ChartView;
import com.soldario.aiSystemWidget.DB.DatabaseHelper;
import com.soldario.aiSystemWidget.Helpers.DateHelper;
import com.soldario.aiSystemWidget.Host;
import com.soldario.aiSystemWidget.R;
import com.soldario.license.LicenseValidationException;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class HistoryTest {
    /**
     * A fixed day other than today, listed after "Today" in the period dialog once it has rows.
     */
    private static final String DAY = "2024-03-02";
    private static final String[] KEYS = { PageBaseActivity.HISTORY_STATE_CPU_MEMORY,
            PageBaseActivity.HISTORY_STATE_BATTERY, PageBaseActivity.HISTORY_STATE_NETWORK };

    /** The load states are static and outlive each test's activities. */
    @Before
    @After
    public void clearLoadStates() {
        for (String key : KEYS) {
            // Both fields are reset, so a load cut short by the licence exception neither blocks
            // nor feeds the next test.
            PageBaseActivity.getHistoryLoadState(key).IsLoading = false;
            PageBaseActivity.getHistoryLoadState(key).HistoryEngine = null;
        }
    }

    private static long time(String sqlDate) {
        // Parses a value in the SQL format the Date column holds and returns epoch milliseconds,
        // comparable with point X values.
        return DateHelper.convertSQLFormatToDate(sqlDate).getTime();
    }

    /** Inserts a row for another day as DatabaseHelper's own inserts do. */
    private static void insert(DatabaseHelper db, String table, String date, String column, int value) {
        ContentValues values = new ContentValues();
        values.put("Date", date);
        values.put(column, value);
        // Writes to the raw database so the row can carry a chosen day.
        db.getDatabase().insert(table, null, values);
    }

    /**
     * Opens a page, checks the days its period dialog lists and picks one; the loaded chart stops
     * at the chart licence, with the engine the worker filled attached to the history chart.
     */
    private static PageBaseActivity load(Class<? extends PageBaseActivity> pageClass, int chartId, String pick, String... listed) {
        PageBaseActivity page = Robolectric.buildActivity(pageClass).setup().get();
        // Lets the page's own start-up work run before the button is pressed.
        Host.idle(100);
        page.findViewById(R.id.btLoadHistory).performClick();
        ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.date_list);
        ListAdapter adapter = list.getAdapter();
        // Reads the dialog's entries in order, so the check covers both which days are listed and
        // their order.
        String[] items = new String[adapter.getCount()];
        for (int i = 0; i < items.length; i++) {
            items[i] = (String) adapter.getItem(i);
        }
        assertArrayEquals(listed, items);

        // The position is that of pick within listed; a pick missing from listed gives -1.
        list.performItemClick(null, Arrays.asList(listed).indexOf(pick), 0);
        // While the load runs the progress view shows and the period button is disabled.
        assertEquals(View.VISIBLE, page.findViewById(R.id.progress_loading).getVisibility());
        assertFalse(page.findViewById(R.id.btHistoryPeridDialog).isEnabled());
        try {
            Host.idle(1000);
            fail("the chart licence should stop setChart");
        } catch (LicenseValidationException e) {
            assertEquals("License is not valid.", e.getMessage());
        }
        // The exception comes after attachment, so the view holds the engine the worker stored in
        // the shared state.
        assertSame(engine(page), ((ChartView) page.findViewById(chartId)).getChart());
        return page;
    }

    private static ChartEngine engine(PageBaseActivity page) {
        // The page's key selects its entry in the static state map.
        return PageBaseActivity.getHistoryLoadState(page.getHistoryStateKey()).HistoryEngine;
    }

    private static double[][] points(PageBaseActivity page, int series) {
        // Host.points turns the collection into rows of {x, y}.
        return Host.points(engine(page).getSeries().get(series).getPoints());
    }

    @Test
    public void chosenDayLoadsItsHistoryFromTheDatabase() {
        DatabaseHelper db = Host.prepare().getDatabaseHelper();
        // The CPU page lists "Today" and DAY; today's row carries the save time, read back as now,
        // and DAY's 70 stays out of today's load.
        db.saveCpuMemoryValues((byte) 30, (byte) 40);
        long now = db.getMaxDate("CpuMemoryHistory", "Date").getTime();
        insert(db, "CpuMemoryHistory", DAY + " 10:00:00", "Cpu", 70);
        PageBaseActivity cpu = load(PageCPUMemoryActivity.class, R.id.chartViewCPUMemoryHistory, "Today", "Today", DAY);
        assertArrayEquals(new double[][] { { now, 30 } }, points(cpu, 0));
        assertArrayEquals(new double[][] { { now, 40 } }, points(cpu, 1));

        // the service has stored today's battery levels already
        insert(db, "BatteryHistory", DAY + " 10:00:00", "Value", 70);
        insert(db, "BatteryHistory", DAY + " 11:30:00", "Value", 65);
        // Picking DAY returns both its rows in time order, each X being the row's parsed date.
        PageBaseActivity battery = load(PageBatteryActivity.class, R.id.chartViewBatteryHistory, DAY, "Today", DAY);
        assertArrayEquals(new double[][] { { time(DAY + " 10:00:00"), 70 }, { time(DAY + " 11:30:00"), 65 } }, points(battery, 0));

        db.saveNetworkValues(800, 160);
        now = db.getMaxDate("NetworkHistory", "Date").getTime();
        // The network table has rows only for today, so the dialog lists "Today" alone; series 0
        // takes 800 and series 1 takes 160.
        PageBaseActivity network = load(PageNetworkActivity.class, R.id.chartViewNetworkHistory, "Today", "Today");
        assertArrayEquals(new double[][] { { now, 800 } }, points(network, 0));
        assertArrayEquals(new double[][] { { now, 160 } }, points(network, 1));

        // Rounding lets a day of 23 or 25 hours still count as one: 23 / 24 is about 0.96, which
        // rounds to 1.
        assertEquals(1, Math.round((DateHelper.getToday().getTime() - DateHelper.getLastDays(1).getTime()) / (24 * 3600 * 1000.0)));
    }

    private static void touch(View view, int action, float x) {
        long time = SystemClock.uptimeMillis();
        // Down time and event time are the same moment; Y is always 300 and only X varies.
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, action, x, 300, 0));
    }

    @Test
    public void touchedHistoryChartOpensFullScreenWithZoomAndPanning() {
        DatabaseHelper db = Host.prepare().getDatabaseHelper();
        insert(db, "BatteryHistory", DAY + " 10:00:00", "Value", 70);
        insert(db, "BatteryHistory", DAY + " 11:30:00", "Value", 65);
        PageBaseActivity page = load(PageBatteryActivity.class, R.id.chartViewBatteryHistory, DAY, "Today", DAY);
        ChartEngine engine = engine(page);
        View chart = page.findViewById(R.id.chartViewBatteryHistory);

        // the licence stopped the load before its end: touches open nothing while it counts as loading
        touch(chart, MotionEvent.ACTION_DOWN, 100);
        // IsLoading is still true because the licence exception ended the load before it could
        // clear the flag, and a touch then starts nothing.
        assertNull(shadowOf(page).getNextStartedActivity());
        PageBaseActivity.getHistoryLoadState(PageBaseActivity.HISTORY_STATE_BATTERY).IsLoading = false;
        touch(chart, MotionEvent.ACTION_DOWN, 100);
        Intent intent = shadowOf(page).getNextStartedActivity();
        assertEquals(ViewHistoryChartActivity.class.getName(), intent.getComponent().getClassName());
        // The intent carries the battery chart id and the day that was loaded.
        assertEquals(ViewHistoryChartActivity.BATTERY_CHART, intent.getIntExtra(ViewHistoryChartActivity.CHART_ID, -1));
        assertEquals(DAY, intent.getStringExtra(ViewHistoryChartActivity.CHART_HISTORY_DATE));

        ActivityController<ViewHistoryChartActivity> controller = Robolectric.buildActivity(ViewHistoryChartActivity.class, intent);
        try {
            controller.setup();
            fail("the chart licence should stop setChart");
        } catch (LicenseValidationException e) {
            assertEquals("License is not valid.", e.getMessage());
        }
        ViewHistoryChartActivity screen = controller.get();
        ChartView view = screen.findViewById(R.id.chartViewBatteryHistory);
        assertSame(engine, view.getChart());
        View zoomIn = screen.findViewById(R.id.imZoomIn);
        View zoomOut = screen.findViewById(R.id.imZoomOut);
        assertEquals(View.VISIBLE, zoomIn.getVisibility());
        // At the start zoom in shows and zoom out is hidden.
        assertEquals(View.INVISIBLE, zoomOut.getVisibility());

        // past setChart the screen zooms the engine's X axis: four steps in at most, then out
        ChartAxisScale scale = engine.getAreas().get(0).getDefaultXAxis().getScale();
        // setChart threw before the screen took the X scale, so the test sets m_xAxisScale itself.
        ReflectionHelpers.setField(screen, "m_xAxisScale", scale);
        double size = scale.getRealSize();
        // Four halvings give size / 16; the fifth click is ignored and zoom in hides. Zoom out
        // doubles to size / 8 and zoom in returns. The tolerance of 1 allows for rounding.
        for (int i = 0; i < 5; i++) {
            zoomIn.performClick();
        }
        assertEquals(size / 16, scale.getZoomSize(), 1);
        assertEquals(View.INVISIBLE, zoomIn.getVisibility());
        assertEquals(View.VISIBLE, zoomOut.getVisibility());
        zoomOut.performClick();
        assertEquals(size / 8, scale.getZoomSize(), 1);
        assertEquals(View.VISIBLE, zoomIn.getVisibility());

        // a drag to the right pans the X axis back in time
        view.layout(0, 0, 480, 600);
        double left = scale.getVisibleMinimum();
        touch(view, MotionEvent.ACTION_DOWN, 300);
        touch(view, MotionEvent.ACTION_MOVE, 400);
        assertTrue(scale.getVisibleMinimum() < left);

        // Stopping the screen clears the zoom and hides zoom out again.
        controller.start().stop();
        assertNull(scale.getZoomSize());
        assertEquals(View.INVISIBLE, zoomOut.getVisibility());
    }

    @Test
    public void aLoadRunningThroughARecreationShowsOnTheNewPage() {
        DatabaseHelper db = Host.prepare().getDatabaseHelper();
        insert(db, "BatteryHistory", DAY + " 10:00:00", "Value", 70);
        ChartEngine earlier = engine(load(PageBatteryActivity.class, R.id.chartViewBatteryHistory, DAY, "Today", DAY));
        // Clears the flag the licence exception left set, so a new load can start.
        PageBaseActivity.getHistoryLoadState(PageBaseActivity.HISTORY_STATE_BATTERY).IsLoading = false;

        // the loader waits for the busy database while the page is recreated
        ActivityController<PageBatteryActivity> controller = Robolectric.buildActivity(PageBatteryActivity.class).setup();
        Host.idle(100);
        // An open transaction on the test thread holds the database, so the loader started by
        // picking item 0 ("Today") cannot finish yet.
        db.getDatabase().beginTransaction();
        controller.get().findViewById(R.id.btLoadHistory).performClick();
        ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.date_list)).performItemClick(null, 0, 0);
        // Recreation gives a new page; it shows progress because the static state still reports
        // the load as running.
        controller.recreate();
        Host.idle(100);
        PageBatteryActivity page = controller.get();
        assertEquals(View.VISIBLE, page.findViewById(R.id.progress_loading).getVisibility());
        // Ending the transaction lets the loader finish, and its setChart reaches the new page.
        db.getDatabase().endTransaction();
        try {
            Host.idle(1000);
            fail("the chart licence should stop setChart");
        } catch (LicenseValidationException e) {
            assertEquals("License is not valid.", e.getMessage());
        }
        ChartEngine loaded = ((ChartView) page.findViewById(R.id.chartViewBatteryHistory)).getChart();
        assertSame(engine(page), loaded);
        // The loaded engine is a new one, not the engine of the first load.
        assertTrue(loaded != earlier);
    }
}
