/*
 * Serves as the shared base for the monitor tab pages. It binds to AiSystemService and reposts
 * each binder callback to the main thread as an overridable hook. It also manages one history
 * chart per page: a date picked in a dialog, whose list is filled on a background thread, starts
 * loadHistory, which fills a ChartEngine off the main thread and posts the result back. Loading
 * flags and the built engine sit in a static table keyed by getHistoryStateKey, so they outlive a
 * recreated activity; each new page registers as the record's Page and takes over any running or
 * finished load.
 */
package com.soldario.aiSystemWidget.Activities.Main;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.soldario.aiCharts.Base.ChartEngine;
import com.soldario.aiCharts.Base.ChartLayoutElement;
import com.soldario.aiCharts.Base.ChartTitle;
import com.soldario.aiCharts.ChartView;
import com.soldario.aiSystemWidget.Activities.BaseActivity;
import com.soldario.aiSystemWidget.Adapters.HistoryPeriodAdapter;
import com.soldario.aiSystemWidget.Helpers.DateHelper;
import com.soldario.aiSystemWidget.R;
import com.soldario.aiSystemWidget.Service.AiSystemService;
import com.soldario.aiSystemWidget.Service.IAiSystemService;
import com.soldario.aiSystemWidget.Service.IAiSystemServiceCallback;

import java.util.Date;
import java.util.Hashtable;

/**
 * Listens for touches on the history chart and for clicks on the two buttons that open the date
 * dialog.
 */
public abstract class PageBaseActivity extends BaseActivity implements View.OnTouchListener, View.OnClickListener {
   /**
    * Keys into the static load-state table; each subclass returns one of these from
    * getHistoryStateKey, so pages of the same kind share one record.
    */
   public static final String HISTORY_STATE_CPU_MEMORY = "CPU_MEMORY";
   public static final String HISTORY_STATE_NETWORK = "NETWORK";
   public static final String HISTORY_STATE_BATTERY = "BATTERY";
   
   /**
    * Bundle key under which the chosen history date survives recreation.
    */
   private static final String LOAD_DATE_KEY = "LOAD_DATE";
   /**
    * Created while the activity is constructed on the main thread, so every runnable posted to it
    * runs there and may touch views.
    */
   private Handler m_updateHandler = new Handler();
   /**
    * Written by the list-loader thread and read by mLoaderSpennerResult after the post.
    */
   private String[] m_spinnerValues;
   private ImageButton m_btHistoryPeriodDialog;
   /**
    * Date currently chosen for the history chart; empty until a date is picked or restored.
    */
   private String m_historyDate;
   private float m_chartTextSize;
   private HistoryPeriodAdapter m_historyPeriodAdapter;
   private LinearLayout m_progressLoad;
   private IAiSystemService mService = null;
   /**
    * Computed once when the page is constructed, so it keeps that date for the life of this
    * instance.
    */
   private final String m_today = DateHelper.convetDateToString(new Date());
   /**
    * Static, so the records outlive any single activity; getHistoryLoadState creates one lazily
    * per key.
    */
   private static Hashtable<String, HistoryLoadState> s_historyLoadRecords = new Hashtable<String, PageBaseActivity.HistoryLoadState>();

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // Binding starts before the layout exists, but onServiceConnected is delivered later on the
      // main thread, after onCreate has set up the views the hooks use.
      this.bindWidgetService();

      this.setContentView(this.getContentLayout());
      // internalInitialize goes first because subclass initialize code reads getTextSize, which
      // stays zero until internalInitialize sets it.
      this.internalInitialize();
      this.initialize();
      // Registered last, so that a load still running for this key hands its result to this new
      // page rather than to a destroyed one.
      this.getHistoryLoadState().Page = this;
   }

   private final ServiceConnection mConnection = new ServiceConnection() {
      public void onServiceConnected(ComponentName className, IBinder service) {
         mService = IAiSystemService.Stub.asInterface(service);
         try {
            // The callback is registered before the hook runs; if registration throws, the hook is
            // skipped.
            mService.registerCallback(m_callback);
            onSecviceConected(mService);
         } catch (RemoteException e) {
            e.printStackTrace();
         }
      }
      public void onServiceDisconnected(ComponentName className) {
         try {
            mService.unregisterCallback(m_callback);
         } catch (RemoteException e) {
            e.printStackTrace();
         }
         mService = null;
      }
   };

   /**
    * Binder calls arrive on a binder thread; each method copies its arguments into final locals
    * and posts the matching hook to m_updateHandler, so views change only on the main thread.
    */
   private final IAiSystemServiceCallback.Stub m_callback = new IAiSystemServiceCallback.Stub() {
      public void networkValuesChanged(final long connIn, final long connOut) throws RemoteException {
         m_updateHandler.post(new Runnable() {
            public void run() {
               onNetworkChanged(connIn, connOut);
            }
         });
      }
      @Override
      public void networkConnectionStatusChanged(final boolean IsConnected) throws RemoteException {
         m_updateHandler.post(new Runnable() {
            public void run() {
               onNetworkConnectivityChanged(IsConnected);
            }
         });
      }
      @Override
      public void batteryValuesChanged(final byte batValue) throws RemoteException {
         m_updateHandler.post(new Runnable() {
            public void run() {
               onBatteryChanged(batValue);
            }
         });
      }
      @Override
      public void cpuMemoryValuesChanged(final byte cpu, final byte memory) throws RemoteException {
         m_updateHandler.post(new Runnable() {
            public void run() {
               onCPUMemoryChanged(cpu, memory);
            }
         });
      }
   };

   @Override
   protected void onDestroy() {
      // Clears the link only while it still names this page, so a page that has already taken over
      // the record keeps it.
      if (this.getHistoryLoadState().Page == this) {
         this.getHistoryLoadState().Page = null;
      }
      this.unbindWidgetService();
      super.onDestroy();
   }
   
   @Override
   protected void onSaveInstanceState(Bundle outState) {
      // Saves the chosen date so onRestoreInstanceState can match it against the shared record.
      outState.putString(LOAD_DATE_KEY, this.m_historyDate);
      super.onSaveInstanceState(outState);
   }

   @Override
   protected void onRestoreInstanceState(Bundle savedInstanceState) {
      super.onRestoreInstanceState(savedInstanceState);
      
      if (savedInstanceState.containsKey(LOAD_DATE_KEY)) {
         HistoryLoadState state = getHistoryLoadState();
         this.m_historyDate = savedInstanceState.getString(LOAD_DATE_KEY);
         // The stored chart is shown again only if it was built for the same date that was saved.
         // Posting makes it run after the restore callback has returned. While that date still
         // loads, the page shows the progress and the loader hands its result to this page.
         if (state.IsLoading && this.m_historyDate.equals(state.HistoryDate)) {
            this.hideLoadButton();
            this.showLoadProgress();
         } else if ((state.HistoryEngine != null) && (state.HistoryDate != null) && state.HistoryDate.equals(this.m_historyDate)) {
            this.m_updateHandler.post(this.mLoaderHistoryResult);
         }
      }
   }
   
   @Override
   public boolean onTouch(View v, MotionEvent event) {
      boolean bContinue = true;
      // While a load runs, touches are ignored. Otherwise any touch event on the history chart
      // opens the full history view for the current date and returns false; other views return
      // true.
      if (!this.getHistoryLoadState().IsLoading && (v.getId() == this.getHistoryChartView().getId())) {
         this.showHistoryActivity(this.m_historyDate);
         bContinue = false;
      }
      return bContinue;
   }

   @Override
   public void onClick(View v) {
      // Both the load button and the period button open the same date dialog.
      if (v.getId() == R.id.btLoadHistory) {
         this.showDialog(R.layout.dlg_history);
      } else if (v.getId() == R.id.btHistoryPeridDialog) {
         this.showDialog(R.layout.dlg_history);
      }
   }

   /**
    * The layout id doubles as the dialog id. The activity builds this dialog once and reuses it,
    * and onPrepareDialog refreshes the selection each time it is shown.
    */
   @Override
   protected Dialog onCreateDialog(int id) {
      Dialog dialog = null;
      switch (id) {
         case R.layout.dlg_history: {
            // Copied to a final local because the inner listener's own id parameter shadows the
            // method's.
            final int dialogId = id;
            AlertDialog.Builder builder = new AlertDialog.Builder(PageBaseActivity.this);
            View dlgRoot = getLayoutInflater().inflate(id, null);

            ListView listView = (ListView) dlgRoot.findViewById(R.id.date_list);
            listView.setAdapter(this.m_historyPeriodAdapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
               @Override
               public void onItemClick(AdapterView<?> parent, View view,
                                       int position, long id) {
                  PageBaseActivity.this.dismissDialog(dialogId);
                  String date = (String) parent.getItemAtPosition(position);
                  // The today marker item maps to m_today, so the stored date is a date string and
                  // not the marker.
                  if (date.equals(HistoryPeriodAdapter.TODAY_ITEM)) {
                     date = PageBaseActivity.this.m_today;
                  }

                  // Picking the date already shown does nothing; for example, choosing the today
                  // entry while m_today is loaded starts no load. m_historyDate is updated before
                  // loadHistory, which itself drops the request if a load for this key is running.
                  if (!date.equals(PageBaseActivity.this.m_historyDate)) {
                     PageBaseActivity.this.m_historyDate = date;
                     PageBaseActivity.this.loadHistory(PageBaseActivity.this.m_historyDate);
                  }
               }
            });
            builder.setView(dlgRoot);

            dialog = builder.create();
            break;
         }
         default:
            dialog = super.onCreateDialog(id);
            break;
      }
      return dialog;
   }

   @Override
   protected void onPrepareDialog(int id, Dialog dialog) {
      switch (id) {
         case R.layout.dlg_history: {
            // The adapter marks today by its marker item, so the current date is translated the
            // same way the click handler translates it back.
            String selectedValue = this.m_historyDate.equals(this.m_today) ? HistoryPeriodAdapter.TODAY_ITEM
                  : this.m_historyDate;
            this.m_historyPeriodAdapter.setSelectedValue(selectedValue);
            this.m_historyPeriodAdapter.notifyDataSetChanged();
            break;
         }
      }
      super.onPrepareDialog(id, dialog);
   }

   /**
    * Posted by the list-loader thread; applies the fetched dates to the adapter on the main
    * thread.
    */
   private final Runnable mLoaderSpennerResult = new Runnable() {
      @Override
      public void run() {
         PageBaseActivity.this.m_historyPeriodAdapter.setValues(PageBaseActivity.this.m_spinnerValues);
         PageBaseActivity.this.m_historyPeriodAdapter.notifyDataSetChanged();
      }
   };

   /**
    * Runs on the main thread, posted either by a finished load or by onRestoreInstanceState.
    * Clearing IsLoading last lets chart touches and new loads proceed again.
    */
   private final Runnable mLoaderHistoryResult = new Runnable() {
      @Override
      public void run() {
         PageBaseActivity.this.updateChart();
         PageBaseActivity.this.hideLoadProgress();
         PageBaseActivity.this.hideLoadButton();
         
         HistoryLoadState state = getHistoryLoadState();
         state.IsLoading = false;
      }
   };

   /**
    * Called on the main thread right after the callback is registered; subclasses seed their live
    * charts here. The empty hooks below receive the reposted callback values.
    */
   protected void onSecviceConected(IAiSystemService service) {
   }

   protected void onCPUMemoryChanged(byte cpu, byte memory) {
   }
   
   protected void onBatteryChanged(byte value) {
   }

   protected void onNetworkChanged(long inValue, long outValue) {
   }
   
   protected void onNetworkConnectivityChanged(boolean isConnected) {
   }

   @Override
   protected void onResume() {
      super.onResume();
      
      this.getHistoryChartView().requestLayout();
      // The count query runs on the main thread. The full list is refetched on a background thread
      // only when the adapter asks for it or the count differs; for example, 5 stored dates
      // against 4 adapter items triggers a reload.
      int coutRecords = this.getCountHistoryPeriodSpinnerValues();
      if (this.m_historyPeriodAdapter.getIsNeedSetValue() || (coutRecords != this.m_historyPeriodAdapter.getCount())) {
         this.startLoadHistorySpinnerValue();
      }
   }

   /**
    * Shared by all pages with the same key. HistoryEngine is written on the load thread and read
    * on the main thread only after the result is posted.
    */
   public static final class HistoryLoadState {
      public HistoryLoadState(ChartEngine engine, String date, boolean isLoading, Thread thread) {
         this.HistoryEngine = engine;
         this.HistoryDate = date;
         this.IsLoading = isLoading;
         this.HistoryThread = thread;
      }
      public ChartEngine HistoryEngine;
      public String HistoryDate;
      public boolean IsLoading;
      public Thread HistoryThread;
      /** The page that shows this state now; a recreated page replaces the one it was. */
      public PageBaseActivity Page;
   }

   protected abstract String getHistoryStateKey();

   protected abstract void fillEngine(ChartEngine engine, String date);

   protected abstract void initialize();

   protected abstract int getContentLayout();

   protected abstract String[] getHistoryPeriodSpinnerValues();

   protected abstract int getCountHistoryPeriodSpinnerValues();

   protected abstract int getChartType();

   protected abstract int getHistoryChart();

   protected abstract ChartView getHistoryChartView();
   
   /**
    * Returns the record for key, creating one on first use with today's date, no engine and no
    * load running. Because a fresh record has no engine, a restore against it shows no stored
    * chart.
    */
   public static HistoryLoadState getHistoryLoadState(String key) {
      HistoryLoadState state;
      if (s_historyLoadRecords.containsKey(key)) {
         state = s_historyLoadRecords.get(key);
      } else {
         String today = DateHelper.convetDateToString(new Date());
         state = new HistoryLoadState(null, today, false, null);
         s_historyLoadRecords.put(key, state);
      }

      return state;
   }

   private HistoryLoadState getHistoryLoadState() {
      return this.getHistoryLoadState(this.getHistoryStateKey());
   }

   /**
    * Binds through the application context, so the binding is not tied to this activity's own
    * context; unbindWidgetService uses the same context to release it.
    */
   private void bindWidgetService() {
      if (this.mService == null) {
         this.getApplicationContext().bindService(new Intent(this, AiSystemService.class), this.mConnection,
               Context.BIND_AUTO_CREATE);
      }
   }

   /**
    * An explicit unbind does not trigger onServiceDisconnected, so the callback is unregistered
    * here directly.
    */
   private void unbindWidgetService() {
      this.getApplicationContext().unbindService(this.mConnection);
      if (this.mService != null) {
         try {
            this.mService.unregisterCallback(m_callback);
         } catch (RemoteException e) {
            e.printStackTrace();
         }
      }
   }

   private void startLoadHistorySpinnerValue() {
      // Queries the dates off the main thread and hands them over through m_spinnerValues and a
      // post.
      Thread t = new Thread() {
         @Override
         public void run() {
            PageBaseActivity.this.m_spinnerValues = PageBaseActivity.this.getHistoryPeriodSpinnerValues();
            PageBaseActivity.this.m_updateHandler
                  .post(PageBaseActivity.this.mLoaderSpennerResult);
         }
      };

      t.start();
   }

   /**
    * Sets the defaults and listeners that subclass initialize depends on; the views must already
    * be inflated by setContentView.
    */
   private void internalInitialize() {
      this.m_historyDate = "";
      this.m_historyPeriodAdapter = new HistoryPeriodAdapter(this);

      this.m_progressLoad = (LinearLayout) this.findViewById(R.id.progress_loading);
      Button bt = (Button) this.findViewById(R.id.btLoadHistory);
      bt.setOnClickListener(this);
      this.m_btHistoryPeriodDialog = (ImageButton) this.findViewById(R.id.btHistoryPeridDialog);
      this.m_btHistoryPeriodDialog.setOnClickListener(this);
      this.m_chartTextSize = this.getResources().getDimensionPixelOffset(R.dimen.chart_text_size);
   }

   /**
    * At most one load per key runs at a time: while IsLoading is set, further requests are
    * dropped. Flags and UI are set on the main thread before the thread starts.
    */
   private void loadHistory(String date) {
      final HistoryLoadState state = this.getHistoryLoadState();
      if (!state.IsLoading) {
         state.IsLoading = true;
         state.HistoryDate = date;
         this.hideLoadButton();
         this.showLoadProgress();
         // The engine is created from the chart XML on the main thread and filled by the subclass
         // on the load thread.
         final ChartEngine engine = new ChartEngine(this.getResources(), this.getHistoryChart());
         state.HistoryThread = new Thread() {
            @Override
            public void run() {
               PageBaseActivity.this.fillEngine(engine, state.HistoryDate);

               // Stored in the shared record before the title is added; the main thread reads it
               // only after the post below.
               state.HistoryEngine = engine;
               String yAxisTitle = PageBaseActivity.this.getString(R.string.history_chart_Y_axis_title);
               // The Y-axis string is a format with the date as its argument, so the title names
               // the loaded day.
               ChartTitle title = new ChartTitle(String.format(yAxisTitle, state.HistoryDate));
               title.setDock(ChartLayoutElement.Dock.Left);
               title.getTextPaint().setTextSize(PageBaseActivity.this.getTextSize());
               engine.getTitles().add(title);

               PageBaseActivity.this.m_updateHandler.post(new Runnable() {
                  public void run() {
                     // On the main thread, the result goes to the page shown now, which may have
                     // been recreated during the load; with none, the load just ends.
                     if (state.Page != null) {
                        state.Page.mLoaderHistoryResult.run();
                     } else {
                        state.IsLoading = false;
                     }
                  }
               });
            }
         };

         state.HistoryThread.start();
      }
   }

   private void showHistoryActivity(String date) {
      // The date extra is the current m_historyDate, as chosen in the dialog or restored.
      Intent intent = new Intent(this, ViewHistoryChartActivity.class);
      // CHART_ID carries getChartType(), which picks the chart to show.
      intent.putExtra(ViewHistoryChartActivity.CHART_ID, this.getChartType());
      intent.putExtra(ViewHistoryChartActivity.CHART_HISTORY_DATE, date);

      this.startActivity(intent);
   }

   private void hideLoadButton() {
      // Swaps the load prompt for the chart layout; called both when a load starts and when its
      // result arrives or is restored.
      this.findViewById(R.id.btLoadHistory).setVisibility(View.GONE);
      this.findViewById(R.id.tvLoadHistoryText).setVisibility(View.GONE);
      this.findViewById(R.id.layout_chart_history).setVisibility(View.VISIBLE);
   }

   private void showLoadProgress() {
      // The period button stays disabled for the whole load, so the dialog cannot be reopened from
      // it until hideLoadProgress.
      this.m_btHistoryPeriodDialog.setEnabled(false);
      this.m_progressLoad.setVisibility(View.VISIBLE);
   }

   private void hideLoadProgress() {
      this.m_progressLoad.setVisibility(View.GONE);
      this.m_btHistoryPeriodDialog.setEnabled(true);
   }
   
   /**
    * The engine may have been built for an earlier page instance, so it is sized to this view's
    * measured size from its last layout pass before being attached.
    */
   private void updateChart() {
      ChartView view = this.getHistoryChartView();
      HistoryLoadState state = this.getHistoryLoadState();
      if ((view != null) && (state.HistoryEngine != null)) {
         int height = view.getMeasuredHeight();
         int width = view.getMeasuredWidth();
         state.HistoryEngine.setBounds(width, height);

         view.setChart(state.HistoryEngine);
         view.invalidate();
      }
   }
   
   /**
    * Pixel size read from chart_text_size in internalInitialize; subclasses use it for axis,
    * legend and title text.
    */
   protected float getTextSize() {
      return this.m_chartTextSize;
   }
}
