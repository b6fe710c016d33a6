package com.bralenor.hype.android.FCMServices;

import android.app.NotificationManager;
import android.media.MediaPlayer;

import com.loopj.android.http.AsyncHttpClient;

import java.util.Timer;

/**
 * One ringing meeting invitation: what the push carried, its notification and ringtone, and the
 * state of its status polling. The flags are read and written from several threads.
 */
public class NotificationRingCall {
    public String referenceId;
    public String notificationId;
    public String authToken;
    public String userId;
    public String queryString;
    public String urlString;
    public NotificationManager notificationManager;
    public MediaPlayer mediaPlayer;
    public Timer timeoutTimer;
    public int pushId;
    /**
     * Volatile so a change made on one thread is seen by the others on their next read; a check
     * followed by a set is still not atomic.
     */
    public volatile boolean continueStatus;
    public volatile boolean continuePoll;
    public volatile boolean pollEnded;
    public volatile AsyncHttpClient client;
}
