/*
 * Turns Firebase data pushes into system notifications, but only while the app's activity is not
 * visible. A push without referenceId becomes a plain tappable notification. A push with one
 * becomes a ringing meeting invite: a notification with Accept and Reject actions, a looping
 * ringtone, a "displayed" status report, a timeout timer and a background thread that polls the
 * meeting status. Each ringing invite is a NotificationRingCall kept in the static list under the
 * static lock. removeNotificationRingCall tears an invite down, and the shown code calls it from
 * the timer or from the poll responses. The poll loop and stopPolling coordinate only through the
 * continuePoll and continueStatus flags on the call.
 */
package com.bralenor.hype.android.FCMServices;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.bralenor.hype.android.R;
import com.bralenor.hype.android.Receiver.NotificationReceiver;
import com.bralenor.hype.android.activity.MainActivity;
import com.bralenor.hype.android.application.HypeApplication;
import com.bralenor.hypelibrary.android.WebServices.MeetingStatusWebService;
import com.bralenor.hypelibrary.android.utilities.CommonExceptionHandler;
import com.bralenor.hypelibrary.android.utilities.CommonUtil;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONObject;

public class FcmEventListenerService extends FirebaseMessagingService {

    /**
     * Prefix of the deep-link URLs built for meeting invites: scheme, then the app's login success
     * URL, then the query string.
     */
    public static final String HYPE_SCHEME						= "com.bralenor.hype.android://";

    /**
     * Action strings that tell the intents apart: the content intent goes to MainActivity, while
     * the accept, reject and delete intents go to NotificationReceiver as broadcasts.
     */
    public static final String PUSH_CONTENT_ACTION				= "PUSH_CONTENT_ACTION";
    public static final String PUSH_ACCEPT_ACTION				= "PUSH_ACCEPT_ACTION";
    public static final String PUSH_REJECT_ACTION				= "PUSH_REJECT_ACTION";
    public static final String PUSH_DELETE_ACTION				= "PUSH_DELETE_ACTION";

    /**
     * Guards notificationRingCallList; every shown add, scan and removal on the list happens while
     * this lock is held.
     */
    public static final ReentrantLock notificationRingCallLock = new ReentrantLock();
    /**
     * Holds one entry for each invite that is still ringing.
     */
    public static final ArrayList<NotificationRingCall> notificationRingCallList	= new ArrayList<NotificationRingCall>();
    /**
     * Shared notification id counter, starting at 1 and advanced after each posted notification so
     * a new one never replaces an earlier one.
     */
    private static int pushId = 1;

    @Override
    public void onMessageReceived(final RemoteMessage remoteMessage) {
        try {
            // While an activity is visible the push is dropped entirely: nothing is shown, rung or
            // reported.
            if(HypeApplication.isActivityVisible()) return;

            // Each key may be absent; a missing value is null and turns into the text "null" when
            // concatenated into the query string below.
            Map<String, String> messageData = remoteMessage.getData();
            String userName = messageData.get("userName");
            String participantName = messageData.get("participantName");
            String title = messageData.get("title");
            String body = messageData.get("body");
            String referenceId = messageData.get("referenceId");
            String notificationId = messageData.get("notificationId");
            String authToken = messageData.get("authToken");
            String userId = messageData.get("userId");

            // The presence of referenceId alone chooses between a general notification and a
            // meeting invite.
            if (referenceId == null) {

                //  General notification without a meeting reference
                Intent intent = new Intent(this, MainActivity.class);
                intent.setAction(PUSH_CONTENT_ACTION);

                // Every general notification uses request code 1 and an intent without data, so
                // all of them share one PendingIntent, which FLAG_UPDATE_CURRENT refreshes.
                PendingIntent contentIntent = PendingIntent.getActivity(this, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);

                int smallIcon;
                if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP){
                    smallIcon = R.drawable.ic_launcher;
                } else {
                    smallIcon = R.drawable.ic_launcher_round;
                }

                NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
                // Notification channels exist only from Android O on; creating a channel whose id
                // already exists does not add a second one.
                if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                    NotificationChannel notificationChannel = new NotificationChannel("General_Notification", getString(R.string.general_push_notification_title), NotificationManager.IMPORTANCE_HIGH);
                    notificationManager.createNotificationChannel(notificationChannel);
                }

                NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, "General_Notification")
                        .setContentIntent(contentIntent)
                        .setSmallIcon(smallIcon)
                        .setContentTitle(title)
                        .setAutoCancel(true)
                        .setContentText(body)
                        .setColor(Color.argb(255, 0x1E, 0x65, 0x8C))
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                        .setPriority(NotificationCompat.PRIORITY_HIGH);

                // Returns before notify, so a null manager leaves pushId unchanged.
                if(notificationManager == null) return;
                Notification notification = mBuilder.build();
                notificationManager.notify(pushId, notification);

                pushId++;

                return;
            }

            // Only a meeting push carries ringTimeout. A missing or non-numeric one throws here, and
            // the catch at the end drops the push before anything is shown.
            int ringTimeout = Integer.parseInt(messageData.get("ringTimeout"));

            // Values are inserted as given, without encoding; for example userName "a",
            // participantName "b", referenceId "r" and notificationId "n" give
            // "?userName=a&participantName=b&openUrlFlag=0&referenceId=r&notificationId=n".
            String queryString = "?userName=" + userName + "&participantName=" + participantName + "&openUrlFlag=0&referenceId=" + referenceId + "&notificationId=" + notificationId;
            String urlString = HYPE_SCHEME + ((HypeApplication)getApplication()).getLoginSuccessUrl() + queryString;

            // Collects everything that removeNotificationRingCall and the poll loop later need to
            // find, stop and cancel this invite.
            final NotificationRingCall call = new NotificationRingCall();
            call.referenceId = referenceId;
            call.notificationId = notificationId;
            call.authToken = authToken;
            call.userId = userId;
            call.queryString = queryString;
            call.urlString = urlString;

            Intent contentIntent = new Intent(this, MainActivity.class);
            // Tapping the notification body opens MainActivity with the same "&accept=1" URL that
            // the Accept button sends.
            contentIntent.setData(Uri.parse(call.urlString + "&accept=1"));
            contentIntent.setAction(PUSH_CONTENT_ACTION);

            // Request code 1 is shared with the general path, but this intent carries data, so
            // each invite with its own URL gets a separate PendingIntent.
            PendingIntent contentPendingIntent = PendingIntent.getActivity(this, 1, contentIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            Intent deletePushIntent = new Intent(this, NotificationReceiver.class);
            // Swiping the notification away broadcasts the URL with "&ignore=1".
            deletePushIntent.setData(Uri.parse(call.urlString + "&ignore=1"));
            deletePushIntent.setAction(PUSH_DELETE_ACTION);
            // Request codes 2, 3 and 4 keep the delete, accept and reject PendingIntents of one
            // invite apart.
            PendingIntent deletePushPendingIntent = PendingIntent.getBroadcast(this, 2, deletePushIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            int smallIcon;
            if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP){
                smallIcon = R.drawable.ic_launcher;
            } else {
                smallIcon = R.drawable.ic_launcher_round;
            }

            call.notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
            if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                NotificationChannel notificationChannel = new NotificationChannel("Meeting_Notification", getString(R.string.meeting_push_notification_title), NotificationManager.IMPORTANCE_HIGH);
                call.notificationManager.createNotificationChannel(notificationChannel);
            }

            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, "Meeting_Notification")
                    .setContentIntent(contentPendingIntent)
                    .setDeleteIntent(deletePushPendingIntent)
                    .setSmallIcon(smallIcon)
                    .setContentTitle(title)
                    .setAutoCancel(true)
                    .setContentText(body)
                    .setColor(Color.argb(255, 0x1E, 0x65, 0x8C))
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(body));

            Intent acceptIntent = new Intent(this, NotificationReceiver.class);
            acceptIntent.setData(Uri.parse(call.urlString + "&accept=1"));
            acceptIntent.setAction(PUSH_ACCEPT_ACTION);

            PendingIntent acceptPendingIntent = PendingIntent.getBroadcast(this, 3, acceptIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            mBuilder.addAction(R.drawable.accept, "Accept", acceptPendingIntent)
                    .setVisibility(NotificationCompat.VISIBILITY_PUBLIC);

            Intent rejectIntent = new Intent(this, NotificationReceiver.class);
            rejectIntent.setData(Uri.parse(call.urlString + "&reject=1"));
            rejectIntent.setAction(PUSH_REJECT_ACTION);

            PendingIntent rejectPendingIntent = PendingIntent.getBroadcast(this, 4, rejectIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            mBuilder.addAction(R.drawable.reject, "Reject", rejectPendingIntent)
                    .setVisibility(NotificationCompat.VISIBILITY_PUBLIC);

            // A null manager returns before the call is listed or the ringtone, timer and polling
            // start, so nothing is left to tear down.
            if(call.notificationManager == null) return;
            Notification notification = mBuilder.build();
            // The notification is tagged with referenceId as well as the id, and
            // removeNotificationRingCall cancels it with the same tag and id pair.
            call.notificationManager.notify(referenceId, pushId, notification);

            call.pushId = pushId;

            pushId++;

            // From here the entry can be found by other holders of the lock, while mediaPlayer and
            // timeoutTimer are still being set below.
            notificationRingCallLock.lock();
            notificationRingCallList.add(call);
            notificationRingCallLock.unlock();

            // Loops until removeNotificationRingCall stops and releases the player.
            call.mediaPlayer = MediaPlayer.create(getApplicationContext(), R.raw.ringtoneincoming);
            call.mediaPlayer.setLooping(true);
            call.mediaPlayer.start();

            // Reports the "displayed" status. The response is only logged, so a failure here does
            // not stop the ringing.
            MeetingStatusWebService.setMeetingStatus(((HypeApplication)getApplicationContext()).getWebBaseUrl(), call.authToken, call.userId, call.referenceId,
                    call.notificationId, MeetingStatusWebService.HYPE_INVITE_STATUS_DISPLAYED, new AsyncHttpResponseHandler() {

                        @Override
                        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                            String response = new String(responseBody);
                            Log.e("RESPONSE", response);
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                            // A network failure comes without a body.
                            String response = responseBody != null ? new String(responseBody) : String.valueOf(error);
                            Log.e("RESPONSE", response);
                        }

                        @Override
                        public boolean getUseSynchronousMode() {
                            return false;
                        }

                        @Override
                        public void setUseSynchronousMode(boolean useSynchronousMode) {
                            // Always asynchronous
                        }
                    });

            call.timeoutTimer = new Timer();
            // Fires (ringTimeout + 5) * 1000 ms later; with ringTimeout 30 that is 35000 ms.
            call.timeoutTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // The lock stays held across the scan and the removal, so the list cannot
                    // change in between.
                    notificationRingCallLock.lock();

                    for ( int i = 0 ; i < notificationRingCallList.size() ; i++ ) {
                        NotificationRingCall checkCall = notificationRingCallList.get(i);
                        // Matches by referenceId ignoring case, so it removes the first entry with
                        // that reference, which need not be this call object.
                        if(referenceId.compareToIgnoreCase(checkCall.referenceId) == 0) {
                            // With callStopPolling true, this timer thread waits, still holding
                            // the lock, until the poll loop has left its loop; that can take up to
                            // one 1500 ms sleep of the loop.
                            removeNotificationRingCall(checkCall, true);
                            break;
                        }
                    }
                    notificationRingCallLock.unlock();
                }
            }, ((ringTimeout + 5) * 1000));

            // continueStatus stays false until startPolling runs. A stopPolling arriving before
            // then returns at once, and the loop then sees continuePoll cleared and exits.
            call.continueStatus	= false;
            call.continuePoll = true;
            // Polls on a thread of its own, so the next push is not held up while this call rings.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    startPolling(call);
                }
            }).start();

        } catch(Exception e) {
            // Any failure, including a bad ringTimeout, is handed to the common handler. Whatever
            // was set up before the failure stays as it is.
            CommonExceptionHandler.handleException(e);
        }
    }

    /**
     * Runs on the calling thread until continuePoll is cleared. It returns false only for a null
     * call and true once the loop has ended; the shown caller ignores the result.
     */
    private boolean startPolling(final NotificationRingCall notificationRingCall) {
        if(notificationRingCall == null) return false;
        // continueStatus true tells stopPolling the loop is running, and pollEnded true lets the
        // first request go out after the first sleep.
        notificationRingCall.continueStatus	= true;
        notificationRingCall.pollEnded = true;

        // This loop blocks its thread for as long as the call rings. It
        // wakes every 1500 ms and sends a new status request only when the previous one has
        // finished, so at most one request per call is in flight.
        while(notificationRingCall.continuePoll) {
            try {
                Thread.sleep(1500);
                // Skips this wake-up while the previous request has not yet finished.
                if(!notificationRingCall.pollEnded) continue;
                HypeApplication hypeApplication = (HypeApplication)getApplicationContext();
                // Cleared before sending, so later wake-ups wait until a callback sets it again.
                notificationRingCall.pollEnded = false;
                // The client is kept so that, once the loop ends, requests still pending on it can
                // be cancelled.
                notificationRingCall.client = MeetingStatusWebService.getMeetingStatus(hypeApplication.getWebBaseUrl(), notificationRingCall.authToken,
                        notificationRingCall.userId, notificationRingCall.referenceId, new AsyncHttpResponseHandler() {

                            @Override
                            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                                try {
                                    String response = new String(responseBody);
                                    JSONObject object = new JSONObject(response);

                                    int responseStatusCode = object.getInt("statusCode");
                                    // A nonzero statusCode is not final: pollEnded is set and the
                                    // next wake-up asks again.
                                    if (responseStatusCode != 0) {
                                        notificationRingCall.pollEnded = true;
                                        return;
                                    }

                                    JSONObject dataObject = object.getJSONObject("data");
                                    // org.json's getJSONObject throws on a missing key, so an
                                    // absent "data" reaches the catch below, which also ends with
                                    // pollEnded set.
                                    if(dataObject == null) {
                                        notificationRingCall.pollEnded = true;
                                        return;
                                    }

                                    int callStatus = dataObject.getInt("callStatus");
                                    // A timed-out, rejected or canceled meeting ends the ringing.
                                    // callStopPolling is false, so removal only clears
                                    // continuePoll and the loop ends after its next sleep.
                                    // pollEnded stays false, so no further request is sent.
                                    if( callStatus == MeetingStatusWebService.HYPE_INVITE_STATUS_TIMEOUT ||
                                            callStatus == MeetingStatusWebService.HYPE_INVITE_STATUS_REJECTED ||
                                            callStatus == MeetingStatusWebService.HYPE_INVITE_STATUS_CANCELED) {
                                        notificationRingCallLock.lock();
                                        removeNotificationRingCall(notificationRingCall, false);
                                        notificationRingCallLock.unlock();
                                        return;
                                    }

                                    JSONArray participantsDetails = dataObject.getJSONArray("participantsDetails");
                                    if(participantsDetails == null) {
                                        notificationRingCall.pollEnded = true;
                                        return;
                                    }

                                    // Looks for this user's own entry among the participants; once
                                    // its status is accepted, joining, joined, rejected or
                                    // canceled, the invite stops ringing.
                                    for(int i = 0 ; i < participantsDetails.length() ; i++) {
                                        JSONObject participantDetails = participantsDetails.getJSONObject(i);
                                        String participantId = participantDetails.getString("id");

                                        // Entries with a null or empty id are skipped.
                                        if(CommonUtil.isNullOrEmpty(participantId)) continue;
                                        // The id is compared case-sensitively, unlike the timer's
                                        // referenceId match.
                                        if(!participantId.equals(notificationRingCall.userId)) continue;

                                        int participantstatus = participantDetails.getInt("status");
                                        if( participantstatus == MeetingStatusWebService.HYPE_INVITE_STATUS_ACCEPTED ||
                                                participantstatus == MeetingStatusWebService.HYPE_INVITE_STATUS_JOINING ||
                                                participantstatus == MeetingStatusWebService.HYPE_INVITE_STATUS_JOINED ||
                                                participantstatus == MeetingStatusWebService.HYPE_INVITE_STATUS_REJECTED ||
                                                participantstatus == MeetingStatusWebService.HYPE_INVITE_STATUS_CANCELED) {
                                            notificationRingCallLock.lock();
                                            removeNotificationRingCall(notificationRingCall, false);
                                            notificationRingCallLock.unlock();
                                            return;
                                        }
                                    }
                                } catch (Exception e) {
                                    // Parse errors are only logged; execution falls through to
                                    // pollEnded = true, so the status is asked for again.
                                    CommonExceptionHandler.handleException(e);
                                }

                                // Reached when no final status was found, so the next wake-up
                                // sends a new request.
                                notificationRingCall.pollEnded = true;
                            }

                            @Override
                            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                                // Any request failure ends the ringing at once instead of
                                // retrying. This contrasts with a nonzero statusCode, which is
                                // retried.
                                notificationRingCallLock.lock();
                                removeNotificationRingCall(notificationRingCall, false);
                                notificationRingCallLock.unlock();
                            }

                            @Override
                            public boolean getUseSynchronousMode() {
                                return false;
                            }

                            @Override
                            public void setUseSynchronousMode(boolean useSynchronousMode) {
                                // Always asynchronous
                            }
                        });
            } catch (Exception e) {
                CommonExceptionHandler.handleException(e);
            }
        }

        // Cancels requests still pending on this call's client, passing true so running ones may
        // be interrupted.
        if(notificationRingCall.client != null) {
            notificationRingCall.client.cancelAllRequests(true);
        }

        // Clearing continueStatus releases a stopPolling that is waiting in its spin loop.
        notificationRingCall.continueStatus	= false;
        notificationRingCall.continuePoll = false;

        return true;
    }

    /**
     * Blocks until the poll loop of this call has exited. It returns at once if polling is already
     * stopped. Called from the polling thread itself it would never return, since the loop can
     * only clear continueStatus after this wait ends.
     */
    public static void stopPolling(NotificationRingCall notificationRingCall) {
        if(notificationRingCall == null) return;

        if (!notificationRingCall.continuePoll) return;

        notificationRingCall.continuePoll = false;
        // Checks every 10 ms; the wait lasts about one sleep of the loop plus any work left in its
        // current pass.
        while(notificationRingCall.continueStatus) {
            try {
                Thread.sleep(10);
            } catch (Exception e) {
                CommonExceptionHandler.handleException(e);
            }
        }
    }

    /**
     * Stops and unregisters one ringing invite. The shown callers hold notificationRingCallLock,
     * because the list is changed here without taking the lock. Pass false from inside a poll
     * callback, so nothing waits on the loop that issued it.
     */
    public static void removeNotificationRingCall(NotificationRingCall notificationRingCall, boolean callStopPolling) {
        if (notificationRingCall == null) return;
        try {
            // Uses the same referenceId tag and pushId that the notification was posted with.
            notificationRingCall.notificationManager.cancel(notificationRingCall.referenceId, notificationRingCall.pushId);
            // After release the player cannot be used again: a second removal of the same entry
            // throws at stop(), and the catch skips the remaining steps.
            notificationRingCall.mediaPlayer.stop();
            notificationRingCall.mediaPlayer.release();
            // Cancels the timeout so it cannot fire for a call that is already removed.
            notificationRingCall.timeoutTimer.cancel();

            notificationRingCallList.remove(notificationRingCall);

            if (callStopPolling) {
                stopPolling(notificationRingCall);
            } else {
                // Only clears the flag; the loop exits after its current sleep and clears
                // continueStatus itself.
                notificationRingCall.continuePoll = false;
            }

        } catch (Exception e) {
            // Any failure is logged, and the steps after the failing one are skipped.
            CommonExceptionHandler.handleException(e);
        }
    }
}
