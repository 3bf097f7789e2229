/*
 * Lists system information in an expandable list backed by SystemInfoAdapter. A new adapter is
 * made in every onStart and released in onStop, so each visible period uses a fresh one. The
 * menu's refresh item reloads the adapter, and back closes the screen.
 */
package com.soldario.aiSystemWidget.Activities;

import android.app.ExpandableListActivity;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.soldario.aiSystemWidget.Adapters.SystemInfoAdapter;
import com.soldario.aiSystemWidget.R;

public class SystemInformationActivity extends ExpandableListActivity {

	private SystemInfoAdapter m_adapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// The divider is set on the list before super.onCreate, using the splitter drawable
		// between rows.
		Drawable divider = getResources().getDrawable(R.drawable.splitter);
		getExpandableListView().setDivider(divider);
		
		super.onCreate(savedInstanceState);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.system_information, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onStart() {
		m_adapter = new SystemInfoAdapter(this);
		setListAdapter(m_adapter);
		super.onStart();
	}; 
	
	@Override
	protected void onStop() {
		// Releases the adapter that this cycle's onStart created; the next onStart builds a new
		// one.
		m_adapter.relase();
		super.onStop();
	};	
	
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		
		switch (item.getItemId()) {
		case R.id.refresh:
			m_adapter.refresh();
			break;
		case R.id.back:
			finish();
			break;
		default:
			break;
		}
		// Every item still reaches the superclass, whose return value is passed on.
		return super.onMenuItemSelected(featureId, item);
	}
	
	
	
}
