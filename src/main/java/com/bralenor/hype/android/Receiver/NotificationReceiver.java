/*
 * Turns notification broadcasts for incoming calls into replies to the meeting-status web service
 * and, where needed, opens the main screen. onReceive reads the action. ACTION_MAIN drains every
 * pending entry of FcmEventListenerService's shared ring-call list into one link, kept in
 * referenceUri for getReferenceUri. The other actions first take a referenceId from the intent's
 * data query. Accept and content answer every pending call, accepting the matching one and
 * rejecting the rest, then start MainActivity; reject and delete act only on the matching call.
 * Reads and changes of the shared list happen while notificationRingCallLock is held, and the
 * catch releases the lock if an exception leaves it held.
 */
package com.bralenor.hype.android.Receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.bralenor.hype.android.FCMServices.FcmEventListenerService;
import com.bralenor.hype.android.FCMServices.NotificationRingCall;
import com.bralenor.hype.android.application.HypeApplication;
import com.bralenor.hypelibrary.android.WebServices.MeetingStatusWebService;
import com.bralenor.hypelibrary.android.utilities.CommonExceptionHandler;
import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

public class NotificationReceiver extends BroadcastReceiver {

    /**
     * Link that the ACTION_MAIN branch builds from the pending calls; it stays null for any other
     * action and for an empty list.
     */
    private String referenceUri = null;

    public String getReferenceUri() {
        return referenceUri;
    }

    public void onReceive(final Context context, Intent intent) {
        try {
            // Cleared first, so getReferenceUri never returns a link left over from an earlier
            // broadcast.
            referenceUri = null;

            String action = intent.getAction();
            if (action == null)
                return;

            if (action.equals(Intent.ACTION_MAIN)) {
                // Both id sets are joined in list order with commas and no spaces, so the n-th
                // reference id pairs with the n-th notification id.
                StringBuilder referenceIds = new StringBuilder();
                StringBuilder notificationIds = new StringBuilder();
                boolean firstTime = true;
                // The loop always reads index 0 and stops only when the list is empty, so it ends
                // only because removeNotificationRingCall takes each entry out of the list.
                FcmEventListenerService.notificationRingCallLock.lock();
                while (FcmEventListenerService.notificationRingCallList.size() > 0) {
                    NotificationRingCall notificationRingCall = FcmEventListenerService.notificationRingCallList.get(0);
                    if (firstTime) {
                        referenceIds.append(notificationRingCall.referenceId);
                        notificationIds.append(notificationRingCall.notificationId);
                        firstTime = false;
                    } else {
                        referenceIds.append(",");
                        referenceIds.append(notificationRingCall.referenceId);
                        notificationIds.append(",");
                        notificationIds.append(notificationRingCall.notificationId);
                    }
                    FcmEventListenerService.removeNotificationRingCall(notificationRingCall, true);
                }
                FcmEventListenerService.notificationRingCallLock.unlock();

                String referenceIdsString = referenceIds.toString();
                String notificationIdsString = notificationIds.toString();

                // An empty list leaves both builders empty, so no link is built and referenceUri
                // stays null.
                if (!referenceIdsString.isEmpty() && !notificationIdsString.isEmpty()) {
                    // Example: two pending calls with reference ids r1, r2 and notification ids
                    // n1, n2 give "?referenceIds=r1,r2&notificationIds=n1,n2&openUrlFlag=0", which
                    // is appended after HYPE_SCHEME and the login URL.
                    String query = "?referenceIds=" + referenceIdsString + "&notificationIds=" + notificationIdsString + "&openUrlFlag=" + "0";
                    HypeApplication hypeApplication = ((HypeApplication) context.getApplicationContext());
                    referenceUri = FcmEventListenerService.HYPE_SCHEME + hypeApplication.getLoginUrl() + query;
                }

                return;
            }

            Uri uri = intent.getData();
            if (uri == null)
                return;

            // Example: the query "x=1&referenceId=abc" yields "abc". The first pair whose name
            // matches "referenceId" in any case wins. A pair that does not split into exactly two
            // parts, such as "referenceId=a=b" or "referenceId=", is skipped.
            String[] queryValues = uri.getQuery().split("&");
            String referenceId = null;
            for (String queryVal : queryValues) {
                String[] attribValue = queryVal.split("=");
                if (attribValue.length != 2)
                    continue;
                if (attribValue[0] == null || attribValue[1] == null)
                    continue;
                if (attribValue[0].compareToIgnoreCase("referenceId") == 0) {
                    referenceId = attribValue[1];
                    break;
                }
            }

            // Without a referenceId nothing is answered and no activity is opened.
            if (referenceId == null)
                return;

            NotificationRingCall notificationRingCall;

            // Every pending call gets an answer here, so the list is empty afterwards.
            if (FcmEventListenerService.PUSH_ACCEPT_ACTION.equals(action) || FcmEventListenerService.PUSH_CONTENT_ACTION.equals(action)) {
                FcmEventListenerService.notificationRingCallLock.lock();
                while (FcmEventListenerService.notificationRingCallList.size() > 0) {
                    notificationRingCall = FcmEventListenerService.notificationRingCallList.get(0);
                    // Rejected is the default; only a case-insensitive match with the broadcast's
                    // referenceId turns it to accepted.
                    int status = MeetingStatusWebService.HYPE_INVITE_STATUS_REJECTED;
                    if (referenceId.compareToIgnoreCase(notificationRingCall.referenceId) == 0) {
                        status = MeetingStatusWebService.HYPE_INVITE_STATUS_ACCEPTED;
                    }
                    MeetingStatusWebService.setMeetingStatus(((HypeApplication) context.getApplicationContext()).getWebBaseUrl(), notificationRingCall.authToken, notificationRingCall.userId, notificationRingCall.referenceId, notificationRingCall.notificationId, status, new AsyncHttpResponseHandler() {

                        // Returning false and ignoring setUseSynchronousMode keep this handler in
                        // asynchronous mode, whatever the library asks.
                        public boolean getUseSynchronousMode() {
                            return false;
                        }

                        public void setUseSynchronousMode(boolean useSynchronousMode) {
                        }

                        @Override
                        public void onSuccess(int statusCode, Header[] headers, byte[] binaryData) {
                            // Both callbacks only log the response body, or on failure the error
                            // text; the outcome never changes the list.
                            String str = new String(binaryData);
                            Log.e("RESPONSE", str);
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, byte[] binaryData, Throwable error) {
                            // A network failure comes without a body.
                            String str = binaryData != null ? new String(binaryData) : String.valueOf(error);
                            Log.e("RESPONSE", str);
                        }
                    });
                    // The entry is removed as soon as setMeetingStatus returns, whatever the
                    // server later answers.
                    FcmEventListenerService.removeNotificationRingCall(notificationRingCall, true);
                }

                FcmEventListenerService.notificationRingCallLock.unlock();
            } else if (FcmEventListenerService.PUSH_REJECT_ACTION.equals(action) || FcmEventListenerService.PUSH_DELETE_ACTION.equals(action)) {
                FcmEventListenerService.notificationRingCallLock.lock();
                notificationRingCall = null;
                for (int i = 0; i < FcmEventListenerService.notificationRingCallList.size(); i++) {
                    notificationRingCall = FcmEventListenerService.notificationRingCallList.get(i);
                    if (referenceId.compareToIgnoreCase(notificationRingCall.referenceId) == 0) {
                        if (FcmEventListenerService.PUSH_REJECT_ACTION.equals(action)) {
                            MeetingStatusWebService.setMeetingStatus(((HypeApplication) context.getApplicationContext()).getWebBaseUrl(), notificationRingCall.authToken, notificationRingCall.userId, notificationRingCall.referenceId, notificationRingCall.notificationId, MeetingStatusWebService.HYPE_INVITE_STATUS_REJECTED, new AsyncHttpResponseHandler() {

                                public boolean getUseSynchronousMode() {
                                    return false;
                                }

                                public void setUseSynchronousMode(boolean useSynchronousMode) {
                                }

                                @Override
                                public void onSuccess(int statusCode, Header[] headers, byte[] binaryData) {
                                    String str = new String(binaryData);
                                    Log.e("RESPONSE", str);
                                }

                                @Override
                                public void onFailure(int statusCode, Header[] headers, byte[] binaryData, Throwable error) {
                                    String str = binaryData != null ? new String(binaryData) : String.valueOf(error);
                                    Log.e("RESPONSE", str);
                                }
                            });
                        }
                        break;
                    }
                    // Reset after each non-matching entry, so the variable is non-null after the
                    // loop only when a match broke out of it.
                    notificationRingCall = null;
                }

                // With no matching call nothing is removed, and the lock is released before the
                // early return.
                if (notificationRingCall == null) {
                    FcmEventListenerService.notificationRingCallLock.unlock();
                    return;
                }

                FcmEventListenerService.removeNotificationRingCall(notificationRingCall, true);
                FcmEventListenerService.notificationRingCallLock.unlock();
                return;
            } else {
                return;
            }

            // Only the accept and content branch gets here: it opens MainActivity with the call's link.
            Thread.sleep(1000);

            // Opens MainActivity as a new task, which starting an activity from a receiver's
            // context requires. It passes on the original data URI, so the screen gets the same
            // referenceId query.
            Intent activityIntent = new Intent();
            activityIntent.setAction(Intent.ACTION_MAIN);
            activityIntent.setClassName(context.getPackageName(), "com.bralenor.hype.android.activity.MainActivity");
            activityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activityIntent.setData(intent.getData());
            context.startActivity(activityIntent);
        } catch (Exception ex) {
            // A failure halfway through a loop must not leave the shared list locked.
            if (FcmEventListenerService.notificationRingCallLock.isHeldByCurrentThread())
                FcmEventListenerService.notificationRingCallLock.unlock();
            CommonExceptionHandler.handleException(ex);
        }
    }
}
