package com.bralenor.hypelibrary.android;

import android.content.Context;
import android.util.Log;
import android.view.KeyEvent;

import com.bralenor.hypelibrary.android.analytics.AnalyticsWebInterface;
import com.bralenor.hypelibrary.android.fragments.WebContainerFragment;
import com.bralenor.hypelibrary.android.utilities.CommonURL;

/**
 * The library's side of the app: it keeps the page URLs and the call and deep-link flags, and hands
 * what the app has for the page on to the WebContainerFragment it serves. No analytics service is
 * built in: screen names and the key go to the log.
 */
public class HypeInterface {
    private static final String TAG = "HypeInterface";

    public boolean isScreenKeyboardOpen = false;
    private boolean mIncallOrDialStatus = false;
    private boolean mDeeplinkStatus = false;
    private WebContainerFragment mWebContainerFragment = null;

    /**
     * Callbacks the page reaches through WebAppInterfaceNative, implemented by the activity.
     */
    public interface Callbacks {
        void showImportContacts(int rId, String lId, String lTeamId, boolean shouldSendDeviceInfo);

        void showSsoAuth(int pId, String token);

        String getPushToken();

        String getCameraSupportedResolutions();

        boolean setLanguage(String languageCode, boolean isCallFromJS);

        String getData(String key);

        boolean setData(String key, String value);

        boolean removeData(String key);

        void openExternalURL(String url);

        void openEmail(String emailId);

        void openDialPad(String number);

        void showLoaderWithText(String text);

        void hideLoaderWithText(String text);

        void exitGuruApp();

        void grantRequiredPermissions(PermissionRequestCallbacks callbacks, String... permissions);

        void checkAndShowUpdateVersionFragment();
    }

    /**
     * The calendar tokens the page asks for, implemented by the activity.
     */
    public interface CalendarHandler {
        String getOutlookToken(String userName);

        String updateOutlookToken(String userName);

        void signOutOutlookAndroid(String userName);

        String getGoogleToken(String userName);

        void signOutGoogleAndroid(String userName);

        void showProgress(int reqCode, String reqMsg);

        void hideProgress(String msg);
    }

    public interface PermissionRequestCallbacks {
        void onPermissionRequestPartiallyOrFullySucceeded();

        void onPermissionRequestCompletelyFailed();
    }

    public void initializeAnalytics(Context context, String key, boolean enabled) {
        Log.d(TAG, "Analytics key " + key + (enabled ? ", on" : ", off"));
        AnalyticsWebInterface.setAnalyticsEnabled(enabled);
    }

    public void initializeHypeURLs(String loginURL, String loginSuccessURL, String guestURL, String baseURL) {
        CommonURL.setHypeURLs(loginURL, loginSuccessURL, guestURL, baseURL);
    }

    public static void setScreenName(String screenName) {
        Log.d(TAG, "Screen " + screenName);
    }

    public void setWebContainerFragment(WebContainerFragment webContainerFragment) {
        mWebContainerFragment = webContainerFragment;
    }

    /**
     * The character the key types; Backspace, Forward Delete and Escape give their ASCII control
     * codes, and any other key that types nothing its key code.
     */
    public int getAsciiCode(KeyEvent event) {
        // getUnicodeChar gives 0 for a key that types nothing. 'a' gives 97, and Backspace gives 8
        // rather than its key code 67.
        int unicodeChar = event.getUnicodeChar();
        if (unicodeChar != 0) return unicodeChar;
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_DEL:
                return 8;
            case KeyEvent.KEYCODE_FORWARD_DEL:
                return 127;
            case KeyEvent.KEYCODE_ESCAPE:
                return 27;
            default:
                // Key codes share the range of characters: DPAD_LEFT gives 21, the same value as
                // control code 21.
                return event.getKeyCode();
        }
    }

    public void setIncallOrDialStatus(boolean status) {
        mIncallOrDialStatus = status;
    }

    public boolean getIncallOrDialStatus() {
        return mIncallOrDialStatus;
    }

    public void setDeeplinkStatus(boolean status) {
        mDeeplinkStatus = status;
    }

    public boolean getDeeplinkStatus() {
        return mDeeplinkStatus;
    }

    public void onKeyboardVisibilityChanged(boolean isVisible) {
        // Calls made before setWebContainerFragment are dropped, not queued.
        if (mWebContainerFragment != null) mWebContainerFragment.onKeyboardVisibilityChanged(isVisible);
    }

    public void onKeyInput(int keyCode, int action) {
        if (mWebContainerFragment != null) mWebContainerFragment.onKeyInput(keyCode, action);
    }

    /**
     * MainActivity passes 2 for a Facebook token.
     */
    public void setSsoAuthToken(int flag, String jwt) {
        if (mWebContainerFragment != null) mWebContainerFragment.setSsoAuthToken(flag, jwt);
    }

    /**
     * MainActivity passes 3 for a Google token.
     */
    public void setOutlookGoogleToken(int flag, String jwt) {
        if (mWebContainerFragment != null) mWebContainerFragment.setOutlookGoogleToken(flag, jwt);
    }
}
