package com.cyvovo.cyvovo.base;

import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Objects;

import kotlin.jvm.internal.DefaultConstructorMarker;

/**
 * 웹뷰 이벤트 처리 클래스
 */
public final class EastarWebViewClient extends WebViewClient {

    public static final Companion Companion = new Companion(null);

    public final PageListener listener;
    public final WebView webView;
    /**
     * Set on each page start. handleError reports this URL rather than the failing one, and
     * reports nothing before the first page start.
     */
    public String pendingUrl;
    /**
     * Background thread that sleeps for 60 s. Interrupting it through cancelTimeout stops it
     * before onTimeout.
     */
    public Thread timeoutThread;

    /**
     * 페이지 이벤트 리스너
     */
    public interface PageListener {
        void onPageStart(WebView view, String url);
        void onPageFinish(WebView view, String url);
        void onLoadError(WebView view, String url, int errorCode);
        void onSslError(WebView view, SslErrorHandler handler, int sslError);
        /**
         * The boolean is returned to the WebView unchanged: true means the listener took the URL
         * and the WebView won't load it.
         */
        boolean onHandleUrlLoading(WebView view, String url, Boolean isRedirect, String method);

        // 인터페이스 디폴트 인자 처리
        abstract class DefaultImpls {
            public static boolean onHandleUrlLoading(PageListener listener,
                                                     WebView view, String url, Boolean isRedirect, String method, int mask, Object marker) {
                if (marker != null)
                    throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: onHandleUrlLoading");
                // Mask bit 4 drops isRedirect to null and bit 8 defaults method to "GET"; any
                // marker argument is rejected.
                return listener.onHandleUrlLoading(view, url, (mask & 4) != 0 ? null : isRedirect,
                        (mask & 8) != 0 ? "GET" : method);
            }
        }
    }

    public EastarWebViewClient(PageListener listener, WebView webView) {
        super();

        this.listener = listener;
        this.webView = webView;
    }

    @Override
    public void onPageStarted(WebView view, final String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);

        // 비정상 건은 무시
        if (view == null || url == null) return;

        // 이벤트 전송
        pendingUrl = url;
        // The timer restarts on each page start, so a chain of redirects times out only 60 s after
        // its last start.
        startTimeout();
        listener.onPageStart(view, url);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);

        // Cancelled before the null check, so every finish stops the timer.
        cancelTimeout();

        // 비정상 건은 무시
        if (view == null || url == null) return;

        // JS - 앱 존재 확인
        view.evaluateJavascript("_isMobileApp();", null);

        // 이벤트 전송
        listener.onPageFinish(view, url);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        String url = request.getUrl().toString();
        return listener.onHandleUrlLoading(view, url, request.isRedirect(), request.getMethod());
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Mask 12 sets bits 4 and 8, so the listener gets isRedirect null and method GET.
        return PageListener.DefaultImpls.onHandleUrlLoading(listener, view, url, null, null, 12, null);
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        // The legacy callback has no frame flag; a failing URL equal to the view's current URL is
        // passed on as a main-frame error.
        handleError(view, failingUrl, errorCode, Objects.equals(view.getUrl(), failingUrl));
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        // 에러 - 메인 프레임 여부
        boolean isMainFrame = request != null && request.isForMainFrame();
        // 에러 - 실패 요청 URL
        Uri requestUrl = request != null ? request.getUrl() : null;
        String failingUrl = requestUrl != null ? requestUrl.toString() : null;
        // A null error gives a null code, which handleError turns into 0.
        handleError(view, failingUrl, error != null ? Integer.valueOf(error.getErrorCode()) : null, isMainFrame);
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        // error is dereferenced, so it must be non-null. Only the primary error code reaches the
        // listener, together with the handler it uses to proceed or cancel.
        if (view == null) return;

        // 이벤트 전송
        listener.onSslError(view, handler, error.getPrimaryError());
    }

    // 보조 선언 ------------------------------------------------------------------------------------------------------

    /**
     * 에러 처리
     */
    public final void handleError(WebView view, String failingUrl,
                                  Integer errorCode, boolean isMainFrame) {
        if (failingUrl == null) return;

        // 이벤트 전달 조건: 메인 프레임 이고, 로컬 URL 아닐때
        boolean relay = isMainFrame && !failingUrl.startsWith("http://127.0.0.1");
        if (!relay) return;

        // 에러 - 처리 진행
        if (pendingUrl != null) {
            // 이벤트 전송
            listener.onLoadError(view, pendingUrl, errorCode != null ? errorCode : 0);
        }
    }

    public final void startTimeout() {
        cancelTimeout();
        timeoutThread = new Thread() {
            @Override
            public void run() {
                try {
                    // An interrupt during the sleep ends the thread quietly. The isInterrupted
                    // check covers an interrupt that lands after the sleep returns.
                    Thread.sleep(60_000);
                } catch (InterruptedException e) {
                    return;
                }
                if (!isInterrupted()) onTimeout();
            }
        };
        timeoutThread.start();
    }

    public final void cancelTimeout() {
        Thread thread = timeoutThread;
        if (thread != null) thread.interrupt();
        timeoutThread = null;
    }

    public final void onTimeout() {
        // 이미 종료된 상태라면 무시
        if (pendingUrl == null) return;

        // 60초 내 미종료 처리
        webView.post(EastarWebViewClient::doNothing);
    }

    public static final void doNothing() {
    }

    public static final void fireTimeout(EastarWebViewClient client) {
        client.onTimeout();
    }

    // Companion
    public static final class Companion {
        public Companion() {

        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
