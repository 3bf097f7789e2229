package com.soldario.aiSystemWidget;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The user's settings, kept in the application's shared preferences: history saving per source
 * and the update speeds. Each setter saves its value, then tells the registered listener.
 */
public class Preferences {

	/**
	 * Tells of changed update speeds.
	 */
	public interface IUpdateSpeedPreferenceChangeListener {
		/**
		 * Called when the CPU and memory update speed changes.
		 * 
		 * @param newValue
		 *            the new speed in milliseconds.
		 */
		void onCPUMemoryUpdateSpeedChanged(int newValue);

		/**
		 * Called when the network update speed changes.
		 * 
		 * @param newValue
		 *            the new speed in milliseconds.
		 */
		void onNetworkUpdateSpeedChanged(int newValue);
	}

	/**
	 * Tells of changed history saving.
	 */
	public interface ISaveHistoryPreferenceChangeListener {
		/**
		 * Called when CPU and memory history saving is switched.
		 * 
		 * @param newValue
		 *            true to save the history.
		 */
		void onSaveCPUMemoryHistoryChanged(boolean newValue);

		/**
		 * Called when battery history saving is switched.
		 * 
		 * @param newValue
		 *            true to save the history.
		 */
		void onSaveBatteryHistoryChanged(boolean newValue);

		/**
		 * Called when network history saving is switched.
		 * 
		 * @param newValue
		 *            true to save the history.
		 */
		void onSaveNetworkHistoryChanged(boolean newValue);
	}

	// ===========================================================
	// Constants
	// ===========================================================

	private static final String		s_preferencesName				= "Preferences";
	private static final String		s_cpuMemoryUpdateSpeedKey		= "CPUMemoryUpdateSpeed";
	private static final String		s_networkUpdateSpeedKey			= "NetworkUpdateSpeed";
	private static final String		s_saveCpuMemoryHistoryKey		= "SaveCPUMemoryHistory";
	private static final String		s_saveBatteryHistoryKey			= "SaveBatteryHistory";
	private static final String		s_saveNetworkHistoryKey			= "SaveNetworkHistory";

	/**
	 * The fastest of the three speeds the preferences screen offers, in milliseconds.
	 */
	private static final int		s_defaultUpdateSpeed			= 1000;
	private static final boolean	s_defaultSaveHistory			= true;

	// ===========================================================
	// Fields
	// ===========================================================

	private final SharedPreferences					m_preferences;
	private IUpdateSpeedPreferenceChangeListener	m_updateSpeedListener;
	private ISaveHistoryPreferenceChangeListener	m_saveHistoryListener;

	// ===========================================================
	// Constructors
	// ===========================================================

	/**
	 * Initializes a new instance of the {@link Preferences} over the application's shared
	 * preferences.
	 * 
	 * @param context
	 *            the application context.
	 */
	public Preferences(final Context context) {
		m_preferences = context.getSharedPreferences(s_preferencesName, Context.MODE_PRIVATE);
	}

	// ===========================================================
	// Getter/Setter
	// ===========================================================

	/**
	 * @return the CPU and memory update speed in milliseconds.
	 */
	public int getCPUMemoryUpdateSpeed() {
		return m_preferences.getInt(s_cpuMemoryUpdateSpeedKey, s_defaultUpdateSpeed);
	}

	/**
	 * @param value
	 *            the CPU and memory update speed in milliseconds.
	 */
	public void setCPUMemoryUpdateSpeed(final int value) {
		m_preferences.edit().putInt(s_cpuMemoryUpdateSpeedKey, value).apply();
		if (m_updateSpeedListener != null) {
			m_updateSpeedListener.onCPUMemoryUpdateSpeedChanged(value);
		}
	}

	/**
	 * @return the network update speed in milliseconds.
	 */
	public int getNetworkUpdateSpeed() {
		return m_preferences.getInt(s_networkUpdateSpeedKey, s_defaultUpdateSpeed);
	}

	/**
	 * @param value
	 *            the network update speed in milliseconds.
	 */
	public void setNetworkUpdateSpeed(final int value) {
		m_preferences.edit().putInt(s_networkUpdateSpeedKey, value).apply();
		if (m_updateSpeedListener != null) {
			m_updateSpeedListener.onNetworkUpdateSpeedChanged(value);
		}
	}

	/**
	 * @return true if the CPU and memory history is saved.
	 */
	public boolean getSaveCPUMemoryHistory() {
		return m_preferences.getBoolean(s_saveCpuMemoryHistoryKey, s_defaultSaveHistory);
	}

	/**
	 * @param value
	 *            true to save the CPU and memory history.
	 */
	public void setSaveCPUMemoryHistory(final boolean value) {
		m_preferences.edit().putBoolean(s_saveCpuMemoryHistoryKey, value).apply();
		if (m_saveHistoryListener != null) {
			m_saveHistoryListener.onSaveCPUMemoryHistoryChanged(value);
		}
	}

	/**
	 * @return true if the battery history is saved.
	 */
	public boolean getSaveBatteryHistory() {
		return m_preferences.getBoolean(s_saveBatteryHistoryKey, s_defaultSaveHistory);
	}

	/**
	 * @param value
	 *            true to save the battery history.
	 */
	public void setSaveBatteryHistory(final boolean value) {
		m_preferences.edit().putBoolean(s_saveBatteryHistoryKey, value).apply();
		if (m_saveHistoryListener != null) {
			m_saveHistoryListener.onSaveBatteryHistoryChanged(value);
		}
	}

	/**
	 * @return true if the network history is saved.
	 */
	public boolean getSaveNetworkHistory() {
		return m_preferences.getBoolean(s_saveNetworkHistoryKey, s_defaultSaveHistory);
	}

	/**
	 * @param value
	 *            true to save the network history.
	 */
	public void setSaveNetworkHistory(final boolean value) {
		m_preferences.edit().putBoolean(s_saveNetworkHistoryKey, value).apply();
		if (m_saveHistoryListener != null) {
			m_saveHistoryListener.onSaveNetworkHistoryChanged(value);
		}
	}

	// ===========================================================
	// Methods
	// ===========================================================

	/**
	 * Registers the listener told of update speed changes. It replaces the one registered before.
	 * 
	 * @param listener
	 *            the listener.
	 */
	public void registerOnUpdateSpeedPreferenceChangeListener(final IUpdateSpeedPreferenceChangeListener listener) {
		m_updateSpeedListener = listener;
	}

	/**
	 * Registers the listener told of history saving changes. It replaces the one registered
	 * before.
	 * 
	 * @param listener
	 *            the listener.
	 */
	public void registerOnSaveHistoryPreferenceChangeListener(final ISaveHistoryPreferenceChangeListener listener) {
		m_saveHistoryListener = listener;
	}
}
