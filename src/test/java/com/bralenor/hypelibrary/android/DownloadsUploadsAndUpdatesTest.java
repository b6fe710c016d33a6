/*
 * Covers the file work the WebView hands to the app: downloads the page starts, progress and
 * cancel of a DownloadTask, file choosing, and the update prompt after page loads. A JDK
 * HttpServer on a free local port serves the download, and a MeetingServer answers the web base
 * URL with the latest version. Downloads report through notifications, which downloadFinished
 * waits on by id and text. Storage and camera permissions are asked for first and answered by the
 * test before the work goes on. The toast shadow is installed for the whole class so toasts shown
 * by the app have a view.
 */
package com.bralenor.hypelibrary.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bralenor.hype.android.R;
import com.bralenor.hype.android.TestApp;
import com.bralenor.hype.android.activity.MainActivity;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;

import server.MeetingServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = DownloadsUploadsAndUpdatesTest.ToastWithView.class)
public class DownloadsUploadsAndUpdatesTest {
    /**
     * The report is 10000 bytes, each set to 7 in launch(); the download test compares the saved
     * file with it byte for byte.
     */
    private static final byte[] REPORT = new byte[10000];

    /** Gives a toast the view that a phone gives an app targeting SDK 28. */
    @Implements(Toast.class)
    public static class ToastWithView extends ShadowToast {
        /**
         * Built once per toast on the first call, so every later getView returns the same layout.
         */
        private View view;

        @Implementation
        protected View getView() {
            if (view == null) {
                LinearLayout layout = new LinearLayout(RuntimeEnvironment.getApplication());
                TextView message = new TextView(RuntimeEnvironment.getApplication());
                // The message view takes the framework message id, under which a toast's text is
                // looked up.
                message.setId(android.R.id.message);
                layout.addView(message);
                view = layout;
            }
            return view;
        }
    }

    /**
     * Serves only /files/report.pdf; other paths match no context and the JDK server answers with
     * an error status.
     */
    private HttpServer files;
    private MeetingServer server;
    private MainActivity activity;
    private WebView webView;
    private ShadowNotificationManager notifications;

    @Before
    public void launch() throws Exception {
        Arrays.fill(REPORT, (byte) 7);
        files = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The response length is declared up front as the report's size, so the client can read a
        // known length.
        files.createContext("/files/report.pdf", exchange -> {
            exchange.sendResponseHeaders(200, REPORT.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(REPORT);
            }
        });
        files.start();
        // Also a free port; the app's version check reaches this server through the base URL set
        // below.
        server = new MeetingServer(0);
        activity = TestApp.launch().get();
        TestApp.bridge(activity).setWebBaseUrl(server.getBaseUrl());
        webView = TestApp.webView(activity);
        notifications = shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE));
        // The public Downloads folder is created so a download has somewhere to be written.
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).mkdirs();
    }

    @After
    public void stopServers() {
        files.stop(0);
        server.stop();
    }

    /**
     * Waits for both the notification and its final text, because the same id first shows progress
     * and only later the result.
     */
    private Notification downloadFinished(final int id, final String text) throws Exception {
        TestApp.idleUntil(text, () -> notifications.getNotification(id) != null
                && text.equals(notifications.getNotification(id).extras.getString(Notification.EXTRA_TEXT)));
        return notifications.getNotification(id);
    }

    private String url(String path) {
        // The port is read back from the server, since it was bound to port 0.
        return "http://127.0.0.1:" + files.getAddress().getPort() + path;
    }

    @Test
    public void downloadsIntoDownloadsOnceStorageIsGranted() throws Exception {
        // A download from the page asks for storage first; nothing is fetched until the permission
        // result arrives.
        shadowOf(webView).getDownloadListener().onDownloadStart(url("/files/report.pdf"), "", "", "application/pdf", REPORT.length);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        // The app's permission check must agree with the granted result passed below, so the
        // permission is granted first.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});

        Notification done = downloadFinished(100, "Download completed");
        assertEquals("report.pdf", done.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Download completed", ShadowToast.getTextOfLatestToast());
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "report.pdf");
        // The file keeps the last segment of the URL as its name.
        assertArrayEquals(REPORT, Files.readAllBytes(file.toPath()));
        // Tapping the notification opens the file through the app's provider: the content URI is
        // the provider authority, "/root", and the file's canonical path.
        assertEquals(Uri.parse("content://com.bralenor.hype.android.provider/root" + file.getCanonicalPath()),
                shadowOf(done.contentIntent).getSavedIntent().getData());
    }

    @Test
    public void aMissingFileEndsInTheFailureNotification() throws Exception {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Storage is granted up front, so the download starts without a permission request and
        // fails on the unserved path.
        shadowOf(webView).getDownloadListener().onDownloadStart(url("/files/missing.pdf"), "", "", "application/pdf", 0);
        // The failure reuses notification id 100 and is followed by a toast of its own.
        downloadFinished(100, "Download failed");
        assertEquals("Download error", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theProgressShowsThePercentageJustRead() {
        // The task runs on the main thread here, calling its hooks directly, with notification id
        // 7.
        DownloadTask task = new DownloadTask(activity, "/progress.bin", "", 7);
        task.onPreExecute();
        // A progress value of 42 sets the bar to 42 and the sub text to "Downloading 42%".
        task.onProgressUpdate(42);
        Notification progress = notifications.getNotification(7);
        assertEquals(42, progress.extras.getInt(Notification.EXTRA_PROGRESS));
        assertEquals("Downloading 42%", progress.extras.getString(Notification.EXTRA_SUB_TEXT));
    }

    @Test
    public void aCancelledDownloadOfAPlainNameLetsGoOfItsWakeLockAndNotification() throws Exception {
        // The name has no slash, unlike "/progress.bin", and the task must still finish and clean
        // up.
        final DownloadTask task = new DownloadTask(activity, "plain.pdf", "", 8);
        task.execute(url("/files/report.pdf"));
        assertNotNull(notifications.getNotification(8));
        // cancel(false) does not interrupt the running download, so the wait below runs until the
        // task reaches FINISHED.
        task.cancel(false);
        TestApp.idleUntil("the end of the task", () -> task.getStatus() == AsyncTask.Status.FINISHED);
        assertNull(notifications.getNotification(8));
        // A wake lock is taken for the download and must be released on cancel, as the
        // notification must be removed.
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void theChosenFileOrNothingReachesThePage() {
        // Without storage and camera, the app asks for them and then has the page open the chooser again.
        shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, value -> { }, new AnyFile());
        // The requested permissions are granted all at once, so the two results below must match
        // their count and order.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        // After the grant, the app calls the page's clickChangeProfilePicture so the page opens
        // the chooser again.
        assertEquals("javascript:clickChangeProfilePicture()", shadowOf(webView).getLastEvaluatedJavascript());

        // Each slot keeps what the callback of one chooser call received; slot 1 stays null if its
        // callback is given null.
        final Uri[][] received = new Uri[2][];
        Uri chosen = Uri.parse("content://media/external/images/1");
        // The first call returns a picked file and the second is cancelled.
        for (int i = 0; i < 2; i++) {
            final int call = i;
            shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, value -> received[call] = value, new AnyFile());
            ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
            assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
            // A RESULT_OK with data hands the page that URI; a cancel hands it null so the page
            // can open the chooser again.
            shadowOf(activity).receiveResult(chooser.intent, i == 0 ? Activity.RESULT_OK : Activity.RESULT_CANCELED,
                    i == 0 ? new Intent().setData(chosen) : null);
        }
        assertArrayEquals(new Uri[]{chosen}, received[0]);
        assertNull(received[1]);
    }

    /**
     * Chooser params with open mode and one empty accept type, and no capture.
     */
    static class AnyFile extends WebChromeClient.FileChooserParams {
        @Override
        public int getMode() {
            return MODE_OPEN;
        }

        @Override
        public String[] getAcceptTypes() {
            return new String[]{""};
        }

        @Override
        public boolean isCaptureEnabled() {
            return false;
        }

        @Override
        public CharSequence getTitle() {
            return null;
        }

        @Override
        public String getFilenameHint() {
            return null;
        }

        @Override
        public Intent createIntent() {
            // createIntent returns null, so the ACTION_CHOOSER intent the test receives is not
            // this one.
            return null;
        }
    }

    /** Two page loads, after which the app checks for a newer version. */
    private void loadTwoPages() {
        // Drives the app's client directly, since Robolectric loads no page and does not call
        // these hooks itself.
        WebViewClient client = shadowOf(webView).getWebViewClient();
        for (int i = 0; i < 2; i++) {
            client.onPageStarted(webView, "file:///android_asset/index.html", null);
            client.onPageFinished(webView, "file:///android_asset/index.html");
            // Idling after each load lets what the load posts run before the next load starts.
            ShadowLooper.idleMainLooper();
        }
    }

    @Test
    public void promptsForANewerVersionOnly() throws Exception {
        // Version 172 is newer than the app, so two page loads bring up the prompt with its
        // release note.
        server.setLatestVersion(172, "Faster calls");
        loadTwoPages();
        TestApp.idleUntil("the update prompt", () -> activity.findViewById(R.id.version_update_release_note_textview) != null);
        assertEquals("Faster calls", ((TextView) activity.findViewById(R.id.version_update_release_note_textview)).getText().toString());
        // Going to the store opens the app's market page; ignoring then closes the prompt.
        activity.findViewById(R.id.update_version_goto_store_button).performClick();
        assertEquals(Uri.parse("market://details?id=com.bralenor.hype.android"), shadowOf(activity).getNextStartedActivity().getData());
        activity.findViewById(R.id.update_version_ignore_button).performClick();
        ShadowLooper.idleMainLooper();
        assertNull(activity.findViewById(R.id.version_update_release_note_textview));

        // Version 171 brings no prompt, so the prompt only follows a newer version.
        server.setLatestVersion(171, "Same");
        activity.checkAndShowUpdateVersionFragment();
        // The version check runs off the main thread and no view appears to wait for, so the test
        // sleeps and then idles the looper.
        Thread.sleep(1000);
        ShadowLooper.idleMainLooper();
        assertNull(activity.findViewById(R.id.version_update_release_note_textview));
    }

    @Test
    public void noPromptOverTheGuestPage() throws Exception {
        server.setLatestVersion(172, "Faster calls");
        // Launching through the join deep link opens the guest page, where even version 172 must
        // bring no prompt.
        activity = TestApp.launch(new Intent(Intent.ACTION_VIEW,
                Uri.parse("com.bralenor.hype.android://meet.example/join.html?meetingId=m-1"))).get();
        webView = TestApp.webView(activity);
        loadTwoPages();
        // As above, the sleep gives the check time to finish before its absence is asserted.
        Thread.sleep(1000);
        ShadowLooper.idleMainLooper();
        assertNull(activity.findViewById(R.id.version_update_release_note_textview));
    }
}
