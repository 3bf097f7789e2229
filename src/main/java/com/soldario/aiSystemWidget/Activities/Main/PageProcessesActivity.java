/*
 * Lists the device's running app processes and lets the user inspect, lock, or kill them. A
 * background thread posts a message every 2 seconds to a main-thread handler, which reloads the
 * adapter from ActivityManager unless the activity is paused. Tapping a row stores the chosen
 * process and starts a second thread that reads its state every second and posts it to another
 * handler, which fills the info dialog. Dismissing the dialog clears a volatile flag and joins
 * that thread. Lock state is kept both in the database and in the adapter's list, and killing all
 * processes skips locked names and this app's own pid.
 */
package com.soldario.aiSystemWidget.Activities.Main;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.soldario.aiSystemWidget.CoreApplication;
import com.soldario.aiSystemWidget.Helpers.Converters;
import com.soldario.aiSystemWidget.Helpers.ProcHelper;
import com.soldario.aiSystemWidget.Interfaces.IGetCoreApplication;
import com.soldario.aiSystemWidget.R;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * Processes tab implementation.
 * 
 */
public class PageProcessesActivity extends ListActivity implements AdapterView.OnItemClickListener, IGetCoreApplication {

    @Override
    public CoreApplication getCoreApplication() {
        // Cached after the first call; the application object does not change for the activity's
        // lifetime.
        if (m_app == null) {
            m_app = (CoreApplication)getApplication();
        }

        return m_app;
    }


    /*
     * (non-Javadoc)
     * 
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must come before the updater starts, because its handler calls updateItems, which needs
        // the adapter built here.
        initialize();

        m_alive = true;
        // The updater thread object is created with the activity, so it is started only here, once
        // per instance.
        m_processListUpdater.start();
    }


    /*
     * (non-Javadoc)
     * 
     * @see android.app.Activity#onResume()
     */
    @Override
    protected void onResume() {
        // Clearing the flag resumes the periodic refresh, and updateItems shows fresh data at once
        // instead of waiting up to 2 seconds for the next tick.
        m_isPaused = false;
        updateItems();
        super.onResume();
    }


    /*
     * (non-Javadoc)
     * 
     * @see android.app.Activity#onPause()
     */
    @Override
    protected void onPause() {
        // The updater thread keeps running while paused, but it skips posting refresh messages.
        m_isPaused = true;
        super.onPause();
    }


    /*
     * (non-Javadoc)
     * 
     * @see android.app.Activity#onDestroy()
     */
    @Override
    protected void onDestroy() {
        // Clearing m_alive ends the updater loop; join then waits for it, which can take up to one
        // 2000 ms sleep.
        m_alive = false;

        try {
            m_processListUpdater.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        super.onDestroy();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.process_explorer_tab, menu);
        return super.onCreateOptionsMenu(menu);
    }


    /*
     * (non-Javadoc)
     * 
     * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        // Kills every unlocked process except this app; the list is refreshed by the next periodic
        // tick.
        case R.id.kill_all:
            killAllProcesses();
            break;
        }

        return super.onOptionsItemSelected(item);
    }


    /*
     * (non-Javadoc)
     * 
     * @see android.app.Activity#onCreateDialog(int)
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
        // The dialog's layout resource id doubles as its dialog id, and it is inflated below as
        // the dialog's content.
        case R.layout.dlg_process_info:
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.process_info_title);

            // without icon
            builder.setIcon(null);

            // negative button only closes the dialog
            builder.setNegativeButton(android.R.string.no, null);

            // One button both locks and unlocks: the choice follows the state read in onItemClick,
            // and onPrepareDialog changes its label to match.
            builder.setNeutralButton(R.string.processes_lock_btn_title, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    if (m_isSelecetedProcessLocked) {
                        unlockSelectedProcess();
                    } else {
                        lockSelectedProcess();
                    }
                }
            });

            // Kills the process chosen in onItemClick; the dismiss listener then refreshes the
            // list.
            builder.setPositiveButton(R.string.processes_kill_process_button_text, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    killProcess(m_selectedProcess);
                }
            });

            // expand details layout
            final ProcessDialogViewHolder viewHolder = m_processDlgViewHolder;

            View dlgRoot = getLayoutInflater().inflate(id, null);
            viewHolder.name = (TextView)dlgRoot.findViewById(R.id.process_name);
            viewHolder.pid = (TextView)dlgRoot.findViewById(R.id.process_id);
            viewHolder.state = (TextView)dlgRoot.findViewById(R.id.process_state);
            viewHolder.cpuUsage = (TextView)dlgRoot.findViewById(R.id.process_cpu_load);
            viewHolder.vmSize = (TextView)dlgRoot.findViewById(R.id.process_vmsize);
            viewHolder.rss = (TextView)dlgRoot.findViewById(R.id.process_rss);

            builder.setView(dlgRoot);

            // create dialog
            dialog = builder.create();
            // Each dismissal stops the detail thread that onItemClick started, so only one detail
            // thread runs at a time.
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                @Override
                public void onDismiss(DialogInterface dialog) {
                    if (m_dialogUpdatingThread != null) {
                        // Clearing the volatile flag ends the detail loop; join can wait up to the
                        // 1000 ms sleep.
                        m_updatingProcessInfo = false;

                        try {
                            m_dialogUpdatingThread.join();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        } finally {
                            // Reset in finally so a later dismissal does not join a stopped thread
                            // again.
                            m_dialogUpdatingThread = null;
                        }
                    }
                    // Need to force an update when dialog closes
                    updateItems();
                }
            });

            break;

        default:
            dialog = super.onCreateDialog(id);
            break;
        }

        return dialog;
    }


    /*
     * (non-Javadoc)
     * 
     * @see android.app.Activity#onPrepareDialog(int, android.app.Dialog)
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        switch (id) {
        case R.layout.dlg_process_info:
            // Runs every time the dialog is shown, so each part of the dialog is reset for the
            // newly selected process.
            final ProcessDialogViewHolder viewHolder = m_processDlgViewHolder;

            // keep references
            if (viewHolder.lockButton == null) {
                // android.R.id.button3 is AlertDialog's neutral button, the lock/unlock button set
                // up in onCreateDialog; it is looked up once and kept.
                viewHolder.lockButton = (Button)dialog.findViewById(android.R.id.button3);
            }

            if (viewHolder.icon == null) {
                viewHolder.icon = (ImageView)dialog.findViewById(android.R.id.icon);
            }

            // Icon and title come from the process's first package; other packages in pkgList are
            // ignored here.
            String packageName = m_selectedProcess.pkgList[0];

            try {
                // Process icon drawable:
                viewHolder.icon.setImageDrawable(m_processesAdapter.getApplicationIcon(packageName));

                // Process title:
                dialog.setTitle(m_processesAdapter.getApplicationLabel(packageName));
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();

                // Clears the icon so a previously shown process's icon does not remain, and falls
                // back to the generic title.
                viewHolder.icon.setImageDrawable(null);
                dialog.setTitle(R.string.process_info_title);
            }

            // thread process ID
            viewHolder.pid.setText(Integer.toString(m_selectedProcess.pid));

            // thread process name
            viewHolder.name.setText(m_selectedProcess.processName);
            // Blanks the live fields so values from the last process are not shown before the
            // detail thread's first update.
            viewHolder.state.setText(" ");
            viewHolder.cpuUsage.setText(" ");
            viewHolder.vmSize.setText(" ");
            viewHolder.rss.setText(" ");

            // Label follows the lock state read in onItemClick, e.g. a locked process shows the
            // unlock text.
            viewHolder.lockButton.setText(m_isSelecetedProcessLocked ? R.string.processes_unlock_btn_title : R.string.processes_lock_btn_title);

            break;
        }

        super.onPrepareDialog(id, dialog);
    }


    /*
     * (non-Javadoc)
     * 
     * @see
     * android.widget.AdapterView.OnItemClickListener#onItemClick(android.widget
     * .AdapterView, android.view.View, int, long)
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The selected process and its lock state must be set before the thread starts and before
        // showDialog, because both the thread and onPrepareDialog read them.
        m_selectedProcess = (ActivityManager.RunningAppProcessInfo)parent.getItemAtPosition(position);

        // determine state first
        m_isSelecetedProcessLocked = m_processesAdapter.getLockedProcesses().contains(m_selectedProcess.processName);

        // Flag set before starting so the detail loop runs at least one pass.
        m_updatingProcessInfo = true;
        m_dialogUpdatingThread = new Thread(m_dialodUpdater, s_dialogUpdatingThreadName);
        m_dialogUpdatingThread.start();
        showDialog(R.layout.dlg_process_info);

        // unselect current
        view.clearFocus();
    }

    // #region Members

    // update interval. Task should be started every 2 seconds.
    private static final int s_processListUpdateInterval = 2000;
    private static final String s_processListUpdaterThreadName = "Processes updater";

    // update interval. Task should be started every second.
    private static final int s_dialogUpdateInterval = 1000;
    private static final String s_dialogUpdatingThreadName = "Dialog updater";

    private CoreApplication m_app;
    private ActivityManager.RunningAppProcessInfo m_selectedProcess;
    /**
     * Written by the main thread and read by the detail thread; volatile makes a cleared value
     * visible to the loop.
     */
    private volatile boolean m_updatingProcessInfo;
    /**
     * Read by the list updater thread; volatile makes the change made in onDestroy visible to its
     * loop.
     */
    private volatile boolean m_alive;
    private boolean m_isSelecetedProcessLocked;
    private boolean m_isPaused;
    private Thread m_dialogUpdatingThread;
    private ActivityManager m_activityManager;
    private ProcessesAdapter m_processesAdapter;
    private ProcessDialogViewHolder m_processDlgViewHolder;
    /**
     * Latest state read by the detail thread; null until the first read, so the handler then
     * leaves the fields unchanged.
     */
    private ProcHelper.ProcessInfoDescriptor m_processState;
    /**
     * Created as a field while the activity is built, so its messages are handled on the main
     * thread where the dialog views can be changed.
     */
    private final Handler m_dialogUpdateHandler = new Handler() {
        /*
         * (non-Javadoc)
         * 
         * @see android.os.Handler#handleMessage(android.os.Message)
         */
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            if (m_processState != null) {
                final ProcessDialogViewHolder viewHolder = m_processDlgViewHolder;
                // update the text in the ui
                viewHolder.state.setText(getString(m_processState.state.resID));

                int cpuLoad = m_processState.cpuLoad;
                // Integer.MAX_VALUE marks an unknown CPU load
                if (cpuLoad != Integer.MAX_VALUE) {
                    // When the load is unknown the previous text is kept, which is the blank from
                    // onPrepareDialog until a known value arrives.
                    viewHolder.cpuUsage.setText(cpuLoad + "%");
                }

                // Sizes are formatted by Converters.formatByteValue for display.
                viewHolder.vmSize.setText(Converters.formatByteValue(m_processState.vmSize, null));
                viewHolder.rss.setText(Converters.formatByteValue(m_processState.rss, null));
            }
        }
    };
    private final Runnable m_dialodUpdater = new Runnable() {
        /*
         * (non-Javadoc)
         * 
         * @see java.lang.Runnable#run()
         */
        @Override
        public void run() {
            // Reads state for the selected pid once per pass and posts an empty message; the
            // handler reads the shared m_processState field.
            while (m_updatingProcessInfo) {
                final long currentTime = SystemClock.currentThreadTimeMillis();

                m_processState = ProcHelper.getProcessState(m_selectedProcess.pid);

                m_dialogUpdateHandler.sendEmptyMessage(0);

                // Sleeps only for the rest of the interval; if a pass measured 150 ms, it sleeps
                // 850 ms, and a pass of 1000 ms or more does not sleep.
                long delta = SystemClock.currentThreadTimeMillis() - currentTime;
                if (delta < s_dialogUpdateInterval) {
                    try {
                        Thread.sleep(s_dialogUpdateInterval - delta);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    };
    private final Handler m_processListUpdateHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Runs on the main thread, so the adapter is reloaded and notified there.
            updateItems();
            super.handleMessage(msg);
        }
    };
    private final Thread m_processListUpdater = new Thread(new Runnable() {
        public void run() {
            // Posts a refresh every 2000 ms; the sleep is fixed and does not subtract the time
            // spent posting.
            while (m_alive) {
                if (!m_isPaused) {
                    m_processListUpdateHandler.sendEmptyMessage(0);
                }

                try {
                    Thread.sleep(s_processListUpdateInterval);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }, s_processListUpdaterThreadName);


    /**
     * Update items.
     */
    private void updateItems() {
        m_processesAdapter.update();
    }


    /**
     * Kill all unlocked processes.
     */
    private void killAllProcesses() {
        // Uses the list from the adapter's last update, so a process started since then is not
        // included.
        List<ActivityManager.RunningAppProcessInfo> processes = m_processesAdapter.getProcessList();
        List<String> lockedProcesses = m_processesAdapter.getLockedProcesses();

        // get current application pid - we should avoid
        // to be killed ourself
        final int myPid = android.os.Process.myPid();

        for (ActivityManager.RunningAppProcessInfo process : processes) {
            // kill all not locked process, except our self application
            if (!lockedProcesses.contains(process.processName) && (process.pid != myPid)) {
                killProcess(process);
            }
        }
    }


    /**
     * Kill the given process.
     */
    private void killProcess(ActivityManager.RunningAppProcessInfo info) {
        String pkgList[] = info.pkgList;
        // Calls restartPackage for each package in the process, from last to first.
        for (int i = pkgList.length - 1; (i >= 0); i--) {
            m_activityManager.restartPackage(pkgList[i]);
        }
    }


    /**
     * Lock current selected process.
     */
    private void lockSelectedProcess() {
        String procName = m_selectedProcess.processName;

        // Persisted to the database so the lock holds across launches, and mirrored in the adapter
        // so the pin icon updates right away.
        getCoreApplication().getDatabaseHelper().addLockedProcess(procName);
        m_processesAdapter.lockProcess(procName);
    }


    /**
     * Unlock current selected process.
     */
    private void unlockSelectedProcess() {
        String procName = m_selectedProcess.processName;

        // Removed from both stores so the database and the adapter's list stay in step.
        getCoreApplication().getDatabaseHelper().removeLockedProcess(procName);
        m_processesAdapter.unlockProcess(procName);
    }


    /**
     * Initialize activity.
     */
    private void initialize() {
        m_activityManager = (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);
        m_processDlgViewHolder = new ProcessDialogViewHolder();
        // The adapter starts with the locked names saved in the database; its process list stays
        // empty until the first update.
        m_processesAdapter = new ProcessesAdapter(this, getCoreApplication().getDatabaseHelper().getLockedProcessees());

        setListAdapter(m_processesAdapter);

        // configure list view here
        ListView listView = getListView();
        // A transparent cache color hint lets the custom background show through while the list scrolls.
        listView.setCacheColorHint(Color.TRANSPARENT);
        listView.setBackgroundResource(R.drawable.app_background);

        // configure divider
        Drawable divider = this.getResources().getDrawable(R.drawable.splitter);
        listView.setDivider(divider);

        // text filtering
        listView.setTextFilterEnabled(true);

        // Note: we are interested in this ListView item click
        listView.setOnItemClickListener(this);

        // Let's avoid handling of long clicks
        listView.setLongClickable(false);
    }

    // #endregion

    /**
     * ProcessDialog class.
     * 
     */
    private static final class ProcessDialogViewHolder {
        public TextView title;
        public TextView name;
        public TextView pid;
        public TextView state;
        public TextView cpuUsage;
        public TextView vmSize;
        public TextView rss;
        public Button lockButton;
        public ImageView icon;
    }

    /**
     * Processes adapter class.
     * 
     */
    private static final class ProcessesAdapter extends BaseAdapter {
        static class ViewHolder {
            public TextView text;
            public ImageView icon;
            public ImageView lock_icon;
        }


        /**
         * Initializes a new instance of the ProcessesAdapter class.
         */
        public ProcessesAdapter(Context context, String[] lockedProcesses) {
            m_packageManager = context.getPackageManager();
            m_layoutInflater = LayoutInflater.from(context);
            m_activityManager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);

            // A null array gives an empty locked list.
            if (lockedProcesses != null) {
                for (String s : lockedProcesses) {
                    m_lockedProcesses.add(s);
                }
            }
        }


        /*
         * (non-Javadoc)
         * 
         * @see android.widget.Adapter#getCount()
         */
        @Override
        public int getCount() {
            return m_processes.size();
        }


        /*
         * (non-Javadoc)
         * 
         * @see android.widget.Adapter#getItem(int)
         */
        @Override
        public Object getItem(int position) {
            return m_processes.get(position);
        }


        /*
         * (non-Javadoc)
         * 
         * @see android.widget.Adapter#getItemId(int)
         */
        @Override
        public long getItemId(int position) {
            // The row id is the process pid rather than the list position.
            return m_processes.get(position).pid;
        }


        /*
         * (non-Javadoc)
         * 
         * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A ViewHolder keeps references to children views to avoid unneccessary calls
            // to findViewById() on each row.

            // When convertView is not null, we can reuse it directly, there is no need
            // to re-inflate it. We only inflate a new View when the convertView supplied
            // by ListView is null.
            if (convertView == null) {
                convertView = m_layoutInflater.inflate(R.layout.list_item_process, null);

                // Creates a ViewHolder and store references to the children views
                // we want to bind data to.
                holder = new ViewHolder();
                holder.text = (TextView)convertView.findViewById(R.id.text);
                holder.icon = (ImageView)convertView.findViewById(R.id.icon);
                holder.lock_icon = (ImageView)convertView.findViewById(R.id.pin);

                convertView.setTag(holder);
            } else {
                // Get the ViewHolder back to get fast access to the TextView
                // and the ImageView.
                holder = (ViewHolder)convertView.getTag();
            }

            // bind data
            ActivityManager.RunningAppProcessInfo procInfo = m_processes.get(position);
            try {
                // Each row shows the first package's icon and label, as the info dialog does.
                holder.icon.setImageDrawable(getApplicationIcon(procInfo.pkgList[0]));
                holder.text.setText(getApplicationLabel(procInfo.pkgList[0]));
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();

                // A reused row must not keep the previous process's icon and label.
                holder.icon.setImageDrawable(null);
                // Falls back to the raw process name when the package cannot be resolved.
                holder.text.setText(procInfo.processName);
            }

            // check if process is locked
            holder.lock_icon.setVisibility(m_lockedProcesses.contains(procInfo.processName) ? View.VISIBLE : View.INVISIBLE);

            return convertView;
        }


        /**
         * Get application icon (cached).
         */
        public Drawable getApplicationIcon(String packageName) throws PackageManager.NameNotFoundException {
            Drawable retValue;

            // Only successful lookups are cached; a package that throws NameNotFoundException is
            // looked up again on every call.
            if (m_drawablesCache.containsKey(packageName)) {
                retValue = m_drawablesCache.get(packageName);
            } else {// ok, icon isn't in cache
                retValue = m_packageManager.getApplicationIcon(packageName);

                m_drawablesCache.put(packageName, retValue);
            }

            return retValue;
        }


        /**
         * Get application label (name) (cached).
         */
        public String getApplicationLabel(String packageName) throws PackageManager.NameNotFoundException {
            String retValue;

            if (m_appNamesCache.containsKey(packageName)) {
                retValue = m_appNamesCache.get(packageName);
            } else {// ok, label isn't in cache
                // The label is resolved through ApplicationInfo and stored as a String, so later
                // calls for the same package skip PackageManager.
                ApplicationInfo appInfo = m_packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
                retValue = m_packageManager.getApplicationLabel(appInfo).toString();

                m_appNamesCache.put(packageName, retValue);
            }

            return retValue;
        }


        /**
         * Update data and refresh.
         */
        public void update() {
            // Replaces the whole list with a new result from getRunningAppProcesses and tells the
            // list view to redraw.
            m_processes = m_activityManager.getRunningAppProcesses();
            notifyDataSetChanged();
        }


        /**
         * Lock process. Method will not update data!.
         * 
         * @param name Process name
         */
        public void lockProcess(String name) {
            // Adds without a duplicate check; the dialog only calls this when the name is not
            // already locked.
            m_lockedProcesses.add(name);
            notifyDataSetChanged();
        }


        /**
         * Unlock process. Method will not update data!.
         * 
         * @param name Process name
         */
        public void unlockProcess(String name) {
            // List.remove drops only the first matching entry.
            m_lockedProcesses.remove(name);
            notifyDataSetChanged();
        }


        /**
         * Return list of locked process names.
         */
        public ArrayList<String> getLockedProcesses() {
            // Returns the adapter's own list, so callers see later lock and unlock changes.
            return m_lockedProcesses;
        }


        /**
         * Return wrapped running process list.
         */
        public List<ActivityManager.RunningAppProcessInfo> getProcessList() {
            return m_processes;
        }

        // private variables
        private List<ActivityManager.RunningAppProcessInfo> m_processes = new ArrayList<ActivityManager.RunningAppProcessInfo>();
        private ArrayList<String> m_lockedProcesses = new ArrayList<String>();
        private final PackageManager m_packageManager;
        private final ActivityManager m_activityManager;
        /**
         * Hashtable keyed by package name, filled lazily by getApplicationIcon; entries are never
         * removed.
         */
        private final Hashtable<String, Drawable> m_drawablesCache = new Hashtable<String, Drawable>();
        private final Hashtable<String, String> m_appNamesCache = new Hashtable<String, String>();
        private LayoutInflater m_layoutInflater;
    }
}
