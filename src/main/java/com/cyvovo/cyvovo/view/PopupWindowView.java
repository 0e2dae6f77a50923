package com.cyvovo.cyvovo.view;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import kotlin.jvm.internal.Intrinsics;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import org.jetbrains.annotations.NotNull;

/**
 * Full-screen overlay that stacks pages. It stays GONE while empty and becomes visible once a page
 * is added.
 */
public final class PopupWindowView extends RelativeLayout {
    public PopupWindowView(@NonNull Context context, @NonNull AttributeSet attrs) {
        this(context, attrs, 0);
    }

    @SuppressLint("ClickableViewAccessibility")
    public PopupWindowView(@NonNull Context context, @NonNull AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Window Insets 설정
        ViewCompat.setOnApplyWindowInsetsListener(this,
                (view, insets) -> {
                    // 자식 뷰들이 필요시 inset을 처리할 수 있도록 전달
                    return passInsets(view, insets);
                });

        setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        setVisibility(GONE);

        // Together with onTouchEvent returning true, this makes the overlay take every tap.
        setClickable(true);
        setFocusable(true);
    }

    // insets를 소비하지 않고 그대로 반환
    public static final WindowInsetsCompat passInsets(View view, WindowInsetsCompat insets) {
        return insets;
    }

    @Override
    public boolean onTouchEvent(@Nullable MotionEvent event) {
        return true; // 터치 이벤트를 모두 소비하여 하위 뷰가 터치되지 않게 함
    }

    /**
     * Each step has its own try, so a failure in one still lets the later steps, destroy()
     * included, run. Exceptions are discarded.
     */
    public final void destroyWebView(@NotNull WebView webView) {
        try {
            webView.stopLoading();
        } catch (Exception ignore) {
        }

        try {
            webView.destroyDrawingCache();
        } catch (Exception ignore) {
        }

        try {
            webView.destroy();
        } catch (Exception ignore) {
        }
    }


    /**
     * Default-argument helper: when bit 0 of mask is set, destroyWebView is replaced by true. For
     * example, (view, false, 1, null) calls clearViews(true).
     */
    public static void clearViewsDefault(PopupWindowView popupWindowView, boolean destroyWebView, int mask, Object marker) {
        if ((mask & 1) != 0) {
            destroyWebView = true;
        }
        popupWindowView.clearViews(destroyWebView);
    }


    public final void clearViews(boolean destroyWebView) {
        // Only WebView children are destroyed, each after it is removed from the layout; other
        // children are just removed.
        if (destroyWebView) {
            int childCount = this.getChildCount();

            for (int index = childCount - 1; index >= 0; --index) {
                View child = this.getChildAt(index);
                this.removeViewAt(index);
                if (child instanceof WebView) {
                    WebView webView = (WebView) child;
                    this.destroyWebView(webView);
                }
            }
        }

        this.removeAllViews();
        this.setVisibility(View.GONE);
    }

    /**
     * 스택 기반 pop: - 마지막 child가 없으면 전체 닫기 - 마지막 child가 WebView &&
     * canGoBack() == true → WebView 내 히스토리 이동 - 마지막 child가 WebView && canGoBack() == false → 해당
     * WebView 닫기 (stop/destroy) - 마지막 child가 일반 View → 해당 View 닫기
     */
    public final void popView() {
        if (this.getChildCount() == 0) {
            // With mask 1 this destroys any WebViews and hides the overlay.
            clearViewsDefault(this, false, 1, null);
        } else {
            View lastChild = this.getChildAt(this.getChildCount() - 1);
            if (lastChild instanceof WebView) {
                WebView webView = (WebView) lastChild;
                // Going back in history keeps the WebView on the stack.
                if (webView.canGoBack()) {
                    webView.goBack();
                    return;
                }

                // The WebView is removed from the layout before it is destroyed.
                this.removeViewAt(this.getChildCount() - 1);
                this.destroyWebView(webView);
                if (this.getChildCount() == 0) {
                    clearViewsDefault(this, false, 1, null);
                }
            } else {
                this.removeViewAt(this.getChildCount() - 1);
                if (this.getChildCount() == 0) {
                    clearViewsDefault(this, false, 1, null);
                }
            }
        }
    }

    public final void addPage(@NotNull View child) {
        Intrinsics.checkNotNullParameter(child, "child");

        super.addView(child, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // Always true after addView, so the overlay becomes visible with its first page.
        if (this.getChildCount() > 0) {
            this.setVisibility(View.VISIBLE);
        }

    }


    /**
     * Each WebView child restores from the Bundle saved under its child index. Children added after
     * this call are not touched.
     */
    public final void restoreWebViews(@NotNull Bundle savedInstanceState) {
        Intrinsics.checkNotNullParameter(savedInstanceState, "savedInstanceState");
        int childCount = this.getChildCount();

        for (int index = 0; index < childCount; ++index) {
            View child = this.getChildAt(index);
            if (child instanceof WebView) {
                WebView webView = (WebView) child;
                Bundle pageState = savedInstanceState.getBundle(String.valueOf(index));
                if (pageState != null) {
                    webView.restoreState(pageState);
                }
            }
        }

    }

    /**
     * Each WebView child writes into a Bundle of its own, kept in outState under its child index.
     */
    public final void saveWebViews(@NotNull Bundle outState) {
        Intrinsics.checkNotNullParameter(outState, "outState");
        int childCount = this.getChildCount();

        for (int index = 0; index < childCount; ++index) {
            View child = this.getChildAt(index);
            if (child instanceof WebView) {
                WebView webView = (WebView) child;
                Bundle pageState = new Bundle();
                webView.saveState(pageState);
                outState.putBundle(String.valueOf(index), pageState);
            }
        }

    }
}
