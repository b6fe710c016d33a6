/*
 * Checks that MainActivity started from a launcher intent puts its WebView on the bundled
 * index.html asset and registers the two JavaScript interfaces the page uses. Robolectric builds
 * the activity, and the shadow WebView reports what was loaded and registered.
 */
package com.bralenor.hype.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.bralenor.hype.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsFromTheLauncherOnTheLoginPageWithTheBridge() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        // The WebView is read as the first child of the container_web group, so a view placed
        // ahead of it there would break this cast.
        WebView webView = (WebView) ((ViewGroup) activity.findViewById(R.id.container_web)).getChildAt(0);
        ShadowWebView shadowWebView = shadowOf(webView);
        System.out.println("The WebView loaded " + shadowWebView.getLastLoadedUrl());
        assertEquals("file:///android_asset/index.html", shadowWebView.getLastLoadedUrl());
        assertNotNull(shadowWebView.getJavascriptInterface("android"));
        assertNotNull(shadowWebView.getJavascriptInterface("AnalyticsWebInterface"));
    }
}
