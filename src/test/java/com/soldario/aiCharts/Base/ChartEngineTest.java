/*
 * Exercises ChartEngine under Robolectric, each test building its own engine from a small XML
 * definition through fromXml. The tests cover how series bind to areas, axes and the palette, and
 * how the point collection keeps X order, rescales the axis and notifies invalidate listeners.
 * They also cover how an axis scale zooms, scrolls and spans dates, how titles and legends claim
 * edges before the area, and which pixels a drawn chart colours. Tests share only the LIVE text
 * and DAY, so they need no order among themselves.
 */
package com.soldario.aiCharts.Base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.Xml;

import com.soldario.aiCharts.Enums.SeriesType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.xmlpull.v1.XmlPullParser;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class ChartEngineTest {
	/**
	 * Milliseconds in a day (86,400,000); the long 1000L makes the last multiplication long, so
	 * multiples such as 20 * DAY cannot overflow int.
	 */
	private static final long DAY = 24 * 3600 * 1000L;

	/**
	 * Feeds the text to Android's pull parser and passes it, with the application's resources, to
	 * the parsing constructor; parse and validation errors reach the calling test unchanged.
	 */
	private static ChartEngine fromXml(final String xml) throws Exception {
		final XmlPullParser parser = Xml.newPullParser();
		parser.setInput(new StringReader(xml));
		return new ChartEngine(RuntimeEnvironment.getApplication().getResources(), parser);
	}

	// colours as ints: a plain parser reads no #AARRGGBB above 0x7FFFFFFF (aapt compiles them)
	private static final String LIVE = "<chart><legend name='main' dock='Top'/>"
			+ "<area><xaxis/><yaxis minimum='0' maximum='100'/></area>"
			+ "<series name='cpu' type='Line' color='-65536' linewidth='4'/><series name='memory'/></chart>";

	/**
	 * LIVE gives one area and two series; the second names no colour and no type.
	 */
	@Test
	public void buildsFromXmlDefinition() throws Exception {
		final ChartEngine chart = fromXml(LIVE);
		assertEquals(1, chart.getAreas().size());
		final ChartSeries cpu = chart.getSeries().get(0), memory = chart.getSeries().get(1);
		assertEquals("cpu", cpu.getName());
		assertEquals(SeriesType.Line, cpu.getType());
		// -65536 is 0xFFFF0000 as a signed int, so the int colour attribute reads back as opaque
		// red.
		assertEquals(0xFFFF0000, cpu.getBackColor());
		assertEquals(4, cpu.getLineWidth());
		// a series without colour takes the palette colour of its index
		assertEquals(chart.getPalette().getColor(1), memory.getBackColor());
		assertSame(chart, cpu.getChart());
		// The cpu series gets the area's default Y axis, whose maximum 100 comes from the yaxis
		// attribute checked next.
		assertSame(chart.getAreas().get(0).getDefaultYAxis(), cpu.getActualYAxis());
		assertEquals(100, chart.getAreas().get(0).getDefaultYAxis().getScale().getRealMaximum(), 0);

		// bars plot their X values on the vertical axis
		final ChartEngine report = fromXml("<chart><series type='HorizontalBar'/></chart>");
		// The definition has no area element, yet getAreas().get(0) exists; for HorizontalBar the
		// series' actual Y axis is that area's default X axis.
		assertSame(report.getAreas().get(0).getDefaultXAxis(), report.getSeries().get(0).getActualYAxis());

		// Each text must fail with IllegalArgumentException: an unknown element, an axis outside
		// an area, a repeated series name. The AssertionError fires only if parsing succeeds, and
		// any other exception type escapes and fails the test too.
		for (final String bad : new String[] { "<chart><pie/></chart>", "<chart><xaxis/></chart>", "<chart><series name='a'/><series name='a'/></chart>" }) {
			try {
				fromXml(bad);
				throw new AssertionError(bad);
			} catch (final IllegalArgumentException expected) {
			}
		}
	}

	@Test
	public void pointsAddedAndRemovedRedrawEveryView() throws Exception {
		final ChartEngine chart = fromXml(LIVE);
		final int[] redraws = new int[2];
		// Counters live in an array because a lambda may capture only effectively final locals.
		final IInvalidateListener first = () -> redraws[0]++, second = () -> redraws[1]++;
		chart.addInvalidateListener(first);
		chart.addInvalidateListener(second);
		final ChartPointCollection points = chart.getSeries().get(0).getPoints();
		final ChartAxisScale x = chart.getAreas().get(0).getDefaultXAxis().getScale();

		// Trace: setData, addXY(3, 40), addXY(-1, 5) and removeAt(0) are four changes, and each
		// raises one redraw on both listeners, so both counters reach 4; X runs from -1 to 3 until
		// the -1 point, first in X order, is removed and the minimum becomes 0.
		points.setData(new byte[] { 10, 20, 30 });
		points.addXY(3, 40);
		points.addXY(-1, 5); // kept in X order
		assertEquals(5, points.size());
		assertEquals(Arrays.asList(-1.0, 3.0), Arrays.asList(x.getRealMinimum(), x.getRealMaximum()));
		points.removeAt(0);
		assertEquals(0, x.getRealMinimum(), 0);
		// a point not yet in a series labels its first Y value
		assertEquals("2.5", new ChartPoint(0, 2.5).toString());
		assertEquals(4, points.size());
		assertEquals(Arrays.asList(4, 4), Arrays.asList(redraws[0], redraws[1]));

		// With first removed, the ten addDate calls inside beginUpdate/endUpdate raise no redraw;
		// endUpdate raises one, so second goes from 4 to 5 while first stays at 4.
		chart.removeInvalidateListener(first);
		points.beginUpdate();
		for (int i = 0; i < 10; i++) points.addDate(new Date(i), 1);
		assertEquals(4, redraws[1]);
		points.endUpdate();
		assertEquals(Arrays.asList(4, 5), Arrays.asList(redraws[0], redraws[1]));

		// A null long array empties the collection, and the X scale falls back to the range 0 to
		// 1.
		points.setData((long[]) null);
		assertEquals(0, points.size());
		assertEquals(Arrays.asList(0.0, 1.0), Arrays.asList(x.getRealMinimum(), x.getRealMaximum()));

		// removing a series detaches it
		final ChartSeries memory = chart.getSeries().get(1);
		chart.getSeries().remove(memory);
		assertNull(memory.getChart());
	}

	@Test
	public void axisScaleZoomsAndScrolls() throws Exception {
		final ChartEngine chart = fromXml(LIVE);
		final ChartPointCollection points = chart.getSeries().get(0).getPoints();
		// Two points at X 0 and 100 give the X scale a real range of 0 to 100.
		points.addXY(0, 1);
		points.addXY(100, 1);
		final ChartAxisScale scale = chart.getAreas().get(0).getDefaultXAxis().getScale();
		assertNull(scale.getZoomSize());

		// Halving a 100 wide range gives a 50 wide window centred at position (100 - 50) / 2 = 25;
		// before any zoom the size is null.
		scale.mulZoom(0.5);
		assertEquals(50, scale.getZoomSize(), 0);
		assertEquals(25, scale.getZoomPosition(), 0);
		// scroll takes a position and clamps it: 90 would end the window at 140, past 100, so it
		// stops at 50 and shows 50 to 100; -10 stops at 0, and NaN also gives 0.
		scale.scroll(90);
		assertEquals(Arrays.asList(50.0, 100.0), Arrays.asList(scale.getVisibleMinimum(), scale.getVisibleMaximum()));
		scale.scroll(-10);
		assertEquals(0, scale.getVisibleMinimum(), 0);
		scale.scroll(Double.NaN);
		assertEquals(0, scale.getZoomPosition(), 0);
		// Doubling the 50 window reaches the full 100 range, so the zoom is cleared back to null
		// rather than kept.
		scale.mulZoom(2);
		assertNull(scale.getZoomSize());
		scale.mulZoom(0.25);
		scale.resetZoom();
		assertEquals(Arrays.asList(0.0, 100.0), Arrays.asList(scale.getVisibleMinimum(), scale.getVisibleMaximum()));

		// a day axis with margins, then a fixed date range
		final ChartAxisScale days = chart.getAreas().get(0).getDefaultYAxis().getScale();
		final ChartEngine report = fromXml("<chart><series type='HorizontalBar'/></chart>");
		final ChartAxisScale dates = report.getAreas().get(0).getDefaultYAxis().getScale();
		// The bar series' dates lie on the area's default Y axis, the one read into dates.
		report.getSeries().get(0).getPoints().addDate(10 * DAY, 5);
		dates.setInterval(1.0);
		dates.setIntervalType(ChartAxisScale.IntervalType.Days);
		// A single date point has no extent; with margins and a one-day interval the real size
		// comes out as exactly one DAY.
		dates.setUseMargin(true);
		assertEquals(DAY, dates.getRealSize(), 0);
		// A fixed date range overrides the data, so the maximum becomes 20 * DAY.
		dates.setDateRange(new Date(0), new Date(20 * DAY));
		assertEquals(20 * DAY, dates.getRealMaximum(), 0);
		// The LIVE Y axis, in another engine, keeps its 0 to 100 size through all of this.
		assertEquals(100, days.getRealSize(), 0);
	}

	@Test
	public void legendLaysOutItsItemsAndDocks() throws Exception {
		final ChartEngine chart = fromXml(LIVE);
		final ChartTitle title = new ChartTitle("CPU, %");
		title.setDock(ChartLayoutElement.Dock.Left);
		chart.getTitles().add(title);
		final ChartLegend legend = chart.getLegends().get(0);
		final Point size = new Point(1000, 1000);
		// measure writes the needed size back into the Point it is given; at 1000 wide the two
		// LIVE items fit in one row, whose height is kept.
		legend.measure(size);
		final int row = size.y;
		// At 60 wide the items stack, so the height exceeds one row but stays below three.
		size.set(60, 1000);
		legend.measure(size);
		assertTrue("narrow legend stacks its two items", size.y > row && size.y < 3 * row);

		// titles, then legends, take their edges; the area gets the rest
		chart.setBounds(400, 300);
		final Rect area = chart.getAreas().get(0).getBounds();
		assertEquals(legend.m_bounds.bottom, area.top);
		assertEquals(row, legend.m_bounds.height());
		assertEquals(title.m_bounds.right, area.left);
		assertEquals(title.m_bounds.right, legend.m_bounds.left);

		final ArrayList<ChartLegendItem> items = new ArrayList<ChartLegendItem>();
		final ChartLegendItem item = new ChartLegendItem();
		item.addCell("in");
		items.add(item);
		final ChartLegend custom = new ChartLegend(new LegendItemsProvider.CustomItemsProvider<ChartLegendItem>(items));
		custom.setDock(ChartLayoutElement.Dock.Bottom);
		chart.getLegends().add(custom);
		// Adding the legend to the chart already measured it; changing a cell must raise the
		// measured width without another explicit call.
		final int width = custom.m_measuredWidth;
		item.setCell(0, "received 120 MB");
		assertTrue(custom.m_measuredWidth > width);
		// The area bounds read before the Bottom legend was added are expected to end where that
		// legend begins.
		assertEquals(custom.m_bounds.top, area.bottom);
	}

	@Test
	public void drawsSeriesInTheirColours() throws Exception {
		final ChartEngine chart = fromXml(LIVE);
		// A flat line at Y 50 on a 0 to 100 axis runs through the vertical centre of the Y axis
		// bounds.
		chart.getSeries().get(0).getPoints().addXY(0, 50);
		chart.getSeries().get(0).getPoints().addXY(10, 50);
		chart.setBounds(200, 150);
		final Bitmap bitmap = Bitmap.createBitmap(200, 150, Bitmap.Config.ARGB_8888);
		chart.draw(new Canvas(bitmap));
		final Rect x = chart.getAreas().get(0).getDefaultXAxis().getBounds(), y = chart.getAreas().get(0).getDefaultYAxis().getBounds();
		// The centre pixel lies on the 4 pixel red line; a pixel 5 below the axis top is far from
		// it and must not be red.
		assertEquals(0xFFFF0000, bitmap.getPixel(x.centerX(), y.centerY()));
		assertNotEquals(0xFFFF0000, bitmap.getPixel(x.centerX(), y.top + 5));

		// bars: dates up the vertical axis, lengths along the horizontal one
		final ChartEngine report = fromXml("<chart><area><xaxis minimum='0'/></area><series type='HorizontalBar'/><series type='HorizontalBar'/></chart>");
		report.getSeries().get(0).getPoints().addDate(DAY, 100);
		report.getSeries().get(1).getPoints().addDate(DAY, 50);
		final ChartAxisScale dates = report.getAreas().get(0).getDefaultYAxis().getScale();
		// The range runs half a day on each side of DAY, so both bars sit around the axis centre;
		// the test expects series 0 just below it and series 1 just above.
		dates.setDateRange(new Date(DAY / 2), new Date(DAY * 3 / 2));
		dates.setInterval(1.0);
		dates.setIntervalType(ChartAxisScale.IntervalType.Days);
		report.setBounds(200, 150);
		// Clears the first chart's pixels so only the bar chart's drawing is sampled.
		bitmap.eraseColor(Color.TRANSPARENT);
		report.draw(new Canvas(bitmap));
		final Rect bx = report.getAreas().get(0).getDefaultXAxis().getBounds(), by = report.getAreas().get(0).getDefaultYAxis().getBounds();
		// Samples a fifth of the axis height off centre, within each bar, and a quarter and three
		// quarters across the X axis.
		final int below = by.centerY() + by.height() / 5, above = by.centerY() - by.height() / 5;
		final int left = bx.left + bx.width() / 4, right = bx.left + bx.width() * 3 / 4;
		assertEquals(report.getPalette().getColor(0), bitmap.getPixel(right, below));
		assertEquals(report.getPalette().getColor(1), bitmap.getPixel(left, above));
		// Series 1 has length 50 against 100 for series 0, so it covers the quarter point but not
		// the three-quarter point.
		assertNotEquals(report.getPalette().getColor(1), bitmap.getPixel(right, above));
	}
}
