/*
 * Base for screens that hold one main WebView plus a PopupWindowView layer for windows the page
 * opens. initWebView enables JavaScript, DOM storage and multiple windows, and installs
 * EastarWebViewClient with this activity as its PageListener. It also registers the
 * WebAppInterface bridge under its own name and restores any saved state. PopupChromeClient turns
 * each window the page opens into a new WebView in the popup layer and removes it when the page
 * closes it. On save, the main WebView's state goes straight into the bundle, and the popup pages
 * go into a nested bundle along with their count.
 */
package com.cyvovo.cyvovo.base;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Message;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import com.cyvovo.cyvovo.view.PopupWindowView;

import common.AppLog;

/**
 * WebView 화면 공통 Activity
 * 메인 WebView와 사이트가 새 창으로 여는 페이지(PopupWindowView)를 가지고, 화면 상태 저장 시 함께 저장/복원한다.
 */
public abstract class BaseWebActivity extends AppCompatActivity implements EastarWebViewClient.PageListener {

    /**
     * Key of the nested popup bundle, which is written only when at least one popup page existed
     * at save time.
     */
    private static final String STATE_POPUP = "popupWindowView";
    /**
     * Number of saved popup pages; restore creates exactly that many blank WebViews.
     */
    private static final String STATE_POPUP_COUNT = "popupWindowView.count";

    private WebView webView;
    private PopupWindowView popupView;

    public final WebView getWebView() {
        return webView;
    }

    public final PopupWindowView getPopupView() {
        return popupView;
    }

    /**
     * WebView 초기화
     * savedInstanceState가 있으면 WebView와 팝업 페이지를 복원한다.
     */
    public final void initWebView(WebView webView, PopupWindowView popupView, Bundle savedInstanceState,
                                  WebAppInterface.WebAppListener listener) {
        this.webView = webView;
        this.popupView = popupView;

        setupWebView(webView);
        // Set after setupWebView, which installs only the chrome client, so the main page's events
        // reach this activity's PageListener methods.
        webView.setWebViewClient(new EastarWebViewClient(this, webView));

        // 웹 브릿지 등록
        WebAppInterface bridge = new WebAppInterface(listener, this, webView);
        // Only the main WebView gets this bridge; popup pages made by createPopupWebView are not
        // given one.
        webView.addJavascriptInterface(bridge, bridge.getName());

        // The main WebView is restored from the same top-level bundle that onSaveInstanceState
        // wrote it into.
        if (savedInstanceState != null) {
            webView.restoreState(savedInstanceState);

            Bundle popupState = savedInstanceState.getBundle(STATE_POPUP);
            if (popupView != null && popupState != null) {
                int count = popupState.getInt(STATE_POPUP_COUNT, 0);
                // One blank popup WebView is added per saved page before restoreWebViews gets the
                // bundle, e.g. a saved count of 2 adds two pages first; a missing count reads as 0
                // and adds none.
                for (int index = 0; index < count; ++index) {
                    popupView.addPage(createPopupWebView());
                }
                popupView.restoreWebViews(popupState);
            }
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void setupWebView(WebView view) {
        WebSettings settings = view.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // 새 창(window.open, target=_blank)은 onCreateWindow로 받아 팝업 페이지로 연다
        settings.setSupportMultipleWindows(true);
        // Lets script open windows without a user gesture.
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        // Every WebView set up here, main or popup, gets its own PopupChromeClient, so a popup
        // that opens a window adds another page to the same layer.
        view.setWebChromeClient(new PopupChromeClient());
    }

    private WebView createPopupWebView() {
        WebView view = new WebView(this);
        setupWebView(view);
        // Popup pages use a plain WebViewClient, so their loads stay inside them and never reach
        // the PageListener callbacks.
        view.setWebViewClient(new WebViewClient());
        return view;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Before initWebView has run, nothing is saved beyond the activity's default state.
        if (webView == null) return;

        webView.saveState(outState);
        // With no popup pages no nested bundle is written, and on restore the popup layer is then
        // skipped.
        if (popupView != null && popupView.getChildCount() > 0) {
            Bundle popupState = new Bundle();
            popupState.putInt(STATE_POPUP_COUNT, popupView.getChildCount());
            popupView.saveWebViews(popupState);
            outState.putBundle(STATE_POPUP, popupState);
        }
    }

    // PageListener ---------------------------------------------------------------------------------------------------

    @Override
    public void onPageStart(WebView view, String url) {
        AppLog.log$default(AppLog.INSTANCE, "onPageStart: " + url, null, 2, null);
    }

    @Override
    public void onPageFinish(WebView view, String url) {
        AppLog.log$default(AppLog.INSTANCE, "onPageFinish: " + url, null, 2, null);
    }

    @Override
    public void onLoadError(WebView view, String url, int errorCode) {
        AppLog.log$default(AppLog.INSTANCE, "onLoadError: " + url + " (" + errorCode + ")", null, 2, null);
    }

    @Override
    public void onSslError(WebView view, SslErrorHandler handler, int sslError) {
        AppLog.log$default(AppLog.INSTANCE, "onSslError: " + sslError, null, 2, null);
        // WebViewClient 기본 동작과 같이 요청 취소
        handler.cancel();
    }

    @Override
    public boolean onHandleUrlLoading(WebView view, String url, Boolean isRedirect, String method) {
        // WebView 안에서 로딩
        return false;
    }

    /**
     * 사이트가 여는 새 창을 팝업 페이지로 추가하고, 창이 닫히면 제거한다.
     */
    private final class PopupChromeClient extends WebChromeClient {
        @Override
        public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
            // Without a popup layer the request is refused and the page gets no new window.
            if (popupView == null) return false;

            WebView page = createPopupWebView();
            popupView.addPage(page);

            // The new page has to be set on the supplied WebViewTransport and the message sent
            // before returning true, or the window is never attached.
            WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
            transport.setWebView(page);
            resultMsg.sendToTarget();
            return true;
        }

        @Override
        public void onCloseWindow(WebView window) {
            // Windows that are not in the popup layer, such as the main WebView, are ignored here.
            if (popupView == null || window.getParent() != popupView) return;

            popupView.destroyWebView(window);
            popupView.removeView(window);
            // When the last popup page closes, clearViews(true) resets the whole layer.
            if (popupView.getChildCount() == 0) {
                popupView.clearViews(true);
            }
        }
    }
}
