package com.soldario.aiSystemWidget.SystemInformation;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.soldario.aiSystemWidget.R;

/**
 * Telephony group. getValue returns the raw slot without checking isEmpty, so before the first
 * update it returns null.
 */
public class Cellular implements ISystemInformation {

    public static final int IMEI_POSITION = 0;

    public static final int PHONE_NUMBER_POSITION = 1;

    public static final int OPERATOR_NAME_POSITION = 2;

    public static final int COUNTRY_POSITION = 3;

    /**
     * Positions are not declared in order. FIELDS_COUNT covers indexes 0 to 7.
     */
    public static final int FIELDS_COUNT = 8;

    public static final int DATA_STATE_POSITION = 4;

    public static final int SIM_STATE_POSITION = 5;

    public static final int ROAMING_POSITION = 6;

    public static final int SIM_SERIAL_NUMBER_POSITION = 7;

    /**
     * Indexed by TelephonyManager.getDataState(), so the order must follow DATA_DISCONNECTED (0)
     * through DATA_SUSPENDED (3).
     */
    private static final int[] s_dataStates = { R.string.cell_info_data_state_disconnected,
            R.string.cell_info_data_state_connecting, R.string.cell_info_data_state_connected,
            R.string.cell_info_data_state_suspended };

    /**
     * Indexed by getSimState(), so the order must follow SIM_STATE_UNKNOWN (0) through
     * SIM_STATE_READY (5). Later states take the first entry.
     */
    private static final int[] s_simStates = { R.string.cell_info_sim_state_unknown,
            R.string.cell_info_sim_state_absent, R.string.cell_info_sim_state_pin_required,
            R.string.cell_info_sim_state_puk_required, R.string.cell_info_sim_state_network_locked,
            R.string.cell_info_sim_state_ready };

    private final int[] m_titles;

    private final String[] m_values;

    private String m_unavailableValue;

    private boolean m_isEmpty;

    public Cellular() {

        m_titles = new int[FIELDS_COUNT];
        m_values = new String[FIELDS_COUNT];
        m_isEmpty = true;

        m_titles[IMEI_POSITION] = R.string.cell_info_imei_title;
        m_titles[PHONE_NUMBER_POSITION] = R.string.cell_info_phone_number_title;
        m_titles[OPERATOR_NAME_POSITION] = R.string.cell_info_operaton_name_title;
        m_titles[COUNTRY_POSITION] = R.string.cell_info_country_title;
        m_titles[DATA_STATE_POSITION] = R.string.cell_info_data_state_title;
        m_titles[SIM_STATE_POSITION] = R.string.cell_info_sim_state_title;
        m_titles[ROAMING_POSITION] = R.string.cell_info_roaming_title;
        m_titles[SIM_SERIAL_NUMBER_POSITION] = R.string.cell_info_sim_serial_title;
    }

    /**
     * Gets the title string ID.
     * 
     * @return the title string id.
     */
    @Override
    public int getTitleID() {

        return R.string.cell_group_title;
    }

    /**
     * Gets the image id.
     * 
     * @return the image resource id.
     */
    @Override
    public int getImageID() {

        return R.drawable.telephony;
    }

    /**
     * Gets the value's title string ID.
     *
     * @param position
     *            of the value in collection.
     * @return the value's title string id.
     */
    @Override
    public int getValueTitleID(int position) {

        return m_titles[position];
    }

    /**
     * Gets the value string.
     *
     * @param position
     *            of the value in collection.
     * @return the value.
     */
    @Override
    public String getValue(int position) {

        return m_values[position];
    }

    /**
     * Gets the value count.
     * 
     * @return the value count. Should be greater than 0.
     */
    @Override
    public int getValuesCount() {

        return FIELDS_COUNT;
    }

    /**
     * Gets the flag indicating that we have no valid values.
     *
     * @return true if there are no valid values; otherwise false.
     */
    @Override
    public boolean isEmpty() {

        return m_isEmpty;
    }

    /**
     * Fills collection of values with actual titles and values.
     *
     * @param context
     *            current context.
     */
    @Override
    public void updateValues(Context context) {

        m_isEmpty = false;

        TelephonyManager telManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        // The device id is stored as returned, without coerceValue, so it may be null or empty.
        m_values[IMEI_POSITION] = telManager.getDeviceId();

        m_values[PHONE_NUMBER_POSITION] = coerceValue(telManager.getLine1Number(), context);
        m_values[OPERATOR_NAME_POSITION] = coerceValue(telManager.getNetworkOperatorName(), context);
        m_values[COUNTRY_POSITION] = coerceValue(telManager.getNetworkCountryIso(), context);

        m_values[ROAMING_POSITION] = telManager.isNetworkRoaming() ? context
                .getString(R.string.system_info_positive_value) : context
                .getString(R.string.system_info_negative_value);

        m_values[SIM_SERIAL_NUMBER_POSITION] = coerceValue(telManager.getSimSerialNumber(), context);
        // Codes outside the table, 0 to 3, such as unknown or disconnecting, show the unavailable
        // text.
        final int dataState = telManager.getDataState();
        m_values[DATA_STATE_POSITION] = dataState >= 0 && dataState < s_dataStates.length
                ? context.getString(s_dataStates[dataState]) : getUnavailableValue(context);
        // States after SIM_STATE_READY, such as not ready, are shown as unknown.
        final int simState = telManager.getSimState();
        m_values[SIM_STATE_POSITION] = context.getString(s_simStates[simState < s_simStates.length ? simState : 0]);
    }

    /**
     * Resolved once and cached, so the first Context passed decides the text.
     */
    private String getUnavailableValue(Context c) {

        if (m_unavailableValue == null) {
            m_unavailableValue = c.getString(R.string.system_info_unavailable_value);
        }
        return m_unavailableValue;
    }

    /**
     * Null or empty strings are replaced by the shared unavailable text.
     */
    private String coerceValue(String value, Context context) {

        return (value != null && value.length() != 0) ? value : getUnavailableValue(context);
    }
}
