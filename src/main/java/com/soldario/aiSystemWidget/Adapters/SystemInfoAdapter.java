/*
 * Presents system information as an expandable list with one group per ISystemInformation source,
 * refreshing the groups' values on a background queue. Child rows read a group's values under the
 * adapter's lock; when a group is still empty, binding a row schedules an update for it, while
 * refresh schedules all groups at once. Each update runs on the queue's thread inside the same
 * lock, then sends a message to a Handler so notifyDataSetChanged runs on the thread that created
 * the adapter. Resource strings and drawables are cached by id, and relase stops the queue and
 * clears both caches.
 */
package com.soldario.aiSystemWidget.Adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.soldario.aiSystemWidget.R;
import com.soldario.aiSystemWidget.SystemInformation.Battery;
import com.soldario.aiSystemWidget.SystemInformation.CPU;
import com.soldario.aiSystemWidget.SystemInformation.Cellular;
import com.soldario.aiSystemWidget.SystemInformation.Display;
import com.soldario.aiSystemWidget.SystemInformation.GPS;
import com.soldario.aiSystemWidget.SystemInformation.ISystemInformation;
import com.soldario.aiSystemWidget.SystemInformation.Memory;
import com.soldario.aiSystemWidget.SystemInformation.Network;
import com.soldario.aiSystemWidget.SystemInformation.ROM;
import com.soldario.aiSystemWidget.Threading.AsyncTaskQueue;

import java.util.Hashtable;

/** Adapter for main application activity. Responsible for polling data from ISystemInformation and presenting groups
 * of different information.<br/> */
public class SystemInfoAdapter extends BaseExpandableListAdapter {

    /** simple data holder for list item. */
    private final static class ChildViewHolder {

        /**
         * Stored in each child row's tag, so a recycled row skips the findViewById lookups.
         */
        TextView title;
        TextView summary;
    }

    /**
     * Name given to the background queue that runs InfoUpdateRunnable.
     */
    private final static String s_groupsUpdaterThreadName = "GroupsUpdater";

    /** android context object. it used to access to application/system resources. */
    private final Context m_context;

    /** background job execution queue used to refresh group information. */
    private final AsyncTaskQueue m_taskQueue;

    /**
     * The no-argument Handler binds to the looper of the thread that constructs the adapter. That
     * thread therefore needs a looper, and it is where dataset changes from the worker are
     * signalled.
     */
    private final Handler m_datasetUpdater = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            SystemInfoAdapter.this.notifyDataSetChanged();
        }
    };

    /**
     * The array order fixes the group positions every getter uses, and these instances are the
     * ones the background jobs update.
     */
    private ISystemInformation[] m_groups = {
        new CPU(), new Memory(), new Battery(), new Cellular(), new ROM(), new Display(), new Network(), new GPS()
    };

    /**
     * Keyed by resource id and filled on first use by getString and getDrawable.
     */
    private final Hashtable<Integer, String> m_stringCache = new Hashtable<Integer, String>();
    private final Hashtable<Integer, Drawable> m_drawableCache = new Hashtable<Integer, Drawable>();

    /** Constructor caches the android context object and creates the job processing queue. */
    public SystemInfoAdapter(final Context context) {
        // cache data
        this.m_context = context;

        // start processing job queue
        this.m_taskQueue = new AsyncTaskQueue(s_groupsUpdaterThreadName);
        // The queue is prepared here, before refresh or getChildView can schedule work on it.
        this.m_taskQueue.prepare();
    }

    /**
     * Synchronized on the adapter, the same monitor InfoUpdateRunnable holds while updating, so
     * these calls wait for any update in progress.
     */
    @Override
    public synchronized Object getChild(final int groupPosition, final int childPosition) {
        return this.m_groups[groupPosition].getValue(childPosition);
    }

    @Override
    public synchronized long getChildId(final int groupPosition, final int childPosition) {
        return this.m_groups[groupPosition].getValueTitleID(childPosition);
    }

    @Override
    public synchronized int getChildrenCount(final int groupPosition) {
        return this.m_groups[groupPosition].getValuesCount();
    }

    @Override
    public synchronized View getChildView(final int groupPosition, final int childPosition, final boolean isLastChild,
            final View convertView, final ViewGroup parent) {

        View view = convertView;
        final ChildViewHolder viewHolder;

        if (null == view) {
            view = LayoutInflater.from(this.m_context).inflate(R.layout.two_line_list_item, null);
            // Child rows get 36 pixels of left padding. setPadding takes pixels, so this indent
            // does not scale with screen density.
            view.setPadding(2 * 18, 0, 0, 0);

            viewHolder = new ChildViewHolder();
            viewHolder.title = (TextView)view.findViewById(R.id.title);
            viewHolder.summary = (TextView)view.findViewById(R.id.summary);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ChildViewHolder)view.getTag();
        }

        // return view by data

        final ISystemInformation entry = this.m_groups[groupPosition];

        // ensure that data exists otherwise load data
        if (entry.isEmpty()) {
            // The update is only scheduled here, so this call binds whatever the still-empty group
            // returns. The row shows fresh values once the update's message triggers
            // notifyDataSetChanged. Each bind while the group stays empty schedules another job.
            this.updateGroupsInformation(entry);
        }

        // bind data
        viewHolder.title.setText(this.getString(entry.getValueTitleID(childPosition)));
        viewHolder.summary.setText(entry.getValue(childPosition));

        return view;
    }

    @Override
    public Object getGroup(final int groupPosition) {
        return this.m_groups[groupPosition];
    }

    @Override
    public int getGroupCount() {
        return this.m_groups.length;
    }

    @Override
    public long getGroupId(final int groupPosition) {
        return this.m_groups[groupPosition].getTitleID();
    }

    /**
     * Unlike the child getters, this is not synchronized; it reads only the group's title and
     * image ids.
     */
    @Override
    public View getGroupView(final int groupPosition, final boolean isExpanded, final View convertView,
            final ViewGroup parent) {
        TextView view = (TextView)convertView;

        if (null == view) {
            // presentation
            view = (TextView)LayoutInflater.from(this.m_context).inflate(R.layout.one_line_list_item, null);
        }

        // return view by data
        final ISystemInformation entry = this.m_groups[groupPosition];

        view.setText(this.getString(entry.getTitleID()));
        // Puts the group icon to the left of the text, sized to its intrinsic bounds.
        view.setCompoundDrawablesWithIntrinsicBounds(this.getDrawable(entry.getImageID()), null, null, null);

        return view;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(final int groupPosition, final int childPosition) {
        return false;
    }

    public void refresh() {
        // Schedules one job for every group, so they are updated in a single locked pass followed
        // by one dataset change message.
        this.updateGroupsInformation(this.m_groups);
    }

    /** Release all application resources. */
    public void relase() {
        // The queue is released first and both caches are then emptied; later getString or
        // getDrawable calls refill them from resources.
        this.m_taskQueue.release();

        this.m_drawableCache.clear();
        this.m_stringCache.clear();
    }

    /** Returns a drawable, caching already requested resources.
     * 
     * @param resId integer resource id
     * @return {@link Drawable} object or <i>null</i> */
    private Drawable getDrawable(final int resId) {
        Drawable retValue = null;

        // Example: the first call for an image id loads it from resources and stores it, and later
        // calls for the same id return that stored Drawable instance.
        final Integer key = Integer.valueOf(resId);
        if (this.m_drawableCache.containsKey(key)) {
            retValue = this.m_drawableCache.get(key);
        } else {
            retValue = this.m_context.getResources().getDrawable(resId);

            // store for cache
            this.m_drawableCache.put(Integer.valueOf(resId), retValue);
        }

        return retValue;
    }

    /** Returns a string, caching already requested resources.
     * 
     * @param resId resource string id
     * @return string contents. */
    private String getString(final int resId) {
        String retValue = null;

        final Integer key = Integer.valueOf(resId);
        if (this.m_stringCache.containsKey(key)) {
            retValue = this.m_stringCache.get(key);
        } else {
            retValue = this.m_context.getString(resId);

            // store for cache
            this.m_stringCache.put(key, retValue);
        }

        return retValue;
    }

    /** Update expandable list group information.
     * 
     * @param groups groups to update. */
    private void updateGroupsInformation(final ISystemInformation... groups) {
        // The varargs form lets getChildView pass one group and refresh pass the whole array.
        this.m_taskQueue.schedule(new InfoUpdateRunnable(this.m_context, groups));
    }

    /**
     * Runs on the queue's thread, using the context and groups given when it was scheduled.
     */
    private final class InfoUpdateRunnable implements Runnable {

        private final ISystemInformation[] m_groups;
        private final Context m_context;

        public InfoUpdateRunnable(final Context context, final ISystemInformation... groups) {
            this.m_groups = groups;
            this.m_context = context;
        }

        @Override
        public void run() {
            final int length = this.m_groups.length;
            // The rows read the groups under the adapter's lock, so none sees a group mid-update.
            synchronized (SystemInfoAdapter.this) {
                for (int index = 0; index < length; index++) {
                    this.m_groups[index].updateValues(this.m_context);
                }
            }

            // Sent after leaving the synchronized block, once every listed group is updated; the
            // handler's thread then calls notifyDataSetChanged.
            SystemInfoAdapter.this.m_datasetUpdater.sendEmptyMessage(0);
        }
    }
}
