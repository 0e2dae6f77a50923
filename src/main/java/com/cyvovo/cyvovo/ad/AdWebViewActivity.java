/*
 * Shows a URL passed in the launching intent inside a full-screen WebView. onCreate enables
 * edge-to-edge drawing, inflates the layout and looks up the WebView and a progress view. It then
 * turns on JavaScript and DOM storage and attaches ProgressChromeClient and AdWebViewClient. Only
 * after that does it load the URL, so both clients see the first page. A back callback, registered
 * last, steps back through the page history before it closes the screen.
 */
package com.cyvovo.cyvovo.ad;

import androidx.activity.EdgeToEdge;
import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.WindowInsetsControllerCompat;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

public final class AdWebViewActivity extends AppCompatActivity {
    public static final Companion Companion = new Companion(null);
    /**
     * Assigned in onCreate from the layout; each later use checks it and throws the Kotlin
     * uninitialized-property exception if the lookup returned null.
     */
    public WebView webView;

    @Override
    public void onCreate(Bundle bundle) {
        // Called before setContentView, so the window draws behind the system bars from the first
        // layout.
        EdgeToEdge.enable(this);
        super.onCreate(bundle);
        setContentView(U0.c_2.b);
        WindowInsetsControllerCompat windowController = new WindowInsetsControllerCompat(getWindow(), getWindow().getDecorView());
        // Light appearance means dark status bar and navigation bar icons, for a light background.
        windowController.setAppearanceLightStatusBars(true);
        windowController.setAppearanceLightNavigationBars(true);

        // When the intent has no extra.url, a blank page loads instead of the screen failing.
        String url = getIntent().getStringExtra("extra.url");
        if (url == null) {
            url = "about:blank";
        }

        this.webView = (WebView) findViewById(U0.b_2.l);

        // Passed to ProgressChromeClient, which hides it except while a page is partly loaded.
        View progressView = findViewById(U0.b_2.g);

        WebView scriptWebView = this.webView;
        if (scriptWebView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("webView");
            scriptWebView = null;
        }
        scriptWebView.getSettings().setJavaScriptEnabled(true);
        WebView storageWebView = this.webView;
        if (storageWebView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("webView");
            storageWebView = null;
        }
        storageWebView.getSettings().setDomStorageEnabled(true);
        WebView chromeWebView = this.webView;
        if (chromeWebView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("webView");
            chromeWebView = null;
        }
        chromeWebView.setWebChromeClient(new ProgressChromeClient(progressView));
        WebView clientWebView = this.webView;
        if (clientWebView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("webView");
            clientWebView = null;
        }
        clientWebView.setWebViewClient(new AdWebViewClient());
        WebView loadingWebView = this.webView;
        if (loadingWebView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("webView");
            loadingWebView = null;
        }
        // Loads only after both clients are set, so progress and navigation for the first page go
        // through them.
        loadingWebView.loadUrl(url);

        // Back navigates inside the page history first, then closes without animation
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if (AdWebViewActivity.this.webView == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("webView");
                }
                if (AdWebViewActivity.this.webView.canGoBack()) {
                    AdWebViewActivity.this.webView.goBack();
                } else {
                    AdWebViewActivity.this.finish();
                    // Passing zero for both transitions removes the closing animation.
                    AdWebViewActivity.this.overridePendingTransition(0, 0);
                }
            }
        });
    }

    /**
     * Holds no state. The DefaultConstructorMarker constructor only delegates to the no-argument one.
     */
    public static final class Companion {
        public Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
