/*
 * Checks the page's "android" bridge and MainActivity's handling of the WebView under Robolectric.
 * Each test starts from a fresh launch in which the camera and microphone request has been denied.
 * The tests call bridge methods or WebView client callbacks, then read what the shadows recorded:
 * started intents, dialogs, toasts, broadcasts, loaded URLs, evaluated JavaScript and preferences.
 * Several checks idle the main looper for 1600 ms so the delayed onResumeAndroid call has run.
 */
package com.bralenor.hype.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.hardware.camera2.CameraManager;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.webkit.CookieManager;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.bralenor.hype.android.TestApp;
import com.bralenor.hype.android.application.HypeApplication;
import com.bralenor.hypelibrary.android.HypeInterface;
import com.bralenor.hypelibrary.android.WebAppInterfaceNative;
import com.bralenor.hypelibrary.android.utilities.CommonUtil;
import com.google.firebase.messaging.FirebaseMessaging;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class BridgeTest {
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private WebAppInterfaceNative bridge;
    private WebView webView;

    @Before
    public void launch() {
        // TestApp.launch answers the startup permission request with two denials, which is the
        // state tellsThePageWhetherItHasTheCameraAndMicrophone checks first.
        controller = TestApp.launch();
        activity = controller.get();
        bridge = TestApp.bridge(activity);
        webView = TestApp.webView(activity);
    }

    private ShadowWebView page() {
        return shadowOf(webView);
    }

    @Test
    public void keepsThePagesDataAndLanguage() {
        assertTrue(bridge.setData("user", "ann"));
        assertEquals("ann", bridge.getData("user"));
        // An empty key is refused. A second removal of the same key gives false, and a removed key
        // reads back as null.
        assertFalse(bridge.setData("", "ann"));
        assertTrue(bridge.removeData("user"));
        assertFalse(bridge.removeData("user"));
        assertNull(bridge.getData("user"));

        // After the page sets German, the loader that appears when a page starts must show the
        // German title.
        assertTrue(bridge.setLanguage("de", true));
        page().getWebViewClient().onPageStarted(webView, "file:///android_asset/index.html", null);
        assertEquals("Bitte warten", shadowOf(ShadowDialog.getLatestDialog()).getTitle().toString());
    }

    @Test
    public void opensIntentsAndDescribesTheDevice() throws Exception {
        bridge.openExternalURL("https://example.org/a");
        // Each call starts one activity, and assertStarted takes them off the list in the order
        // they were started.
        assertStarted(Intent.ACTION_VIEW, "https://example.org/a");
        bridge.openEmail("ann@example.org");
        assertStarted(Intent.ACTION_SENDTO, "mailto:ann@example.org");
        bridge.openDialPad("+123");
        assertStarted(Intent.ACTION_DIAL, "tel:+123");

        assertEquals(FirebaseMessaging.getInstance().getToken(), bridge.getPushToken());
        // A camera added with empty characteristics appears under its id "0" with an empty
        // resolution array.
        shadowOf((CameraManager) activity.getSystemService(Context.CAMERA_SERVICE))
                .addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics());
        assertEquals(0, new JSONObject(bridge.getCameraSupportedResolutions()).getJSONArray("0").length());
        bridge.showToast("Hello");
        assertEquals("Hello", ShadowToast.getTextOfLatestToast());
    }

    private void assertStarted(String action, String data) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(action, intent.getAction());
        assertEquals(Uri.parse(data), intent.getData());
    }

    @Test
    public void showsTheLoaderAndExits() {
        bridge.showLoaderWithText("Joining");
        Dialog loader = ShadowDialog.getLatestDialog();
        assertTrue(loader.isShowing());
        // Hiding takes a text argument, and an empty one still closes the loader.
        bridge.hideLoaderWithText("");
        assertFalse(loader.isShowing());

        bridge.exitGuruApp();
        assertTrue(activity.isFinishing());
        List<Intent> broadcasts = shadowOf(activity.getApplication()).getBroadcastIntents();
        // Leaving must finish the activity and make the voice command broadcast the latest one
        // sent.
        assertEquals(CommonUtil.VOICE_COMMAND_SERVICE_ACTION, broadcasts.get(broadcasts.size() - 1).getAction());
    }

    @Test
    public void reportsWhetherAnyPermissionWasGranted() {
        final List<String> outcomes = new ArrayList<>();
        HypeInterface.PermissionRequestCallbacks callbacks = new HypeInterface.PermissionRequestCallbacks() {
            @Override
            public void onPermissionRequestPartiallyOrFullySucceeded() {
                outcomes.add("granted");
            }

            @Override
            public void onPermissionRequestCompletelyFailed() {
                outcomes.add("refused");
            }
        };
        // Denying one of two permissions while granting the other counts as success, so the first
        // outcome is "granted".
        activity.grantRequiredPermissions(callbacks, Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        TestApp.answerPermissions(activity, PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED);
        // Denying the only permission asked for counts as complete failure. Each request fires
        // exactly one callback.
        activity.grantRequiredPermissions(callbacks, Manifest.permission.CAMERA);
        TestApp.answerPermissions(activity, PackageManager.PERMISSION_DENIED);
        assertEquals(Arrays.asList("granted", "refused"), outcomes);
    }

    @Test
    public void handsKeysAndTheKeyboardToThePage() {
        webView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
        // Key A reaches the page as 97, the ASCII code of 'a'. The second number is the key
        // action, 0 for down and 1 for up.
        assertEquals("javascript:onKeyDown(97,0)", page().getLastEvaluatedJavascript());
        webView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A));
        assertEquals("javascript:onKeyUp(97,1)", page().getLastEvaluatedJavascript());

        // With the screen keyboard on, the WebView hands out a plain BaseInputConnection.
        bridge.screenControlKeyboard(1);
        assertSame(BaseInputConnection.class, webView.onCreateInputConnection(new EditorInfo()).getClass());
        // A back key seen before the input method closes the keyboard: the page is told it is
        // hidden, and isScreenKeyboardOpen is cleared.
        webView.onKeyPreIme(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals("javascript:onKeyboardVisibilityChanged(false)", page().getLastEvaluatedJavascript());
        assertFalse(activity.getHypeInterface().isScreenKeyboardOpen);
    }

    @Test
    public void tellsThePageWhetherItHasTheCameraAndMicrophone() {
        // Launch asks for the camera first and the microphone second.
        assertEquals(Arrays.asList(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO),
                Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions));
        ShadowLooper.idleMainLooper(1600, TimeUnit.MILLISECONDS);
        assertEquals("javascript:onResumeAndroid({permissions: {camera:false, mic:false}})", page().getLastEvaluatedJavascript());
        // The camera is granted outside the app, and only the next resume reports it to the page.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        controller.pause().resume();
        ShadowLooper.idleMainLooper(1600, TimeUnit.MILLISECONDS);
        assertEquals("javascript:onResumeAndroid({permissions: {camera:true, mic:false}})", page().getLastEvaluatedJavascript());

        // A second activity whose user grants both permissions must report both as true.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestApp.answerPermissions(activity, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED);
        ShadowLooper.idleMainLooper(1600, TimeUnit.MILLISECONDS);
        assertEquals("javascript:onResumeAndroid({permissions: {camera:true, mic:true}})",
                shadowOf(TestApp.webView(activity)).getLastEvaluatedJavascript());
    }

    @Test
    public void sendsBackspaceAsItsAsciiCode() {
        // Shift+C is sent as 67, the code of upper-case 'C', so the shift state is taken into
        // account.
        webView.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_C, 0, KeyEvent.META_SHIFT_ON));
        assertEquals("javascript:onKeyDown(67,0)", page().getLastEvaluatedJavascript());
        // The delete key is sent as 8, the ASCII backspace code, and not as Android's own key
        // code.
        webView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
        assertEquals("javascript:onKeyDown(8,0)", page().getLastEvaluatedJavascript());
    }

    @Test
    @Config(qualifiers = "de")
    public void showsTheDevicesLanguageBeforeThePageChoosesOne() {
        page().getWebViewClient().onPageStarted(webView, "file:///android_asset/index.html", null);
        assertEquals("Bitte warten", shadowOf(ShadowDialog.getLatestDialog()).getTitle().toString());
    }

    @Test
    public void appliesThePagesSettings() {
        bridge.setWebBaseUrl("http://127.0.0.1:9/");
        // The trailing "/" of the URL the page gives is dropped when it is stored.
        assertEquals("http://127.0.0.1:9", ((HypeApplication) activity.getApplication()).getWebBaseUrl());
        CookieManager.getInstance().setCookie("https://app.example", "session=1");
        bridge.logOut();
        // Logging out clears the WebView's cookies.
        assertNull(CookieManager.getInstance().getCookie("https://app.example"));
        bridge.setOrientationChangeCapability(true);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR, activity.getRequestedOrientation());
        bridge.setSoftInputMode(true);
        assertEquals(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE,
                activity.getWindow().getAttributes().softInputMode & WindowManager.LayoutParams.SOFT_INPUT_MASK_ADJUST);
        bridge.setDeeplink();
        assertTrue(bridge.getDeeplinkStatus());
    }

    @Test
    public void loadsDeepLinksOnceAndHandsThemToACallInProgress() {
        controller = TestApp.launch(new Intent(Intent.ACTION_VIEW,
                Uri.parse("com.bralenor.hype.android://file:///android_asset/login.html?code=7")));
        activity = controller.get();
        webView = TestApp.webView(activity);
        bridge = TestApp.bridge(activity);
        assertEquals("file:///android_asset/index.html?code=7", page().getLastLoadedUrl());

        webView.loadUrl("file:///android_asset/app.html");
        // A resume with no new intent keeps the page that is already loaded and does not load the
        // deep link a second time.
        controller.pause().resume();
        assertEquals("file:///android_asset/app.html", page().getLastLoadedUrl());
        ShadowLooper.idleMainLooper(1600, TimeUnit.MILLISECONDS);
        assertTrue(page().getLastEvaluatedJavascript().startsWith("javascript:onResumeAndroid({permissions: {camera:"));

        controller.pause().newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(
                "com.bralenor.hype.android://file:///android_asset/app.html?referenceId=r1&openUrlFlag=0"))).resume();
        assertEquals("file:///android_asset/app.html?referenceId=r1&openUrlFlag=0", page().getLastLoadedUrl());

        // While a call view is open, a guru.html link is not loaded as a page. It is handed to the
        // page's sendMeetingUrl.getMeetingUrl as a quoted string through a javascript: URL.
        bridge.isInCallView(true);
        controller.pause().newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(
                "com.bralenor.hype.android://file:///android_asset/guru.html?room=5"))).resume();
        assertEquals("javascript:sendMeetingUrl.getMeetingUrl(\"file:///android_asset/guru.html?room=5\")", page().getLastLoadedUrl());
    }

    @Test
    public void offersRetryOnPageErrorsAndStopsOnSslErrors() {
        WebViewClient client = page().getWebViewClient();
        // The dialog shows the error's description, and Retry closes it and reloads the URL that
        // failed.
        client.onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "Host unreachable", "file:///android_asset/index.html");
        AlertDialog error = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Host unreachable", ((TextView) error.findViewById(android.R.id.message)).getText().toString());
        assertEquals("Retry", error.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        error.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(error.isShowing());
        assertEquals("file:///android_asset/index.html", page().getLastLoadedUrl());

        RecordingSslErrorHandler first = new RecordingSslErrorHandler();
        RecordingSslErrorHandler second = new RecordingSslErrorHandler();
        // Two SSL errors arrive before either is answered. One positive click must cancel both and
        // store 1 as SSL_ERROR_ACTION.
        client.onReceivedSslError(webView, first, null);
        client.onReceivedSslError(webView, second, null);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("cancel", first.answer);
        assertEquals("cancel", second.answer);
        assertEquals(1, sslErrorAction());

        RecordingSslErrorHandler third = new RecordingSslErrorHandler();
        client.onReceivedSslError(webView, third, null);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("cancel", third.answer);
        assertEquals(0, sslErrorAction());
    }

    @Test
    public void onlyTheAppsOwnPagesGetTheCameraAndMicrophone() {
        RecordingPermissionRequest own = new RecordingPermissionRequest("file:///");
        RecordingPermissionRequest other = new RecordingPermissionRequest("https://elsewhere.example/");
        page().getWebChromeClient().onPermissionRequest(own);
        page().getWebChromeClient().onPermissionRequest(other);
        assertEquals("grant", own.answer);
        assertEquals("deny", other.answer);
    }

    /**
     * A stub request that asks for video and audio and records whether it was granted or denied.
     */
    static class RecordingPermissionRequest extends PermissionRequest {
        final Uri origin;
        String answer = null;

        RecordingPermissionRequest(String origin) {
            this.origin = Uri.parse(origin);
        }

        @Override
        public Uri getOrigin() {
            return origin;
        }

        @Override
        public String[] getResources() {
            return new String[]{RESOURCE_VIDEO_CAPTURE, RESOURCE_AUDIO_CAPTURE};
        }

        @Override
        public void grant(String[] resources) {
            answer = "grant";
        }

        @Override
        public void deny() {
            answer = "deny";
        }
    }

    private int sslErrorAction() {
        // Reads from the "MyPreferences" file that CommonUtil.getPrefsData uses, giving -1 when
        // nothing has been stored.
        return activity.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE).getInt("SSL_ERROR_ACTION", -1);
    }

    /**
     * Records whether proceed or cancel was the last call made on it.
     */
    static class RecordingSslErrorHandler extends SslErrorHandler {
        String answer = null;

        @Override
        public void proceed() {
            answer = "proceed";
        }

        @Override
        public void cancel() {
            answer = "cancel";
        }
    }
}
