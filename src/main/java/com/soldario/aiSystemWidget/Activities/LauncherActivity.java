/*
 * Gates the app on a license check and serves both as a widget configuration screen and as a plain
 * launcher. onCreate registers a status listener with the license manager and requests validation.
 * The callbacks then switch between a loading layout and an activation layout, or end the screen
 * when the license is valid or a trial. From the activation layout the user can buy, which opens
 * PurchaseActivity and downloads a license when it returns RESULT_OK. The user can also download a
 * license directly, or exit with RESULT_CANCELED. The listener stays registered until onDestroy.
 */
package com.soldario.aiSystemWidget.Activities;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.soldario.aiSystemWidget.Activities.Main.MainActivity;
import com.soldario.aiSystemWidget.CoreApplication;
import com.soldario.aiSystemWidget.R;
import com.soldario.licensing.LicenseManager;
import com.soldario.licensing.enums.LicenseDownloadStatus;
import com.soldario.licensing.enums.LicenseValidationStatus;

public class LauncherActivity extends BaseActivity implements View.OnClickListener {
    private CoreApplication m_app;
    /**
     * Holds the widget being configured, or INVALID_APPWIDGET_ID when the screen was opened
     * directly; allowApplicationLaunch branches on it.
     */
    private int m_widgetId;
    private View m_loadingLayoutRoot;
    private View m_activationLayoutRoot;
    private boolean m_loadingLayoutInitialized;
    /**
     * Set once setActivationLayout has filled the activation text and click handlers, so later
     * failures reuse them.
     */
    private boolean m_activationLayoutInitialized;
    /**
     * Becomes true only when the user starts a download from the activation UI; it decides whether
     * the gratitude and invalid-license toasts appear.
     */
    private boolean m_licenseDownloadRequested;
    /**
     * Download states move between the loading and activation layouts, and validation states end
     * either in a launch or in the activation options.
     */
    private final LicenseManager.IStatusChangeListener m_licenseManagerStatusListener = new LicenseManager.IStatusChangeListener() {
        @Override
        public void onDownloadStatusChanged(LicenseDownloadStatus newStatus) {
            String message = null;

            switch(newStatus) {
            case Connecting:
            case Downloading:
                // show loading screen
                setLoadingLayout();
                break;
            case ConnectionError:
            case UnableToConnect:
                // show error message and activation options
                message = getString(R.string.licensing_unable_to_connect_msg);
                setActivationLayout();
                break;
            case UnableToCreate:
                message = getString(R.string.licensing_unable_to_create_license_msg);
                setActivationLayout();
                break;
            case BlackListed:
                message = getString(R.string.licensing_imei_blacklisted_msg);
                setActivationLayout();
                break;
            // A finished download returns to Idle, and validation then runs so the new file
            // decides the outcome through onValidationStatusChanged.
            case Idle:
                // try to validate downloaded file
                m_app.getLisenceManager().requestLicenseValidation();
                break;
            // Any status without its own case throws, so a new enum value needs a case here.
            default:
                throw new NullPointerException();
            }

            if(message != null) {
                // inform user with message
                Toast.makeText(LauncherActivity.this, message, Toast.LENGTH_LONG).show();
            }
        }

        @Override
        public void onValidationStatusChanged(LicenseValidationStatus newStatus) {
            String message = "";

            switch(newStatus) {
            // No break, so Trial falls through to Valid: a trial also launches, with the hours
            // warning as its message.
            case Trial:
                // add information about trial remaining time to the message
                message = getString(R.string.licensing_trial_expiration_warning, m_app.getLicenseData().getExpirationHours());
            case Valid:
                // add gratitude if activation was processed
                if(m_licenseDownloadRequested) {
                    message = getString(R.string.licensing_activation_gratitude_msg) + " " + message;
                }
                // allow application launch
                allowApplicationLaunch();
                break;
            case Validating:
                // show loading screen
                setLoadingLayout();
                break;
            case Expired:
                // show message and activation options
                message = getString(R.string.licensing_license_expired_msg);
                setActivationLayout();
                break;
            case Invalid:
                // add message that license was invalid, but only in case we just downloaded new
                if(m_licenseDownloadRequested) {
                    message = getString(R.string.licensing_license_invalid_msg);
                }
                // add activation options
                setActivationLayout();
                break;
            default:
                throw new NullPointerException();
            }

            // show message if any
            if(!TextUtils.isEmpty(message)) {
                Toast.makeText(LauncherActivity.this, message, Toast.LENGTH_LONG).show();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // initialize fields and UI
        m_app = (CoreApplication)getApplication();
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.act_launcher);
        m_loadingLayoutRoot = findViewById(R.id.loading_layout);
        m_activationLayoutRoot = findViewById(R.id.activation_layout);

        // Registered before the validation request below, so status changes caused by that request
        // reach this listener.
        bindToLicenseManager();

        final Intent launchIntent = getIntent();
        // Widget hosts pass the widget id as an extra when opening a configuration screen; without
        // it, the default INVALID_APPWIDGET_ID marks a direct launch.
        m_widgetId = launchIntent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);

        // start license validation
        m_app.getLisenceManager().requestLicenseValidation();
    }

    @Override
    protected void onDestroy() {
        // The listener works on this activity's views, so it is removed before the activity goes
        // away.
        unbindFromLicenseManager();

        super.onDestroy();
    }

    @Override
    public void onClick(View view) {
        Intent startActivityIntent;

        switch(view.getId()) {
        // Request code 0; onActivityResult does not check the code.
        case R.id.purchase_btn:
            // start purchase options activity
            startActivityIntent = new Intent(this, PurchaseActivity.class);
            startActivityForResult(startActivityIntent, 0);
            break;
        case R.id.unlock_btn:
            tryDownloadLicense();
            break;
        case R.id.exit_btn:
            // deny start
            denyApplicationLaunch();
            break;
        default:
            throw new NullPointerException();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any request code is accepted. A purchase screen ending with RESULT_OK triggers the
        // download, and other results leave the activation options as they are.
        if(resultCode == RESULT_OK) {
            tryDownloadLicense();
        }
    }

    private void bindToLicenseManager() {
        // register callback handler for LicenseManager
        m_app.getLisenceManager().registerStatusChangeListener(m_licenseManagerStatusListener);
    }

    private void unbindFromLicenseManager() {
        m_app.getLisenceManager().unRegisterStatusChangeListener(m_licenseManagerStatusListener);
    }

    private void setLoadingLayout() {
        // hide another layout
        m_activationLayoutRoot.setVisibility(View.GONE);

        // show loading layout
        m_loadingLayoutRoot.setVisibility(View.VISIBLE);
    }

    private void setActivationLayout() {
        // populate layout
        if(!m_activationLayoutInitialized) {
            // initialize activation text
            final int activationTextResourceId;
            // The activation text depends on how the app is signed; a state other than
            // AndroidMarket or Native throws.
            switch(m_app.getApplicationSignatureState()) {
            case AndroidMarket:
                activationTextResourceId = R.string.licensing_activation_dlg_text;
                break;
            case Native:
                activationTextResourceId = R.string.licensing_activation_trial_dlg_text;
                break;
            default:
                throw new NullPointerException();
            }
            ((TextView)findViewById(R.id.activation_text)).setText(activationTextResourceId);

            // init event handlers
            findViewById(R.id.unlock_btn).setOnClickListener(this);
            findViewById(R.id.purchase_btn).setOnClickListener(this);
            findViewById(R.id.exit_btn).setOnClickListener(this);

            // Handlers are attached only once; later calls only switch visibility.
            m_activationLayoutInitialized = true;
        }

        // hide another layout
        m_loadingLayoutRoot.setVisibility(View.GONE);

        // show activation layout
        m_activationLayoutRoot.setVisibility(View.VISIBLE);
    }

    private void allowApplicationLaunch() {
        // create new setup intent
        final Intent intent = new Intent();

        // With a valid widget id this acts as a configuration screen and reports success with that
        // id; otherwise it opens MainActivity.
        if(m_widgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
            // we are called during widget configuration, so return widgetId and RESULT_OK
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, m_widgetId);
            setResult(RESULT_OK, intent);
            // no update broadcast follows a configured widget, so the service learns of it here
            m_app.notifyWidgetsUpdated(new int[] { m_widgetId });
        } else {
            // start main widget instance
            intent.setClass(this, MainActivity.class);
            startActivity(intent);
        }

        // quit setup screen
        finish();
    }

    private void denyApplicationLaunch() {
        // exit without supplying widget id
        setResult(RESULT_CANCELED);

        finish();
    }

    /**
     * Builds the activation URL from the server string, the device id as the IMEI parameter, and
     * Market=1 only for AndroidMarket-signed builds, as in server?IMEI=id&Market=1.
     */
    private String getActivationUrl() {
        String url = getString(R.string.licensing_license_activation_server);
        url += "?IMEI=" + m_app.getDeviceID();
        if(m_app.getApplicationSignatureState() == CoreApplication.ApplicationSignatureState.AndroidMarket) {
            url += "&Market=1";
        }

        return url;
    }

    private void tryDownloadLicense() {
        // Nothing happens when tryNetworkConnection returns false, and the download flag keeps its
        // previous value.
        if(m_app.tryNetworkConnection(true)) {
            // flag that this action was issued from the activation UI
            m_licenseDownloadRequested = true;

            // get content from non-UI thread
            m_app.getLisenceManager().requestLicenseDownload(getActivationUrl());
        }
    }
}
