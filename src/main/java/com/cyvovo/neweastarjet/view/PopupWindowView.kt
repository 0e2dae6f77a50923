package com.cyvovo.neweastarjet.view

import android.annotation.SuppressLint
import android.content.Context
import android.os.Bundle
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.webkit.WebView
import android.widget.RelativeLayout

class PopupWindowView : RelativeLayout {

    constructor(context: Context) : this(context, null) {}
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0) {}
    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {}

    /**
     * 웹뷰 리소스 해제
     *
     * @param view 웹뷰 객체
     */
    private fun destroyWebView(view: WebView) {
        view.stopLoading()
        view.destroyDrawingCache()
        view.destroy()
    }

    /**
     * 뒤로가기 이벤트 처리
     */
    fun handleBack() {
        // The topmost child is the current page; every child must be a WebView, and at least one
        // must be present.
        val view = getChildAt(childCount - 1) as WebView
        if (view.canGoBack()) {
            view.goBack()
        } else {
            // The last remaining page is not removed alone: closeAll destroys it and hides the
            // layout.
            if (childCount == 1) {
                closeAll()
            } else {
                // The page is detached before it is destroyed, so its load stops and its resources
                // are released.
                removeViewAt(childCount - 1)
                destroyWebView(view)
            }
        }
    }

    /**
     * Saved Instance를 이용한 웹뷰 복구
     *
     * @param savedInstanceState Saved Instance Bundle
     */
    fun restoreState(savedInstanceState: Bundle) {
        (0 until childCount).map { getChildAt(it) as WebView }
            .forEachIndexed { index, page ->
                savedInstanceState.getBundle(index.toString())?.let { page.restoreState(it) }
            }
    }

    /**
     * 페이지 추가 후 레이아웃 표시
     */
    fun addPage(view: View?) {
        super.addView(view)
        if (childCount > 0) {
            visibility = VISIBLE
        }
    }

    /**
     * 레이아웃 초기화
     */
    fun closeAll(destroy: Boolean = true) {
        // With destroy false the pages stay as children and only the layout is hidden.
        if (destroy) {
            (0 until childCount).map { getChildAt(it) as WebView }
                .also { removeAllViews() }
                .forEach { destroyWebView(it) }
        }
        visibility = GONE
    }

    /**
     * Saved Instance에 웹뷰 정보 저장
     *
     * @param outState Saved Instance Bundle
     */
    fun saveState(outState: Bundle) {
        (0 until childCount).map { getChildAt(it) as WebView }
            .forEachIndexed { index, page ->
                outState.putBundle(index.toString(), Bundle().also { page.saveState(it) })
            }
    }

    // 터치 이벤트를 모두 소비하여 아래 뷰로 전달되지 않도록 함
    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent?): Boolean {
        return true
    }

}
