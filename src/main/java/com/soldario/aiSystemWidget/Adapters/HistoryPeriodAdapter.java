package com.soldario.aiSystemWidget.Adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.soldario.aiSystemWidget.Helpers.DateHelper;
import com.soldario.aiSystemWidget.R;

import java.util.Date;

/**
 * Spinner adapter for the history period. Item 0 is always "Today" and the rest are dates passed
 * to setValues. Until setValues is called, position 1 shows a loading-progress row instead.
 */
public class HistoryPeriodAdapter extends BaseAdapter {

    public final static String TODAY_ITEM = "Today";
    private boolean m_isSetValue = false;
    private int m_size;
    private String m_selectedValue;

    private String[] m_providersList = new String[] {
        TODAY_ITEM
    };
    private Context m_context;
    private View m_loadItem;

    public HistoryPeriodAdapter(Context context) {
        m_context = context;
        // Starts at 2: "Today" plus the loading row at position 1.
        m_size = m_providersList.length + 1;
        m_loadItem = LayoutInflater.from(m_context).inflate(R.layout.list_item_loading_progress, null);
    }

    @Override
    public int getCount() {
        return m_size;
    }

    @Override
    public Object getItem(int position) {
        // Before setValues, position 1 has no entry in m_providersList, so the loading view is
        // returned in its place.
        if (m_isSetValue || position != 1) {
            return m_providersList[position];
        } else {
            return m_loadItem;
        }
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View result = null;

        if (m_isSetValue || position != 1) {
            // Extract the data item for this position
            String item = m_providersList[position].toString();

            // Create a view to display the data at this position in the list
            result = LayoutInflater.from(m_context).inflate(R.layout.list_item_history, null);

            // Find the TextView to populate
            TextView listItem = (TextView) result.findViewById(R.id.text1);

            // Put the data from the item into the TextView
            listItem.setText(item);

            // Only the selected item is drawn white in the closed spinner. Dropdown rows are
            // always black.
            if (item.equals(m_selectedValue)) {
                listItem.setTextColor(Color.WHITE);
            }
        } else {
            result = m_loadItem;
        }
        
        return result;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        View result = null;

        if (m_isSetValue || position != 1) {
            // Extract the data item for this position
            String item = m_providersList[position].toString();

            // Create a view to display the data at this position in the list
            result = LayoutInflater.from(m_context).inflate(android.R.layout.simple_spinner_dropdown_item, null);

            // Find the TextView to populate
            TextView listItem = (TextView) result.findViewById(android.R.id.text1);

            // Put the data from the item into the TextView
            listItem.setText(item);
            listItem.setTextColor(Color.BLACK);
        } else {
            result = m_loadItem;
        }
        
        return result;
    }

    public boolean getIsNeedSetValue() {
        // True until setValues has been called once.
        return !m_isSetValue;
    }

    public void setValues(String[] array) {
        
        int availableDates = array.length;
        String today = DateHelper.convetDateToString(new Date());
        
        //if array contains today's date as last item, skip that item
        if (availableDates > 0 && today.equals(array[array.length-1])) {
            availableDates -= 1; 
        }

        // From here on position 1 is a real date, or absent when the array was empty or held only
        // today. In that case m_size is 1 and the loading row is gone.
        m_isSetValue = true;
        m_size = availableDates + 1;//today 
        m_providersList = new String[m_size];
        m_providersList[0] = TODAY_ITEM;
        System.arraycopy(array, 0, m_providersList, 1, availableDates);
    }

    public void setSelectedValue(String value) {
        m_selectedValue = value;
    }

}
