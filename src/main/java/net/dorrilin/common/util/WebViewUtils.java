/*
 * Turns on JavaScript and DOM storage for a web view and returns its settings so that callers can
 * change more.
 */
package net.dorrilin.common.util;

import android.webkit.WebSettings;
import android.webkit.WebView;

public class WebViewUtils {

    public static WebSettings getWebViewSettings(WebView webView) {
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        return settings;
    }
}
