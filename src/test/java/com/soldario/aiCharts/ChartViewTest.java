/*
 * Shows that with ChartEngine.LICENSE null a ChartView still builds its default one-area chart,
 * shows "License is not valid." as a toast once its window is visible, and throws
 * LicenseValidationException from setChart.
 */
package com.soldario.aiCharts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import android.view.View;

import com.soldario.aiCharts.Base.ChartEngine;
import com.soldario.license.LicenseValidationException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ChartViewTest {
	@Test
	public void reportsMissingLicenceButKeepsTheChart() {
		assertNull(ChartEngine.LICENSE);
		final ChartView view = new ChartView(RuntimeEnvironment.getApplication());
		assertNotNull(view.getChart());
		assertEquals(1, view.getAreas().size());
		view.onWindowVisibilityChanged(View.VISIBLE);
		assertEquals("License is not valid.", ShadowToast.getTextOfLatestToast());

		final ChartEngine engine = new ChartEngine();
		try {
			view.setChart(engine);
			fail();
		} catch (final LicenseValidationException e) {
			assertEquals("License is not valid.", e.getMessage());
		}
		// setChart has already stored the new engine when it throws, so the view keeps showing the
		// chart that was passed.
		assertEquals(engine, view.getChart());
	}
}
