/*
 * Edits the history-saving switches for CPU and memory, battery and network, picks one of three
 * update speeds for CPU and memory and for network, and clears the database. initControls loads
 * the current values from Preferences and registers this activity as listener, so each change is
 * written straight back. Seek bars snap to three positions when released, each tied to one speed
 * value. onResume and clearDatabase refresh the database size label on a worker thread, which
 * posts the text and the clear button's enabled state back through m_uiUpdateHandler. The clear
 * button first shows a yes/no confirmation dialog.
 */
package com.soldario.aiSystemWidget.Activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.soldario.aiSystemWidget.DB.DatabaseHelper;
import com.soldario.aiSystemWidget.Exceptions.WidgetException;
import com.soldario.aiSystemWidget.Helpers.Converters;
import com.soldario.aiSystemWidget.Preferences;
import com.soldario.aiSystemWidget.R;

public class PreferencesActivity extends BaseActivity implements CompoundButton.OnCheckedChangeListener, SeekBar.OnSeekBarChangeListener {

	/**
	 * The bar runs 0 to 99. A release strictly between 24 and 74 snaps to 49, 74 and above snaps
	 * to 99, and anything else snaps to 0.
	 */
	private static final int SEEK_BAR_LEFT_MIDDLE        = 24;
	private static final int SEEK_BAR_MIDDLE             = 49;
	private static final int SEEK_BAR_RIGHT_MIDDLE       = 74;
	private static final int SEEK_BAR_MIN_VALUE          = 0;
	private static final int SEEK_BAR_MAX_VALUE          = 99;
	
	/**
	 * The three speed values stored in Preferences, one for each snap position.
	 */
	private static final int UPDATE_SPEED_1              = 1000;
	private static final int UPDATE_SPEED_2              = 2000;
	private static final int UPDATE_SPEED_3              = 3000;
	
	private static final int CONFIRMATION_DIALOG_ID      = 128;
	private static final String DB_SIZE_UPDATED_THREAD_NAME = "DBSizedUpdater";	
	
	/**
	 * Created along with the activity on the main thread, so runnables posted to it run there.
	 */
	private final Handler m_uiUpdateHandler = new Handler();
	
	private Button m_clearDatabaseButton;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_preferences);
		initControls();
	}

	@Override
	protected void onResume() {
		updateDBFileSize();
		super.onResume();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		
		switch (id) {
		// Built by the managed dialog mechanism on the first showDialog for this id and reused on
		// later calls.
		case CONFIRMATION_DIALOG_ID:
	        AlertDialog.Builder builder = new AlertDialog.Builder(this);
	        builder.setTitle(R.string.preference_clear_database_confirm_title);
	        builder.setIcon(R.drawable.question);
	        builder.setMessage(R.string.preference_clear_database_confirm_text);
	        builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
	        	public void onClick(DialogInterface dialog, int id) {
	        		clearDatabase();	
	        	}
	        });
	        // A null listener means No only dismisses the dialog.
	        builder.setNegativeButton(android.R.string.no, null);					        			
	        dialog = builder.create();	
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}			
		
		return dialog;
	}	
	
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		Preferences pref = getCoreApplication().getPreferences(); 
		
		switch (buttonView.getId()) {
		case R.id.cbSaveCPUMemory:
			pref.setSaveCPUMemoryHistory(isChecked);
			break;		
		case R.id.cbSaveBattery:
			pref.setSaveBatteryHistory(isChecked);
			break;
		case R.id.cbSaveNetwork:
			pref.setSaveNetworkHistory(isChecked);			
			break;

		default:
			// A checkbox wired to this listener without a case here makes this throw, so any new
			// checkbox needs its own case.
			throw new WidgetException("Preferences checkbox state change was not handeled");
		}
	}

	/**
	 * Left empty because only the released position is stored, in onStopTrackingTouch.
	 */
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		Preferences pref = getCoreApplication().getPreferences();
		
		// Example: release at 30 gives 30 > 24 and 30 < 74, so 2000 is stored and the thumb moves
		// to 49. Release at 74 stores 3000 with the thumb at 99, and release at 24 stores 1000
		// with the thumb at 0.
		int value = seekBar.getProgress();
		
		// snap the thumb to one of three positions, each mapped to an update speed
		if(value > SEEK_BAR_LEFT_MIDDLE && value < SEEK_BAR_RIGHT_MIDDLE){
			value = UPDATE_SPEED_2;
			seekBar.setProgress(SEEK_BAR_MIDDLE);			
		} else if (value >= SEEK_BAR_RIGHT_MIDDLE) {
			value = UPDATE_SPEED_3;
			seekBar.setProgress(SEEK_BAR_MAX_VALUE);
		} else {
			value = UPDATE_SPEED_1;
			seekBar.setProgress(SEEK_BAR_MIN_VALUE);	
		}
		
		
		// An unknown seek bar id stores nothing, although its thumb has already been snapped
		// above.
		switch (seekBar.getId()) {
		case R.id.skCPUUpdateSpeed:
			pref.setCPUMemoryUpdateSpeed(value);
			break;
		case R.id.skNetworkUpdateSpeed:
			pref.setNetworkUpdateSpeed(value);			
			break;

		default:
			break;
		}	
	}	

	private void initControls() {
		final Preferences pref = getCoreApplication().getPreferences();
		
		CheckBox cbCPUMemory = (CheckBox) findViewById(R.id.cbSaveCPUMemory);
		cbCPUMemory.setChecked(pref.getSaveCPUMemoryHistory());
		cbCPUMemory.setOnCheckedChangeListener(this);
		
		CheckBox cbBattery = (CheckBox) findViewById(R.id.cbSaveBattery);
		cbBattery.setChecked(pref.getSaveBatteryHistory());
		cbBattery.setOnCheckedChangeListener(this);
		
		CheckBox cbNetwork = (CheckBox) findViewById(R.id.cbSaveNetwork);
		cbNetwork.setChecked(pref.getSaveNetworkHistory());
		cbNetwork.setOnCheckedChangeListener(this);

		SeekBar cpuUpdateSpeedBar = (SeekBar) findViewById(R.id.skCPUUpdateSpeed);
		// Converts the stored speed back into a thumb position, the reverse of the snapping in
		// onStopTrackingTouch.
		cpuUpdateSpeedBar.setProgress(getSeekBarValue(pref.getCPUMemoryUpdateSpeed()));
		cpuUpdateSpeedBar.setOnSeekBarChangeListener(this);
		
		SeekBar networkUpdateSpeedBar = (SeekBar) findViewById(R.id.skNetworkUpdateSpeed);
		networkUpdateSpeedBar.setProgress(getSeekBarValue(pref.getNetworkUpdateSpeed()));
		networkUpdateSpeedBar.setOnSeekBarChangeListener(this);
		
		m_clearDatabaseButton = (Button) findViewById(R.id.btClearButton);
		m_clearDatabaseButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showDialog(CONFIRMATION_DIALOG_ID);
			}
		});		

	}
	
	/**
	 * A speed other than the three known values, such as 5000, shows at position 0. The stored
	 * value stays unchanged until the user moves the bar.
	 */
	private int getSeekBarValue(int updateSpeed) {
        int value;
		
		switch (updateSpeed) {
		case UPDATE_SPEED_1:
			value = SEEK_BAR_MIN_VALUE;
			break;
		case UPDATE_SPEED_2:	
			value = SEEK_BAR_MIDDLE;
			break;
		case UPDATE_SPEED_3:
			value = SEEK_BAR_MAX_VALUE;
			break;

		default:
			value = SEEK_BAR_MIN_VALUE;
			break;
		}

		return value;
	}	
	
	private void updateDBFileSize() {
		Runnable runnable = new Runnable() {			
			@Override
			public void run() {
				long dbSize;
				DatabaseHelper dbHelper = getCoreApplication().getDatabaseHelper();
				// An empty database reports size 0 without reading the file, and that 0 later
				// disables the clear button.
				if(dbHelper.isEmpty()) {
					dbSize = 0;
				} else {
					dbSize = dbHelper.getDBFileSize(); 
				}
				
				// The view lookup and string formatting run on the worker thread. Only the setText
				// and the button update are posted to the UI thread.
				final TextView textView = (TextView) findViewById(R.id.clear_database_text);
				final String text = getString(R.string.preference_clear_database_text, Converters.formatByteValue(dbSize, null));		
				// Copied into a final local so the inner Runnable can capture it, since dbSize is
				// assigned in two branches.
				final long databaseSize = dbSize;
				m_uiUpdateHandler.post(new Runnable() {

					@Override
					public void run() {
						textView.setText(text);
						m_clearDatabaseButton.setEnabled(databaseSize != 0);		
					}
				});
			}
		};
		// Starts a new thread on each call, so every onResume and every clear runs its own
		// refresh.
		new Thread(runnable, DB_SIZE_UPDATED_THREAD_NAME).start();
    }
	
	private void clearDatabase() {
		DatabaseHelper dbHelper = getCoreApplication().getDatabaseHelper();
		// clear() is called from the dialog click before the refresh thread is started, so the
		// size is read after the clear call returns.
		dbHelper.clear();	
		updateDBFileSize();
	}
	
}
