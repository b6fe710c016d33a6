package com.bralenor.hypelibrary.android.utilities;

import android.net.Uri;

/**
 * The page URLs that HypeInterface.initializeHypeURLs was given, for the web container.
 */
public class CommonURL {
    private static final String GURU_PAGE = "/guru.html";

    /**
     * All four stay null until setHypeURLs runs, and the getters return null until then.
     */
    private static String sHypeLoginURL = null;
    private static String sHypeLoginSuccessURL = null;
    private static String sHypeGuestURL = null;
    private static String sBaseURL = null;

    public static void setHypeURLs(String loginURL, String loginSuccessURL, String guestURL, String baseURL) {
        sHypeLoginURL = loginURL;
        sHypeLoginSuccessURL = loginSuccessURL;
        sHypeGuestURL = guestURL;
        sBaseURL = baseURL;
    }

    public static String getHypeLoginURL() {
        return sHypeLoginURL;
    }

    public static String getHypeLoginSuccessURL() {
        return sHypeLoginSuccessURL;
    }

    public static String getHypeGuestURL() {
        return sHypeGuestURL;
    }

    // The login page that a login.html deep link opens.
    public static String getHypeLoginBaseURL() {
        return sHypeLoginURL;
    }

    // The guru page that a guru.html deep link opens.
    public static String getGuruBaseURL() {
        // Before setHypeURLs runs this gives "null/guru.html", because string concatenation turns
        // null into "null".
        return sBaseURL + GURU_PAGE;
    }

    // An extra link for the page's onResumeAndroid; the app hands none on.
    public static Uri getHypeExtraURI() {
        return null;
    }
}
