package com.calravik.retail.android;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows the landing page of a tapped notification: the intent's data is the page's URL.
 */
public class LandingPageActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        WebView webView = new WebView(this);
        // Only the page's own URL is loaded, taken from the intent's data.
        webView.getSettings().setJavaScriptEnabled(true);
        // Links on the page open in this view rather than in a browser.
        webView.setWebViewClient(new WebViewClient());
        setContentView(webView);

        Uri url = getIntent().getData();
        // Without intent data, the activity shows an empty view.
        if (url != null) {
            webView.loadUrl(url.toString());
        }
    }
}
