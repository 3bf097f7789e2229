/*
 * Shows the CPU and memory tab. A live chart with a CPU series and a memory series is seeded from
 * the service caches on connect and extended by each callback within a rolling window. A history
 * chart is filled per date from the CpuMemoryHistory table by the base class loader. Both live
 * series share one x index, so each reading lands at the same x in both; getHistoryStateKey ties
 * the page to the CPU_MEMORY load record.
 */
package com.soldario.aiSystemWidget.Activities.Main;

import android.os.RemoteException;

import com.soldario.aiCharts.Base.ChartArea;
import com.soldario.aiCharts.Base.ChartAxis;
import com.soldario.aiCharts.Base.ChartEngine;
import com.soldario.aiCharts.Base.ChartLayoutElement;
import com.soldario.aiCharts.Base.ChartLegend;
import com.soldario.aiCharts.Base.ChartPointCollection;
import com.soldario.aiCharts.Base.ChartTitle;
import com.soldario.aiCharts.ChartView;
import com.soldario.aiSystemWidget.DB.DatabaseHelper;
import com.soldario.aiSystemWidget.R;
import com.soldario.aiSystemWidget.Service.IAiSystemService;

import java.text.SimpleDateFormat;

public class PageCPUMemoryActivity extends PageBaseActivity {
   private ChartView m_chartView;
   private ChartPointCollection m_cpuPoints;
   private ChartPointCollection m_memPoints;
   private ChartView m_chartViewHistory;
   /**
    * Shared x value for the next CPU and memory point.
    */
   private long m_chartXIndex = 0;

   @Override
   protected int getContentLayout() {
      return R.layout.act_tab_cpu_memory;
   }

   @Override
   protected String[] getHistoryPeriodSpinnerValues() {
      // Called on the list-loader thread; returns the distinct dates stored for CPU and memory
      // history.
      return this.getCoreApplication().getDatabaseHelper()
            .getDistinctDates("CpuMemoryHistory", "Date");
   }

   @Override
   protected int getCountHistoryPeriodSpinnerValues() {
      // Called from onResume on the main thread; a change in this count triggers a reload of the
      // date list.
      return this.getCoreApplication().getDatabaseHelper().getDistinctDatesCount("CpuMemoryHistory", "Date");
   }

   @Override
   protected int getChartType() {
      // Sent to the history activity as its CHART_ID extra.
      return ViewHistoryChartActivity.CPU_MEMORY_CHART;
   }

   @Override
   protected int getHistoryChart() {
      return R.xml.chart_cpu_memory_history;
   }

   @Override
   protected ChartView getHistoryChartView() {
      return m_chartViewHistory;
   }

   @Override
   protected void initialize() {
      this.m_chartView = (ChartView) this.findViewById(R.id.chartViewCPUMemory);
      // Series 0 holds CPU and series 1 memory, the same order fillEngine uses for the history
      // engine.
      this.m_cpuPoints = this.m_chartView.getSeries().get(0).getPoints();
      this.m_memPoints = this.m_chartView.getSeries().get(1).getPoints();

      ChartTitle title = new ChartTitle(this.getString(R.string.cpu_memory_chart_Y_axis_title));
      title.setDock(ChartLayoutElement.Dock.Left);
      // getTextSize is already set here, because the base class runs internalInitialize before
      // this method.
      title.getTextPaint().setTextSize(this.getTextSize());
      m_chartView.getTitles().add(title);
      
      ChartArea area = m_chartView.getAreas().get(0);
      ChartAxis yAxis = area.getDefaultYAxis();
      yAxis.getLabelPaint().setTextSize(this.getTextSize());

      ChartLegend legend = m_chartView.getLegends().get(0);
      legend.getTextPaint().setTextSize(this.getTextSize());

      this.m_chartViewHistory = (ChartView) this.findViewById(R.id.chartViewCPUMemoryHistory);
      this.m_chartViewHistory.setOnTouchListener(this);
      
      // The view's history area gets the HH:mm format here, and fillEngine sets it again on each
      // loaded engine, since the view later shows that engine.
      area = this.m_chartViewHistory.getAreas().get(0);
      ChartAxis xAxis = area.getDefaultXAxis();
      xAxis.setFormat(new SimpleDateFormat("HH:mm"));
      xAxis.getLabelPaint().setTextSize(this.getTextSize());
   }

   @Override
   protected void fillEngine(ChartEngine engine, String date) {
      ChartPointCollection cpuHistoryPoints = engine.getSeries().get(0).getPoints();
      ChartPointCollection memHistoryPoints = engine.getSeries().get(1).getPoints();

      ChartArea area = engine.getAreas().get(0);
      ChartAxis xAxis = area.getDefaultXAxis();
      xAxis.setFormat(new SimpleDateFormat("HH:mm"));
      xAxis.getLabelPaint().setTextSize(this.getTextSize());

      ChartAxis yAxis = area.getDefaultYAxis();
      yAxis.getLabelPaint().setTextSize(this.getTextSize());

      DatabaseHelper.CpuMemoryRecord[] records = this.getCoreApplication().getDatabaseHelper()
                  .getCpuMemoryHistory(date);
      if ((records != null) && (records.length > 0)) {
         cpuHistoryPoints.beginUpdate();
         memHistoryPoints.beginUpdate();
         
         for (int i = 0; i < records.length; i++) {
            cpuHistoryPoints.addDate(records[i].Date, new double[] { records[i].CpuValue });
            memHistoryPoints.addDate(records[i].Date, new double[] { records[i].MemoryValue });
         }

         cpuHistoryPoints.endUpdate();
         memHistoryPoints.endUpdate();
      }
   }

   protected void onCPUMemoryChanged(byte cpu, byte memory) {
      // Both series get one point per call at the same x. The trim checks only the CPU count and
      // removes the oldest point from both; for example, a 60th CPU point drops the first point of
      // each series, leaving 59.
      this.m_cpuPoints.addXY(this.m_chartXIndex, cpu);
      this.m_memPoints.addXY(this.m_chartXIndex, memory);
      this.m_chartXIndex++;
      if (this.m_cpuPoints.size() >= 60) {
         this.m_cpuPoints.removeAt(0);
         this.m_memPoints.removeAt(0);
      }
   }
   
   protected void onSecviceConected(IAiSystemService service) {
      // If a remote call throws, any value fetched before it is kept and the rest stays null. A
      // null CPU array leaves the index at 0; otherwise live readings continue after the cached
      // count.
      byte[] cpuValues = null;
      byte[] memoryValues = null;
      try {
         cpuValues = service.getCPUValuesCache();
         memoryValues = service.getMemoryValuesCache();
      } catch (RemoteException e) {
         e.printStackTrace();
      }

      this.m_cpuPoints.setData(cpuValues);
      this.m_memPoints.setData(memoryValues);
      this.m_chartXIndex = cpuValues == null ? 0 : cpuValues.length;
   }

   @Override
   protected String getHistoryStateKey() {
      return HISTORY_STATE_CPU_MEMORY;
   }
}
