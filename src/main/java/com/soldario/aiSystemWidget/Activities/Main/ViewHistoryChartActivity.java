/*
 * Shows one history chart full screen and lets the user zoom its X axis in steps. The CHART_ID
 * intent extra picks which chart. onCreate sets the layout, finds the buttons, takes the chart
 * engine from the shared PageBaseActivity history state and posts mLoaderHistoryResult. That
 * runnable sizes the engine to the view, attaches it and captures the X axis scale. Zoom clicks
 * then multiply that scale by 0.5 or 2, while m_zoom tracks the level from 0 to 4 and drives the
 * button visibility and the level image. The scale must be captured before any zoom or reset call
 * uses it.
 */
package com.soldario.aiSystemWidget.Activities.Main;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.soldario.aiCharts.Base.ChartAxisScale;
import com.soldario.aiCharts.Base.ChartEngine;
import com.soldario.aiCharts.ChartView;
import com.soldario.aiSystemWidget.Activities.BaseActivity;
import com.soldario.aiSystemWidget.R;

/** Chart view's container. Will be initialized for each view defined by CHART_ID extra of incoming intent. <br/> */
public class ViewHistoryChartActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Bundle.getInt returns 0 when this key is absent, so an intent with extras but no chart id
     * opens the CPU/memory chart.
     */
    public static final String CHART_ID = "viewId";
    public static final String CHART_HISTORY_DATE = "date";

    public static final int CPU_MEMORY_CHART = 0;
    public static final int BATTERY_CHART = 1;
    public static final int NETWORK_CHART = 3;

    /**
     * Each zoom-in step multiplies the X axis zoom by 1 / ZOOM_SCALE, and the level is capped at
     * ZOOM_SCALE * ZOOM_SCALE. With 2, the deepest level is 4, reached by four factors of 0.5
     * (0.5^4 = 0.0625).
     */
    private static final int ZOOM_SCALE = 2;
    private ChartEngine m_engine;
    private ChartView m_chartView;
    private ImageView m_zoomImage;

    private Handler m_updateHandler = new Handler();

    private View m_zoomInButton;
    private View m_zoomOutButton;
    private View m_progressLoad;

    private ChartAxisScale m_xAxisScale;

    /**
     * Counts the zoom-in steps now applied. The guards in zoomIn and zoomOut keep it between 0 and
     * 4, and updateZoomImage maps each level to one image.
     */
    private int m_zoom = 0;


    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        prepareWindowForView();

        // see if we were started for particular view ...
        final Bundle extras = getIntent().getExtras();
        if (null != extras) {
            final int viewId = extras.getInt(CHART_ID);

            // Only 0, 1 and 3 have a case. Each case sets its layout before initialize, because
            // initialize and the chart-specific methods look up views in that layout.
            switch (viewId) {
                case CPU_MEMORY_CHART:
                    setContentView(R.layout.act_history_cpu_memory); // cpu/memory history
                    initialize();
                    initializeCPUMemory();
                    break;

                case BATTERY_CHART: // battery history
                    setContentView(R.layout.act_history_battery);
                    initialize();
                    initializeBattery();
                    break;

                case NETWORK_CHART: // Network history
                    setContentView(R.layout.act_history_network);
                    initialize();
                    initializeNetwork();
                    break;
            }
        }

        // Runs before the posted loader, with m_zoom at 0, so the zoom-in button shows and
        // zoom-out stays hidden. Both stay hidden when the shared state holds no engine.
        updateZoomButton();

    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.imZoomIn) {
            zoomIn();
        } else if (id == R.id.imZoomOut) {
            zoomOut();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Returns the X axis, the zoom level and its buttons to the unzoomed scale. The engine comes
        // from shared PageBaseActivity state, so zoom would otherwise carry over to the next time
        // this engine is shown.
        resetZoom();
    }

    /**
     * The chart-specific initializers post this through m_updateHandler, so it runs on the main
     * thread after onCreate returns rather than inside it. It sizes the engine from the chart
     * view's measured size at that moment.
     */
    private final Runnable mLoaderHistoryResult = new Runnable() {

        public void run() {
            // chart view measure and set chart
            int h = m_chartView.getMeasuredHeight(), w = m_chartView.getMeasuredWidth();
            m_engine.setBounds(w, h);
            m_chartView.setChart(m_engine);
            m_chartView.invalidate();

            // zoomIn, zoomOut and resetZoom act on this scale, taken from the first chart area's
            // default X axis, so they depend on this runnable having run.
            m_xAxisScale = m_chartView.getChart().getAreas().get(0).getDefaultXAxis().getScale();

            hideLoadProgress();

            updateSrollBar(false);
            animateZoom();
        }
    };


    /**
     * Binds both zoom buttons to this activity's onClick and starts every chart at zoom level 0.
     */
    private void initialize() {
        // buttons
        m_zoomInButton = findViewById(R.id.imZoomIn);
        m_zoomInButton.setOnClickListener(this);
        m_zoomOutButton = findViewById(R.id.imZoomOut);
        m_zoomOutButton.setOnClickListener(this);
        m_zoomImage = (ImageView) findViewById(R.id.zoom_image);
        m_progressLoad = findViewById(R.id.progress_loading);

        m_zoom = 0;

    }


    /** Initializes the CPU / memory history chart. */
    private void initializeCPUMemory() {
        m_chartView = (ChartView)findViewById(R.id.chartViewCPUMemoryHistory);
        m_chartView.setPanning(ChartView.PANNING_HORIZONTAL);
        PageBaseActivity.HistoryLoadState state = PageBaseActivity.getHistoryLoadState(PageBaseActivity.HISTORY_STATE_CPU_MEMORY);
        // The engine is reused from the shared history state rather than built here; the posted
        // loader then sizes and attaches it.
        m_engine = state.HistoryEngine;
        m_updateHandler.post(mLoaderHistoryResult);
    }

    /** Initializes the battery history chart. */
    private void initializeBattery() {
        m_chartView = (ChartView)findViewById(R.id.chartViewBatteryHistory);
        m_chartView.setPanning(ChartView.PANNING_HORIZONTAL);
        PageBaseActivity.HistoryLoadState state = PageBaseActivity.getHistoryLoadState(PageBaseActivity.HISTORY_STATE_BATTERY);
        m_engine = state.HistoryEngine;
        m_updateHandler.post(mLoaderHistoryResult);
    }

    /** Initializes the network history chart. */
    private void initializeNetwork() {
        m_chartView = (ChartView)findViewById(R.id.chartViewNetworkHistory);
        m_chartView.setPanning(ChartView.PANNING_HORIZONTAL);
        PageBaseActivity.HistoryLoadState state = PageBaseActivity.getHistoryLoadState(PageBaseActivity.HISTORY_STATE_NETWORK);
        m_engine = state.HistoryEngine;
        m_updateHandler.post(mLoaderHistoryResult);
    }

    private void hideLoadProgress() {
        m_progressLoad.setVisibility(View.GONE);
    }

    /** Modifies the screen flags. */
    private void prepareWindowForView() {
        // set fullscreen
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    /** scale x axis */
    private void zoomIn() {
        // return immediately
        if (m_zoom >= ZOOM_SCALE * ZOOM_SCALE) {
            return;
        }

        // The cast makes the factor 0.5; integer division 1 / 2 would give 0.
        m_xAxisScale.mulZoom(1 / (double) (ZOOM_SCALE));
        m_zoom ++;

        updateZoomButton();
        updateSrollBar(false);
        animateZoom();
    }

    /** unscale x axis */
    private void zoomOut() {
        // return immediately
        if (m_zoom <= 0) {
            return;
        }

        // Multiplying by 2 reverses one zoom-in factor of 0.5.
        m_xAxisScale.mulZoom(ZOOM_SCALE);
        m_zoom --;

        updateZoomButton();
        updateSrollBar(false);
        animateZoom();
    }

    /**
     * Scrollbar synchronization hook; currently does nothing.
     * 
     * @param onlyOffset whether only the offset should be updated
     */
    private void updateSrollBar(final boolean onlyOffset) {

    }

    /** Shows or hides the zoom buttons depending on the current zoom level. */
    private void updateZoomButton() {

        int zoomInVisibility = View.INVISIBLE;
        int zoomOutVisibility = View.INVISIBLE;

        if (m_engine != null) {
            final boolean canZoomIn = (m_zoom < ZOOM_SCALE * ZOOM_SCALE);
            final boolean canZoomOut = (m_zoom > 0);

            zoomInVisibility = canZoomIn ? View.VISIBLE : View.INVISIBLE;
            zoomOutVisibility = canZoomOut ? View.VISIBLE : View.INVISIBLE;
        }

        m_zoomInButton.setVisibility(zoomInVisibility);
        m_zoomOutButton.setVisibility(zoomOutVisibility);

    }

    private void resetZoom() {
        m_xAxisScale.resetZoom();
        // the buttons and image follow the axis back to the starting level
        m_zoom = 0;
        // At level 0, zoom-in shows, zoom-out hides and the image returns to the x1 drawable.
        updateZoomButton();
        updateZoomImage();
    }

    private void animateZoom() {
        updateZoomImage();
        m_zoomImage.setAnimation(AnimationUtils.loadAnimation(this, R.anim.zoom));
    }

    private void updateZoomImage() {
        // Levels 0 through 4 map to the x1 through x5 drawables, and the zoom guards keep m_zoom
        // within that range.
        int nID = 0;
        switch (m_zoom) {
            case 0:
                nID = R.drawable.zoom_x1;
                break;
            case 1:
                nID = R.drawable.zoom_x2;
                break;
            case 2:
                nID = R.drawable.zoom_x3;
                break;
            case 3:
                nID = R.drawable.zoom_x4;
                break;
            case 4:
                nID = R.drawable.zoom_x5;
        }

        m_zoomImage.setImageResource(nID);
    }


}
