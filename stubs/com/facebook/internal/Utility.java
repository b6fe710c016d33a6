// Stand-in for the one Facebook SDK helper the app calls; the SDK is not served here.
package com.facebook.internal;

public class Utility {
    public static boolean isNullOrEmpty(String value) {
        return value == null || value.length() == 0;
    }
}
