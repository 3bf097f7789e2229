/*
 * Reads battery data through native methods and turns it into display strings for an eight-row
 * info group. Each row pairs a title resource id in m_titles with a value string in m_values at
 * the same index. Until the first updateValues call, isEmpty is true and getValue returns an empty
 * string. Status and health arrive as one-letter codes that two nested maps turn into localized
 * text. Temperature, voltage and the power-source flags use sentinel values that map to a shared
 * "unavailable" string, which is cached on first use.
 */
package com.soldario.aiSystemWidget.SystemInformation;

import android.content.Context;

import com.soldario.aiSystemWidget.R;

public class Battery implements ISystemInformation {

    /**
     * Position constants index both m_titles and m_values; FIELDS_COUNT must stay one above the
     * highest position, 8 for positions 0 to 7.
     */
    private static final int CAPACITY_POSITION = 0;

    private static final int STATUS_POSITION = 1;

    private static final int HEALTH_POSITION = 2;

    private static final int TEMPERATURE_POSITION = 3;

    private static final int VOLTAGE_POSITION = 4;

    private static final int TECHNOLOGY_POSITION = 5;

    private static final int AC_ONLINE_POSITION = 6;

    private static final int USB_ONLINE_POSITION = 7;

    private static final int FIELDS_COUNT = 8;

    /**
     * Absolute zero in Celsius; a temperature at or below it counts as no reading.
     */
    private static final float s_zeroKelvins = -273.15f;

    /**
     * "%%" yields a literal percent sign, so a capacity of 85 becomes "85 %".
     */
    private static final String s_capacityFormatter = "%s %%";

    private static final String s_temperatureFormatter = "%s \u00b0C";

    private static final String s_voltageFormatter = "%s V";

    private static final String s_emptyString = "";

    /**
     * Title resource ids per position, set once in the constructor.
     */
    private final int[] m_titles;

    /**
     * Display strings per position, null until updateValues first runs.
     */
    private final String[] m_values;

    private String m_unavailableValue;

    /**
     * True from construction until the first updateValues call; nothing sets it back to true.
     */
    private boolean m_isEmpty;

    public Battery() {

        m_titles = new int[FIELDS_COUNT];
        m_values = new String[FIELDS_COUNT];
        m_isEmpty = true;

        m_titles[CAPACITY_POSITION] = R.string.battery_info_capacity_title;
        m_titles[STATUS_POSITION] = R.string.battery_info_status_title;
        m_titles[HEALTH_POSITION] = R.string.battery_info_health_title;
        m_titles[TEMPERATURE_POSITION] = R.string.battery_info_temperature_title;
        m_titles[VOLTAGE_POSITION] = R.string.battery_info_voltage_title;
        m_titles[TECHNOLOGY_POSITION] = R.string.battery_info_technology_title;
        m_titles[AC_ONLINE_POSITION] = R.string.battery_info_ac_online_title;
        m_titles[USB_ONLINE_POSITION] = R.string.battery_info_usb_online_title;
    }

    /**
     * Gets the title string ID.
     * 
     * @return the title string id.
     */
    @Override
    public int getTitleID() {

        return R.string.battery_group_title;
    }

    /**
     * Gets the image id.
     * 
     * @return the image resource id.
     */
    @Override
    public int getImageID() {

        return R.drawable.battery_48;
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
     * Gets the value's title string ID.
     *
     * @param position
     *            of the value in collection.
     * @return the value's title string id.
     */
    @Override
    public int getValueTitleID(int position) {

        // The position is not range-checked; a value outside 0 to 7 throws
        // ArrayIndexOutOfBoundsException.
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

        // Before the first update this returns an empty string instead of the null array entries.
        return isEmpty() ? s_emptyString : m_values[position];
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

        // The flag is cleared first, and each following step then overwrites one position.
        m_isEmpty = false;

        m_values[CAPACITY_POSITION] = String.format(s_capacityFormatter, getBatteryCapacity());
        m_values[STATUS_POSITION] = resolveBatteryStatus(getBatteryStatus(), context);
        m_values[HEALTH_POSITION] = resolveBatteryHealth(getBatteryHealth(), context);

        // The comparison is strict, so 31.5f becomes "31.5 °C", while -273.15f or lower shows the
        // unavailable text.
        float temperature = getBatteryTemperature();
        m_values[TEMPERATURE_POSITION] = temperature > s_zeroKelvins ? String.format(s_temperatureFormatter,
                temperature) : getUnavailableString(context);

        float voltage = getBatteryVoltage();
        // -1.0f is the native sentinel for a missing voltage; 4.2f becomes "4.2 V", and -1.0f
        // shows the unavailable text.
        m_values[VOLTAGE_POSITION] = voltage != -1.0f ? String.format(s_voltageFormatter, voltage)
                : getUnavailableString(context);

        // The technology string is stored as returned, with no substitution for unavailable.
        m_values[TECHNOLOGY_POSITION] = getBatteryTechnology();

        // Both power-source flags use the same encoding: -1 shows unavailable, 0 the negative text
        // and 1 the positive text.
        String buf = null;
        switch (getACOnline()) {
            case -1:
                buf = getUnavailableString(context);
                break;
            case 0:
                buf = context.getString(R.string.system_info_negative_value);
                break;
            case 1:
                buf = context.getString(R.string.system_info_positive_value);
                break;
            default:
                // in current architecture should be
                // unreachable
                break;
        }
        m_values[AC_ONLINE_POSITION] = buf;

        switch (getUSBOnline()) {
            case -1:
                buf = getUnavailableString(context);
                break;
            case 0:
                buf = context.getString(R.string.system_info_negative_value);
                break;
            case 1:
                buf = context.getString(R.string.system_info_positive_value);
                break;
            default:
                // in current architecture should be
                // unreachable
                break;
        }
        m_values[USB_ONLINE_POSITION] = buf;
    }

    /**
     * Turns a status letter into localized text; an unmatched letter is shown as itself, so 'X'
     * becomes "X".
     */
    private String resolveBatteryStatus(char status, Context context) {

        String retValue;
        switch (status) {
            case BatteryStatusResourceMap.CHARGING:
                retValue = context.getString(BatteryStatusResourceMap.CHARGING_RES_ID);
                break;
            case BatteryStatusResourceMap.DISCHARGING:
                retValue = context.getString(BatteryStatusResourceMap.DISCHARGING_RES_ID);
                break;
            case BatteryStatusResourceMap.FULL:
                retValue = context.getString(BatteryStatusResourceMap.FULL_RES_ID);
                break;
            case BatteryStatusResourceMap.NOTCHARGING:
                retValue = context.getString(BatteryStatusResourceMap.NOT_CHARGING_RES_ID);
                break;
            case BatteryStatusResourceMap.UNKNOWN:
                retValue = context.getString(BatteryStatusResourceMap.UNKNOWN_RES_ID);
                break;
            default:
                retValue = String.valueOf(status);
                break;
        }

        return retValue;
    }

    /**
     * Health needs its own map because its letters mean other things: 'D' is dead here but
     * discharging in the status map.
     */
    private String resolveBatteryHealth(char value, Context context) {

        String retValue;
        switch (value) {
            case BatteryHealthResourceMap.DEAD:
                retValue = context.getString(BatteryHealthResourceMap.DEAD_RES_ID);
                break;
            case BatteryHealthResourceMap.FAILURE:
                retValue = context.getString(BatteryHealthResourceMap.FAILURE_RES_ID);
                break;
            case BatteryHealthResourceMap.GOOD:
                retValue = context.getString(BatteryHealthResourceMap.GOOD_RES_ID);
                break;
            case BatteryHealthResourceMap.OVERHEAT:
                retValue = context.getString(BatteryHealthResourceMap.OVERHEAT_RES_ID);
                break;
            case BatteryHealthResourceMap.UNKNOWN:
                retValue = context.getString(BatteryHealthResourceMap.UNKNOWN_RES_ID);
                break;
            case BatteryHealthResourceMap.OVERVOLTAGE:
                retValue = context.getString(BatteryHealthResourceMap.OVERVOLTAGE_RES_ID);
                break;
            default:
                retValue = String.valueOf(value);
                break;
        }

        return retValue;
    }

    /**
     * The unavailable text is looked up on the first call and reused afterwards.
     */
    private String getUnavailableString(Context c) {

        if (m_unavailableValue == null) {
            m_unavailableValue = c.getString(R.string.system_info_unavailable_value);
        }
        return m_unavailableValue;
    }

    /**
     * These natives have no Java body; calling one before its library is linked throws
     * UnsatisfiedLinkError.
     */
    private native int getBatteryCapacity();

    private native char getBatteryStatus();

    private native char getBatteryHealth();

    private native float getBatteryTemperature();

    private native float getBatteryVoltage();

    private native String getBatteryTechnology();

    private native int getACOnline();

    private native int getUSBOnline();

    /**
     * Letters that the native getBatteryStatus returns, each paired with the resource shown for
     * it.
     */
    private static class BatteryStatusResourceMap {

        public static final char UNKNOWN = 'U';

        public static final char CHARGING = 'C';

        public static final char DISCHARGING = 'D';

        public static final char NOTCHARGING = 'N';

        public static final char FULL = 'F';

        /**
         * An unknown status shows the same text as a missing reading.
         */
        public static final int UNKNOWN_RES_ID = R.string.system_info_unavailable_value;

        public static final int CHARGING_RES_ID = R.string.battery_info_status_charging;

        public static final int DISCHARGING_RES_ID = R.string.battery_info_status_discharging;

        public static final int NOT_CHARGING_RES_ID = R.string.battery_info_status_not_charging;

        public static final int FULL_RES_ID = R.string.battery_info_status_full;
    }

    /**
     * Letters that the native getBatteryHealth returns, each paired with its display resource.
     */
    private static class BatteryHealthResourceMap {

        public static final char UNKNOWN = 'U';

        public static final char GOOD = 'G';

        public static final char OVERHEAT = 'O';

        public static final char DEAD = 'D';

        public static final char OVERVOLTAGE = 'V';

        /**
         * 'F' means failure here but full in the status map.
         */
        public static final char FAILURE = 'F';

        public static final int UNKNOWN_RES_ID = R.string.system_info_unavailable_value;

        public static final int GOOD_RES_ID = R.string.battery_info_health_good;

        public static final int OVERHEAT_RES_ID = R.string.battery_info_health_overheat;

        public static final int DEAD_RES_ID = R.string.battery_info_health_dead;

        public static final int OVERVOLTAGE_RES_ID = R.string.battery_info_health_overvoltage;

        public static final int FAILURE_RES_ID = R.string.battery_info_health_failure;
    }
}
