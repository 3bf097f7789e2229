package com.soldario.aiSystemWidget.Activities;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.soldario.aiSystemWidget.R;

/**
 * Shows the purchase page. It returns RESULT_OK only when the page has reached the purchase's
 * successful page and the user confirms with the done button; otherwise RESULT_CANCELED.
 */
public class PurchaseActivity extends BaseActivity {
    private View m_doneButton;
    private String m_successfulPage;

    private final WebViewClient m_webViewClient = new WebViewClient() {
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            // Once the successful page has shown, the purchase is done and may be confirmed.
            if (url != null && url.startsWith(m_successfulPage)) {
                m_doneButton.setEnabled(true);
            }
        }
    };

    private final View.OnClickListener m_doneClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            setResult(RESULT_OK);
            finish();
        }
    };

    private final View.OnClickListener m_cancelClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            setResult(RESULT_CANCELED);
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_purchase);

        // Back, and every other way out, leaves this result.
        setResult(RESULT_CANCELED);
        m_successfulPage = getString(R.string.licensing_license_purchase_successful_page);

        // The done button waits for the successful page.
        m_doneButton = findViewById(R.id.purchase_done_btn);
        m_doneButton.setEnabled(false);
        m_doneButton.setOnClickListener(m_doneClickListener);
        findViewById(R.id.purchase_cancel_btn).setOnClickListener(m_cancelClickListener);

        final WebView webView = (WebView) findViewById(R.id.webview);
        webView.setWebViewClient(m_webViewClient);
        webView.loadUrl(getString(R.string.licensing_license_purchase_link));
    }
}
