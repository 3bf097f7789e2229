/*
 * Shows four pages (CPU and memory, battery, network, processes) as tabs, each page being its own
 * activity run inside this ActivityGroup and shown through TabHostEx. onCreate inflates the layout
 * and builds the tabs, and the options menu opens the preferences, system information or about
 * screens. The selected tab index is written in onSaveInstanceState and reapplied in
 * onRestoreInstanceState, which Android calls after onCreate has already built the tabs. The about
 * screen is started for a result, and a cancelled result closes this activity. getCoreApplication
 * caches the application object on first use.
 */
package com.soldario.aiSystemWidget.Activities.Main;

import android.app.ActivityGroup;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import com.soldario.aiSystemWidget.Activities.AboutActivity;
import com.soldario.aiSystemWidget.Activities.PreferencesActivity;
import com.soldario.aiSystemWidget.Activities.SystemInformationActivity;
import com.soldario.aiSystemWidget.CoreApplication;
import com.soldario.aiSystemWidget.Interfaces.IGetCoreApplication;
import com.soldario.aiSystemWidget.R;
import com.soldario.aiSystemWidget.Views.TabHostEx;

public class MainActivity extends ActivityGroup implements IGetCoreApplication {

	/**
	 * Bundle key under which the current tab index survives recreation of the activity.
	 */
	private static final String TAB_INDEX_KEY = "TAB_INDEX";

	private TabHostEx m_tabHost;
	private CoreApplication m_app;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_ai_system);

		initializeTabs();

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.main, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		case R.id.preferences: {
			Intent prefsIntent = new Intent(this, PreferencesActivity.class);
			startActivity(prefsIntent);
			break;
		}
		case R.id.sys_info: {
			Intent sysInfoIntent = new Intent(this,
					SystemInformationActivity.class);
			startActivity(sysInfoIntent);
			break;
		}
		case R.id.about: {
			Intent aboutIntent = new Intent(this, AboutActivity.class);
			// Only the about screen is started for a result. A plain back press there also yields
			// RESULT_CANCELED, so it reaches the finish() in onActivityResult.
			startActivityForResult(aboutIntent, 0);
			break;
		}
		default:
			break;
		}

		// Every item, handled here or not, still goes to the superclass, whose return value is
		// passed on.
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {

		if (m_tabHost != null) {
			int index = m_tabHost.getCurrentTab();
			outState.putInt(TAB_INDEX_KEY, index);
		}
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		if (m_tabHost != null) {
			// getInt gives 0 when the key is absent, so a bundle without it selects the first (CPU
			// and memory) tab.
			int index = savedInstanceState.getInt(TAB_INDEX_KEY);
			m_tabHost.setCurrentTab(index);
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The request code is not checked, so any cancelled result closes the main screen.
		if (resultCode == RESULT_CANCELED)
			finish();
	}

	@Override
	public CoreApplication getCoreApplication() {
		// Cast once on first call and reused afterwards.
		if (m_app == null)
			m_app = (CoreApplication) this.getApplication();
		return m_app;
	}

	private void initializeTabs() {
		m_tabHost = (TabHostEx) findViewById(android.R.id.tabhost);

		// setup with the group's local activity manager must come before addTab, because the tab
		// contents are Intents whose activities run inside this group.
		m_tabHost.setup(this.getLocalActivityManager());

		Resources res = getResources();

		TabHostEx.TabSpec tabCPU = m_tabHost.newTabSpec(res
				.getString(R.string.tab_cpu_memory));
		tabCPU.setIndicator(createTabIndicator(R.drawable.cpu_48));
		tabCPU.setContent(new Intent().setClass(this,
				PageCPUMemoryActivity.class));

		TabHostEx.TabSpec tabBattery = m_tabHost.newTabSpec(res
				.getString(R.string.tab_battery));
		tabBattery.setIndicator(createTabIndicator(R.drawable.battery_48));
		tabBattery.setContent(new Intent().setClass(this,
				PageBatteryActivity.class));

		TabHostEx.TabSpec tabNetwork = m_tabHost.newTabSpec(res
				.getString(R.string.tab_network));
		tabNetwork.setIndicator(createTabIndicator(R.drawable.network_48));
		tabNetwork.setContent(new Intent()
				.setClass(this, PageNetworkActivity.class));

		TabHostEx.TabSpec tabProcesses = m_tabHost.newTabSpec(res
				.getString(R.string.tab_processes));
		tabProcesses.setIndicator(createTabIndicator(R.drawable.gearing));
		tabProcesses.setContent(new Intent().setClass(this,
				PageProcessesActivity.class));

		// Insertion order sets the tab indices saved in onSaveInstanceState: 0 CPU and memory, 1
		// battery, 2 network, 3 processes.
		m_tabHost.addTab(tabCPU);
		m_tabHost.addTab(tabBattery);
		m_tabHost.addTab(tabNetwork);
		m_tabHost.addTab(tabProcesses);

	}

	/**
	 * Inflates a separate tab_indicator view for each call, so every tab gets its own header
	 * showing the given icon.
	 */
	private View createTabIndicator(int resIcon) {
		View root = getLayoutInflater().inflate(R.layout.tab_indicator, null);
		ImageView imgIcon = (ImageView) root
				.findViewById(R.id.tab_header_icon_host);
		imgIcon.setImageResource(resIcon);
		return root;
	}

}
