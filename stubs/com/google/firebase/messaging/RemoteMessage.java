// Stand-in for Firebase's push message: the string data that the push carried.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {
    private final Map<String, String> mData = new HashMap<>();

    public RemoteMessage(Bundle extras) {
        if (extras == null) return;
        for (String key : extras.keySet()) {
            Object value = extras.get(key);
            // Reserved keys stay here, unlike Firebase's getData.
            if (value != null) mData.put(key, value.toString());
        }
    }

    public Map<String, String> getData() {
        return mData;
    }
}
