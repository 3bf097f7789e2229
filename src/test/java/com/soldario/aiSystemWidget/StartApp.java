/*
 * Drives one scripted session. start() brings up a local server, prepares the host and runs the
 * chosen activity through run(), then prints the screen's texts and toasts and saves a screenshot;
 * the server is stopped in finally. run() catches every Throwable so that the screen reached so
 * far is still printed and saved, and the error is thrown afterwards unless it is the licence
 * check's exception. m_activity is replaced on each start, so the output shows the last activity
 * built.
 */
package com.soldario.aiSystemWidget;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.Toast;

import com.soldario.aiSystemWidget.Activities.LauncherActivity;
import com.soldario.aiSystemWidget.Activities.Main.PageCPUMemoryActivity;
import com.soldario.aiSystemWidget.Activities.Main.ViewHistoryChartActivity;
import com.soldario.aiSystemWidget.Helpers.DateHelper;
import com.soldario.license.LicenseValidationException;

import java.io.File;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import stubs.StandInServer;

/**
 * The README's start command, not run by the test command: starts the app in Robolectric as Android
 * would, with LauncherActivity or the activity named by -Dactivity, optionally opens -Dmenu or clicks
 * -Dclick (id names), then prints the texts on screen and saves target/screen-ACTIVITY.png.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    private CoreApplication m_app;
    private Activity m_activity;

    @Test
    public void start() throws Throwable {
        StandInServer server = StandInServer.start();
        try {
            m_app = Host.prepare();
            String name = System.getProperty("activity", "LauncherActivity");
            Throwable stop = run(activityClass(name));
            // As in run(), menu takes precedence over click; the chosen step's name is added to
            // the screenshot's file name.
            String step = System.getProperty("menu", System.getProperty("click"));
            System.out.println("Screen " + m_activity.getClass().getSimpleName() + ": " + Host.texts(m_activity.getWindow().getDecorView()));
            for (Toast toast : shadowOf(m_app).getShownToasts()) {
                System.out.println("Toast: " + ReflectionHelpers.getField(shadowOf(toast), "text"));
            }
            // For example, -Dactivity=MainActivity -Dclick=someId gives
            // target/screen-MainActivity-someId.png under basedir.
            File png = new File(System.getProperty("basedir", "."), "target/screen-" + name + (step == null ? "" : "-" + step) + ".png");
            Host.screenshot(m_activity.getWindow().getDecorView(), png);
            System.out.println("Saved " + png);
            // The licence check stopping the chart library counts as an expected end and is
            // reported rather than thrown.
            if (stop != null && !(stop instanceof LicenseValidationException)) {
                throw stop;
            }
        } finally {
            server.stop();
        }
    }

    /** Starts the activity, opens the menu item or clicks the view, and follows what that starts. */
    private Throwable run(Class<? extends Activity> cls) {
        try {
            Intent intent = new Intent(m_app, cls);
            // The history screen needs a chart id and today's date in its extras, plus a history
            // already loaded from its tab.
            if (cls == ViewHistoryChartActivity.class) {
                loadTabHistory();
                intent.putExtra(ViewHistoryChartActivity.CHART_ID, ViewHistoryChartActivity.CPU_MEMORY_CHART)
                        .putExtra(ViewHistoryChartActivity.CHART_HISTORY_DATE, DateHelper.convetDateToString(new Date()));
            } else if (cls == LauncherActivity.class) {
                // Gives the activity the same action and category as a launcher start.
                intent.setAction(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
            }
            start(cls, intent);
            String menu = System.getProperty("menu");
            String click = System.getProperty("click");
            if (menu != null) {
                shadowOf(m_activity).clickMenuItem(id(menu));
            } else if (click != null) {
                m_activity.findViewById(id(click)).performClick();
            }
            Host.idle(2000);
            // Only the first activity that was started is followed, and only one level deep.
            Intent next = shadowOf(m_activity).getNextStartedActivity();
            if (next != null) {
                System.out.println("Started " + next.getComponent().getShortClassName());
                start(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next);
            }
            if (m_activity.isFinishing()) {
                System.out.println("Finished with result " + shadowOf(m_activity).getResultCode());
            }
            return null;
        } catch (LicenseValidationException e) {
            System.out.println("Stopped at the chart library's licence check: " + e.getMessage());
            return e;
        } catch (Throwable t) {
            System.out.println("Stopped by " + t + " at " + t.getStackTrace()[0]);
            return t;
        }
    }

    private void start(Class<? extends Activity> cls, Intent intent) {
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent);
        m_activity = controller.get();
        // m_activity is set before setup, so if setup throws, start() still has an activity whose
        // screen it can print and save.
        controller.setup();
        Host.idle(3000);
    }

    /** The app opens the history screen from a tab whose history is loaded: loads today's there. */
    private void loadTabHistory() {
        // Opens the CPU/memory page, presses its load-history button and picks the first date in
        // the dialog that appears.
        Activity page = Robolectric.buildActivity(PageCPUMemoryActivity.class).setup().get();
        page.findViewById(R.id.btLoadHistory).performClick();
        ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.date_list)).performItemClick(null, 0, 0);
        try {
            // Only the idle is guarded, because the licence exception surfaces while the loaded
            // history is drawn.
            Host.idle(1000);
        } catch (LicenseValidationException e) {
            System.out.println("CPU/memory tab's history stopped at the chart library's licence check: " + e.getMessage());
        }
    }

    private int id(String name) {
        int id = m_app.getResources().getIdentifier(name, "id", m_app.getPackageName());
        // getIdentifier returns 0 when no id of that name exists in the app's package.
        if (id == 0) {
            throw new IllegalArgumentException("no id named " + name);
        }
        return id;
    }

    private static Class<? extends Activity> activityClass(String name) throws ClassNotFoundException {
        String base = StartApp.class.getPackage().getName() + ".Activities.";
        // Looks in the Activities package first, then in Activities.Main; a name found in neither
        // throws ClassNotFoundException from the second lookup.
        try {
            return Class.forName(base + name).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            return Class.forName(base + "Main." + name).asSubclass(Activity.class);
        }
    }
}
