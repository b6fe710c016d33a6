package com.bralenor.hype.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.bralenor.hype.android.activity.MainActivity;
import com.bralenor.hypelibrary.android.WebAppInterfaceNative;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** Starts MainActivity as Android does and reaches what its WebView holds. */
public final class TestApp {
    public static ActivityController<MainActivity> launch(Intent intent) {
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    public static ActivityController<MainActivity> launch() {
        return launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    public static WebView webView(Activity activity) {
        return (WebView) ((ViewGroup) activity.findViewById(R.id.container_web)).getChildAt(0);
    }

    /** The page's window.android. */
    public static WebAppInterfaceNative bridge(Activity activity) {
        return (WebAppInterfaceNative) shadowOf(webView(activity)).getJavascriptInterface("android");
    }

    /** Runs the main looper until the condition holds, for work that other threads post there. */
    public static void idleUntil(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("Timed out waiting for " + what);
            Thread.sleep(20);
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
        }
    }
}
