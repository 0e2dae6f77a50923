package com.cyvovo.cyvovo.ad;

import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

public final class ProgressChromeClient extends WebChromeClient {
    public final View progressBar;

    public ProgressChromeClient(View view) {
        super();
        progressBar = view;
    }

    /**
     * Progress 0 and 100 hide the view.
     */
    @Override
    public void onProgressChanged(WebView webView, int progress) {
        // Visible only while the page is partly loaded
        this.progressBar.setVisibility((1 > progress || progress >= 100) ? View.GONE : View.VISIBLE);
    }
}
