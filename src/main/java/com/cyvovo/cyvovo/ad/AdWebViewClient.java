/*
 * Adds no overrides, so WebViewClient's default handling applies to every page.
 */
package com.cyvovo.cyvovo.ad;

import android.webkit.WebViewClient;

public final class AdWebViewClient extends WebViewClient {
}
