/*
 * Tests the process list page. The list shows two rows: this app and Host.OTHER_PACKAGE. Rows are
 * tapped through a helper that rebuilds Android's dialog lifecycle by hand, and the dialog's
 * buttons are then pressed. Kills are observed through the package ShadowActivityManager records,
 * and locks through the database helper. The last test calls ProcHelper directly for a missing
 * process and then for this one.
 */
package com.soldario.aiSystemWidget.Activities.Main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.soldario.aiSystemWidget.CoreApplication;
import com.soldario.aiSystemWidget.Helpers.ProcHelper;
import com.soldario.aiSystemWidget.Host;
import com.soldario.aiSystemWidget.R;

import java.util.Arrays;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PageProcessesActivityTest {

    private CoreApplication m_app;

    @Before
    public void setUp() {
        // Host.prepare returns the application, whose string resources, package name, database and
        // activity manager the tests check against.
        m_app = Host.prepare();
    }

    private ActivityController<PageProcessesActivity> start() {
        return Robolectric.buildActivity(PageProcessesActivity.class).setup();
    }

    /** Taps a row. Android creates a dialog before it prepares it, on each show; Robolectric does not. */
    private AlertDialog tap(PageProcessesActivity activity, int position) {
        // Reads the shadow's private map of dialogs by id, so one activity reuses a single dialog
        // across taps, as showDialog does.
        Map<Integer, Dialog> dialogs = ReflectionHelpers.getField(shadowOf(activity), "dialogForId");
        Dialog dialog = dialogs.get(R.layout.dlg_process_info);
        if (dialog == null) {
            // The dialog is created and create() is called once, so its views exist before
            // onPrepareDialog fills them.
            dialog = activity.onCreateDialog(R.layout.dlg_process_info);
            dialog.create();
            dialogs.put(R.layout.dlg_process_info, dialog);
        }
        ListView list = activity.getListView();
        // The click records the tapped row; onPrepareDialog is then called by hand, as Android
        // would on each show, so the dialog shows that row.
        list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
        activity.onPrepareDialog(R.layout.dlg_process_info, dialog);
        return (AlertDialog) dialog;
    }

    private static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Runs the work the button posted to the main looper, so kills and database changes are
        // done before the assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String killed() {
        // The last package name passed to killBackgroundProcesses, or null when none has been
        // killed since it was last reset.
        return shadowOf((ActivityManager) m_app.getSystemService(Context.ACTIVITY_SERVICE)).getBackgroundPackage();
    }

    @Test
    public void listsProcessesAndShowsLiveDetailsOfATappedOne() {
        ActivityController<PageProcessesActivity> controller = start();
        ListView list = controller.get().getListView();
        assertEquals(2, list.getChildCount());
        assertEquals(Arrays.asList(m_app.getString(R.string.app_name)), Host.texts(list.getChildAt(0)));
        assertNotNull(((ImageView) list.getChildAt(1).findViewById(R.id.icon)).getDrawable());

        AlertDialog dialog = tap(controller.get(), 0);
        // Row 0 is this JVM's own process, so its pid matches ProcessHandle's current pid.
        assertEquals(Long.toString(ProcessHandle.current().pid()), text(dialog, R.id.process_id));
        assertEquals(m_app.getPackageName(), text(dialog, R.id.process_name));
        // 2.2 s lets the dialog's periodic update fill in the state, CPU load and memory sizes.
        Host.idle(2200);
        String details = text(dialog, R.id.process_state) + "|" + text(dialog, R.id.process_cpu_load) + "|"
                + text(dialog, R.id.process_vmsize) + "|" + text(dialog, R.id.process_rss);
        // Matches, for example, "Running|3%|12.5 MB|4 MB".
        assertTrue(details, details.matches("(Running|Sleeping)\\|\\d+%\\|[\\d.]+ [KMGT]B\\|[\\d.]+ [KMGT]B"));
        press(dialog, AlertDialog.BUTTON_NEGATIVE);
        controller.pause().stop().destroy();
    }

    private static String text(AlertDialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void killsOneProcessAndAllButTheLockedOnesAndItself() {
        ActivityController<PageProcessesActivity> controller = start();
        ListView list = controller.get().getListView();
        press(tap(controller.get(), 1), AlertDialog.BUTTON_POSITIVE);
        assertEquals(Host.OTHER_PACKAGE, killed());

        // lock the other process: it is stored, pinned, and kill all then kills nothing
        ReflectionHelpers.setStaticField(ShadowActivityManager.class, "backgroundPackage", null);
        // Neutral on an unlocked process locks it: the lock is stored in the database and the row
        // shows its pin.
        press(tap(controller.get(), 1), AlertDialog.BUTTON_NEUTRAL);
        assertEquals(Arrays.asList(Host.OTHER_PACKAGE), Arrays.asList(m_app.getDatabaseHelper().getLockedProcessees()));
        assertEquals(View.VISIBLE, list.getChildAt(1).findViewById(R.id.pin).getVisibility());
        shadowOf(controller.get()).clickMenuItem(R.id.kill_all);
        // Still null: kill all skipped the locked process and the app itself, which are the only
        // two rows.
        assertNull(killed());
        controller.pause().stop().destroy();

        // a new screen reads the lock from the database and offers to unlock
        controller = start();
        AlertDialog dialog = tap(controller.get(), 1);
        // For a locked process the neutral button reads as unlock, and pressing it removes the
        // stored lock.
        assertEquals(m_app.getString(R.string.processes_unlock_btn_title), dialog.getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());
        press(dialog, AlertDialog.BUTTON_NEUTRAL);
        assertEquals(0, m_app.getDatabaseHelper().getLockedProcessees().length);
        shadowOf(controller.get()).clickMenuItem(R.id.kill_all);
        // With the lock gone, kill all reaches the other package again.
        assertEquals(Host.OTHER_PACKAGE, killed());
        controller.pause().stop().destroy();
    }

    @Test
    public void goneProcessGivesNoLoadAndTheNextOneABaseline() {
        // No process has pid Integer.MAX_VALUE, so the result carries pid 0 and the
        // Integer.MAX_VALUE load that stands for no load.
        ProcHelper.ProcessInfoDescriptor state = ProcHelper.getProcessState(Integer.MAX_VALUE);
        assertEquals(Integer.MAX_VALUE, state.cpuLoad);
        assertEquals(0, state.pid);
        // The next call, on this live process, has no earlier sample to compare with and also
        // reports Integer.MAX_VALUE, taking this reading as its baseline.
        assertEquals(Integer.MAX_VALUE, ProcHelper.getProcessState((int) ProcessHandle.current().pid()).cpuLoad);
    }
}
