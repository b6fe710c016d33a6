/*
 * Checks how meeting pushes ring, report and stop. Each push is delivered by starting
 * FcmEventListenerService. A local MeetingServer records each status report as
 * "referenceId:userId:status" and answers status reads with the states a test sets. The tests read
 * the service's static ring list under its lock and drive the main looper through
 * TestApp.idleUntil until a condition holds. Setup must start the server, launch MainActivity,
 * point its web base URL at the server and then pause it, because meeting pushes ring only while
 * the app is in the background.
 */
package com.bralenor.hype.android.FCMServices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

import com.bralenor.hype.android.TestApp;
import com.bralenor.hype.android.activity.MainActivity;
import com.bralenor.hypelibrary.android.WebServices.MeetingStatusWebService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import server.MeetingServer;

@RunWith(RobolectricTestRunner.class)
public class MeetingPushTest {
    private MeetingServer server;
    private ActivityController<MainActivity> controller;
    private ShadowNotificationManager notifications;

    @Before
    public void startInTheBackground() throws Exception {
        server = new MeetingServer(0);
        // Robolectric's MediaPlayer needs media info before it can play. Here every source lasts
        // 1000 ms and needs no preparation delay, so the ring sound can start at once.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        controller = TestApp.launch();
        // Sends the app's status reports and status reads to the local server instead of the real
        // one.
        TestApp.bridge(controller.get()).setWebBaseUrl(server.getBaseUrl());
        // Leaves the app in the background. aGeneralPushShowsANotificationOnlyInTheBackground
        // later resumes it to check the foreground case.
        controller.pause();
        notifications = shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE));
    }

    @After
    public void stopServer() throws Exception {
        FcmEventListenerService.notificationRingCallLock.lock();
        // Iterates over a copy because removeNotificationRingCall changes the list being walked.
        // The lock is the one the service itself uses.
        for (NotificationRingCall call : new ArrayList<>(FcmEventListenerService.notificationRingCallList)) {
            FcmEventListenerService.removeNotificationRingCall(call, false);
        }
        FcmEventListenerService.notificationRingCallLock.unlock();
        server.stop();
    }

    /** Delivers a push as Firebase does: the service started with the push's data. */
    private static void push(String... keysAndValues) {
        // This is the action Firebase's messaging service receives. Arguments are taken in
        // key/value pairs, so an odd count would run past the array.
        Intent intent = new Intent("com.google.firebase.MESSAGING_EVENT");
        for (int i = 0; i < keysAndValues.length; i += 2) intent.putExtra(keysAndValues[i], keysAndValues[i + 1]);
        // Creates the service and starts it with flags 0 and start id 1.
        Robolectric.buildService(FcmEventListenerService.class, intent).create().startCommand(0, 1);
    }

    /** A meeting push, and the call once it rings. Pushes go one at a time, as the service numbers them. */
    private NotificationRingCall ring(String referenceId, int ringTimeout) throws Exception {
        // The notification id is derived from the reference, so "r1" gives "n-r1". The page URLs
        // expected below carry that value.
        push("title", "Meeting with Bob", "body", "Bob is calling", "userName", "ann", "participantName", "Bob",
                "referenceId", referenceId, "notificationId", "n-" + referenceId, "authToken", "t", "userId", "u1",
                "ringTimeout", String.valueOf(ringTimeout));
        return ringing(referenceId);
    }

    private NotificationRingCall ringing(final String referenceId) throws Exception {
        // Waits both for the ring entry and for its DISPLAYED report, for example "r1:u1:1". The
        // next push is sent only after this wait.
        TestApp.idleUntil(referenceId + " ringing", () -> call(referenceId) != null
                && server.getReports().contains(referenceId + ":u1:" + MeetingStatusWebService.HYPE_INVITE_STATUS_DISPLAYED));
        NotificationRingCall call = call(referenceId);
        assertTrue(call.mediaPlayer.isPlaying());
        assertTrue(call.mediaPlayer.isLooping());
        // A ringing notification is posted with the reference id as its tag and the call's pushId
        // as its id.
        assertNotNull(notifications.getNotification(referenceId, call.pushId));
        return call;
    }

    /**
     * Returns the first call with this reference, or null once the service has removed it.
     */
    private static NotificationRingCall call(String referenceId) {
        FcmEventListenerService.notificationRingCallLock.lock();
        try {
            for (NotificationRingCall call : FcmEventListenerService.notificationRingCallList) {
                if (call.referenceId.equals(referenceId)) return call;
            }
            return null;
        } finally {
            FcmEventListenerService.notificationRingCallLock.unlock();
        }
    }

    private void assertStopped(final NotificationRingCall call) throws Exception {
        // Removal from the list comes first; after that, the sound must have stopped and the
        // notification must have been cancelled.
        TestApp.idleUntil(call.referenceId + " stopped", () -> call(call.referenceId) == null);
        assertFalse(call.mediaPlayer.isPlaying());
        assertNull(notifications.getNotification(call.referenceId, call.pushId));
    }

    private PendingIntent action(NotificationRingCall call, int index) {
        // The tests use action 0 to accept and action 1 to reject.
        return notifications.getNotification(call.referenceId, call.pushId).actions[index].actionIntent;
    }

    /** Opens MainActivity with the intent the receiver started, and returns what its page loaded. */
    private String pageLoadedFromStartedActivity() throws Exception {
        // Peeks first so that waiting does not consume the started intent; getNextStartedActivity
        // then takes it off the list.
        TestApp.idleUntil("MainActivity started", () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        // Hands the started intent to the existing activity and resumes it, as Android would when
        // the activity is already running.
        controller.newIntent(started).resume();
        WebView webView = TestApp.webView(controller.get());
        return shadowOf(webView).getLastLoadedUrl();
    }

    @Test
    public void ringsUntilTheServerEndsTheCall() throws Exception {
        NotificationRingCall timedOut = ring("r1", 60);
        NotificationRingCall joinedElsewhere = ring("r2", 60);
        // r1 must stop when the call as a whole has timed out, and r2 when this participant is
        // shown as joined, even though both ring timeouts are far off.
        server.setCallStatus("r1", MeetingStatusWebService.HYPE_INVITE_STATUS_TIMEOUT);
        server.setParticipantStatus("r2", "u1", MeetingStatusWebService.HYPE_INVITE_STATUS_JOINED);
        assertStopped(timedOut);
        assertStopped(joinedElsewhere);
    }

    @Test
    public void aFailedPollOrTheRingTimeoutStopsTheRing() throws Exception {
        NotificationRingCall unanswered = ring("r1", 1);
        long pushed = System.currentTimeMillis();
        assertStopped(unanswered);
        // Even with a ringTimeout of 1, the ring must last at least 4000 ms from the push.
        assertTrue(System.currentTimeMillis() - pushed >= 4000);

        NotificationRingCall failing = ring("r2", 60);
        // From here every status request fails, and that failure alone must stop r2.
        server.setFailStatusRequests(true);
        assertStopped(failing);
    }

    @Test
    public void acceptAnswersEveryRingingCallAndOpensTheMeeting() throws Exception {
        NotificationRingCall accepted = ring("r1", 60);
        NotificationRingCall other = ring("r2", 60);
        action(accepted, 0).send();
        String loaded = pageLoadedFromStartedActivity();
        // The meeting link carries the caller's fields, the accepted reference and its
        // notification id, with accept=1.
        assertEquals("file:///android_asset/app.html?userName=ann&participantName=Bob&openUrlFlag=0&referenceId=r1&notificationId=n-r1&accept=1", loaded);
        // Accepting one call also reports REJECTED for every other call that is still ringing.
        assertTrue(server.getReports().containsAll(Arrays.asList("r1:u1:" + MeetingStatusWebService.HYPE_INVITE_STATUS_ACCEPTED,
                "r2:u1:" + MeetingStatusWebService.HYPE_INVITE_STATUS_REJECTED)));
        assertStopped(accepted);
        assertStopped(other);
    }

    @Test
    public void rejectReportsAndDismissStopsSilently() throws Exception {
        NotificationRingCall rejected = ring("r1", 60);
        NotificationRingCall dismissed = ring("r2", 60);
        action(rejected, 1).send();
        assertStopped(rejected);
        // Dismissing the notification sends its delete intent. That stops the ring without any
        // report.
        notifications.getNotification(dismissed.referenceId, dismissed.pushId).deleteIntent.send();
        assertStopped(dismissed);
        List<String> expected = Arrays.asList("r1:u1:1", "r2:u1:1", "r1:u1:" + MeetingStatusWebService.HYPE_INVITE_STATUS_REJECTED);
        TestApp.idleUntil("the reject report", () -> server.getReports().containsAll(expected));
        // Two DISPLAYED reports plus one REJECTED make three, so any report from the dismissal
        // would break this count.
        assertEquals(3, server.getReports().size());
    }

    @Test
    public void tappingTheNotificationAcceptsAndOpensTheMeeting() throws Exception {
        NotificationRingCall call = ring("r1", 60);
        // The tap's saved intent is handed to the running activity, which must then start
        // MainActivity with the accept link.
        Intent tap = shadowOf(notifications.getNotification(call.referenceId, call.pushId).contentIntent).getSavedIntent();
        controller.newIntent(tap);
        assertTrue(pageLoadedFromStartedActivity().contains("referenceId=r1&notificationId=n-r1&accept=1"));
        TestApp.idleUntil("the accept report", () -> server.getReports().contains("r1:u1:" + MeetingStatusWebService.HYPE_INVITE_STATUS_ACCEPTED));
        assertStopped(call);
    }

    @Test
    public void theLauncherOpensEveryRingingCall() throws Exception {
        NotificationRingCall first = ring("r1", 60);
        NotificationRingCall second = ring("r2", 60);
        controller.newIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).resume();
        // With two calls ringing, the launcher loads one page that lists both references and both
        // notification ids, comma-joined in push order.
        assertEquals("file:///android_asset/app.html?referenceIds=r1,r2&notificationIds=n-r1,n-r2&openUrlFlag=0",
                shadowOf(TestApp.webView(controller.get())).getLastLoadedUrl());
        assertStopped(first);
        assertStopped(second);
    }

    @Test
    public void aGeneralPushShowsANotificationOnlyInTheBackground() throws Exception {
        // A push without a referenceId is a general push. It shows one plain notification whose
        // tap opens MainActivity.
        push("title", "News", "body", "Version 4 is out");
        TestApp.idleUntil("the notification", () -> notifications.size() == 1);
        Notification notification = notifications.getAllNotifications().get(0);
        assertEquals("News", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(MainActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

        controller.resume();
        push("title", "Call", "referenceId", "r1", "userId", "u1", "ringTimeout", "60");
        // No state change can be waited on here, so the test sleeps to give the service time
        // before checking that nothing rang and no notification was added.
        Thread.sleep(500);
        assertNull(call("r1"));
        assertEquals(1, notifications.size());
    }
}
