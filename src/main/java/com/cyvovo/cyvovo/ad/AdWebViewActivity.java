package com.cyvovo.cyvovo.ad;

import T.T0_2;

import collections.g_2;
import collections.l_2;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import d.F_2;
import d.s_2;

/**
 * Full-screen page that loads the URL passed as "extra.url".
 */
public final class AdWebViewActivity extends i.b_2 {
    public static final Companion Companion = new Companion(null);
    public WebView webView;

    @Override
    public void onCreate(Bundle bundle) {
        s_2.b(this, null, null, 3, null);
        super.onCreate(bundle);
        setContentView(U0.c_2.b);
        T0_2 windowController = new T0_2(getWindow(), getWindow().getDecorView());
        windowController.b(true);
        windowController.a(true);

        // A missing extra falls back to about:blank, so loadUrl always receives a URL.
        String url = getIntent().getStringExtra("extra.url");
        if (url == null) {
            url = "about:blank";
        }

        this.webView = (WebView) findViewById(U0.b_2.l);

        View view = findViewById(U0.b_2.g);

        // Settings and clients are attached before loadUrl, so the first page already runs with
        // JavaScript and DOM storage and reports progress.
        WebView scriptWebView = this.webView;
        if (scriptWebView == null) {
            l_2.n("webView");
            scriptWebView = null;
        }
        scriptWebView.getSettings().setJavaScriptEnabled(true);
        WebView storageWebView = this.webView;
        if (storageWebView == null) {
            l_2.n("webView");
            storageWebView = null;
        }
        storageWebView.getSettings().setDomStorageEnabled(true);
        WebView chromeWebView = this.webView;
        if (chromeWebView == null) {
            l_2.n("webView");
            chromeWebView = null;
        }
        // The view found by U0.b_2.g is shown and hidden by ProgressChromeClient as loading
        // progresses.
        chromeWebView.setWebChromeClient(new ProgressChromeClient(view));
        WebView clientWebView = this.webView;
        if (clientWebView == null) {
            l_2.n("webView");
            clientWebView = null;
        }
        clientWebView.setWebViewClient(new AdWebViewClient());
        WebView loadingWebView = this.webView;
        if (loadingWebView == null) {
            l_2.n("webView");
            loadingWebView = null;
        }
        loadingWebView.loadUrl(url);

        // Back navigates inside the page history first, then closes without animation
        o().h(this, new F_2(true) {
            @Override
            public void d() {
                // The field is read again on each back press, so this uses whatever WebView the
                // activity holds at that moment.
                if (AdWebViewActivity.this.webView == null) {
                    l_2.n("webView");
                }
                if (AdWebViewActivity.this.webView.canGoBack()) {
                    AdWebViewActivity.this.webView.goBack();
                } else {
                    AdWebViewActivity.this.finish();
                    AdWebViewActivity.this.overridePendingTransition(0, 0);
                }
            }
        });
    }

    /**
     * Holds no state. The g_2 constructor only delegates to the no-argument one.
     */
    public static final class Companion {
        public Companion() {
        }

        public Companion(g_2 marker) {
            this();
        }
    }
}
