/*
 * Drives LauncherActivity without a licence, after Host.prepare(), until its licence validation
 * ends on the activation screen. launch builds the activity and polls with Host.idle until the
 * activation layout shows and the loading layout is gone; awaitToast first waits for a chosen
 * toast, then for the same screen. The tests cover the activation screen, an unconfirmed widget
 * configuration, unlock against the server from StandInServer.start() and with no network, the
 * purchase round trip through PurchaseActivity with OK and with cancel, and exit.
 */
package com.soldario.aiSystemWidget.Activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.soldario.aiSystemWidget.CoreApplication;
import com.soldario.aiSystemWidget.Host;
import com.soldario.aiSystemWidget.R;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubs.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {

    /** Starts the launcher and lets its licence validation end. */
    private static LauncherActivity launch(Intent intent) {
        LauncherActivity activity = Robolectric.buildActivity(LauncherActivity.class, intent).setup().get();
        // Validation runs on other threads, so setup alone can return while the loading layout
        // still shows.
        awaitActivation(activity);
        return activity;
    }

    /** Lets the licence manager's threads run until the activation layout shows. */
    private static void awaitActivation(Activity activity) {
        // At most 200 rounds of Host.idle(50); it returns without failing if the screen never
        // appears, leaving the caller's assertions to report it.
        for (int i = 0; i < 200 && !activationShown(activity); i++) {
            Host.idle(50);
        }
    }

    /**
     * Requires loading to be gone too, so a screen still showing the loading layout does not
     * count.
     */
    private static boolean activationShown(Activity activity) {
        return activity.findViewById(R.id.activation_layout).getVisibility() == View.VISIBLE
                && activity.findViewById(R.id.loading_layout).getVisibility() == View.GONE;
    }

    /** Lets the launcher's download and the validation after it end: the last toast they show. */
    private static void awaitToast(Activity activity, int message) {
        // The toast can show before the screen returns to activation, hence the second wait in
        // awaitActivation.
        for (int i = 0; i < 200 && !ShadowToast.showedToast(activity.getString(message)); i++) {
            Host.idle(50);
        }
        awaitActivation(activity);
    }

    @Test
    public void withoutLicenceTheLauncherShowsActivation() {
        CoreApplication app = Host.prepare();
        LauncherActivity activity = launch(new Intent(app, LauncherActivity.class));

        assertTrue(activationShown(activity));
        assertEquals(activity.getString(R.string.licensing_activation_trial_dlg_text),
                ((TextView) activity.findViewById(R.id.activation_text)).getText().toString());
        // isShown also needs every parent visible, so each button must really be on screen.
        for (int id : new int[] { R.id.unlock_btn, R.id.purchase_btn, R.id.exit_btn }) {
            assertTrue(activity.findViewById(id).isShown());
        }
        assertFalse(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void widgetConfigurationWithoutLicenceIsNotConfirmed() {
        CoreApplication app = Host.prepare();
        // The widget id extra marks a widget configuration start; without a licence the result
        // must stay other than RESULT_OK.
        LauncherActivity activity = launch(new Intent(app, LauncherActivity.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 7));

        assertTrue(activationShown(activity));
        assertFalse(activity.isFinishing());
        assertNotEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void unlockReportsTheRefusedActivationAndStaysOnActivation() throws Exception {
        CoreApplication app = Host.prepare();
        LauncherActivity activity = launch(new Intent(app, LauncherActivity.class));
        // The server starts only after launch, so the first validation has already ended before
        // unlock contacts it.
        StandInServer server = StandInServer.start();
        try {
            activity.findViewById(R.id.unlock_btn).performClick();
            awaitToast(activity, R.string.licensing_license_invalid_msg);
        } finally {
            // Stopped in finally so the server ends even when a wait or assertion fails.
            server.stop();
        }

        // The refused activation must report both the connection failure and the invalid licence
        // toast, then return to activation.
        assertTrue(ShadowToast.showedToast(activity.getString(R.string.licensing_unable_to_connect_msg)));
        assertTrue(activationShown(activity));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void unlockWithoutNetworkRequestsNothing() {
        CoreApplication app = Host.prepare();
        // A null active network makes the ConnectivityManager report no connection before the
        // launcher starts.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        LauncherActivity activity = launch(new Intent(app, LauncherActivity.class));

        activity.findViewById(R.id.unlock_btn).performClick();
        // Unlock must stop at the no-network toast; the missing unable-to-connect toast shows that
        // no request was tried.
        Host.idle(1000);

        assertEquals(app.getString(R.string.no_network_connection_msg), ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowToast.showedToast(app.getString(R.string.licensing_unable_to_connect_msg)));
        assertTrue(activationShown(activity));
    }

    @Test
    public void purchaseReturnsOkOnlyAfterTheSuccessfulPageAndLeadsToUnlock() throws Exception {
        CoreApplication app = Host.prepare();
        LauncherActivity launcher = launch(new Intent(app, LauncherActivity.class));
        launcher.findViewById(R.id.purchase_btn).performClick();
        // Purchase starts PurchaseActivity for a result; its intent is reused below both to build
        // that activity and to deliver the result.
        Intent purchase = shadowOf(launcher).getNextStartedActivityForResult().intent;
        assertEquals(PurchaseActivity.class.getName(), purchase.getComponent().getClassName());

        PurchaseActivity activity = Robolectric.buildActivity(PurchaseActivity.class, purchase).setup().get();
        WebView web = (WebView) activity.findViewById(R.id.webview);
        String link = app.getString(R.string.licensing_license_purchase_link);
        assertEquals(link, shadowOf(web).getLastLoadedUrl());
        View done = activity.findViewById(R.id.purchase_done_btn);
        // Finishing the purchase link itself leaves Done disabled; only the successful page
        // enables it.
        web.getWebViewClient().onPageFinished(web, link);
        assertFalse(done.isEnabled());
        web.getWebViewClient().onPageFinished(web, app.getString(R.string.licensing_license_purchase_successful_page));
        assertTrue(done.isEnabled());
        done.performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());

        StandInServer server = StandInServer.start();
        try {
            // Feeding RESULT_OK back makes the launcher try to unlock, which fails as in the
            // unlock test.
            shadowOf(launcher).receiveResult(purchase, Activity.RESULT_OK, null);
            awaitToast(launcher, R.string.licensing_license_invalid_msg);
        } finally {
            server.stop();
        }
        assertTrue(ShadowToast.showedToast(app.getString(R.string.licensing_unable_to_connect_msg)));
        assertTrue(activationShown(launcher));
    }

    @Test
    public void cancelledPurchaseReturnsCanceledAndRequestsNothing() {
        CoreApplication app = Host.prepare();
        LauncherActivity launcher = launch(new Intent(app, LauncherActivity.class));
        launcher.findViewById(R.id.purchase_btn).performClick();
        Intent purchase = shadowOf(launcher).getNextStartedActivityForResult().intent;
        PurchaseActivity activity = Robolectric.buildActivity(PurchaseActivity.class, purchase).setup().get();

        activity.findViewById(R.id.purchase_cancel_btn).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());

        // After RESULT_CANCELED the launcher shows no toast at all and stays on activation.
        shadowOf(launcher).receiveResult(purchase, Activity.RESULT_CANCELED, null);
        Host.idle(500);
        assertNull(ShadowToast.getTextOfLatestToast());
        assertTrue(activationShown(launcher));
    }

    @Test
    public void exitReturnsCanceled() {
        CoreApplication app = Host.prepare();
        LauncherActivity activity = launch(new Intent(app, LauncherActivity.class));

        // Exit finishes with RESULT_CANCELED, not RESULT_OK.
        activity.findViewById(R.id.exit_btn).performClick();

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }
}
