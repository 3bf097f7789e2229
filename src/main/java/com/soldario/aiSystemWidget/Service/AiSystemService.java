/*
 * Samples CPU, memory, battery and network figures, keeps recent samples in fixed-size collectors,
 * draws them on every home-screen widget of the provider and pushes them to bound clients through
 * registered callbacks. onCreate reads preferences, builds widget objects, registers the battery
 * and connectivity receivers, then starts two loops: a queue thread where the CPU/memory and
 * network samplers reschedule themselves at their own intervals, and an updater thread that
 * redraws the widget at the shorter interval while any widget exists. Each sample passes through a
 * collect method that fills the value holder or collectors, notifies callbacks and, when history
 * saving is on, writes to the database. The shared RemoteViews object is guarded by synchronized
 * methods on the service.
 */
package com.soldario.aiSystemWidget.Service;

import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.IBinder;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.widget.RemoteViews;

import com.soldario.aiSystemWidget.Activities.Main.MainActivity;
import com.soldario.aiSystemWidget.CoreApplication;
import com.soldario.aiSystemWidget.DB.DatabaseHelper;
import com.soldario.aiSystemWidget.Data.ByteValuesCollector;
import com.soldario.aiSystemWidget.Data.LongValuesCollector;
import com.soldario.aiSystemWidget.Helpers.Converters;
import com.soldario.aiSystemWidget.Helpers.ProcHelper;
import com.soldario.aiSystemWidget.Interfaces.IGetCoreApplication;
import com.soldario.aiSystemWidget.Preferences;
import com.soldario.aiSystemWidget.R;
import com.soldario.aiSystemWidget.Receivers.SystemWidgetProvider;
import com.soldario.aiSystemWidget.Threading.AsyncTaskQueue;

/**
 * Service performs all data requests and updates. 
 * 
 * @see IAiSystemService
 * @see IAiSystemServiceCallback 
 */
public class AiSystemService extends Service implements IGetCoreApplication {

	// ===========================================================
	// Constants
	// ===========================================================
	
	private static final String				s_progressBarSetProgressMethodName	= "setProgress";
	/**
	 * Thread names for the widget redraw loop, the sampling queue and the short-lived history
	 * writers.
	 */
	private static final String				s_updaterThreadName					= "WidgetUpdater";
	private static final String				s_dataGatheringThreadName			= "DataGatherer";
	private static final String				s_historyWriterThreadName			= "HistoryWriter";
	/**
	 * Suffix appended to the formatted receive and transmit speeds.
	 */
	private static final String				s_perSecond							= "/s";

	// ===========================================================
	// Fields
	// ===========================================================
	
	private final WidgetValuesHolder		m_valuesHolder;
	/**
	 * Runs both samplers on its own thread; it must be prepared before the first schedule and is
	 * released in onDestroy.
	 */
	private final AsyncTaskQueue			m_dataGatheringQueue;
	private CoreApplication					m_app;
	
	// preferences
	private boolean							m_saveCpuMemoryHistory;
	private boolean							m_saveBatteryHistory;
	/**
	 * Sampling intervals from preferences; their minimum becomes the widget sleep time, so they
	 * are milliseconds.
	 */
	private int								m_cpuMemoryUpdateSpeed;
	private int								m_networkUpdateSpeed;
	private boolean							m_saveNetworkHistory;
	
	// widget
	private boolean							m_cancelWidgetUpdates;
	/**
	 * Always the smaller of the two sampling intervals, recomputed whenever either changes.
	 */
	private long							m_widgetUpdateSpeed;
	/**
	 * Starts from the widget ids the manager reports and is then moved by the widgets listener; at
	 * zero the updater loop skips drawing but keeps sleeping.
	 */
	private int								m_widgetsCount;
	/**
	 * Placeholder written into the three network fields when the connection is lost.
	 */
	private String							m_unknownValueText;
	private AppWidgetManager				m_widgetManager;
	private ComponentName					m_widgetComponentName;
	private PendingIntent					m_widgetClickIntent;
	/**
	 * Pending widget content; replaced by a fresh object after every push.
	 */
	private RemoteViews						m_widgetViews;
	
	// data
	private boolean							m_updating							= true;
	/**
	 * Starts false and turns true only when the connectivity receiver reports a connected active
	 * network; while false, network sampling and the widget network fields are skipped.
	 */
	private boolean							m_haveNetworkConnection;
	private final BatteryStatusReceiver		m_batteryStatusReceiver;
	private final ConnectivityBroadcastReceiver	m_connectivityReceiver;
	
	// cross process binding
	private final RemoteCallbackList<IAiSystemServiceCallback>	m_callbacks;
	
	// history helpers
	private int								m_cpuMemoryHistoryWritesCounter;
	private int								m_networkHistoryWritesCounter;
	
	// values collectors
	private final ByteValuesCollector		m_cpuValuesCollector;
	private final ByteValuesCollector		m_memoryValuesCollector;
	private final ByteValuesCollector		m_batteryValuesCollector;
	private final LongValuesCollector		m_networkReceiveValuesCollector;
	private final LongValuesCollector		m_networkTransmitValuesCollector;
	/**
	 * Bytes received plus bytes transferred as reported by the latest network sample, shown as the
	 * widget total.
	 */
	private long							m_networkTotalTrafficValue;

	// ===========================================================
	// Event Fields
	// ===========================================================

	private final CoreApplication.IWidgetsCollectionChangeListener	m_widgetsCounter					= new CoreApplication.IWidgetsCollectionChangeListener() {
																							@Override
																							public void widgetAdded(final int id) {
																								m_widgetsCount++;
																								updateWidget();
																							}

																							@Override
																							public void widgetRemoved(final int id) {
																								// Removal only lowers the count; once it reaches
																								// zero the updater loop stops pushing.
																								m_widgetsCount--;
																							}
																						};

	/**
	 * A new interval is stored and the widget sleep recomputed; each sampler reads its field only
	 * when it reschedules, so the change takes effect after the delay already queued.
	 */
	private final Preferences.IUpdateSpeedPreferenceChangeListener m_updateSpeedChangeHandler		= new Preferences.IUpdateSpeedPreferenceChangeListener() {
																							@Override
																							public void onCPUMemoryUpdateSpeedChanged(final int newValue) {
																								m_cpuMemoryUpdateSpeed = newValue;
																								updateWidgetRefreshSpeed();
																							}

																							@Override
																							public void onNetworkUpdateSpeedChanged(final int newValue) {
																								m_networkUpdateSpeed = newValue;
																								updateWidgetRefreshSpeed();
																							}
																						};

	/**
	 * The flags are read when the next sample is collected, so turning history on or off affects
	 * the next write.
	 */
	private final Preferences.ISaveHistoryPreferenceChangeListener m_saveHistoryChangeHandler		= new Preferences.ISaveHistoryPreferenceChangeListener() {
																							@Override
																							public void onSaveCPUMemoryHistoryChanged(
																									final boolean newValue) {
																								m_saveCpuMemoryHistory = newValue;
																							}

																							@Override
																							public void onSaveBatteryHistoryChanged(
																									final boolean newValue) {
																								m_saveBatteryHistory = newValue;
																							}

																							@Override
																							public void onSaveNetworkHistoryChanged(
																									final boolean newValue) {
																								// update local variable
																								m_saveNetworkHistory = newValue;
																							}
																						};

	// ===========================================================
	// Constructors
	// ===========================================================

	/**
	 * Initializes a new instance of the {@link AiSystemService}
	 */
	public AiSystemService() {
		// Only objects that need no Context are built here; resources, system services and
		// preferences are read in onCreate.
		super();
		m_valuesHolder = new WidgetValuesHolder();
		m_dataGatheringQueue = new AsyncTaskQueue(s_dataGatheringThreadName);

		m_batteryStatusReceiver = new BatteryStatusReceiver();
		m_connectivityReceiver = new ConnectivityBroadcastReceiver();
		m_callbacks = new RemoteCallbackList<IAiSystemServiceCallback>();
		// Capacity 100 for every collector, so the 60 values the binder returns always fit.
		m_cpuValuesCollector = new ByteValuesCollector(100);
		m_memoryValuesCollector = new ByteValuesCollector(100);
		m_batteryValuesCollector = new ByteValuesCollector(100);

		m_networkReceiveValuesCollector = new LongValuesCollector(100);
		m_networkTransmitValuesCollector = new LongValuesCollector(100);

		// Stays 0 until the first network sample taken while connected.
		m_networkTotalTrafficValue = 0;
	}

	// ===========================================================
	// Getter/Setter
	// ===========================================================

	/* (non-Javadoc)
	* @see com.soldario.aiSystemWidget.Interfaces.IGetCoreApplication#getCoreApplication()
	*/
	@Override
	public CoreApplication getCoreApplication() {
		// Cached on first use; the cast requires the application object to be a CoreApplication.
		if (this.m_app == null) {
			this.m_app = (CoreApplication) getApplication();
		}

		return this.m_app;
	}

	// ===========================================================
	// Methods for/from SuperClass/Interfaces
	// ===========================================================

	@Override
	public void onCreate() {
		// Preferences come first so m_widgetUpdateSpeed is set before the updater thread sleeps on
		// it, and initialize must run before startUpdates because drawing needs the widget
		// manager, component name and views.
		initPreferenceValues();
		initialize();

		// Now let's register broadcast receivers to be notify about battery status and connectivity changes
		registerReceiver(this.m_batteryStatusReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		registerReceiver(this.m_connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

		// Receivers are registered first, so battery and connectivity events can arrive while
		// sampling starts.
		startUpdates();
		super.onCreate();
	}

	@Override
	public void onStart(final Intent intent, final int startId) {
		super.onStart(intent, startId);
	}

	@Override
	public void onDestroy() {
		// stop widget updater
		this.m_cancelWidgetUpdates = true;

		try {
			// Waiting here keeps the updater from drawing after the receivers and listeners are
			// detached below.
			this.m_widgetUpdateThread.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		// release all resources
		unregisterReceiver(this.m_batteryStatusReceiver);
		unregisterReceiver(this.m_connectivityReceiver);
		// The application and preferences are handed null so they stop calling back into this
		// destroyed service.
		getCoreApplication().setWidgetsChangeListener(null);
		getCoreApplication().getPreferences().registerOnUpdateSpeedPreferenceChangeListener(null);
		getCoreApplication().getPreferences().registerOnSaveHistoryPreferenceChangeListener(null);
		// Released last among the resources, after the samplers can no longer be triggered by
		// preference changes.
		this.m_dataGatheringQueue.release();

		super.onDestroy();
	}

	@Override
	public IBinder onBind(final Intent intent) {
		// Every bind returns the same stub, so all clients share one callback list.
		return this.m_binder;
	}

	// ===========================================================
	// Methods
	// ===========================================================

	private void initialize() {
		// widget initialization
		this.m_widgetManager = AppWidgetManager.getInstance(AiSystemService.this);
		this.m_widgetComponentName = new ComponentName(AiSystemService.this, SystemWidgetProvider.class);
		// Widgets placed before the service started are counted here; later changes come through
		// the widgets listener.
		this.m_widgetsCount = m_widgetManager.getAppWidgetIds(this.m_widgetComponentName).length;

		final Intent clickIntent = new Intent(AiSystemService.this, MainActivity.class);
		// Request code 0 with FLAG_CANCEL_CURRENT cancels any earlier PendingIntent for the same
		// intent and creates a new one.
		this.m_widgetClickIntent = PendingIntent.getActivity(AiSystemService.this, 0, clickIntent,
				PendingIntent.FLAG_CANCEL_CURRENT);

		// saving listens for widget changes
		getCoreApplication().setWidgetsChangeListener(this.m_widgetsCounter);

		// create local/shared views
		this.m_widgetViews = new RemoteViews(getPackageName(), R.layout.widget);
		// Loaded once so the connectivity handler does not read resources on each disconnect.
		this.m_unknownValueText = getString(R.string.no_connection_text);
	}

	/**
	 * The battery level is read directly so the widget and collector hold a value before the first
	 * battery broadcast arrives.
	 */
	private void startUpdates() {
		// set initial battery level (we don't need to wait for initial event)
		collectBatteryValue((byte) ProcHelper.getBatteryCapacity());

		// start widget updater
		this.m_widgetUpdateThread.start();

		// init DataGatheringQueue and schedule cpu and memory monitoring
		this.m_dataGatheringQueue.prepare();
		this.m_dataGatheringQueue.schedule(this.m_cpuMemoryValuesUpdater);

		// schedule network monitoring
		this.m_dataGatheringQueue.schedule(this.m_networkValuesUpdater);
	}

	/**
	 * Runs on the sampling thread. The holder feeds the widget text and progress bars, the
	 * collectors feed clients and history; when either collector reports overflow and saving is
	 * on, a new daemon thread at minimum priority writes averages so the database work does not
	 * delay the next sample or keep the process alive.
	 */
	private final void collectCPUMemoryValues(final byte cpuValue, final byte memoryValue) {
		// set CPU and memory values in widget holder 
		this.m_valuesHolder.setCPUValue(cpuValue);
		this.m_valuesHolder.setMemoryValue(memoryValue);

		this.m_cpuValuesCollector.add(cpuValue);
		this.m_memoryValuesCollector.add(memoryValue);

		notifyCPUMemoryValuesChanged(cpuValue, memoryValue);

		// backup to history
		if (this.m_saveCpuMemoryHistory && (this.m_cpuValuesCollector.isOverflown() || this.m_memoryValuesCollector.isOverflown())) {
			final Thread historyWritingThread = new Thread(m_cpuMemoryhistoryWriter, s_historyWriterThreadName);
			historyWritingThread.setDaemon(true);
			historyWritingThread.setPriority(Thread.MIN_PRIORITY);
			historyWritingThread.start();
		}
	}

	/**
	 * Called from startUpdates and from the battery receiver; unlike CPU and memory, each value is
	 * written to the database at once on the calling thread, with no averaging or overflow check.
	 */
	private final void collectBatteryValue(final byte value) {
		// set battery value in widget holder
		this.m_valuesHolder.setBatteryValue(value);

		// save value to collector
		this.m_batteryValuesCollector.add(value);
		notifyBatteryValueChanged(value);

		// history
		if (this.m_saveBatteryHistory) {
			getCoreApplication().getDatabaseHelper().saveBatteryValue(value);
		}
	}

	/**
	 * Network speeds skip the value holder; the widget reads the newest value straight from the
	 * collectors.
	 */
	private final void collectNetworkValues(final long receiveSpeed, final long transferSpeed) {
		// save values collectors
		this.m_networkReceiveValuesCollector.add(receiveSpeed);
		this.m_networkTransmitValuesCollector.add(transferSpeed);
		notifyNetworkValuesChanged(receiveSpeed, transferSpeed);

		// backup to history
		if (this.m_saveNetworkHistory && (this.m_networkReceiveValuesCollector.isOverflown() || this.m_networkTransmitValuesCollector.isOverflown())) {
			final Thread historyWritingThread = new Thread(m_networkHistoryWriter, s_historyWriterThreadName);
			historyWritingThread.setDaemon(true);
			historyWritingThread.setPriority(Thread.MIN_PRIORITY);
			historyWritingThread.start();
		}
	}

	/**
	 * Each metric sets both a text field and a progress bar; the bar value is the raw byte, passed
	 * to ProgressBar.setProgress by method name.
	 */
	private final void updateCPUMemoryValues() {
		final RemoteViews vews = this.m_widgetViews;
		final WidgetValuesHolder values = this.m_valuesHolder;

		vews.setTextViewText(R.id.cpu_text, values.getCpuStringValue());
		vews.setInt(R.id.cpu_progress_bar, s_progressBarSetProgressMethodName, values.getCpuByteValue());

		vews.setTextViewText(R.id.memory_text, values.getMemoryStringValue());
		vews.setInt(R.id.memory_progress_bar, s_progressBarSetProgressMethodName, values.getMemoryByteValue());
	}

	private final void updateBatteryValue() {
		final RemoteViews vews = this.m_widgetViews;
		final WidgetValuesHolder values = this.m_valuesHolder;

		vews.setTextViewText(R.id.battery_text, values.getBatteryStringValue());
		vews.setInt(R.id.battery_progress_bar, s_progressBarSetProgressMethodName, values.getBatteryByteValue());
	}

	private final void updateNetworkValues() {
		// Speeds are formatted as bit values with the per-second suffix added.
		this.m_widgetViews.setTextViewText(R.id.network_in_text, Converters.formatBitValue(this.m_networkReceiveValuesCollector.current(), s_perSecond));
		this.m_widgetViews.setTextViewText(R.id.network_out_text, Converters.formatBitValue(this.m_networkTransmitValuesCollector.current(), s_perSecond));
	}

	private final void updateNetworkTotalValue() {
		// Total traffic is formatted as a byte value with no suffix.
		this.m_widgetViews.setTextViewText(R.id.network_total_text, Converters.formatByteValue(this.m_networkTotalTrafficValue, null));
	}

	private final void updateClickSubscription() {
		// Must run on every push because the views object, with its click handler, is rebuilt
		// after each update.
		this.m_widgetViews.setOnClickPendingIntent(R.id.widget_layout, this.m_widgetClickIntent);
	}

	/**
	 * Called from the updater thread and from widgetAdded; synchronized with the connectivity
	 * handler, which writes into the same views object.
	 */
	private final synchronized void updateWidget() {
		updateCPUMemoryValues();
		updateBatteryValue();

		// While disconnected the network fields are left alone, so the placeholders written by
		// updateNetworkConnectivityStatus go out with this push.
		if (this.m_haveNetworkConnection) {
			updateNetworkValues();
			updateNetworkTotalValue();
		}

		updateClickSubscription();

		// update widget
		this.m_widgetManager.updateAppWidget(this.m_widgetComponentName, this.m_widgetViews);

		// initialize new widget views
		this.m_widgetViews = new RemoteViews(getPackageName(), R.layout.widget);
	}

	/**
	 * Reads every setting once and registers listeners for later changes, so the fields stay
	 * current without rereading preferences.
	 */
	private void initPreferenceValues() {
		final Preferences prefs = getCoreApplication().getPreferences();
		this.m_cpuMemoryUpdateSpeed = prefs.getCPUMemoryUpdateSpeed();
		this.m_saveCpuMemoryHistory = prefs.getSaveCPUMemoryHistory();

		this.m_saveBatteryHistory = prefs.getSaveBatteryHistory();

		this.m_networkUpdateSpeed = prefs.getNetworkUpdateSpeed();
		this.m_saveNetworkHistory = prefs.getSaveNetworkHistory();

		// register listeners for preference changes
		prefs.registerOnUpdateSpeedPreferenceChangeListener(this.m_updateSpeedChangeHandler);
		prefs.registerOnSaveHistoryPreferenceChangeListener(this.m_saveHistoryChangeHandler);

		// update widget timer
		updateWidgetRefreshSpeed();
	}

	// Will take minimal value from update speeds
	private void updateWidgetRefreshSpeed() {
		// With CPU/memory at 1000 and network at 3000, the widget redraws every 1000 milliseconds.
		this.m_widgetUpdateSpeed = Math.min(m_cpuMemoryUpdateSpeed, m_networkUpdateSpeed);
	}

	// Broadcasts come from the sampling thread and from the receivers on the main thread, and a
	// RemoteCallbackList takes one broadcast at a time, so the notifications take turns.
	private synchronized void notifyCPUMemoryValuesChanged(final byte cpu, final byte memory) {
		// Broadcast to all clients the new value.
		final int count = this.m_callbacks.beginBroadcast();

		// The count comes from beginBroadcast, so clients registering mid-loop wait for the next
		// broadcast.
		for (int i = 0; i < count; i++) {
			try {
				this.m_callbacks.getBroadcastItem(i).cpuMemoryValuesChanged(cpu, memory);
			} catch (RemoteException e) {
				// The RemoteCallbackList will take care of removing
				// the dead object for us.
			}
		}

		// Must pair with beginBroadcast before the next broadcast can begin.
		this.m_callbacks.finishBroadcast();

	}

	private synchronized void notifyNetworkValuesChanged(final long inValue, final long outValue) {
		// Broadcast to all clients the new value
		final int count = this.m_callbacks.beginBroadcast();

		for (int i = 0; i < count; i++) {
			try {
				this.m_callbacks.getBroadcastItem(i).networkValuesChanged(inValue, outValue);
			} catch (RemoteException e) {
				// The RemoteCallbackList will take care of removing
				// the dead object for us.
			}
		}

		this.m_callbacks.finishBroadcast();
	}

	private synchronized void notifyBatteryValueChanged(final byte value) {
		// Broadcast to all clients the new value.
		final int count = this.m_callbacks.beginBroadcast();

		// Same pattern as the CPU/memory broadcast, here fed by battery events.
		for (byte i = 0; i < count; i++) {
			try {
				this.m_callbacks.getBroadcastItem(i).batteryValuesChanged(value);
			} catch (RemoteException e) {
				// The RemoteCallbackList will take care of removing
				// the dead object for us.
			}
		}

		this.m_callbacks.finishBroadcast();
	}

	private synchronized void notifyNetworkConnectivityChanged(final boolean value) {
		// Broadcast to all clients the new value.
		final int count = this.m_callbacks.beginBroadcast();

		// Sent only on a real change, since updateNetworkConnectivityStatus filters repeats.
		for (byte i = 0; i < count; i++) {
			try {
				this.m_callbacks.getBroadcastItem(i).networkConnectionStatusChanged(value);
			} catch (RemoteException e) {
				// The RemoteCallbackList will take care of removing
				// the dead object for us.
			}
		}

		this.m_callbacks.finishBroadcast();
	}

	private synchronized void updateNetworkConnectivityStatus(final boolean value) {
		// Repeated broadcasts with the same state do nothing; only a flip is stored, broadcast
		// and, on loss, shown.
		if (this.m_haveNetworkConnection != value) {
			this.m_haveNetworkConnection = value;
			notifyNetworkConnectivityChanged(value);

			// On loss the placeholder replaces the in, out and total texts in the pending views,
			// since updateWidget stops writing those fields while disconnected.
			if (!this.m_haveNetworkConnection) {
				final String unknownValue = this.m_unknownValueText;
				this.m_widgetViews.setTextViewText(R.id.network_in_text, unknownValue);
				this.m_widgetViews.setTextViewText(R.id.network_out_text, unknownValue);
				this.m_widgetViews.setTextViewText(R.id.network_total_text, unknownValue);
			}
		}
	}

	// ===========================================================
	// Inner and Anonymous Classes
	// ===========================================================

	/* (non-Javadoc)
	* The IRemoteInterface is defined through IDL
	*/
	private final IAiSystemService.Stub	m_binder	= new IAiSystemService.Stub() {
														@Override
														public void registerCallback(final IAiSystemServiceCallback cb) throws RemoteException {
															// Null callbacks are ignored in both register and
															// unregister.
															if (null != cb) {
																m_callbacks.register(cb);
															}
														}

														@Override
														public void unregisterCallback(final IAiSystemServiceCallback cb) throws RemoteException {
															if (null != cb) {
																m_callbacks.unregister(cb);
															}
														}

														@Override
														public byte[] getCPUValuesCache() throws RemoteException {
															// Each request returns the latest 60 samples so a
															// client can draw recent history before live
															// callbacks arrive.
															return AiSystemService.this.m_cpuValuesCollector.toByteArray(60);
														}

														@Override
														public byte[] getMemoryValuesCache() throws RemoteException {
															return AiSystemService.this.m_memoryValuesCollector.toByteArray(60);
														}

														@Override
														public byte[] getBatteryValuesCache() throws RemoteException {
															return AiSystemService.this.m_batteryValuesCollector.toByteArray(60);
														}

														@Override
														public long[] getNetworkReceiveValuesCache() throws RemoteException {
															return AiSystemService.this.m_networkReceiveValuesCollector
																	.toLongArray(60);
														}

														@Override
														public long[] getNetworkTransmitValuesCache() throws RemoteException {
															return AiSystemService.this.m_networkTransmitValuesCollector
																	.toLongArray(60);
														}

														@Override
														public boolean getNetworkConnected() throws RemoteException {
															// Lets a client read the current state without
															// waiting for a connectivity change.
															return AiSystemService.this.m_haveNetworkConnection;
														}
													};

	private final Runnable				m_cpuMemoryValuesUpdater			= new Runnable() {
																				@Override
																				public void run() {
																					// Runs on the sampling thread; the interval is read
																					// at reschedule time, so the new value applies from
																					// the next delay.
																					final byte currentCpuValue = ProcHelper
																							.getCPUUsage();
																					final byte currentMemoryValue = ProcHelper
																							.getMemoryUsage();

																					collectCPUMemoryValues(currentCpuValue,
																							currentMemoryValue);

																					// schedule CPU and Memory measurement
																					if (AiSystemService.this.m_updating) {
																						AiSystemService.this.m_dataGatheringQueue
																								.scheduleDellayed(m_cpuMemoryValuesUpdater,
																										m_cpuMemoryUpdateSpeed);
																					}
																				}
																			};

	private final Runnable				m_networkValuesUpdater				= new Runnable() {
																				@Override
																				public void run() {
																					// While disconnected no sample is taken but the
																					// runner still reschedules, so sampling resumes by
																					// itself after reconnection.
																					if (m_haveNetworkConnection) {
																						final ProcHelper.NetworkInfo networkInfo = ProcHelper
																								.getNetworkStatictics();
																						collectNetworkValues(networkInfo.receiveSpeed, networkInfo.transmitSpeed);

																						// Replaced on each sample, not accumulated.
																						m_networkTotalTrafficValue = networkInfo.bytesReceived + networkInfo.bytesTransfered;
																					}

																					// schedule Network measurement
																					if (AiSystemService.this.m_updating) {
																						AiSystemService.this.m_dataGatheringQueue
																								.scheduleDellayed(m_networkValuesUpdater,
																										m_networkUpdateSpeed);
																					}
																				}
																			};

	/**
	 * Built with the service and started once in startUpdates, since a Thread cannot be restarted.
	 */
	private final Thread				m_widgetUpdateThread				= new Thread(new Runnable() {
																				@Override
																				public void run() {
																					while (!AiSystemService.this.m_cancelWidgetUpdates) {
																						// we don't update widget until we have any widget
																						if (AiSystemService.this.m_widgetsCount != 0) {
																							updateWidget();
																						}

																						try {
																							// An interrupt is only printed; the loop continues
																							// and rechecks the cancel flag.
																							Thread.sleep(AiSystemService.this.m_widgetUpdateSpeed);
																						} catch (InterruptedException e) {
																							e.printStackTrace();
																						}
																					}
																				}
																			}, s_updaterThreadName);

	/**
	 * Handles connection status changes and updates the network connectivity status of the service.
	 */
	private final class ConnectivityBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();

			if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
				// The broadcast names the network that changed, so the state is read from the active
				// network. Only the CONNECTED state counts as connected. No active network,
				// connecting, disconnecting and every other state are reported as disconnected.
				final NetworkInfo netInfo = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
				AiSystemService.this.updateNetworkConnectivityStatus(netInfo != null && netInfo.getState().equals(NetworkInfo.State.CONNECTED));
			}
		}
	}

	/**
	 * Averages the whole CPU and memory collectors; every hundredth write runs a cleanup first,
	 * then the new averages are saved.
	 */
	private final Runnable	m_cpuMemoryhistoryWriter	= new Runnable() {
															@Override
															public void run() {
																// on each data save we cleanup stored history if we need it
																final byte cpuAvg = AiSystemService.this.m_cpuValuesCollector.average();
																final byte memoryAvg = AiSystemService.this.m_memoryValuesCollector.average();

																final DatabaseHelper db = getCoreApplication().getDatabaseHelper();
																
																// Example: writes 1 to 99 only save; the hundredth
																// cleans up, resets the count to 0, then saves.
																if (++m_cpuMemoryHistoryWritesCounter >= 100) {
																	db.cleanupCpuMemoryRecords();
																	
																	m_cpuMemoryHistoryWritesCounter = 0;
																}

																db.saveCpuMemoryValues(cpuAvg, memoryAvg);
															}
														};
	/**
	 * Same scheme as the CPU/memory writer, applied to the receive and transmit collectors.
	 */
	private final Runnable	m_networkHistoryWriter	= new Runnable() {
														@Override
														public void run() {
															// on each data save we cleanup stored history if we need it
															final long receiveSpeedAvg = AiSystemService.this.m_networkReceiveValuesCollector.average();
															final long transmitSpeedAvg = AiSystemService.this.m_networkTransmitValuesCollector.average();

															final DatabaseHelper db = getCoreApplication().getDatabaseHelper();

															if (++m_networkHistoryWritesCounter >= 100) {
																db.cleanupNetworkRecords();

																m_networkHistoryWritesCounter = 0;
															}

															db.saveNetworkValues(receiveSpeedAvg, transmitSpeedAvg);
														}
													};

	/**
	 * Keeps each widget value with its decimal string, built once in the setter, so every redraw
	 * reuses it; for example 42 is stored with "42".
	 */
	private final static class WidgetValuesHolder {
		private byte	m_cpuValue;

		private String	m_cpuStringValue;
		private byte	m_memoryValue;
		private String	m_memoryStringValue;
		private byte	m_batteryValue;
		private String	m_batteryStringValue;

		/**
		 * @return the cpuByteValue
		 */
		public byte getCpuByteValue() {
			return this.m_cpuValue;
		}

		/**
		 * @return the cpuStringValue
		 */
		public String getCpuStringValue() {
			return this.m_cpuStringValue;
		}

		/**
		 * @param cpuValue
		 *            the cpuValue to set
		 */
		public void setCPUValue(final byte cpuValue) {
			this.m_cpuValue = cpuValue;
			this.m_cpuStringValue = Byte.toString(cpuValue);
		}

		/**
		 * @return the memoryByteValue
		 */
		public byte getMemoryByteValue() {
			return this.m_memoryValue;
		}

		/**
		 * @return the memoryStringValue
		 */
		public String getMemoryStringValue() {
			return this.m_memoryStringValue;
		}

		/**
		 * @param memoryValue
		 *            the memoryValue to set
		 */
		public void setMemoryValue(final byte memoryValue) {
			this.m_memoryValue = memoryValue;
			this.m_memoryStringValue = Byte.toString(memoryValue);
		}

		public byte getBatteryByteValue() {
			return this.m_batteryValue;
		}

		/**
		 * @return the batteryStringValue
		 */
		public String getBatteryStringValue() {
			return this.m_batteryStringValue;
		}

		/**
		 * @param batteryValue
		 *            the batteryValue to set
		 */
		public void setBatteryValue(final byte batteryValue) {
			this.m_batteryValue = batteryValue;
			this.m_batteryStringValue = Byte.toString(batteryValue);
		}
	}

	/**
	 * Represents broadcast receiver that helps to track battery level
	 */
	private final static class BatteryStatusReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			// A missing level extra defaults to 0, and 0 is ignored, so such broadcasts leave the
			// last value in place.
			final byte value = (byte) intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);

			if (value != 0) {
				// The receiver is registered by the service, so the cast relies on the delivered
				// context being that service.
				final AiSystemService service = (AiSystemService) context;
				service.collectBatteryValue(value);
			}
		}
	}
}
