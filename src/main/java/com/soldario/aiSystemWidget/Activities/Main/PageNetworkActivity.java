/*
 * Shows live and historical network receive and transmit speeds on two charts. initialize binds
 * the live chart's first two series to the receive and transmit point collections.
 * onSecviceConected seeds those collections from the service's cached values, and onNetworkChanged
 * then appends one point per update to a rolling window while a connection is reported. fillEngine
 * fills a separate history chart engine from the database records for a chosen date, and
 * onNetworkConnectivityChanged swaps the live chart for a no-network view.
 */
package com.soldario.aiSystemWidget.Activities.Main;

import android.content.Intent;
import android.os.RemoteException;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.soldario.aiCharts.Base.ChartArea;
import com.soldario.aiCharts.Base.ChartAxis;
import com.soldario.aiCharts.Base.ChartEngine;
import com.soldario.aiCharts.Base.ChartLayoutElement;
import com.soldario.aiCharts.Base.ChartPointCollection;
import com.soldario.aiCharts.Base.ChartSeries;
import com.soldario.aiCharts.Base.ChartTitle;
import com.soldario.aiCharts.ChartView;
import com.soldario.aiSystemWidget.Activities.NetworkReportActivity;
import com.soldario.aiSystemWidget.DB.DatabaseHelper;
import com.soldario.aiSystemWidget.Data.NetworkLabelFormat;
import com.soldario.aiSystemWidget.R;
import com.soldario.aiSystemWidget.Service.IAiSystemService;

import java.text.SimpleDateFormat;

// Description: Tab Network
public class PageNetworkActivity extends PageBaseActivity {
    /**
     * X value given to the next live point; it only grows, so the live chart scrolls as old points
     * are dropped from the front.
     */
    private long m_chartXIndex = 0;


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.network_tab, menu);
        return super.onCreateOptionsMenu(menu);
    }


    /* (non-Javadoc)
     * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the report item has its own action; every item, including report, is still passed
        // on to the base class.
        switch (item.getItemId()) {
        case R.id.report:
            startActivity(new Intent(this, NetworkReportActivity.class));
            break;

        default:
            break;
        }
        return super.onOptionsItemSelected(item);
    }


    @Override
    protected int getContentLayout() {
        return R.layout.act_tab_network;
    }


    @Override
    protected String[] getHistoryPeriodSpinnerValues() {
        // Each distinct value of the Date column in NetworkHistory becomes one choice in the
        // history period spinner.
        return getCoreApplication().getDatabaseHelper().getDistinctDates("NetworkHistory", "Date");
    }


    @Override
    protected int getCountHistoryPeriodSpinnerValues() {
        // Counted with the same table and column as getHistoryPeriodSpinnerValues so the count
        // matches that list.
        return getCoreApplication().getDatabaseHelper().getDistinctDatesCount("NetworkHistory", "Date");
    }


    @Override
    protected int getChartType() {
        return ViewHistoryChartActivity.NETWORK_CHART;
    }


    @Override
    protected int getHistoryChart() {
        return R.xml.chart_network_history;
    }


    @Override
    protected ChartView getHistoryChartView() {
        return m_chartViewHistory;
    }


    @Override
    protected void initialize() {
        // find our chart view
        m_chartView = (ChartView)findViewById(R.id.chartViewNetwork);
        // Only the first legend is resized, so the chart layout is expected to define at least one
        // legend.
        m_chartView.getLegends().get(0).getTextPaint().setTextSize(getTextSize());

        // Series order in the chart layout matters: index 0 is taken as receive speed and index 1
        // as transmit speed here and in fillEngine.
        ChartSeries receiveSpeedSeries = m_chartView.getSeries().get(0);
        ChartSeries transmitSpeedSeries = m_chartView.getSeries().get(1);

        m_netInPoints = receiveSpeedSeries.getPoints();
        m_netOutPoints = transmitSpeedSeries.getPoints();

        // set Y axis formatter for network speed points
        ChartAxis axisY = receiveSpeedSeries.getActualYAxis();
        // Labels on the receive series' Y axis are formatted as network speeds rather than raw
        // numbers.
        axisY.setFormat(new NetworkLabelFormat());

        // configure left title
        final ChartTitle title = new ChartTitle(getString(R.string.network_chart_Y_axis_title));
        // Docked on the left so the title sits beside the Y axis labels.
        title.setDock(ChartLayoutElement.Dock.Left);
        title.getTextPaint().setTextSize(getResources().getDimensionPixelOffset(R.dimen.chart_text_size));
        title.getTextPaint().setTextSize(getTextSize());
        m_chartView.getTitles().add(title);

        // history chart view
        m_chartViewHistory = (ChartView)findViewById(R.id.chartViewNetworkHistory);
        // Touches on the history chart go to this activity's touch listener.
        m_chartViewHistory.setOnTouchListener(this);
        ChartArea area = m_chartView.getAreas().get(0);
        // The history chart's X axis holds times; the live chart counts its points.
        ChartAxis xAxis = m_chartViewHistory.getAreas().get(0).getDefaultXAxis();
        xAxis.setFormat(new SimpleDateFormat("HH:mm"));
        xAxis.getLabelPaint().setTextSize(getTextSize());
        ChartAxis yAxis = area.getDefaultYAxis();
        yAxis.getLabelPaint().setTextSize(getTextSize());
    }


    @Override
    protected void fillEngine(ChartEngine engine, String date) {
        // Same series order as the live chart: index 0 receive, index 1 transmit.
        ChartPointCollection netInHistoryPoints = engine.getSeries().get(0).getPoints();
        ChartPointCollection netOutHistoryPoints = engine.getSeries().get(1).getPoints();

        // set X axis formatting and add points
        ChartArea area = engine.getAreas().get(0);
        ChartAxis xAxis = area.getDefaultXAxis();
        xAxis.setFormat(new SimpleDateFormat("HH:mm"));
        xAxis.getLabelPaint().setTextSize(getTextSize());
        ChartAxis yAxis = area.getDefaultYAxis();
        yAxis.setFormat(new NetworkLabelFormat());
        yAxis.getLabelPaint().setTextSize(getTextSize());

        // database data access
        DatabaseHelper.NetworkRecord[] records = getCoreApplication().getDatabaseHelper().getNetworkHistory(date);

        // A null or empty result leaves both history series empty, so the chart draws no lines for
        // that date.
        if (records != null && records.length > 0) {
            for (int i = 0; i < records.length; i++) {
                // Each record adds one point with the same date to both series, keeping receive
                // and transmit aligned in time.
                netInHistoryPoints.addDate(records[i].getDay(), new double[] { records[i].receiveSpeed });
                netOutHistoryPoints.addDate(records[i].getDay(), new double[]{ records[i].transmitSpeed });
            }
        }
    }


    @Override
    protected void onNetworkChanged(long inValue, long outValue) {
        // The field stays null until the first connectivity report, so updates before then are
        // dropped, as are updates while disconnected.
        if (m_haveNetworkConnection != null && m_haveNetworkConnection) {
            m_netInPoints.addXY(m_chartXIndex, inValue);
            m_netOutPoints.addXY(m_chartXIndex, outValue);

            m_chartXIndex++;

            // Trimming runs after the add, so once 60 points are reached each call adds one and
            // removes the oldest; a collection of 59 grows to 60 and drops back to 59.
            if (m_netInPoints.size() >= 60) {
                m_netInPoints.removeAt(0);
                m_netOutPoints.removeAt(0);
            }
        }
    }


    @Override
    protected void onSecviceConected(final IAiSystemService service) {
        try {
            // Seeds both live series with the service's cached history so the chart is filled
            // right after binding.
            m_netInPoints.setData(service.getNetworkReceiveValuesCache());
            m_netOutPoints.setData(service.getNetworkTransmitValuesCache());
            // Continues X numbering from the count of cached receive values, so a cache of 30
            // values makes the next live point use X = 30.
            m_chartXIndex = service.getNetworkReceiveValuesCache().length;
            // Applies the service's current connectivity, which also sets the flag
            // onNetworkChanged checks.
            onNetworkConnectivityChanged(service.getNetworkConnected());
        } catch (RemoteException e) {
            // On a remote failure, any collections already set keep their new data and the
            // connectivity flag is not updated.
            e.printStackTrace();
        }
    }


    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        return "Tab Network";
    }


    @Override
    protected String getHistoryStateKey() {
        return HISTORY_STATE_NETWORK;
    }


    @Override
    protected void onNetworkConnectivityChanged(final boolean value) {
        // Stored for onNetworkChanged so points are only added while connected.
        m_haveNetworkConnection = value;
        if (value) {
            findViewById(R.id.chartViewNetwork).setVisibility(View.VISIBLE);
            findViewById(R.id.no_network).setVisibility(View.GONE);
        } else {
            findViewById(R.id.chartViewNetwork).setVisibility(View.GONE);
            findViewById(R.id.no_network).setVisibility(View.VISIBLE);
        }

    }

    // Private members

    private ChartView m_chartViewHistory;
    private ChartView m_chartView;
    private ChartPointCollection m_netInPoints;
    private ChartPointCollection m_netOutPoints;
    private Boolean m_haveNetworkConnection;
}
