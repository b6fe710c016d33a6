/*
 * Exposes native Android features to JavaScript running in a WebView: each @JavascriptInterface
 * method checks its arguments from the page, then acts on Android APIs directly or forwards the
 * call to the hosting Activity (cast to HypeInterface.Callbacks or HypeInterface.CalendarHandler),
 * to the WebContainerFragment, or to the shared HypeInterface object. The activity and
 * HypeInterface come from the constructor, while the fragment is attached later through
 * setWebContainerFragment; until then logOut and showSsoAuth return without acting. Exceptions
 * from forwarded calls, including a failed cast when the activity lacks the needed interface, go
 * to CommonExceptionHandler and are replaced by a fallback result such as null, false or "-1".
 */
package com.bralenor.hypelibrary.android;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import com.bralenor.hypelibrary.android.fragments.WebContainerFragment;
import com.bralenor.hypelibrary.android.utilities.CommonExceptionHandler;
import com.bralenor.hypelibrary.android.utilities.CommonUtil;

public class WebAppInterfaceNative {
    /**
     * Host activity; forwarding methods cast it to a HypeInterface callback type, so it must
     * implement that type for those calls to reach it.
     */
    private Activity mActivity = null;
    /**
     * Null until setWebContainerFragment is called; methods that need it either return early or
     * have the resulting exception handled.
     */
    private WebContainerFragment mWebContainerFragment = null;
    /**
     * Shared state holder for the keyboard flag, the in-call status and the deeplink status that
     * the page sets and reads back through this bridge.
     */
    private HypeInterface mHypeInterface = null;
    private boolean isKeyboardVisible = false;

    // -------------- Constructor -----------------
    public WebAppInterfaceNative (Activity activity, HypeInterface hypeInterface){
        this.mActivity = activity;
        this.mHypeInterface = hypeInterface;
    }

    // -------------- setVar -----------------
    public void setWebContainerFragment (WebContainerFragment webContainerFragment){
        // Call this before the page uses logOut, showSsoAuth or setIsCallview, otherwise those
        // calls have no effect.
        this.mWebContainerFragment = webContainerFragment;
    }

    // -------------- When JS calls for showToast for custom alerts -----------------
    @JavascriptInterface
    public void showToast(String msg) {
        // Show Toast only if the activity is not null.
        if(this.mActivity == null ) return;
        Toast.makeText(mActivity, msg, Toast.LENGTH_SHORT).show();
    }

    // Currently does nothing.
    @JavascriptInterface
    public void playRingSound(int time, int loop) {
        if(this.mActivity == null) return;

    }

    // -------------- When JS web wants to lock the screen; currently does nothing -----------------
    @JavascriptInterface
    public void lockScreen() {
        if(this.mActivity == null) return;
    }

    // -------------- When JS web wants to unlock the screen; currently does nothing -----------------
    @JavascriptInterface
    public void unlockScreen() {
        if(this.mActivity == null) return;
    }

    // -------------- When JS web wants to logout so cookies can be purged -----------------
    @JavascriptInterface
    public void logOut (){
        // Both references are required, because cookies are cleared through the fragment rather
        // than the activity.
        if(this.mActivity == null || this.mWebContainerFragment == null) return;
        try{
            this.mWebContainerFragment.removeCookies();
        } catch (Exception ex){
            CommonExceptionHandler.handleException(ex);
        }
    }

    // -------------- When JS web wants to update its deployed URL in device  -----------------
    @JavascriptInterface
    public void setWebBaseUrl (String baseUrl){
        if(this.mActivity == null ) return;
        // A null URL is ignored and leaves the previously stored value in place.
        if(baseUrl == null) return;

        try{
            // Only one trailing slash is removed: "host/app/" becomes "host/app", but "host/app//"
            // becomes "host/app/"; an empty string is stored as it is.
            if(baseUrl.length() > 0 && baseUrl.charAt(baseUrl.length() - 1) == '/'){
                baseUrl = baseUrl.substring(0, baseUrl.length() - 1);
            }
            SharedPreferences sharedpref = this.mActivity.getApplicationContext().
                    getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedpref.edit();

            // Saving the Web Base URL
            editor.putString("WEB_BASE_URL", baseUrl);
            // apply() queues the write and returns at once, so the value is visible in memory
            // immediately but reaches disk later.
            editor.apply();
        }
        catch (Exception ex){
            CommonExceptionHandler.handleException(ex);
        }
    }

    // -------------- When JS web requests native to access contact list -----------------
    @JavascriptInterface
    public void showImportContacts(int rId, String lId, String lTeamId, boolean shouldSendDeviceInfo) {
        if(this.mActivity == null) return;
        // Check the validity of the request
        if(rId< 1 || CommonUtil.isNullOrEmpty(lId) || CommonUtil.isNullOrEmpty(lTeamId)) return;
        try{
            ((HypeInterface.Callbacks)this.mActivity).showImportContacts(rId, lId, lTeamId, shouldSendDeviceInfo);
        }
        catch (Exception ex){
            CommonExceptionHandler.handleException(ex);
        }
    }

    // -------------- When JS web requests native to show Single-Sign-On Auth page -----------------
    @JavascriptInterface
    public void showSsoAuth (int pId, String token){
        // The fragment must be attached even though the call itself goes to the activity; pId
        // below 1 or an empty token also ends the call.
        if(this.mWebContainerFragment == null || pId< 1 || CommonUtil.isNullOrEmpty(token)) return;
       try {
            ((HypeInterface.Callbacks) this.mActivity).showSsoAuth(pId, token);
        }
        catch (Exception ex){
            CommonExceptionHandler.handleException(ex);
        }
    }


    // -------------- When JS asks native to check the Auth result; always reports success -----------------
    @JavascriptInterface
    public boolean checkSsoAuth(int requestCode) {
        return true;
    }

    // -------------- When JS web requests native to change the orientation change capabilty -----------------
    @JavascriptInterface
    public void setOrientationChangeCapability (boolean isDynOrient){
        // FULL_SENSOR lets the sensor pick any of the four rotations, so the page follows the
        // device.
        if(isDynOrient) {
            mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
        }
        else{
            // The PORTRAIT request right after replaces this one, so the activity ends locked to
            // portrait.
            mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
           mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    // -------------- Switches the window between resizing and panning when the keyboard shows up  -----------------
    @JavascriptInterface
    public void setSoftInputMode(final boolean isResizeMode){
        // Bridge methods are invoked on a WebView background thread, so the window change is
        // posted to the UI thread and runs after this method has returned.
        this.mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // ADJUST_RESIZE shrinks the layout so content stays above the keyboard; ADJUST_PAN
                // keeps the size and shifts the window instead.
                if(isResizeMode)
                    mActivity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                else
                    mActivity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
            }
        });
    }

    // getting the android sdk version in JS code
    @JavascriptInterface
    public  int getAndroidSdkVersion()
    {
        try
        {
            // Reading the static SDK level does not throw in practice, so the -1 fallback marks a
            // lookup failure for the page.
            return Build.VERSION.SDK_INT;

        }
        catch (Exception ex)
        {
            CommonExceptionHandler.handleException(ex);
            return -1;
        }
    }

    // -------------- When JS code requests for push token-----------------
    @JavascriptInterface
    public String getPushToken() {
        try {
            // The page gets the string "-1" when the activity lacks the callback interface or the
            // call throws, so it must check for that value.
            return  ((HypeInterface.Callbacks)this.mActivity).getPushToken();
        } catch (Exception ex) {
            CommonExceptionHandler.handleException(ex);
             return "-1";
        }
    }

    //Function to get camera options supported by device
    @JavascriptInterface
    public String getCameraSupportedResolutions() {
        try {

            // The content and format of the string come entirely from the activity; "-1" again
            // signals failure.
            return  ((HypeInterface.Callbacks) this.mActivity).getCameraSupportedResolutions();
        } catch (Exception ex) {
            CommonExceptionHandler.handleException(ex);
            return "-1";
        }
    }

    @JavascriptInterface
    public boolean setLanguage(String languageCode, boolean isCallFromJS){
        try {
            // A null or empty code returns false without reaching the activity; isCallFromJS is
            // passed on unchanged.
            if (languageCode == null || languageCode.isEmpty())
                return false;
            return ((HypeInterface.Callbacks) this.mActivity).setLanguage(languageCode, isCallFromJS);
        } catch (Exception ex) {
            CommonExceptionHandler.handleException(ex);
        }
        return false;
    }

    //--------get Data from the calling activity--------
    @JavascriptInterface
    public String getData(String key) {
        try {
            // An empty key and a failure both return null, so the page cannot tell them apart from
            // a key with no value.
            if (CommonUtil.isNullOrEmpty(key))
                return null;

            return ((HypeInterface.Callbacks) this.mActivity).getData(key);
        }
        catch (Exception ex) {
            CommonExceptionHandler.handleException(ex);
            return null;
        }
    }

    //-------set data to the calling activity-------
    @JavascriptInterface
    public boolean setData(String key, String value)
    {
        try{
            // An empty value is rejected, so an entry cannot be cleared by setting ""; removeData
            // is needed for that.
            if(CommonUtil.isNullOrEmpty(key) || CommonUtil.isNullOrEmpty(value))
                return false;
            return  ((HypeInterface.Callbacks)this.mActivity).setData(key, value);
        }
        catch(Exception ex)
        {
            CommonExceptionHandler.handleException(ex);
            return false;
        }
    }

    //------remove the data from the calling activity-----------
    @JavascriptInterface
    public boolean removeData(String key)
    {
        try{
            // An empty key returns false without calling the activity, the same result as a failed
            // removal.
            if(CommonUtil.isNullOrEmpty(key))
                return false;
            return ((HypeInterface.Callbacks)this.mActivity).removeData(key);
        }
        catch (Exception ex)
        {
            CommonExceptionHandler.handleException(ex);
            return false;
        }
    }

    //------closing the app-------
    @JavascriptInterface
    public void exitApp()
    {
        //--terminating the process--
        System.exit(0);
    }

    //-----getting access token for the outlook-------
    @JavascriptInterface
    public String outlookAccessToken(String userName){
        try{
            if(CommonUtil.isNullOrEmpty(userName))
            {
                return null;
            }
            // Null is returned for an empty user name or any failure, including an activity that
            // does not implement CalendarHandler.
            return ((HypeInterface.CalendarHandler)this.mActivity).getOutlookToken(userName);
        }
        catch (Exception ex){
            CommonExceptionHandler.handleException(ex);
            return null;
        }
    }

    //----------updating the outlook toke----------
    @JavascriptInterface
    public String updateOutlookAccessToken(String userName){
        try{
            if(CommonUtil.isNullOrEmpty(userName))
            {
                return null;
            }
           // Same contract as outlookAccessToken: null for an empty user name or a failure,
           // otherwise whatever the activity returns.
           return ((HypeInterface.CalendarHandler)this.mActivity).updateOutlookToken(userName);
        }
        catch (Exception ex){
            CommonExceptionHandler.handleException(ex);
            return null;
        }
    }

    //-------signing out the outlook------
    @JavascriptInterface
    public void signOutOutlook(String userName){
        // userName is not checked here and is passed on even when null or empty.
        try{
            ((HypeInterface.CalendarHandler)this.mActivity).signOutOutlookAndroid(userName);
        }
        catch (Exception ex){
            CommonExceptionHandler.handleException(ex);
        }
    }



    //-----getting access token for the google-------
    @JavascriptInterface
    public String googleAccessToken(String userName){
        try{
            if(CommonUtil.isNullOrEmpty(userName))
            {
                return null;
            }
            // Null for an empty user name or a failure, otherwise the token the activity returns.
            return ((HypeInterface.CalendarHandler)this.mActivity).getGoogleToken(userName);
        }
        catch (Exception ex){
            CommonExceptionHandler.handleException(ex);
            return null;
        }
    }

    //-------signing out the google------
    @JavascriptInterface
    public void signOutGoogle(String userName){
        // As with Outlook sign-out, userName goes to the activity without a check.
        try{
            ((HypeInterface.CalendarHandler)this.mActivity).signOutGoogleAndroid(userName);
        }
        catch (Exception ex){
            CommonExceptionHandler.handleException(ex);
        }
    }


    //-------showing progress for google---------
    /**
     * @reqCode:- request code passed on to the progress handler
     * @reqMsg :- message to printed on the progress
     */
    @JavascriptInterface
    public void showGoogleProgress(int reqCode,String reqMsg){

        // reqCode and reqMsg are forwarded unchanged to the activity's progress handler.
        try
        {
            ((HypeInterface.CalendarHandler)this.mActivity).showProgress(reqCode,reqMsg);
        }
        catch (Exception ex)
        {
            CommonExceptionHandler.handleException(ex);
        }
    }


    @JavascriptInterface
    public void hideGoogleProgress(String msg){

        // msg is passed through unchecked; the activity decides how to use it.
        try
        {
            ((HypeInterface.CalendarHandler)this.mActivity).hideProgress(msg);
        }
        catch (Exception ex)
        {
            CommonExceptionHandler.handleException(ex);
        }

    }

    @JavascriptInterface
    public void screenControlKeyboard(int reqCode){
        // Only reqCode 1 sets the flag; any other value does nothing, and nothing in this class
        // sets the flag back to false.
        if (reqCode == 1) {
            try {
               // Writes the public field on the shared HypeInterface; a null reference raises an
               // exception that is handled here.
               mHypeInterface.isScreenKeyboardOpen = true;
            } catch (Exception ex) {
                CommonExceptionHandler.handleException(ex);
            }
        }
    }

    @JavascriptInterface
    public  void showKeyboardForcefully(){
        InputMethodManager imm = (InputMethodManager)mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // toggleSoftInput flips the current state, so calling this while the keyboard is already
        // shown hides it.
        imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
    }

    @JavascriptInterface
    public void openExternalURL(String url) {

        try {
            // An empty URL is dropped; otherwise the activity decides how to open it.
            if (CommonUtil.isNullOrEmpty(url))
                return ;

            ((HypeInterface.Callbacks)this.mActivity).openExternalURL(url);
        }
        catch (Exception ex) {
            CommonExceptionHandler.handleException(ex);
        }
    }


   @JavascriptInterface
    public void setIsCallview(boolean status)
    {
        try {
            // If the fragment was never attached, the resulting NullPointerException is handed to
            // the exception handler.
            mWebContainerFragment.setIsCallviewActive(status);
        }
        catch (Exception ex)
        {
            CommonExceptionHandler.handleException(ex);
        }

    }


    @JavascriptInterface
    public void openEmail(String emailId) {

        try {
            // An empty address is ignored; otherwise the activity opens the email target.
            if (CommonUtil.isNullOrEmpty(emailId))
                return;

            ((HypeInterface.Callbacks)this.mActivity).openEmail(emailId);
        }
        catch (Exception ex) {
            CommonExceptionHandler.handleException(ex);
        }
    }

    @JavascriptInterface
    public void openDialPad(String number) {

        try {
            // An empty number is ignored; otherwise the activity opens the dial pad with it.
            if (CommonUtil.isNullOrEmpty(number))
                return;

            ((HypeInterface.Callbacks)this.mActivity).openDialPad(number);
        }
        catch (Exception ex) {
            CommonExceptionHandler.handleException(ex);
        }
    }

    @JavascriptInterface
    public void showLoaderWithText(String str)
    {
        try {
            // An empty text is dropped, so the loader is never shown without a message.
            if(CommonUtil.isNullOrEmpty(str))
                return;

            ((HypeInterface.Callbacks)this.mActivity).showLoaderWithText(str);
        }
        catch (Exception ex) {
            CommonExceptionHandler.handleException(ex);
        }
    }

    @JavascriptInterface
    public void hideLoaderWithText(String str){
        // Unlike showLoaderWithText, str is not checked and is forwarded even when empty.
        try {
            ((HypeInterface.Callbacks)this.mActivity).hideLoaderWithText(str);
        }
        catch (Exception ex) {
            CommonExceptionHandler.handleException(ex);
        }
    }

    @JavascriptInterface
    public void exitGuruApp()
    {
        try {
            ((HypeInterface.Callbacks)this.mActivity).exitGuruApp();
        }
        catch (Exception ex) {
            // When the activity cannot handle the request, exitApp ends the whole process with
            // System.exit(0).
            exitApp();
        }
    }

    @JavascriptInterface
    public void isInCallView(boolean value){
        try {
            // With no HypeInterface this call does nothing and reports no error.
            if(mHypeInterface!=null){
                mHypeInterface.setIncallOrDialStatus(value);
            }
        }
        catch (Exception ex) {
            CommonExceptionHandler.handleException(ex);
        }
    }

    @JavascriptInterface
    public boolean getDeeplinkStatus(){
        try {
            // False covers both a missing HypeInterface and a stored false status.
            if(mHypeInterface!=null){
                return mHypeInterface.getDeeplinkStatus();
            }
            else{
                return false;
            }
        }
        catch (Exception ex) {
            CommonExceptionHandler.handleException(ex);
        }
        return false;
    }

    @JavascriptInterface
    public void setDeeplink(){
        try {
            if(mHypeInterface!=null){
                // Only ever sets the status to true; clearing it is left to HypeInterface.
                mHypeInterface.setDeeplinkStatus(true);
            }
        }
        catch (Exception ex) {
            CommonExceptionHandler.handleException(ex);
        }
    }

    @JavascriptInterface
    public boolean getIsInCallView(){
        try {
            if(mHypeInterface!=null){
                // False when no HypeInterface is present, otherwise the status last set through
                // isInCallView or elsewhere.
                return mHypeInterface.getIncallOrDialStatus();
            }
            else{
                return false;
            }
        }
        catch (Exception ex) {
            CommonExceptionHandler.handleException(ex);
        }
        return false;
    }
}
