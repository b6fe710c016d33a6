/*
 * Holds process-wide state for the app. It builds login, home, guest and base URLs from a base
 * stored in private shared preferences, and hands them, with an analytics key, to a HypeInterface
 * created in onCreate. It also keeps a device ID, a user token and a user ID. It installs itself
 * as the default handler for uncaught exceptions, which broadcasts to a voice command service and
 * ends the process, and it may end the process the same way at certain trim-memory levels. A
 * static flag, set by the resumed and paused calls, records whether an activity is visible.
 */
package com.bralenor.hype.android.application;

import android.app.Application;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.webkit.WebView;

import com.bralenor.hypelibrary.android.HypeInterface;
import com.bralenor.hypelibrary.android.utilities.CommonExceptionHandler;
import com.bralenor.hypelibrary.android.utilities.CommonUtil;

import java.util.UUID;

public class HypeApplication extends Application implements Thread.UncaughtExceptionHandler {
    // Base URL's
    private final static String BASE_URL_WEB = "https://app.example";
    private final static String BASE_URL_LOCAL = "file:///android_asset";
    /**
     * Final and true, so every URL getter below prefixes its path with getBaseUrl rather than
     * getWebBaseUrl.
     */
    private final static boolean mIsLocalMode = true;
    /**
     * Static, so one value is shared by the whole process and can be read without an Application
     * instance; it stays false until activityResumed is first called.
     */
    private static boolean mActivityVisible;
    /**
     * Null until onCreate runs, and stays null if the HypeInterface constructor throws, because
     * the catch there only reports the exception.
     */
    private HypeInterface mHypeInterface = null;
    // Analytics Key
    private final static String APP_ANALYTICS_KEY = "YOUR_ANALYTICS_KEY";
    // Hype Login URL's
    private String HYPE_LOGIN_WEB_URL = "/androidwebrtc/index.html";
    private String HYPE_LOGIN_LOCAL_URL = "/index.html";
    // Hype Guru Login URL's
    private String GURU_LOGIN_WEB_URL = "/androidwebrtc/guru.html";
    private String GURU_LOGIN_LOCAL_URL = "/guru.html";

    // Hype home screen URL
    private String HYPE_LOGIN_SUCCESS_WEB_URL = "/androidwebrtc/app.html";
    private String HYPE_LOGIN_SUCCESS_LOCAL_URL = "/app.html";
    // Hype Guest Call URL
    private String HYPE_GUEST_WEB_URL = "/androidwebrtc/guest.html";
    private String HYPE_GUEST_LOCAL_URL = "/guest.html";
    /**
     * Held in memory only, not in preferences, so the token and the user ID below are null again
     * after the process restarts, until their setters are called.
     */
    private String HYPE_USER_TOKEN = null;
    private String HYPE_USER_ID = null;

    /**
     * Set through setIsFromGuruDeepLink and read only in onTrimMemory, where it decides whether
     * the process exits.
     */
    private boolean mIsFromGuruDeepLink = false;

    public HypeInterface getHypeInterface() {
        return mHypeInterface;
    }

    /**
     * Set the Base URL
     *
     * @param baseUrl Base Url
     */
    public void setBaseUrl(String baseUrl) {
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a following getBaseUrl already sees the new value; URLs already passed to HypeInterface
        // in onCreate are not rebuilt here.
        SharedPreferences.Editor prefs = getApplicationContext().getSharedPreferences(
                "MyPreferences", MODE_PRIVATE).edit();
        prefs.putString("BASE_URL", baseUrl);
        prefs.apply();
    }

    /**
     * Get the base URL
     *
     * @return Base URL
     */
    public String getBaseUrl() {
        SharedPreferences prefs = getApplicationContext().getSharedPreferences(
                "MyPreferences", MODE_PRIVATE);
        return prefs.getString("BASE_URL", BASE_URL_LOCAL);
    }

    /**
     * Get device unique ID
     *
     * @return Unique ID
     */
    public String getDeviceUuid() {
        SharedPreferences prefs = getApplicationContext().getSharedPreferences(
                "MyPreferences", MODE_PRIVATE);
        // The ID is made once and cached under DEVICE_UUID, so later calls return the same string
        // until the app's data is cleared.
        String deviceUUID = prefs.getString("DEVICE_UUID", null);
        if (deviceUUID == null) {
            String seed1 = UUID.randomUUID().toString();
            String seed2 = UUID.randomUUID().toString();
            // Concatenating with an empty string turns a null ANDROID_ID into the text "null", so
            // the hash below never gets a null input.
            String android_id = "" + Settings.Secure.getString(this.getContentResolver(),
                    Settings.Secure.ANDROID_ID);

            String sha1Seed1 = CommonUtil.makeSHA1Hash(seed1);
            String sha1Seed2 = CommonUtil.makeSHA1Hash(seed2);
            String sha1AndroidId = CommonUtil.makeSHA1Hash(android_id);

            // Only 96 bits vary: the high long is a sign-extended int hash, and the low long holds
            // the first seed's hash in its upper 32 bits and the second seed's in its lower 32.
            UUID deviceUUIDValue = new UUID(sha1AndroidId.hashCode(), ((long) sha1Seed1.hashCode() << 32) | (sha1Seed2.hashCode() & 0xffffffffL));

            // The value is stored before it is returned, so two back-to-back calls give the same
            // ID even before the background write reaches disk.
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("DEVICE_UUID", deviceUUIDValue.toString());
            editor.apply();
            deviceUUID = deviceUUIDValue.toString();
        }
        return deviceUUID;
    }

    /**
     * Get the web base URL
     *
     * @return Web Base URL
     */
    public String getWebBaseUrl() {
        SharedPreferences prefs = getApplicationContext().getSharedPreferences(
                "MyPreferences", MODE_PRIVATE);
        // This class never writes WEB_BASE_URL, so the value read here is the stored one if
        // present and the constant default otherwise.
        return prefs.getString("WEB_BASE_URL", BASE_URL_WEB);
    }

    /**
     * Get the login URL
     *
     * @return Login URL
     */
    public String getLoginUrl() {
        String loginUrl;
        // A package name containing ".guru." selects the guru page, and any other package gets the
        // standard login page; each is joined to the base that mIsLocalMode picks.
        if (this.getPackageName().contains(".guru.")) {
            if (mIsLocalMode) {
                loginUrl = getBaseUrl() + GURU_LOGIN_LOCAL_URL;
            } else {
                loginUrl = getWebBaseUrl() + GURU_LOGIN_WEB_URL;
            }
        } else {
            if (mIsLocalMode) {
                loginUrl = getBaseUrl() + HYPE_LOGIN_LOCAL_URL;
            } else {
                loginUrl = getWebBaseUrl() + HYPE_LOGIN_WEB_URL;
            }
        }
        return loginUrl;
    }

    /**
     * Get the login success URL
     *
     * @return login success URL
     */
    public String getLoginSuccessUrl() {
        if (mIsLocalMode)
            return getBaseUrl() + HYPE_LOGIN_SUCCESS_LOCAL_URL;
        else
            return getWebBaseUrl() + HYPE_LOGIN_SUCCESS_WEB_URL;
    }

    /**
     * Get the  guest call URL
     *
     * @return guest call URL
     */
    public String getGuestUrl() {
        if (mIsLocalMode)
            return getBaseUrl() + HYPE_GUEST_LOCAL_URL;
        else
            return getWebBaseUrl() + HYPE_GUEST_WEB_URL;
    }

    public static boolean getLocalMode(){
        return mIsLocalMode;
    }

    public String getUserToken() {
        return HYPE_USER_TOKEN;
    }

    public void setUserToken(String token) {
        HYPE_USER_TOKEN = token;
    }

    public String getHypeUserId() {
        return HYPE_USER_ID;
    }

    public void setHypeUserId(String userId) {
        HYPE_USER_ID = userId;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            // Installed before HypeInterface is built; from here on it handles exceptions on every
            // thread that has no handler of its own.
            Thread.setDefaultUncaughtExceptionHandler(this);
            mHypeInterface = new HypeInterface();
            mHypeInterface.initializeAnalytics(getApplicationContext(), APP_ANALYTICS_KEY,
                    true);
            // The four URLs are computed once here and passed as strings, so later changes to the
            // stored base URL do not reach HypeInterface through this class.
            mHypeInterface.initializeHypeURLs(getLoginUrl(),
                    getLoginSuccessUrl(), getGuestUrl(), getBaseUrl());
        } catch (Exception ex) {
            // A failure here is only reported; the application keeps starting, with mHypeInterface
            // null or only partly set up.
            CommonExceptionHandler.handleException(ex);
        }

    }

    public static boolean isActivityVisible() {
        return mActivityVisible;
    }

    public static void activityResumed() {
        mActivityVisible = true;
    }

    public static void activityPaused() {
        mActivityVisible = false;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable exception) {
        // The broadcast goes out first because nothing runs after System.exit(0), which ends the
        // process without passing the exception on.
        CommonUtil.sendBroadcastToVoiceCommandService(this);
        System.exit(0);
    }

    public void setIsFromGuruDeepLink(boolean isFromDeepLink){
        mIsFromGuruDeepLink = isFromDeepLink;
    }


    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        // Acts only when the UI has been hidden or at the most severe background level; other
        // levels get just the framework's default handling.
        if (level == TRIM_MEMORY_UI_HIDDEN
                || level == TRIM_MEMORY_COMPLETE) {
            if (this.getPackageName().contains(".guru.")) {
                // A temporary WebView is created only to read the default user agent string, and
                // it is destroyed straight away, before the check.
                WebView webView = new WebView(getApplicationContext());
                String userAgent = webView.getSettings().getUserAgentString();
                webView.destroy();
                if (userAgent != null) {
                    // Only an rk3288 device that was opened from a guru deep link exits.
                    if(userAgent.indexOf(" rk3288 ") != -1 && mIsFromGuruDeepLink){
                        CommonUtil.sendBroadcastToVoiceCommandService(this);
                        System.exit(0);
                    }

                }
            }
        }
    }
}
