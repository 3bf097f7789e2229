/*
 * Tests the preferences screen against stored preferences, the running service and the history
 * database. setUp starts the app, finds the service through the listener it registered on the
 * preferences, and builds the screen. The first test changes the battery checkbox and two speed
 * bars, then checks the stored values, the service's live fields and a second screen built
 * afterwards. The second test cancels and then confirms clearing the database, and checks the size
 * text and the button.
 */
package com.soldario.aiSystemWidget.Activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;

import com.soldario.aiSystemWidget.CoreApplication;
import com.soldario.aiSystemWidget.DB.Tables;
import com.soldario.aiSystemWidget.Helpers.Converters;
import com.soldario.aiSystemWidget.Host;
import com.soldario.aiSystemWidget.Preferences;
import com.soldario.aiSystemWidget.R;
import com.soldario.aiSystemWidget.Service.AiSystemService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PreferencesActivityTest {

    private CoreApplication m_app;
    private AiSystemService m_service;
    private PreferencesActivity m_activity;

    @Before
    public void setUp() {
        m_app = Host.prepare();
        // the running service, through the listener it registered
        m_service = ReflectionHelpers.getField(ReflectionHelpers.getField(m_app.getPreferences(), "m_saveHistoryListener"), "this$0");
        m_activity = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
        Host.idle(100);
    }

    private int batteryRows() {
        return m_app.getDatabaseHelper().getRecordsCount(Tables.BATTERY_HISTORY_TABLE_NAME);
    }

    /**
     * setProgress alone does not end a drag, so onStopTrackingTouch is fired by hand; the screen
     * applies the value at that point.
     */
    private void drag(int seekBarId, int progress) {
        SeekBar bar = (SeekBar) m_activity.findViewById(seekBarId);
        bar.setProgress(progress);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
    }

    @Test
    public void settingsReachPreferencesAndTheRunningServiceAndSnapToThreeSpeeds() {
        ((CheckBox) m_activity.findViewById(R.id.cbSaveBattery)).performClick();
        // Speeds snap to three steps: progress 25 gives 2000 ms and 74 gives 3000 ms, and the bars
        // are redrawn at 49 and 99.
        drag(R.id.skCPUUpdateSpeed, 25);
        drag(R.id.skNetworkUpdateSpeed, 74);

        // A new Preferences object reads the stored values, which shows they were saved and not
        // only held in memory.
        Preferences kept = new Preferences(m_app);
        assertFalse(kept.getSaveBatteryHistory());
        assertEquals(2000, kept.getCPUMemoryUpdateSpeed());
        assertEquals(3000, kept.getNetworkUpdateSpeed());

        // With battery history off, a battery level sent to the service adds no row.
        int rows = batteryRows();
        Host.sendBatteryLevel(m_service, 55);
        assertEquals(rows, batteryRows());
        // The service's own fields change without a restart.
        assertEquals(2000, (int) ReflectionHelpers.getField(m_service, "m_cpuMemoryUpdateSpeed"));
        assertEquals(3000, (int) ReflectionHelpers.getField(m_service, "m_networkUpdateSpeed"));

        // a new screen shows what is kept
        PreferencesActivity again = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
        assertFalse(((CheckBox) again.findViewById(R.id.cbSaveBattery)).isChecked());
        assertEquals(49, ((SeekBar) again.findViewById(R.id.skCPUUpdateSpeed)).getProgress());
        assertEquals(99, ((SeekBar) again.findViewById(R.id.skNetworkUpdateSpeed)).getProgress());

        // Progress 24 snaps down to 1000 ms, and the bar on the first screen moves to 0.
        drag(R.id.skCPUUpdateSpeed, 24);
        assertEquals(1000, m_app.getPreferences().getCPUMemoryUpdateSpeed());
        assertEquals(0, ((SeekBar) m_activity.findViewById(R.id.skCPUUpdateSpeed)).getProgress());
    }

    @Test
    public void clearsTheDatabaseAfterConfirmation() {
        TextView size = (TextView) m_activity.findViewById(R.id.clear_database_text);
        // Host.prepare has already written battery history, so there is data to clear.
        assertTrue(batteryRows() > 0);
        assertEquals(m_app.getString(R.string.preference_clear_database_text,
                Converters.formatByteValue(m_app.getDatabasePath("SystemHistory.db").length(), null)), size.getText().toString());

        m_activity.findViewById(R.id.btClearButton).performClick();
        // Negative cancels: the rows stay.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Host.idle(100);
        assertTrue(batteryRows() > 0);

        m_activity.findViewById(R.id.btClearButton).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle(200);
        // Confirming empties every table, sets the size text to "0 B" and disables the clear
        // button.
        assertTrue(m_app.getDatabaseHelper().isEmpty());
        assertEquals(m_app.getString(R.string.preference_clear_database_text, "0 B"), size.getText().toString());
        assertFalse(m_activity.findViewById(R.id.btClearButton).isEnabled());
    }
}
