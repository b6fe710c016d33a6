// Stand-in for Firebase's registration: the push token of this app instance, made once a process.
package com.google.firebase.messaging;

import java.util.UUID;

public class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();
    private final String mToken = UUID.randomUUID().toString();

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    /**
     * Returns the token directly; Firebase's getToken gives a Task.
     */
    public String getToken() {
        return mToken;
    }
}
