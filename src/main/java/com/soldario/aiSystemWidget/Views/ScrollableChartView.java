/*
 * A chart view that reports the zoom window of the first area's default X axis as a horizontal
 * scroll position on a fixed scale of 0 to 1000, so the framework scrollbar shows which part of
 * the axis is visible. setChart() must run first, because the scroll methods read the axis scale
 * that it stores.
 */
package com.soldario.aiSystemWidget.Views;

import android.content.Context;
import android.util.AttributeSet;

import com.soldario.aiCharts.Base.ChartAxisScale;
import com.soldario.aiCharts.Base.ChartEngine;
import com.soldario.aiCharts.ChartView;
import com.soldario.license.LicenseValidationException;

public class ScrollableChartView extends ChartView {
    /**
     * Fixed number of scroll units onto which the axis's real span is mapped.
     */
    private static final int RANGE = 1000;
    private ChartAxisScale m_axisScale;

    public ScrollableChartView(Context context) {
        this(context, null);
    }

    public ScrollableChartView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ScrollableChartView(Context context, AttributeSet attrs, int defStyle) {
        // A zero style falls back to the platform's web view style attribute.
        super(context, attrs, defStyle != 0 ? defStyle : android.R.attr.webViewStyle);
    }

    @Override
    public void setChart(final ChartEngine chart) throws LicenseValidationException {
        // The chart must have at least one area.
        m_axisScale = chart.getAreas().get(0).getDefaultXAxis().getScale();
        super.setChart(chart);
    }

    @Override
    protected int computeHorizontalScrollRange() {
        return RANGE;
    }

    @Override
    protected int computeHorizontalScrollExtent() {
        int retValue = 0;

        if (m_axisScale.getZoomSize() != null) {
            // For example, a real size of 50 and a zoom size of 10 give 1000 * 10 / 50 = 200. When
            // the zoom size is null, the extent stays 0.
            retValue = (int) (RANGE * m_axisScale.getZoomSize() / m_axisScale.getRealSize());
        }

        return retValue;
    }

    @Override
    protected int computeHorizontalScrollOffset() {
        int retValue = 0;

        if (m_axisScale.getZoomSize() != null) {
            // For example, a zoom position of 30 with a real minimum of 10 and a real size of 50
            // gives 1000 * 20 / 50 = 400.
            retValue = (int) (RANGE * (m_axisScale.getZoomPosition() - m_axisScale.getRealMinimum()) / m_axisScale.getRealSize());
        }

        return retValue;
    }
}
