/*
 * Sends this user's answer to a meeting invite to the server and reads the meeting's state back.
 * Both requests go to the same path under the given base URL and carry the auth token through
 * BaseWebService. Each reply arrives in the caller's AsyncHttpResponseHandler.
 */
package com.bralenor.hypelibrary.android.WebServices;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

/**
 * Reports this user's answer to a meeting invitation and reads the meeting's state back.
 */
public class MeetingStatusWebService {
    /**
     * Invite states, sent to the server as the decimal "status" parameter; MeetingPushTest builds
     * its expected reports from these values.
     */
    public static final int HYPE_INVITE_STATUS_DISPLAYED = 1;
    public static final int HYPE_INVITE_STATUS_TIMEOUT = 2;
    public static final int HYPE_INVITE_STATUS_REJECTED = 3;
    public static final int HYPE_INVITE_STATUS_CANCELED = 4;
    public static final int HYPE_INVITE_STATUS_ACCEPTED = 5;
    public static final int HYPE_INVITE_STATUS_JOINING = 6;
    public static final int HYPE_INVITE_STATUS_JOINED = 7;

    /**
     * The base URL is joined to this path by plain concatenation, so the base should not end in
     * "/", or the path gets a double slash.
     */
    private static final String MEETING_STATUS_PATH = "/api/meeting/status";

    public static AsyncHttpClient setMeetingStatus(String webBaseUrl, String authToken, String userId, String referenceId,
                                                   String notificationId, int status, AsyncHttpResponseHandler handler) {
        RequestParams params = new RequestParams();
        params.add("userId", userId);
        params.add("referenceId", referenceId);
        params.add("notificationId", notificationId);
        // The int goes out as its decimal string, so ACCEPTED is sent as "5".
        params.add("status", String.valueOf(status));
        return BaseWebService.HttpPostRequest(authToken, webBaseUrl + MEETING_STATUS_PATH, params, handler);
    }

    /**
     * Sends only the user and meeting, with no notification id or status, as a GET to the path
     * that setMeetingStatus posts to.
     */
    public static AsyncHttpClient getMeetingStatus(String webBaseUrl, String authToken, String userId, String referenceId,
                                                   AsyncHttpResponseHandler handler) {
        RequestParams params = new RequestParams();
        params.add("userId", userId);
        params.add("referenceId", referenceId);
        return BaseWebService.HttpGetRequest(authToken, webBaseUrl + MEETING_STATUS_PATH, params, handler);
    }
}
