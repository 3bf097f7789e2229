/*
 * Tests the system information screen, whose expandable list holds eight groups of string values
 * read from the machine and from shadowed system services. The first test checks the group titles,
 * then expands CPU and memory and compares the shown text with lines read from this machine's
 * /proc files. The second test sets SIM and data states, refreshes, and checks the battery,
 * cellular and all other children, then checks that the back item closes the screen.
 */
package com.soldario.aiSystemWidget.Activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import com.soldario.aiSystemWidget.Helpers.Converters;
import com.soldario.aiSystemWidget.Host;
import com.soldario.aiSystemWidget.R;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SystemInformationActivityTest {

    private ActivityController<SystemInformationActivity> m_controller;
    private SystemInformationActivity m_activity;

    @Before
    public void setUp() {
        Host.prepare();
        m_controller = Robolectric.buildActivity(SystemInformationActivity.class).setup();
        m_activity = m_controller.get();
    }

    private String value(int group, int child) {
        // Each child of the adapter is the value string shown in that row, addressed by group and
        // row.
        return (String) m_activity.getExpandableListAdapter().getChild(group, child);
    }

    private static String procValue(String file, int line) throws Exception {
        // Returns the part after ": " on the given line of a /proc file, so these checks need a
        // host that has /proc/cpuinfo and /proc/meminfo.
        return Files.readAllLines(Paths.get(file)).get(line).split(": ")[1];
    }

    @Test
    public void expandedCpuAndMemoryGroupsShowThisMachinesProcFiles() throws Exception {
        ExpandableListView list = m_activity.getExpandableListView();
        ExpandableListAdapter adapter = m_activity.getExpandableListAdapter();
        List<String> titles = new ArrayList<String>();
        for (int group = 0; group < adapter.getGroupCount(); group++) {
            // Group ids are the string resource ids of the group titles.
            titles.add(m_activity.getString((int) adapter.getGroupId(group)));
        }
        assertEquals("[CPU, Memory, Battery, Cellular, ROM, Display, Network, GPS]", titles.toString());

        list.expandGroup(0);
        list.expandGroup(1);
        Host.idle(300);
        List<String> texts = Host.texts(list);
        assertTrue(texts.toString(), texts.contains(procValue("/proc/cpuinfo", 0)) && texts.contains(procValue("/proc/cpuinfo", 4)));
        // The first line of /proc/meminfo is the total memory in kB, so the digits times 1024 give
        // bytes, which the screen shows after the total-memory title.
        long total = Long.parseLong(procValue("/proc/meminfo", 0).replaceAll("[^0-9]", "")) * 1024;
        String ram = m_activity.getString(R.string.memory_info_total_title) + Converters.formatByteValue(total, " ");
        assertTrue(texts.toString(), value(1, 0).startsWith(ram) && texts.contains(value(1, 0)));
    }

    @Test
    public void refreshFillsEveryGroupAndBackCloses() {
        // SIM not ready and data disconnecting are set before the refresh, so the cellular group
        // has to show how it handles them.
        shadowOf((TelephonyManager) m_activity.getSystemService(Context.TELEPHONY_SERVICE)).setSimState(TelephonyManager.SIM_STATE_NOT_READY);
        shadowOf((TelephonyManager) m_activity.getSystemService(Context.TELEPHONY_SERVICE)).setDataState(TelephonyManager.DATA_DISCONNECTING);
        shadowOf(m_activity).clickMenuItem(R.id.refresh);
        Host.idle(500);
        String unavailable = m_activity.getString(R.string.system_info_unavailable_value);
        String temperature = value(2, 3);
        // An unavailable temperature means the machine has no battery; the other battery rows then
        // fall back to "0 %", the unavailable text and one empty row.
        if (temperature.equals(unavailable)) {
            // no battery on this machine
            assertEquals(Arrays.asList("0 %", unavailable, unavailable, unavailable, ""),
                    Arrays.asList(value(2, 0), value(2, 1), value(2, 2), value(2, 4), value(2, 5)));
        } else {
            assertTrue(temperature, temperature.endsWith(" \u00b0C"));
        }
        assertEquals(Host.DEVICE_ID, value(3, 0));
        // Cellular rows 4 and 5 show the unavailable text and the unknown SIM state for the states
        // set above.
        assertEquals(Arrays.asList(unavailable, m_activity.getString(R.string.cell_info_sim_state_unknown)), Arrays.asList(value(3, 4), value(3, 5)));
        ExpandableListAdapter adapter = m_activity.getExpandableListAdapter();
        for (int group = 0; group < adapter.getGroupCount(); group++) {
            for (int child = 0; child < adapter.getChildrenCount(group); child++) {
                // Every child has to be non-null and non-empty, except battery row 5, which is
                // empty on a machine with no battery.
                assertFalse(group + "/" + child, value(group, child) == null || value(group, child).isEmpty() && (group != 2 || child != 5));
            }
        }

        shadowOf(m_activity).clickMenuItem(R.id.back);
        // The back menu item finishes the screen.
        assertTrue(m_activity.isFinishing());
        m_controller.pause().stop().destroy();
    }
}
