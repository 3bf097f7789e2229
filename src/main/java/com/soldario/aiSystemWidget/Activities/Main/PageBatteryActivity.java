/*
 * Shows the battery tab. A live chart is seeded from the service's cached battery values, extended
 * by each callback, and kept to a short rolling window. A history chart is built per date from the
 * BatteryHistory table through the base class loader. getHistoryStateKey ties the page to the
 * BATTERY record, so its load state carries over to a recreated battery page.
 */
package com.soldario.aiSystemWidget.Activities.Main;

import android.os.RemoteException;

import com.soldario.aiCharts.Base.ChartArea;
import com.soldario.aiCharts.Base.ChartAxis;
import com.soldario.aiCharts.Base.ChartEngine;
import com.soldario.aiCharts.Base.ChartLayoutElement;
import com.soldario.aiCharts.Base.ChartPointCollection;
import com.soldario.aiCharts.Base.ChartTitle;
import com.soldario.aiCharts.ChartView;
import com.soldario.aiSystemWidget.DB.DatabaseHelper;
import com.soldario.aiSystemWidget.R;
import com.soldario.aiSystemWidget.Service.IAiSystemService;

import java.text.SimpleDateFormat;

public class PageBatteryActivity extends PageBaseActivity {
   private ChartView m_chartViewBattery;
   private ChartPointCollection m_batPoints;
   private ChartView m_chartViewBatteryHistory;
   /**
    * X value for the next live point; set from the cache length on connect and raised by one per
    * reading, so points stay in order after old ones are removed.
    */
   private long m_chartXIndex = 0;

   @Override
   protected int getContentLayout() {
      return R.layout.act_tab_battery;
   }

   @Override
   protected String[] getHistoryPeriodSpinnerValues() {
      return this.getCoreApplication().getDatabaseHelper().getDistinctDates("BatteryHistory", "Date");
   }

   @Override
   protected int getCountHistoryPeriodSpinnerValues() {
      return this.getCoreApplication().getDatabaseHelper().getDistinctDatesCount("BatteryHistory", "Date");
   }

   @Override
   protected int getChartType() {
      // Sent to the history activity as its CHART_ID extra.
      return ViewHistoryChartActivity.BATTERY_CHART;
   }

   @Override
   protected int getHistoryChart() {
      return R.xml.chart_battery;
   }

   @Override
   protected ChartView getHistoryChartView() {
      return m_chartViewBatteryHistory;
   }

   @Override
   protected void initialize() {
      this.m_chartViewBattery = (ChartView) this.findViewById(R.id.chartViewBattery);
      // The live chart's first series receives both the cached values and every later reading.
      this.m_batPoints = this.m_chartViewBattery.getSeries().get(0).getPoints();

      ChartTitle title = new ChartTitle(this.getString(R.string.battery_chart_Y_axis_title));
      title.setDock(ChartLayoutElement.Dock.Left);
      title.getTextPaint().setTextSize(this.getResources().getDimensionPixelOffset(R.dimen.chart_text_size));
      m_chartViewBattery.getTitles().add(title);

      this.m_chartViewBatteryHistory = (ChartView) this.findViewById(R.id.chartViewBatteryHistory);
      this.m_chartViewBatteryHistory.setOnTouchListener(this);
      ChartArea area = this.m_chartViewBattery.getAreas().get(0);
      // The time format belongs to the history chart; the live chart counts its points.
      ChartAxis xAxis = this.m_chartViewBatteryHistory.getAreas().get(0).getDefaultXAxis();
      xAxis.setFormat(new SimpleDateFormat("HH:mm"));

      ChartAxis yAxis = area.getDefaultYAxis();
      yAxis.getLabelPaint().setTextSize(this.getTextSize());
   }

   @Override
   protected void fillEngine(ChartEngine engine, String date) {
      ChartPointCollection batteryHistoryPoints = engine.getSeries().get(0).getPoints();
      ChartArea area = engine.getAreas().get(0);
      ChartAxis xAxis = area.getDefaultXAxis();
      xAxis.setFormat(new SimpleDateFormat("HH:mm"));
      xAxis.getLabelPaint().setTextSize(this.getTextSize());
      
      ChartAxis yAxis = area.getDefaultYAxis();
      yAxis.getLabelPaint().setTextSize(this.getTextSize());

      DatabaseHelper.BatteryRecord[] records = this.getCoreApplication().getDatabaseHelper().getBatteryHistory(date);
      if ((records != null) && (records.length > 0)) {
         for (int i = 0; i < records.length; i++) {
            batteryHistoryPoints.addDate(records[i].RecordDate, new double[] { records[i].Value });
         }
      }
   }

   @Override
   protected void onBatteryChanged(byte value) {
      // Adds first, then trims: once the count reaches 60 the oldest point goes, so at most 59
      // remain after each call. For example, 59 points plus one makes 60, which is trimmed back to
      // 59.
      this.m_batPoints.addXY(this.m_chartXIndex, value);
      this.m_chartXIndex++;
      if (this.m_batPoints.size() >= 60) {
         this.m_batPoints.removeAt(0);
      }
   }
   
   /**
    * Runs on the main thread after callback registration. The live index continues after the
    * cached count; for example, a cache of 40 values makes the next reading x = 40. The cache is
    * fetched twice, once for the data and once for the count.
    */
   protected void onSecviceConected(IAiSystemService service) {
      try {
         this.m_batPoints.setData(service.getBatteryValuesCache());
         this.m_chartXIndex = service.getBatteryValuesCache().length;
      } catch (RemoteException e) {
         e.printStackTrace();
      }
   }

   @Override
   public String toString() {
      return "Tab Battery";
   }

   @Override
   protected String getHistoryStateKey() {
      return HISTORY_STATE_BATTERY;
   }
}
