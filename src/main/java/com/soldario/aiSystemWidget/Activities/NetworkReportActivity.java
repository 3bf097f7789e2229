/*
 * Builds a daily network traffic report from the NetworkHistory table in stages. A background
 * thread counts distinct dates. Back on the UI thread it shows an unavailable message for none,
 * goes straight to the chart for fewer than seven, or first offers a generate button. The ready
 * stage sets up a ChartView with dates on the y axis and traffic on the x axis. A loader thread
 * then walks each date's records, sums traffic between neighbouring samples, and posts progress
 * and per-day points through one Handler. The stop button or the end of the loop hides the
 * progress views and shows the combined total.
 */
package com.soldario.aiSystemWidget.Activities;

import android.graphics.Paint;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.soldario.aiCharts.Base.ChartArea;
import com.soldario.aiCharts.Base.ChartAxis;
import com.soldario.aiCharts.Base.ChartAxisScale;
import com.soldario.aiCharts.Base.ChartCollection;
import com.soldario.aiCharts.Base.ChartLayoutElement;
import com.soldario.aiCharts.Base.ChartLegend;
import com.soldario.aiCharts.Base.ChartLegendItem;
import com.soldario.aiCharts.Base.LegendItemsProvider;
import com.soldario.aiCharts.ChartView;
import com.soldario.aiSystemWidget.DB.DatabaseHelper;
import com.soldario.aiSystemWidget.Helpers.Converters;
import com.soldario.aiSystemWidget.R;
import com.soldario.aiSystemWidget.Views.ScrollBar;

import java.text.DecimalFormat;
import java.text.FieldPosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class NetworkReportActivity extends BaseActivity implements View.OnTouchListener {
    /**
     * Milliseconds in a day, 86,400,000, used to step the date labels and widen the date range.
     */
    private final static long s_oneDay = 24 * 3600 * 1000;
    /**
     * Turns millisecond gaps into whole seconds in fillTraffic.
     */
    private final static int s_oneSecond = 1000;
    /**
     * Days visible at once; with more days the y axis is zoomed and made pannable.
     */
    private final static int s_daysPerView = 7;
    private final static int s_legendItemSize = 20;
    /**
     * Labels the traffic axis in bytes by dividing by 8 and truncating before formatting, so 8192
     * becomes 1024 bytes.
     */
    private final DecimalFormat m_xAxisLabelFormat = new DecimalFormat() {
        @Override
        public StringBuffer format(double traffic, StringBuffer dest, FieldPosition pos) {
            long byteValue = (long)(traffic / 8);
            dest.append(Converters.formatByteValue(byteValue, null));
            return dest;
        }
    };
    /**
     * Created while the activity is constructed on the main thread, so its posts run there; the
     * worker threads use it for every view change.
     */
    private final Handler m_UIupdateHandler = new Handler();
    private final Thread m_daysCounterThread = new Thread() {
        @Override
        public void run() {
            final DatabaseHelper dbHelper = getCoreApplication().getDatabaseHelper();
            // The count query stays on this worker thread, and the posted runnable then reads the
            // result.
            m_daysAvailable = dbHelper.getDistinctDatesCount("NetworkHistory", "Date");

            m_UIupdateHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Zero dates shows the unavailable text, one to six dates start the report at
                    // once, and seven or more first show the offer screen with the count.
                    if(m_daysAvailable == 0) {
                        m_initialContentTextView.setText(R.string.report_unavailable_text);
                        m_initialContentProgressBar.setVisibility(View.INVISIBLE);
                    } else if(m_daysAvailable < 7) {
                        setReadyContent();
                    } else {
                        setReportAvailableContent();
                    }
                }
            });
        }
    };
    private final Runnable m_progressUpdateRunnable = new Runnable() {
        @Override
        public void run() {
            // Reads m_currentProgress when it runs, so it shows the latest value even if several
            // changes happened in between.
            m_progressBar.setProgress(m_currentProgress);
            m_progressText.setText(String.format("%s%%", m_currentProgress));
        }
    };
    private final SimpleDateFormat m_yAxisLabelFormat = new SimpleDateFormat("MMM, dd");
    /**
     * Holds two items, received then transmitted, whose text cells are rewritten as the totals
     * grow.
     */
    private final ArrayList<ChartLegendItem> m_legendItems = new ArrayList<ChartLegendItem>(2);
    private String m_receivedLegendItem;
    private String m_transmittedLegendItem;
    private ChartView m_chart;
    private ScrollBar m_scrollBar;
    /**
     * Last whole percent posted; onProgressChanged compares against it to skip repeat posts.
     */
    private int m_currentProgress;
    /**
     * Running sums across all days, written by the loader and read by finishReportLoad.
     */
    private long m_currentReceiveTotal;
    private long m_currentTransmitTotal;
    private ChartAxisScale m_yAxisScale;
    private ProgressBar m_progressBar;
    private TextView m_progressText;
    private View m_progressViewsGroup;
    private TextView m_reportStatus;
    private TextView m_initialContentTextView;
    private ProgressBar m_initialContentProgressBar;
    /**
     * Cleared on the UI thread by the stop button or onDestroy; volatile so the loader thread sees
     * it and returns at its next check.
     */
    private volatile boolean m_reportLoading;
    private int m_daysAvailable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setInitialContent();
    }

    @Override
    protected void onDestroy() {
        // request loader thread to stop
        m_reportLoading = false;

        super.onDestroy();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if(event.getAction() == MotionEvent.ACTION_MOVE) {
            // Syncs the scroll bar offset during a drag; returning false leaves the touch to the
            // chart's own panning.
            updateScrollBar(false);
        }

        return false;
    }

    /**
     * The counter thread field can be started only once, and this method is called only from
     * onCreate.
     */
    private void setInitialContent() {
        setContentView(R.layout.act_network_report_initial);
        m_initialContentTextView = (TextView)findViewById(R.id.initial_text);
        m_initialContentProgressBar = (ProgressBar)findViewById(R.id.initial_progress_bar);

        // run days counter in thread
        m_daysCounterThread.start();
    }

    private void setReportAvailableContent() {
        setContentView(R.layout.act_network_report_available);
        // The day count fills the placeholder of the offer text, so 12 days puts 12 into it.
        String reportAvailable = String.format(getString(R.string.report_available_text), m_daysAvailable);
        ((TextView)findViewById(R.id.gererate_report_text)).setText(reportAvailable);
        findViewById(R.id.gererate_report_btn).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                setReadyContent();
            }
        });
    }

    private void setReadyContent() {
        setContentView(R.layout.act_network_report_ready);

        // save references
        m_chart = (ChartView)findViewById(R.id.chart);
        m_progressViewsGroup = findViewById(R.id.progress_view_group);
        m_progressBar = (ProgressBar)findViewById(R.id.progress_bar);
        m_progressText = (TextView)findViewById(R.id.progress_text);
        m_reportStatus = (TextView)findViewById(R.id.report_status_txt);

        findViewById(R.id.stop_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the flag makes the loader stop at its next check, and the status is
                // shown at once from the totals gathered so far.
                m_reportLoading = false;
                finishReportLoad();
            }
        });

        m_scrollBar = (ScrollBar)findViewById(R.id.scrollBar);

        // load legend titles
        m_receivedLegendItem = getString(R.string.report_legend_receive_title);
        m_transmittedLegendItem = getString(R.string.report_legend_transmit_title);

        // initialize chart
        initChart();

        // start loading report
        m_reportLoading = true;
        // Loading runs off the UI thread; the flag is set before start so the loader's first check
        // passes.
        new Thread("Report loader") {
            public void run() {
                loadReport();
            }
        }.start();
    }

    private void initChart() {
        // get chart area for configuration
        ChartArea area = m_chart.getAreas().get(0);

        // configure x axis
        area.getDefaultXAxis().setFormat(m_xAxisLabelFormat);

        // configure y axis
        ChartAxisScale scale = area.getDefaultYAxis().getScale();
        // One label interval per day on the date axis.
        scale.setInterval(Double.valueOf(1));
        scale.setIntervalType(ChartAxisScale.IntervalType.Days);
        area.getDefaultYAxis().setValueType(ChartAxis.ValueType.Date);
        m_yAxisScale = scale;

        // get dates ranges
        final DatabaseHelper db = getCoreApplication().getDatabaseHelper();
        final Date startDate = db.getMinDate("NetworkHistory", "Date");
        final Date endDate = db.getMaxDate("NetworkHistory", "Date");

        // set labels for all data points as they go
        area.getDefaultYAxis().setLabelsMode(ChartAxis.LabelsMode.NoLabels);
        ChartCollection<ChartAxis.Label> labels = area.getDefaultYAxis().getCustomLabels();
        // Adds one label per day from the first to the last date, placed at that date in
        // milliseconds; a minimum and maximum two days apart give three labels.
        for(long i = startDate.getTime(); i <= endDate.getTime(); i += s_oneDay) {
            labels.add(new ChartAxis.Label(m_yAxisLabelFormat.format(new Date(i)), i));
        }

        // add legend for recognition
        prepareLegend();

        // With several days, the range extends half a day past each end so the outer points sit
        // off the edge; with a single day, the scale's margin is used instead.
        if(m_daysAvailable > 1) {
            // extend ranges for 12 hours both sides
            final Date rangeStart = new Date(startDate.getTime() - s_oneDay / 2);
            final Date rangeEnd = new Date(endDate.getTime() + s_oneDay / 2);
            area.getDefaultYAxis().getScale().setDateRange(rangeStart, rangeEnd);
        } else {
            // keep default min and max on the edges of the labels
            area.getDefaultYAxis().getScale().setUseMargin(true);
        }

        // calculate and apply zoom ration multiplier
        final double zoom = (double)s_daysPerView / m_daysAvailable;
        // With 14 days the zoom is 7/14 = 0.5, so half the range is shown and panning starts at
        // the earliest date. With exactly 7 days the zoom is 1 and the scroll bar is hidden.
        if(zoom < 1) {
            // apply calculated zoom level
            scale.mulZoom(zoom);
            // scroll to realMinimum
            scale.scroll(scale.getRealMinimum());
            // enable panning UI mode
            m_chart.setPanning(ChartView.PANNING_VERTICAL);
            m_chart.setOnTouchListener(this);

            updateScrollBar(true);
        } else {
            // hide scroll bar - all data is visible on screen
            m_scrollBar.setVisibility(View.GONE);
        }
    }

    /**
     * Legend items use palette colors 0 and 1, matching series 0 (received) and series 1
     * (transmitted); each item is a 20-pixel circle followed by a text cell.
     */
    private void prepareLegend() {
        // add receive item
        final ShapeDrawable receiveDrawable = new ShapeDrawable(new OvalShape());
        Paint paint = receiveDrawable.getPaint();
        paint.setColor(m_chart.getPalette().getColor(0));

        receiveDrawable.setIntrinsicHeight(s_legendItemSize);
        receiveDrawable.setIntrinsicWidth(s_legendItemSize);

        ChartLegendItem item = new ChartLegendItem();
        item.addCell(receiveDrawable);
        item.addCell(m_receivedLegendItem);
        m_legendItems.add(item);

        // add transmit item to the list of items
        final ShapeDrawable transmitDrawable = new ShapeDrawable(new OvalShape());
        paint = transmitDrawable.getPaint();
        paint.setColor(m_chart.getPalette().getColor(1));

        transmitDrawable.setIntrinsicHeight(s_legendItemSize);
        transmitDrawable.setIntrinsicWidth(s_legendItemSize);

        item = new ChartLegendItem();
        item.addCell(transmitDrawable);
        item.addCell(m_transmittedLegendItem);
        m_legendItems.add(item);

        // add "dynamic" legend
        final LegendItemsProvider.CustomItemsProvider provider = new LegendItemsProvider.CustomItemsProvider<ChartLegendItem>(m_legendItems);

        final ChartLegend legend = new ChartLegend(provider);
        legend.setDock(ChartLayoutElement.Dock.Top);
        m_chart.getLegends().add(legend);
    }

    private void loadReport() {
        final DatabaseHelper database = getCoreApplication().getDatabaseHelper();

        // get distinct dates
        final String[] dates = database.getDistinctDates("NetworkHistory", "Date");

        // Reused for every pair of records to receive the received and transmitted amounts from
        // fillTraffic.
        final Long[] buff = new Long[2];
        long totalReceive;
        long totalTransmit;

        double currentProgress = 0;
        int length = dates.length;
        for(int dateIndex = 0; dateIndex < length; dateIndex++) {
            // check is requested to break load
            if(!m_reportLoading) {
                // Returns without posting finishReportLoad; the stop button shows the final status
                // itself.
                return;
            }

            // get data for every date requested
            final DatabaseHelper.NetworkRecord[] records = database.getNetworkHistory(dates[dateIndex]);

            totalReceive = 0;
            totalTransmit = 0;

            // iterate through all data records for the date
            int recordsLength = records.length;
            // Stops one short of the end because each step uses a record and its successor, so a
            // day with one record adds nothing.
            for(int recordIndex = 0; recordIndex < recordsLength - 1; recordIndex++) {
                // check is requested to break load
                if(!m_reportLoading) {
                    return;
                }

                // fill traffic recieved and transmitted from left and right boundary values on the date range
                fillTraffic(records[recordIndex], records[recordIndex + 1], buff);

                // increase total figures
                totalReceive += buff[0];
                totalTransmit += buff[1];

                // add record progress to the whole progress
                currentProgress += (1.0 / recordsLength / length);
                onProgressChanged((int)(currentProgress * 100));
            }

            // the day ends its share of the progress
            currentProgress = (double)(dateIndex + 1) / length;
            onProgressChanged((int)(currentProgress * 100));

            // save values for chart update
            m_currentReceiveTotal += totalReceive;
            m_currentTransmitTotal += totalTransmit;

            // schedule chart update
            onChartDataAvailable(records[0].date, totalReceive, totalTransmit, m_currentReceiveTotal, m_currentTransmitTotal);
        }

        // Posted because finishReportLoad changes views, which must happen on the UI thread.
        m_UIupdateHandler.post(new Runnable() {
            @Override
            public void run() {
                finishReportLoad();
            }
        });
    }

    private void fillTraffic(DatabaseHelper.NetworkRecord from, DatabaseHelper.NetworkRecord to, Long[] outTraffic) {
        // Trapezoid rule: the mean of two speeds times the gap in whole seconds, so speeds 100 and
        // 300 ten seconds apart give (400 * 10) / 2 = 2000. Math.abs makes record order
        // irrelevant, and integer division truncates.
        final long time = Math.abs(to.date - from.date) / s_oneSecond;
        outTraffic[0] = ((from.receiveSpeed + to.receiveSpeed) * time) / 2;
        outTraffic[1] = ((from.transmitSpeed + to.transmitSpeed) * time) / 2;
    }

    private void onProgressChanged(int newProgress) {
        // Posts follow whole-percent steps rather than records, however many records a day holds.
        if(m_currentProgress != newProgress) {
            m_currentProgress = newProgress;
            m_UIupdateHandler.post(m_progressUpdateRunnable);
        }
    }

    /**
     * Series 0 is received and series 1 transmitted traffic; cell 1 of each legend item is the
     * text cell, since prepareLegend adds the drawable as cell 0. Each post carries its own day's
     * values; the totals are bits, shown as bytes like the axis labels.
     */
    private void onChartDataAvailable(final long date, final long received, final long transmitted,
                                      final long receiveTotal, final long transmitTotal) {
        m_UIupdateHandler.post(new Runnable() {
            @Override
            public void run() {
                m_chart.getSeries().get(0).getPoints().addDate(date, new double[]{received});
                m_chart.getSeries().get(1).getPoints().addDate(date, new double[]{transmitted});
                m_legendItems.get(0).setCell(1, m_receivedLegendItem + " " + Converters.formatByteValue(receiveTotal / 8, null));
                m_legendItems.get(1).setCell(1, m_transmittedLegendItem + " " + Converters.formatByteValue(transmitTotal / 8, null));
            }
        });
    }

    /**
     * Reached either from the stop button or after the loader finishes; the total shown is
     * received plus transmitted, in bytes like the axis labels.
     */
    private void finishReportLoad() {
        // hide progress
        m_progressViewsGroup.setVisibility(View.GONE);

        // display final report
        String msg = getString(R.string.report_ready_msg, Converters.formatByteValue((m_currentReceiveTotal + m_currentTransmitTotal) / 8, null));
        m_reportStatus.setText(msg);
    }

    private void updateScrollBar(boolean shouldInit) {
        ChartAxisScale scale = m_yAxisScale;

        if(shouldInit) {
            // set scroll positions for scroll bar
            m_scrollBar.setInverted(true);
            // On the first call, the bar's range is the full date span and its extent is the
            // visible span, both truncated to int.
            double range = scale.getRealMaximum() - scale.getRealMinimum();
            double extent = scale.getVisibleMaximum() - scale.getVisibleMinimum();

            m_scrollBar.setRange((int)range);
            m_scrollBar.setExtent((int)extent);
        }

        // The offset is how far the visible window has moved from the scale's real minimum; it is
        // 0 right after initChart scrolls there.
        double shift = Math.abs(m_yAxisScale.getVisibleMinimum() - m_yAxisScale.getRealMinimum());
        m_scrollBar.setOffset((int)shift);
    }
}
