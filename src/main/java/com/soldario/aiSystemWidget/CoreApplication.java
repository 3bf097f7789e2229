package com.soldario.aiSystemWidget;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import com.soldario.aiSystemWidget.DB.DatabaseHelper;
import com.soldario.aiSystemWidget.Licensing.AiSystemWidgetLicenseData;
import com.soldario.aiSystemWidget.Receivers.SystemWidgetProvider;
import com.soldario.licensing.LicenseManager;

import java.io.File;
import java.util.HashSet;

/**
 * The application object. It creates once, and hands out, the database, the preferences and the
 * licence objects that the screens and the service share, and passes widget changes on to the
 * service.
 */
public class CoreApplication extends Application {

	/**
	 * Tells of widgets added to or removed from the home screen.
	 */
	public interface IWidgetsCollectionChangeListener {
		/**
		 * Called when a widget is added.
		 * 
		 * @param id
		 *            the widget id.
		 */
		void widgetAdded(int id);

		/**
		 * Called when a widget is removed.
		 * 
		 * @param id
		 *            the widget id.
		 */
		void widgetRemoved(int id);
	}

	/**
	 * Who signed the installed package.
	 */
	public enum ApplicationSignatureState {
		AndroidMarket, Native
	}

	// ===========================================================
	// Constants
	// ===========================================================

	private static final String s_nativeLibraryName = "aiSystemWidget";

	static {
		// The native readers of ProcHelper, Converters and Battery live in this library.
		System.loadLibrary(s_nativeLibraryName);
	}

	// ===========================================================
	// Fields
	// ===========================================================

	private DatabaseHelper							m_databaseHelper;
	private Preferences								m_preferences;
	private AiSystemWidgetLicenseData				m_licenseData;
	private LicenseManager							m_licenseManager;
	private String									m_deviceId;
	private IWidgetsCollectionChangeListener		m_widgetsListener;
	/**
	 * The widget ids the listener already counts.
	 */
	private final HashSet<Integer>					m_knownWidgetIds	= new HashSet<Integer>();

	// ===========================================================
	// Getter/Setter
	// ===========================================================

	/**
	 * Gets the history database, created on first use. It is called from worker threads too.
	 * 
	 * @return the database helper.
	 */
	public synchronized DatabaseHelper getDatabaseHelper() {
		if (m_databaseHelper == null) {
			m_databaseHelper = new DatabaseHelper(this);
		}
		return m_databaseHelper;
	}

	/**
	 * Gets the preferences, created on first use.
	 * 
	 * @return the preferences.
	 */
	public synchronized Preferences getPreferences() {
		if (m_preferences == null) {
			m_preferences = new Preferences(this);
		}
		return m_preferences;
	}

	/**
	 * Gets the licence data of this device, the same object the licence manager fills.
	 * 
	 * @return the licence data.
	 */
	public synchronized AiSystemWidgetLicenseData getLicenseData() {
		if (m_licenseData == null) {
			m_licenseData = new AiSystemWidgetLicenseData(getDeviceID());
		}
		return m_licenseData;
	}

	/**
	 * Gets the licence manager over the licence data and the licence file in the files folder.
	 * It is created on first use and must be first asked for on the main thread.
	 * 
	 * @return the licence manager.
	 */
	public synchronized LicenseManager getLisenceManager() {
		if (m_licenseManager == null) {
			final File licenseFile = new File(getFilesDir(), getString(R.string.licensing_license_file_name));
			m_licenseManager = new LicenseManager(getLicenseData(), licenseFile.getPath());
		}
		return m_licenseManager;
	}

	/**
	 * Gets the phone's device id (IMEI), which the licence is bound to.
	 * 
	 * @return the device id.
	 */
	public synchronized String getDeviceID() {
		if (m_deviceId == null) {
			final TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			m_deviceId = telephony.getDeviceId();
		}
		return m_deviceId;
	}

	/**
	 * Gets who signed the installed package. A market build would be told by its signing
	 * certificate; no market certificate is known to the application, so every build is native.
	 * 
	 * @return the signature state.
	 */
	public ApplicationSignatureState getApplicationSignatureState() {
		return ApplicationSignatureState.Native;
	}

	/**
	 * Sets the listener that is told of added and removed widgets; null clears it. The widgets on
	 * the home screen now are taken as already counted by it.
	 * 
	 * @param listener
	 *            the listener or null.
	 */
	public void setWidgetsChangeListener(final IWidgetsCollectionChangeListener listener) {
		m_widgetsListener = listener;
		m_knownWidgetIds.clear();
		if (listener != null) {
			final ComponentName provider = new ComponentName(this, SystemWidgetProvider.class);
			for (final int id : AppWidgetManager.getInstance(this).getAppWidgetIds(provider)) {
				m_knownWidgetIds.add(id);
			}
		}
	}

	// ===========================================================
	// Methods
	// ===========================================================

	/**
	 * Checks whether a network connection is up.
	 * 
	 * @param notifyUser
	 *            true to tell the user when there is none.
	 * @return true if the active network is connected.
	 */
	public boolean tryNetworkConnection(final boolean notifyUser) {
		final ConnectivityManager connectivity = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		final NetworkInfo network = connectivity.getActiveNetworkInfo();
		final boolean connected = network != null && network.isConnected();

		if (!connected && notifyUser) {
			Toast.makeText(this, R.string.no_network_connection_msg, Toast.LENGTH_LONG).show();
		}
		return connected;
	}

	/**
	 * Tells the listener of each widget id it does not count yet.
	 * 
	 * @param ids
	 *            the ids of the widgets being updated.
	 */
	public void notifyWidgetsUpdated(final int[] ids) {
		for (final int id : ids) {
			if (m_knownWidgetIds.add(id) && m_widgetsListener != null) {
				m_widgetsListener.widgetAdded(id);
			}
		}
	}

	/**
	 * Tells the listener of each removed widget that it counts.
	 * 
	 * @param ids
	 *            the ids of the removed widgets.
	 */
	public void notifyWidgetsDeleted(final int[] ids) {
		for (final int id : ids) {
			if (m_knownWidgetIds.remove(id) && m_widgetsListener != null) {
				m_widgetsListener.widgetRemoved(id);
			}
		}
	}
}
