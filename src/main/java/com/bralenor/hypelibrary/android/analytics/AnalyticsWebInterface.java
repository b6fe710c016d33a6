package com.bralenor.hypelibrary.android.analytics;

import android.webkit.WebView;

/**
 * Attached to the page as "AnalyticsWebInterface". No analytics service is built in; the page is
 * only told whether analytics is switched on.
 */
public class AnalyticsWebInterface {
    private static boolean sAnalyticsEnabled = false;

    public AnalyticsWebInterface() {
    }

    public static void setAnalyticsEnabled(boolean enabled) {
        sAnalyticsEnabled = enabled;
    }

    /**
     * Calls the page's setShouldSendAnalyticsServerConfig with true or false. With no WebView it
     * does nothing.
     */
    public static void getShouldSendAnalyticsServerConfig(WebView webView) {
        if (webView == null) return;
        webView.evaluateJavascript("javascript:setShouldSendAnalyticsServerConfig(" + sAnalyticsEnabled + ")", null);
    }
}
