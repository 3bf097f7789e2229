/*
 * Robolectric tests of the tabbed main screen, each starting with Host.prepare and then building
 * MainActivity through its whole lifecycle. The first test clicks tab indicators in a mixed order
 * and checks, after each click, the host's current tab, which indicator is selected, and which
 * page activity's window sits inside the tab content frame. The second test switches to the last
 * tab, saves state, tears the activity down and rebuilds it from the Bundle. The third test clicks
 * every options menu item, checks which screen each one starts, and feeds results back for the
 * About screen.
 */
package com.soldario.aiSystemWidget.Activities.Main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;

import com.soldario.aiSystemWidget.Activities.AboutActivity;
import com.soldario.aiSystemWidget.Activities.PreferencesActivity;
import com.soldario.aiSystemWidget.Activities.SystemInformationActivity;
import com.soldario.aiSystemWidget.Host;
import com.soldario.aiSystemWidget.R;
import com.soldario.aiSystemWidget.Views.TabHostEx;
import com.soldario.aiSystemWidget.Views.TabWidgetEx;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * String resources whose text is the id each tab's page is registered under in the local
     * activity manager, in tab order, so index n belongs to tab n.
     */
    private static final int[] c_tags = { R.string.tab_cpu_memory, R.string.tab_battery, R.string.tab_network,
            R.string.tab_processes };

    /** The window of the activity a tab started. */
    private static View tabWindow(MainActivity activity, int tab) {
        // Looks the page up by its tag text and gives null when that tab has not started a page,
        // so callers see null instead of an exception from the window lookup.
        Activity page = activity.getLocalActivityManager().getActivity(activity.getString(c_tags[tab]));
        return page == null ? null : page.getWindow().getDecorView();
    }

    @Test
    public void fourTabsShowTheirPagesAndAClickedIndicatorSwitches() {
        Host.prepare();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewGroup tabs = (ViewGroup) activity.findViewById(android.R.id.tabs);
        View content = activity.findViewById(android.R.id.tabcontent);
        TabHostEx host = (TabHostEx) activity.findViewById(android.R.id.tabhost);
        Class<?>[] pages = { PageCPUMemoryActivity.class, PageBatteryActivity.class, PageNetworkActivity.class,
                PageProcessesActivity.class };

        assertEquals(4, tabs.getChildCount());
        // Tab 0 is already current after setup, so it is checked without a click; the order 0, 2,
        // 1, 3 makes each later switch jump to a tab that is not the next one along.
        for (int tab : new int[] { 0, 2, 1, 3 }) {
            if (tab != 0) {
                tabs.getChildAt(tab).performClick();
            }
            // Advances time so the tab switch and the page start finish before the checks.
            Host.idle(100);
            assertEquals(tab, host.getCurrentTab());
            assertTrue(tabs.getChildAt(tab).isSelected());
            assertEquals(pages[tab], activity.getLocalActivityManager().getActivity(activity.getString(c_tags[tab])).getClass());
            // The page's decor view must have been moved into the tabcontent frame, not only
            // started.
            assertSame(content, tabWindow(activity, tab).getParent());
            assertEquals(View.VISIBLE, tabWindow(activity, tab).getVisibility());
        }
        // After the loop tab 3 is current, so tab 0 has lost its selection and its window is
        // hidden with GONE rather than removed (tabWindow would return null if the page were
        // gone).
        assertFalse(tabs.getChildAt(0).isSelected());
        assertEquals(View.GONE, tabWindow(activity, 0).getVisibility());

        // a tab bar made in code draws before its first tab is added
        new TabWidgetEx(activity).draw(new Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888)));
    }

    @Test
    public void theCurrentTabSurvivesARestore() {
        Host.prepare();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        ((ViewGroup) controller.get().findViewById(android.R.id.tabs)).getChildAt(3).performClick();
        Host.idle(200);
        Bundle state = new Bundle();
        // The state is saved before pause and destroy, so the Bundle holds tab 3 as the current
        // tab.
        controller.saveInstanceState(state).pause().stop().destroy();

        // setup(state) passes the saved Bundle into creation, so the rebuilt screen has to reopen
        // tab 3 by itself.
        MainActivity restored = Robolectric.buildActivity(MainActivity.class).setup(state).get();
        Host.idle(200);

        assertEquals(3, ((TabHostEx) restored.findViewById(android.R.id.tabhost)).getCurrentTab());
        assertEquals(View.VISIBLE, tabWindow(restored, 3).getVisibility());
    }

    @Test
    public void optionsMenuOpensItsScreensAndAboutsCancelCloses() {
        Host.prepare();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.idle(200);
        Menu menu = shadowOf(activity).getOptionsMenu();
        int[] items = { R.id.preferences, R.id.sys_info, R.id.about };
        Class<?>[] screens = { PreferencesActivity.class, SystemInformationActivity.class, AboutActivity.class };

        // Exactly three items: preferences, system information and about, checked in that order
        // below.
        assertEquals(3, menu.size());
        for (int i = 0; i < items.length; i++) {
            assertNotNull(menu.findItem(items[i]));
            shadowOf(activity).clickMenuItem(items[i]);
            // Compares class names of the intent the click started without taking it off the
            // queue.
            assertEquals(screens[i].getName(), shadowOf(activity).peekNextStartedActivity().getComponent().getClassName());
        }
        // The About item is started for a result, so its intent is fetched here and used to
        // deliver results back to the main screen.
        Intent about = shadowOf(activity).getNextStartedActivityForResult().intent;

        // RESULT_OK from About leaves the main screen open; only RESULT_CANCELED, two lines down,
        // makes it finish.
        shadowOf(activity).receiveResult(about, Activity.RESULT_OK, null);
        assertFalse(activity.isFinishing());
        shadowOf(activity).receiveResult(about, Activity.RESULT_CANCELED, null);
        assertTrue(activity.isFinishing());
    }
}
