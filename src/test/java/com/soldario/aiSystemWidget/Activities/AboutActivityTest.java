/*
 * Checks AboutActivity after Host.prepare(): the trial notice stays hidden though its views exist,
 * the web button starts an ACTION_VIEW intent for the about_url string, and OK finishes the
 * activity with RESULT_OK.
 */
package com.soldario.aiSystemWidget.Activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.soldario.aiSystemWidget.Host;
import com.soldario.aiSystemWidget.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {

    @Test
    public void webOpensTheAboutPageOkClosesAndNoTrialNoticeShows() {
        Host.prepare();
        AboutActivity activity = Robolectric.buildActivity(AboutActivity.class).setup().get();

        // With no trial licence the whole trial layout is GONE; its children are looked up only to
        // show the layout still holds them.
        View trial = activity.findViewById(R.id.trial_layout);
        assertEquals(View.GONE, trial.getVisibility());
        // the trial notice's views, which only a trial licence reaches
        assertNotNull(trial.findViewById(R.id.trial_text));
        assertNotNull(trial.findViewById(R.id.purchase_btn));

        activity.findViewById(R.id.web_btn).performClick();
        // The started intent is read back from Robolectric's record rather than opening a browser.
        Intent web = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals(activity.getString(R.string.about_url), web.getDataString());

        activity.findViewById(R.id.ok_btn).performClick();
        assertTrue(activity.isFinishing());
        // Finishing alone is not enough; the result code must be RESULT_OK.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }
}
