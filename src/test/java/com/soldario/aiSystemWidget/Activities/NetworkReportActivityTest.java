/*
 * Tests the network report screen against NetworkHistory rows inserted directly into the database.
 * assertReport stores a number of days, opens the activity, and checks the per-day chart points,
 * the finished progress bar, the legend and the status text against totals worked out by hand with
 * the trapezoid rule. The second test covers an empty database and the prompt for seven days. It
 * also covers pressing stop while an open transaction blocks the loader, and a pause and resume
 * that lets the loader finish.
 */
package com.soldario.aiSystemWidget.Activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.soldario.aiCharts.ChartView;
import com.soldario.aiSystemWidget.DB.DatabaseHelper;
import com.soldario.aiSystemWidget.Helpers.Converters;
import com.soldario.aiSystemWidget.Helpers.DateHelper;
import com.soldario.aiSystemWidget.Host;
import com.soldario.aiSystemWidget.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class NetworkReportActivityTest {
    /** Speeds in bits/s stored at 10:00, 10:01 and 10:02 of a day. */
    private static final int[] RECEIVE = { 80, 160, 40 };
    /**
     * The same rule for sending: (8 + 24) / 2 * 60 + (24 + 16) / 2 * 60 = 960 + 1200 = 2160 bits;
     * for receiving, 7200 + 6000 = 13200.
     */
    private static final int[] TRANSMIT = { 8, 24, 16 };
    /** Trapezoids between adjacent records: (80 + 160) / 2 * 60 + (160 + 40) / 2 * 60 bits, and so on. */
    private static final long RECEIVED = 13200;
    private static final long SENT = 2160;

    private DatabaseHelper m_db;

    @Before
    public void prepare() {
        m_db = Host.prepare().getDatabaseHelper();
    }

    private static String day(int d) {
        // Day index 0 is the first day of the month, written with two digits; index 6 is the
        // seventh.
        return String.format("2024-03-%02d", d + 1);
    }

    /** Stores three records a day, day d at d + 1 times the speeds, as DatabaseHelper's inserts do. */
    private void store(int days) {
        for (int d = 0; d < days; d++) {
            for (int r = 0; r < 3; r++) {
                ContentValues values = new ContentValues();
                // Records sit one minute apart at 10:00, 10:01 and 10:02, which is where the 60 s
                // in each trapezoid comes from.
                values.put("Date", day(d) + " 10:0" + r + ":00");
                // Scaling every speed by d + 1 scales the day's total the same way: day index 1
                // receives 2 * 13200 = 26400 bits.
                values.put("Receive", RECEIVE[r] * (d + 1));
                values.put("Transmit", TRANSMIT[r] * (d + 1));
                m_db.getDatabase().insert("NetworkHistory", null, values);
            }
        }
    }

    private static NetworkReportActivity open() {
        NetworkReportActivity report = Robolectric.buildActivity(NetworkReportActivity.class).setup().get();
        // Half a second of simulated time lets the activity's load step run before anything is
        // checked.
        Host.idle(500);
        return report;
    }

    private static String text(NetworkReportActivity report, int id) {
        return ((TextView) report.findViewById(id)).getText().toString();
    }

    private static String bytes(long bits) {
        // Converts bits to bytes before formatting, for example 13200 bits to 1650 bytes.
        return Converters.formatByteValue(bits / 8, null);
    }

    private static List<String> legend(NetworkReportActivity report) {
        List<String> texts = new ArrayList<String>();
        // Reads the private legend items by reflection; the second cell of each holds the label
        // text.
        for (Object item : (List<?>) ReflectionHelpers.getField(report, "m_legendItems")) {
            List<?> cells = ReflectionHelpers.getField(item, "m_cells");
            texts.add((String) ReflectionHelpers.getField(cells.get(1), "m_text"));
        }
        return texts;
    }

    private void assertReport(int days) {
        store(days);
        NetworkReportActivity report = open();

        double[][] received = new double[days][];
        double[][] sent = new double[days][];
        for (int d = 0; d < days; d++) {
            // Each day's point is placed at the time of that day's first record, 10:00.
            long date = DateHelper.convertSQLFormatToDate(day(d) + " 10:00:00").getTime();
            received[d] = new double[] { date, RECEIVED * (d + 1) };
            sent[d] = new double[] { date, SENT * (d + 1) };
        }
        ChartView chart = report.findViewById(R.id.chart);
        assertArrayEquals(received, Host.points(chart.getSeries().get(0).getPoints()));
        assertArrayEquals(sent, Host.points(chart.getSeries().get(1).getPoints()));

        // A finished load leaves the bar at 100 and the text at "100%", while the group holding
        // them is hidden.
        assertEquals(100, ((ProgressBar) report.findViewById(R.id.progress_bar)).getProgress());
        assertEquals("100%", text(report, R.id.progress_text));
        assertEquals(View.GONE, report.findViewById(R.id.progress_view_group).getVisibility());
        // The sum of the multipliers 1 to days: for three days 6, so 79200 bits, or 9900 bytes,
        // are received.
        long sum = days * (days + 1) / 2;
        assertEquals(Arrays.asList("Received " + bytes(RECEIVED * sum), "Sent " + bytes(SENT * sum)), legend(report));
        assertEquals(report.getString(R.string.report_ready_msg, bytes((RECEIVED + SENT) * sum)), text(report, R.id.report_status_txt));
    }

    @Test
    public void threeDayReport() {
        assertReport(3);
    }

    @Test
    public void noDaysAreUnavailableAndAWeekAsksFirstAndStops() {
        // With nothing stored, the screen says no report is available and hides its spinner.
        NetworkReportActivity empty = open();
        assertEquals(empty.getString(R.string.report_unavailable_text), text(empty, R.id.initial_text));
        assertEquals(View.INVISIBLE, empty.findViewById(R.id.initial_progress_bar).getVisibility());

        store(7);
        NetworkReportActivity week = open();
        // Seven stored days make the prompt offer a report with the count 7.
        assertEquals(week.getString(R.string.report_available_text, 7), text(week, R.id.gererate_report_text));

        // the loader waits for the busy database while stop is pressed
        m_db.getDatabase().beginTransaction();
        week.findViewById(R.id.gererate_report_btn).performClick();
        // Stop is pressed while the loader is blocked; once the transaction ends it charts no
        // points and reports "0 B".
        week.findViewById(R.id.stop_btn).performClick();
        m_db.getDatabase().endTransaction();
        Host.idle(500);
        assertEquals(0, ((ChartView) week.findViewById(R.id.chart)).getSeries().get(0).getPoints().size());
        assertEquals(View.GONE, week.findViewById(R.id.progress_view_group).getVisibility());
        assertEquals(week.getString(R.string.report_ready_msg, "0 B"), text(week, R.id.report_status_txt));

        // a pause, as when the screen turns off, lets the loader go on to the end
        ActivityController<NetworkReportActivity> paused = Robolectric.buildActivity(NetworkReportActivity.class).setup();
        Host.idle(500);
        m_db.getDatabase().beginTransaction();
        paused.get().findViewById(R.id.gererate_report_btn).performClick();
        // A pause and resume while the loader is blocked does not cancel it, so all seven days end
        // up charted.
        paused.pause().resume();
        m_db.getDatabase().endTransaction();
        Host.idle(500);
        assertEquals(7, ((ChartView) paused.get().findViewById(R.id.chart)).getSeries().get(0).getPoints().size());
        assertEquals(View.GONE, paused.get().findViewById(R.id.progress_view_group).getVisibility());
    }
}
