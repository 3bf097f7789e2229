package com.soldario.aiSystemWidget.SystemInformation;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Surface;
import android.view.WindowManager;

import com.soldario.aiSystemWidget.R;

/**
 * Display group, filled from the default display and its metrics on each update.
 */
public class Display implements ISystemInformation {

    private static final int RESOLUTION_POSITION = 0;

    private static final int REFRESH_RATE_POSITION = 1;

    private static final int DENSITY_POSITION = 2;

    private static final int ORIENTATION_POSITION = 3;

    private static final int DPI_POSITION = 4;

    private static final int FIELDS_COUNT = 5;

    /**
     * Integers format as "480 x 800". Floats print in full Java form, e.g. "240.0 x 240.0".
     */
    private static final String s_dimFormat = "%s x %s";

    private static final String s_emptyString = "";

    private final int[] m_titles;

    private final String[] m_values;

    private boolean m_isEmpty;

    public Display() {

        m_titles = new int[FIELDS_COUNT];
        m_values = new String[FIELDS_COUNT];
        m_isEmpty = true;

        m_titles[RESOLUTION_POSITION] = R.string.display_info_resolution_title;
        m_titles[REFRESH_RATE_POSITION] = R.string.display_info_refresh_rate_title;
        m_titles[DENSITY_POSITION] = R.string.display_info_density_title;
        m_titles[ORIENTATION_POSITION] = R.string.display_info_orientation_title;
        m_titles[DPI_POSITION] = R.string.display_info_dpi_title;
    }

    /**
     * Gets the title string ID.
     * 
     * @return the title string id.
     */
    @Override
    public int getTitleID() {

        return R.string.display_group_title;
    }

    /**
     * Gets the image id.
     * 
     * @return the image resource id.
     */
    @Override
    public int getImageID() {

        return R.drawable.display;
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

        // Empty until the first update fills the slots.
        return isEmpty() ? s_emptyString : m_values[position];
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

        WindowManager wManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        android.view.Display display = wManager.getDefaultDisplay();
        DisplayMetrics dm = new DisplayMetrics();
        // getMetrics fills the object passed in, so dm must be created first.
        display.getMetrics(dm);

        m_values[RESOLUTION_POSITION] = String.format(s_dimFormat, dm.widthPixels, dm.heightPixels);
        m_values[REFRESH_RATE_POSITION] = Float.toString(display.getRefreshRate());

        // Only rotation 0 is shown as vertical. Every other rotation value is shown as horizontal.
        m_values[ORIENTATION_POSITION] = display.getOrientation() == Surface.ROTATION_0 ? context
                .getString(R.string.display_info_orientation_vertical) : context
                .getString(R.string.display_info_orientation_horizontal);

        // The density is a scale factor, printed as is, e.g. 1.5 becomes "1.5".
        m_values[DENSITY_POSITION] = Float.toString(dm.density);
        m_values[DPI_POSITION] = String.format(s_dimFormat, dm.xdpi, dm.ydpi);
    }
}
