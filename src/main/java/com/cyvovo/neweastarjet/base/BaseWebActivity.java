/*
 * Base for the older WebView screens. initWebView enables JavaScript, DOM storage and windows
 * opened by script, registers WebAppInterface under NAME, and can restore the page from the bundle
 * kept in onCreate. Page starts and finishes call showIndicator and hideIndicator, which do
 * nothing here. Windows the page opens become new WebViews in popupWindowView, so that view must
 * be set before the page opens one.
 */
package com.cyvovo.neweastarjet.base;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Message;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.cyvovo.neweastarjet.view.PopupWindowView;

/**
 * Base of the older WebView screens: the page WebView, the popup layer for windows the page
 * opens, and the loading indicator around page loads.
 */
public abstract class BaseWebActivity extends BaseActivity {

    private WebView webView;
    private PopupWindowView popupWindowView;
    /**
     * The bundle onCreate received, kept so that initWebView can restore the page later; it is
     * null on a fresh start.
     */
    private Bundle savedState;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        savedState = savedInstanceState;
    }

    public final WebView getWebView() {
        return webView;
    }

    public final void setWebView(WebView webView) {
        this.webView = webView;
    }

    public final PopupWindowView getPopupWindowView() {
        return popupWindowView;
    }

    public final void setPopupWindowView(PopupWindowView popupWindowView) {
        this.popupWindowView = popupWindowView;
    }

    /**
     * Sets up the page WebView; when restored, it gets back the pages saved with the activity.
     */
    protected final void initWebView(WebView view, boolean restored, WebAppInterface.Listener listener) {
        setUpWebView(view);
        view.addJavascriptInterface(new WebAppInterface(listener), WebAppInterface.NAME);
        // Restores only when the caller asks and a bundle exists; restoreState reads the bundle
        // that onSaveInstanceState wrote the page into.
        if (restored && savedState != null) {
            view.restoreState(savedState);
        }
    }

    private void setUpWebView(WebView view) {
        WebSettings settings = view.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setSupportMultipleWindows(true);
        view.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView page, String url, Bitmap favicon) {
                super.onPageStarted(page, url, favicon);
                showIndicator(url);
            }

            @Override
            public void onPageFinished(WebView page, String url) {
                super.onPageFinished(page, url);
                hideIndicator(url);
            }
        });
        view.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onCreateWindow(WebView page, boolean isDialog, boolean isUserGesture, Message resultMsg) {
                WebView popup = new WebView(BaseWebActivity.this);
                // Popups get the same setup, so their loads also drive the indicator hooks and
                // they can open further popups.
                setUpWebView(popup);
                // popupWindowView must have been set through setPopupWindowView, because it is
                // read here each time a window opens.
                popupWindowView.addPage(popup);
                ((WebView.WebViewTransport) resultMsg.obj).setWebView(popup);
                resultMsg.sendToTarget();
                return true;
            }
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves only the WebView set through setWebView, since initWebView does not set that
        // field.
        if (webView != null) {
            webView.saveState(outState);
        }
    }

    /**
     * Called with the loading URL at each page start, popups included; it is empty by default.
     */
    protected void showIndicator(String url) {
    }

    protected void hideIndicator(String url) {
    }
}
