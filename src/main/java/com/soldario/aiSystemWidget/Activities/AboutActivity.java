/*
 * Shows the about screen, with a button that opens the about_url string in a browser and an OK
 * button that closes the screen with RESULT_OK. When the license data reports a trial, the hidden
 * trial panel is made visible. It shows the hours left and a purchase button. That button deletes
 * the license file, starts LauncherActivity and closes this screen with RESULT_CANCELED instead.
 */
package com.soldario.aiSystemWidget.Activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.soldario.aiSystemWidget.CoreApplication;
import com.soldario.aiSystemWidget.Licensing.AiSystemWidgetLicenseData;
import com.soldario.aiSystemWidget.R;

public class AboutActivity extends BaseActivity {
    /**
     * Native CoreApp instance.
     */
    private CoreApplication m_app;
    private final View.OnClickListener m_webClickListener = new View.OnClickListener() {

        public void onClick(View view) {
            Intent launchBrowser = new Intent(Intent.ACTION_VIEW);
            launchBrowser.setData(Uri.parse(getString(R.string.about_url)));
            startActivity(launchBrowser);
        }
    };
    private final View.OnClickListener m_closeClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            finish();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must come after super.onCreate, because BaseActivity only stores the application there
        // and getCoreApplication throws before that.
        m_app = getCoreApplication();

        setContentView(R.layout.act_about);

        init();
    }

    private void init() {

        // RESULT_OK is the default outcome; only the purchase button replaces it with
        // RESULT_CANCELED before finishing.
        setResult(RESULT_OK);

        // assign event handlers
        findViewById(R.id.web_btn).setOnClickListener(m_webClickListener);
        findViewById(R.id.ok_btn).setOnClickListener(m_closeClickListener);

        if(m_app.getLicenseData().isTrial()) {
            initTrialContent();
        }
    }

    private void initTrialContent() {
        // initialize trial message 
        final View trialLayout = findViewById(R.id.trial_layout);
        trialLayout.setVisibility(View.VISIBLE);

        final TextView trialTextView = (TextView)trialLayout.findViewById(R.id.trial_text);
        AiSystemWidgetLicenseData licData = m_app.getLicenseData();
        final int hoursLeft = licData.getExpirationHours();
        // The remaining hours fill the placeholder of the warning string, so 36 hours left puts 36
        // into that message.
        final String trialText = getString(R.string.licensing_trial_expiration_warning, hoursLeft);
        trialTextView.setText(trialText);
        
        // initialize purchase logic
        final View purchaseButton = trialLayout.findViewById(R.id.purchase_btn);
        purchaseButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // delete trial license file
                m_app.getLisenceManager().deleteLicenseFile();

                // return user back to the launcher activity
                startActivity(new Intent(AboutActivity.this, LauncherActivity.class));
                // Set after LauncherActivity is started but before finish, so the caller of this
                // screen sees the purchase as a cancellation.
                setResult(RESULT_CANCELED);
                finish();

            }
        });
    }
}
