package com.bralenor.hype.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.bralenor.hype.android.activity.MainActivity;
import com.bralenor.hypelibrary.android.WebAppInterfaceNative;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** Starts MainActivity as Android does and reaches what its WebView holds. */
public final class TestApp {
    /** Starts it on a fresh install, whose user says no to the camera and microphone that it asks for. */
    public static ActivityController<MainActivity> launch(Intent intent) {
        // setup() runs create, start and resume, and the activity asks for permissions during it.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        // Two results, one for each permission asked for at start: camera, then microphone.
        answerPermissions(controller.get(), PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED);
        return controller;
    }

    /** Answers the activity's permission request as Android does, with one result a permission. */
    public static void answerPermissions(Activity activity, int... results) {
        // Robolectric records requestPermissions as an activity started for result. Its intent
        // carries the permission names.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).getNextStartedActivity(); // the same request, off the list of started activities
        String[] permissions = request.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        // results needs at least one entry per requested permission, in the same order.
        for (int i = 0; i < permissions.length; i++) {
            if (results[i] == PackageManager.PERMISSION_GRANTED) shadowOf(activity.getApplication()).grantPermissions(permissions[i]);
            else shadowOf(activity.getApplication()).denyPermissions(permissions[i]);
        }
        // Returns the names and one result per name, in the shape the system's permission screen
        // answers with.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, permissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
    }

    public static ActivityController<MainActivity> launch() {
        return launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    public static WebView webView(Activity activity) {
        // The page's WebView is the first child of container_web.
        return (WebView) ((ViewGroup) activity.findViewById(R.id.container_web)).getChildAt(0);
    }

    /** The page's window.android. */
    public static WebAppInterfaceNative bridge(Activity activity) {
        return (WebAppInterfaceNative) shadowOf(webView(activity)).getJavascriptInterface("android");
    }

    /** Runs the main looper until the condition holds, for work that other threads post there. */
    public static void idleUntil(String what, BooleanSupplier condition) throws InterruptedException {
        // Gives up after 20 s, so a condition that never holds fails the test instead of hanging
        // it.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("Timed out waiting for " + what);
            // The sleep lets other threads post their work. Idling then runs it and moves the
            // looper clock on by 20 ms.
            Thread.sleep(20);
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
        }
    }
}
