package com.soldario.aiSystemWidget.Views;

import android.app.LocalActivityManager;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;

import java.util.ArrayList;

/**
 * Tab host over a {@link TabWidgetEx}: the indicators go into the child with id
 * android.R.id.tabs, and the current tab's activity shows in the FrameLayout with id
 * android.R.id.tabcontent.
 */
public class TabHostEx extends FrameLayout {
    private final ArrayList<TabSpec> m_tabSpecs = new ArrayList<TabSpec>();
    private TabWidgetEx m_tabWidget;
    private FrameLayout m_tabContent;
    private LocalActivityManager m_localActivityManager;
    private int m_currentTab;

    /**
     * Constructor used when inflating from a layout.
     */
    public TabHostEx(Context context, AttributeSet attrs) {
        super(context, attrs);

        setFocusableInTouchMode(true);
        setDescendantFocusability(FOCUS_AFTER_DESCENDANTS);
        // No tab is current until the first one is added.
        m_currentTab = -1;
    }

    /**
     * Finds the tab widget and the content frame, and keeps the activity manager that starts the
     * tabs' activities. Must be called before tabs are added.
     *
     * @param activityManager the manager of the activity group that holds the tabs.
     */
    public void setup(LocalActivityManager activityManager) {
        m_tabWidget = (TabWidgetEx) findViewById(android.R.id.tabs);
        // The widget reports focused and clicked tabs from now on.
        m_tabWidget.setTabSelectionListener(new TabWidgetEx.OnTabSelectionChanged() {
            public void onTabSelectionChanged(int tabIndex, boolean clicked) {
                setCurrentTab(tabIndex);
                // A click hands focus on to the tab's content.
                if (clicked) {
                    m_tabContent.requestFocus(View.FOCUS_FORWARD);
                }
            }
        });
        m_tabContent = (FrameLayout) findViewById(android.R.id.tabcontent);
        m_localActivityManager = activityManager;
    }

    /**
     * Creates a tab to fill and add.
     *
     * @param tag the tab's tag, which also names its activity in the activity manager.
     * @return the new tab.
     */
    public TabSpec newTabSpec(String tag) {
        return new TabSpec(tag);
    }

    /**
     * Adds a tab: its indicator goes to the tab widget. The first tab added becomes current.
     *
     * @param tabSpec the tab, with its indicator and content set.
     */
    public void addTab(TabSpec tabSpec) {
        // The one-argument addView is the one that wires the indicator's clicks.
        m_tabWidget.addView(tabSpec.m_indicator);
        m_tabSpecs.add(tabSpec);

        if (m_currentTab == -1) {
            setCurrentTab(0);
        }
    }

    /**
     * @return the index of the current tab, or -1 when there is none.
     */
    public int getCurrentTab() {
        return m_currentTab;
    }

    /**
     * Makes a tab current: the previous tab's content is hidden, and this tab's activity is
     * started or resumed and shown. Out-of-range indexes and the current index are ignored.
     *
     * @param index which tab to show.
     */
    public void setCurrentTab(int index) {
        if (index < 0 || index >= m_tabSpecs.size() || index == m_currentTab) {
            return;
        }

        if (m_currentTab != -1) {
            m_tabSpecs.get(m_currentTab).tabClosed();
        }
        // Set before the widget moves focus, so the selection it reports back is ignored.
        m_currentTab = index;
        m_tabWidget.focusCurrentTab(index);

        final View contentView = m_tabSpecs.get(index).getContentView();
        if (contentView.getParent() == null) {
            m_tabContent.addView(contentView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
        }
        if (!m_tabWidget.hasFocus()) {
            contentView.requestFocus();
        }
    }

    /**
     * A tab: its indicator and the intent of the activity it shows.
     */
    public class TabSpec {
        private final String m_tag;
        private View m_indicator;
        private Intent m_intent;
        private View m_launchedView;

        private TabSpec(String tag) {
            m_tag = tag;
        }

        /**
         * Sets the view shown in the tab widget for this tab.
         *
         * @param view the indicator.
         * @return this tab.
         */
        public TabSpec setIndicator(View view) {
            m_indicator = view;
            return this;
        }

        /**
         * Sets the activity this tab shows.
         *
         * @param intent the intent that starts the activity.
         * @return this tab.
         */
        public TabSpec setContent(Intent intent) {
            m_intent = intent;
            return this;
        }

        /**
         * Starts the tab's activity, or resumes it when it runs already, and gives its window's
         * view.
         */
        private View getContentView() {
            final Window window = m_localActivityManager.startActivity(m_tag, m_intent);
            final View decorView = window.getDecorView();

            // A restarted activity comes with a new window, so the old one leaves the frame.
            if (m_launchedView != null && m_launchedView != decorView && m_launchedView.getParent() != null) {
                m_tabContent.removeView(m_launchedView);
            }
            m_launchedView = decorView;
            m_launchedView.setVisibility(View.VISIBLE);
            m_launchedView.setFocusableInTouchMode(true);
            ((ViewGroup) m_launchedView).setDescendantFocusability(FOCUS_AFTER_DESCENDANTS);

            return m_launchedView;
        }

        /**
         * Hides the tab's content when another tab becomes current.
         */
        private void tabClosed() {
            if (m_launchedView != null) {
                m_launchedView.setVisibility(View.GONE);
            }
        }
    }
}
