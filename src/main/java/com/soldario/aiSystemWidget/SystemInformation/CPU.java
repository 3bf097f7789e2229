package com.soldario.aiSystemWidget.SystemInformation;

import android.content.Context;

import com.soldario.aiSystemWidget.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

/**
 * CPU group, read from text files. A slot that is never reached stays null, or keeps its old value
 * on a later update.
 */
public class CPU implements ISystemInformation {

    public static final int FACTORY_FREQUENCY_POSITION = 1;

    public static final int REAL_FREQUENCY_POSITION = 2;

    public static final int ARCHITECTURE_POSITION = 3;

    public static final int MODEL_POSITION = 0;

    public static final int FEATURES_POSITION = 4;

    public static final int FIELDS_COUNT = 5;

    private static final String s_cpu_info_path = "proc/cpuinfo";

    private static final String s_cpu_max_frequency_path = "sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq";

    private static final String s_frequencyFormatter = "%s MHz";

    private static final String s_emptyString = "";

    private final String[] m_values;

    private final int[] m_titles;

    private boolean m_isEmpty;

    public CPU() {

        m_values = new String[FIELDS_COUNT];
        m_titles = new int[FIELDS_COUNT];
        m_isEmpty = true;

        m_titles[MODEL_POSITION] = R.string.cpu_info_model_title;
        m_titles[FACTORY_FREQUENCY_POSITION] = R.string.cpu_info_factory_frequency_title;
        m_titles[REAL_FREQUENCY_POSITION] = R.string.cpu_info_real_frequency_title;
        m_titles[ARCHITECTURE_POSITION] = R.string.cpu_info_architecture_title;
        m_titles[FEATURES_POSITION] = R.string.cpu_info_features_title;
    }

    /**
     * Gets the title string ID.
     * 
     * @return the title string id.
     */
    @Override
    public int getTitleID() {

        return R.string.cpu_group_title;
    }

    /**
     * Gets the image id.
     * 
     * @return the image resource id.
     */
    @Override
    public int getImageID() {

        return R.drawable.cpu_48;
    }

    /**
     * Gets the value count.
     * 
     * @return the value count. Should be greater than 0.
     */
    @Override
    public int getValuesCount() {

        return m_values.length;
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

        // When no factory frequency was read (file missing or read failed), the real-frequency
        // text is shown in its place.
        return isEmpty() ? s_emptyString : (position == FACTORY_FREQUENCY_POSITION && m_values[position] == null) ? m_values[REAL_FREQUENCY_POSITION]
                : m_values[position];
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

        BufferedReader reader = null;
        try {
            // read simple values
            String buf;
            // Lines are taken by position, not by key: 1 model, 2 frequency, 3 features, 4
            // skipped, 5 architecture. Each value is the piece after the first ": ".
            reader = new BufferedReader(new FileReader(s_cpu_info_path));

            buf = reader.readLine();
            m_values[MODEL_POSITION] = buf != null ? buf.split(": ")[1] : s_emptyString;

            buf = reader.readLine();
            // A line such as "x: 998.4" becomes "998.4 MHz".
            m_values[REAL_FREQUENCY_POSITION] = buf != null ? String.format(s_frequencyFormatter, buf.split(": ")[1])
                    : s_emptyString;

            buf = reader.readLine();
            m_values[FEATURES_POSITION] = buf != null ? buf.split(": ")[1] : s_emptyString;

            reader.readLine(); // skip unused field

            buf = reader.readLine();
            m_values[ARCHITECTURE_POSITION] = buf != null ? buf.split(": ")[1] : s_emptyString;
            reader.close();

            // read protected value
            File file = new File(s_cpu_max_frequency_path);
            // The limit file is read only if it exists. Otherwise the factory slot stays as it was
            // and getValue falls back.
            if (file.exists() == true) {
                reader = new BufferedReader(new FileReader(file));
                buf = reader.readLine();
                reader.close();
                // The file holds kHz, and integer division turns it into whole MHz: 998400 becomes
                // 998. An empty file gives "0 MHz".
                long frequency = (buf != null ? Long.parseLong(buf) : 0);
                m_values[FACTORY_FREQUENCY_POSITION] = String.format(s_frequencyFormatter, frequency / 1000);
            }

        } catch (Exception exception) {
            // Any failure ends the update silently. Slots filled before it keep their new text,
            // and the rest keep old values.
            exception.printStackTrace();
        } finally {
            // closes a reader that a failure left open; closing one twice does nothing
            try { if (reader != null) reader.close(); } catch (final Exception exception) { }
        }
    }
}
