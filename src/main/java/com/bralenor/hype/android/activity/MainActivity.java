/*
 * Hosts the web page in a WebContainerFragment and carries out the native requests the page sends
 * through HypeInterface. At creation it wires the fragment, the shared HypeInterface and this
 * activity to one another, then hands the fragment the link from the launching intent; later links
 * from onNewIntent wait for onResume. Methods that touch views, dialogs or fragments post their
 * work with runOnUiThread. Token answers (Facebook, Azure, Google) come back asynchronously
 * through mHypeInterface rather than as return values. Activity results and permission answers are
 * routed by request code to the file chooser, the contact import, the pending permission callbacks
 * or the login helpers.
 */
package com.bralenor.hype.android.activity;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Size;

import com.bralenor.hype.android.AzureManager;
import com.bralenor.hype.android.BuildConfig;
import com.bralenor.hype.android.Calender.OutlookCalender;
import com.bralenor.hype.android.FCMServices.FcmEventListenerService;
import com.bralenor.hype.android.R;
import com.bralenor.hype.android.Receiver.NotificationReceiver;
import com.bralenor.hype.android.application.HypeApplication;
import com.bralenor.hype.android.fragments.ImportContactFragment;
import com.bralenor.hype.android.fragments.UpdateVersionFragment;
import com.bralenor.hypelibrary.android.HypeInterface;
import com.bralenor.hypelibrary.android.WebServices.BaseWebService;
import com.bralenor.hypelibrary.android.fragments.WebContainerFragment;
import com.bralenor.hypelibrary.android.utilities.CommonExceptionHandler;
import com.bralenor.hypelibrary.android.utilities.CommonURL;
import com.bralenor.hypelibrary.android.utilities.CommonUtil;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.firebase.messaging.FirebaseMessaging;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The app's one screen: the web page in a WebContainerFragment, and the native side of what the
 * page asks for.
 */
public class MainActivity extends AppCompatActivity implements HypeInterface.Callbacks, HypeInterface.CalendarHandler {
    // 2 is ImportContactFragment's contacts request.
    public static final int IMPORT_CONTACTS_REQUEST_CODE = 2;
    /**
     * Used by grantRequiredPermissions; onRequestPermissionsResult uses it to tell these answers
     * apart from the import fragment's, which use IMPORT_CONTACTS_REQUEST_CODE.
     */
    private static final int PERMISSIONS_REQUEST_CODE = 3;
    private static final String GOOGLE_ACCOUNT_TYPE = "com.google";
    /**
     * Passed to AccountManager.getAuthToken as the token type: the oauth2: prefix followed by the
     * Google Calendar API scope.
     */
    private static final String GOOGLE_CALENDAR_SCOPE = "oauth2:https://www.googleapis.com/auth/calendar";
    /**
     * Appended to the web base URL for the version check; the reply's data object must carry
     * versionCode and may carry releaseNote.
     */
    private static final String VERSION_PATH = "/api/version";

    private HypeInterface mHypeInterface = null;
    private WebContainerFragment mWebContainerFragment = null;
    // A link that onNewIntent brought, for the next onResume to load.
    private Uri mNewIntentUri = null;
    private ProgressDialog mProgressDialog = null;
    /**
     * Only one request is tracked: a second grantRequiredPermissions before the first answer
     * replaces this, and the earlier callbacks then never run. Cleared once an answer arrives.
     */
    private HypeInterface.PermissionRequestCallbacks mPermissionRequestCallbacks = null;
    private ImportContactFragment mImportContactFragment = null;
    /**
     * Null until showImportContacts runs; ContactsFragment reads rId, lId, lTeamId and
     * shouldSendDeviceInfo back from it.
     */
    private Bundle mImportRequest = null;
    /**
     * Created on demand by showSsoAuth and the Outlook methods, and kept so that onActivityResult
     * can pass them their results; they stay null until then.
     */
    private AzureManager mAzureManager = null;
    private OutlookCalender mOutlookCalender = null;
    // The token each getAuthToken gave, by user name, for the sign-out of that account.
    private final Map<String, String> mGoogleTokens = Collections.synchronizedMap(new HashMap<String, String>());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        mHypeInterface = ((HypeApplication) getApplication()).getHypeInterface();
        mWebContainerFragment = new WebContainerFragment();
        // The fragment needs the interface and this context before it is added, and the interface
        // needs the fragment so that tokens and key input from the library reach the page.
        mWebContainerFragment.setHypeInterface(mHypeInterface);
        mWebContainerFragment.setContext(this);
        mHypeInterface.setWebContainerFragment(mWebContainerFragment);
        // The fragment's view loads the link the activity was started with.
        mWebContainerFragment.setIntentData(getLink(getIntent()));
        getSupportFragmentManager().beginTransaction().add(R.id.main_container, mWebContainerFragment).commit();
        // The request is made only when at least one of the two is missing. Both outcomes read
        // each grant again, because the fragment takes a separate flag for each permission, not
        // the overall result.
        if (!CommonUtil.hasPermissions(this, Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)) {
            grantRequiredPermissions(new HypeInterface.PermissionRequestCallbacks() {
                @Override
                public void onPermissionRequestPartiallyOrFullySucceeded() {
                    handMediaPermissionsToFragment();
                }

                @Override
                public void onPermissionRequestCompletelyFailed() {
                    handMediaPermissionsToFragment();
                }
            }, Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        }
    }

    /**
     * The page is told in onResumeAndroid whether it may use the camera and the microphone.
     */
    private void handMediaPermissionsToFragment() {
        mWebContainerFragment.setCameraPermission(CommonUtil.checkPermission(this, Manifest.permission.CAMERA));
        mWebContainerFragment.setAudioPermission(CommonUtil.checkPermission(this, Manifest.permission.RECORD_AUDIO));
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so that later getIntent calls see this one instead of the
        // launching intent.
        setIntent(intent);
        // Kept for onResume to pass to the fragment, because onResume always follows onNewIntent.
        mNewIntentUri = getLink(intent);
    }

    /**
     * The link an intent brings: its data; from the launcher, every ringing call's. A notification
     * tap goes to NotificationReceiver, which answers the call and opens this activity with its link.
     */
    private Uri getLink(Intent intent) {
        String action = intent.getAction();
        if (FcmEventListenerService.PUSH_CONTENT_ACTION.equals(action)) {
            // A push intent without data sends nothing, and in both cases nothing is loaded from
            // here.
            if (intent.getData() != null) {
                sendBroadcast(new Intent(this, NotificationReceiver.class).setAction(action).setData(intent.getData()));
            }
            return null;
        }
        // Only a plain launcher start without data runs the receiver in place on this intent; a
        // null reference URI means no link is set.
        if (Intent.ACTION_MAIN.equals(action) && intent.getData() == null) {
            NotificationReceiver notificationReceiver = new NotificationReceiver();
            notificationReceiver.onReceive(this, intent);
            String referenceUri = notificationReceiver.getReferenceUri();
            return referenceUri == null ? null : Uri.parse(referenceUri);
        }
        // Any other intent, such as a VIEW link, passes its data through unchanged, or null if it
        // has none.
        return intent.getData();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with activityPaused in onPause, so the application can tell whether this screen
        // is in the foreground.
        HypeApplication.activityResumed();
        // Grants can change in system settings while the activity is paused, so they are read
        // again on every resume.
        handMediaPermissionsToFragment();
        // A link is loaded once: the launch link by the fragment's view, a new one here.
        mWebContainerFragment.setIntentData(mNewIntentUri);
        mNewIntentUri = null;
        mWebContainerFragment.onResumeAction(CommonURL.getHypeExtraURI());
    }

    @Override
    protected void onPause() {
        super.onPause();
        HypeApplication.activityPaused();
        mWebContainerFragment.onPauseAction();
    }

    public HypeInterface getHypeInterface() {
        return mHypeInterface;
    }

    /**
     * Null if the page never asked for an import.
     */
    public Bundle getImportRequest() {
        return mImportRequest;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The fragment started the file chooser, so its index is in the upper bits of the code.
        if ((requestCode & 0xffff) == WebContainerFragment.FILECHOOSER_RESULTCODE) {
            // Without a pending page upload callback, the result is dropped.
            if (WebContainerFragment.uploadMessage == null) return;
            Uri[] results = null;
            // A picked file's URI comes first; if none came back but a camera photo path is set,
            // that photo is returned. A cancel or failure sends null, which still answers the
            // page's callback.
            if (resultCode == RESULT_OK && data != null && data.getData() != null) {
                results = new Uri[]{data.getData()};
            } else if (resultCode == RESULT_OK && WebContainerFragment.mCameraPhotoPath != null) {
                results = new Uri[]{Uri.parse(WebContainerFragment.mCameraPhotoPath)};
            }
            WebContainerFragment.uploadMessage.onReceiveValue(results);
            // Cleared so that the same callback is never answered twice.
            WebContainerFragment.uploadMessage = null;
            return;
        }
        // All other codes are offered to the Facebook login manager and, once they exist, to the
        // Azure and Outlook helpers.
        LoginManager.getInstance().onActivityResult(requestCode, resultCode, data);
        if (mAzureManager != null) mAzureManager.onActivityResult(requestCode, resultCode, data);
        if (mOutlookCalender != null) mOutlookCalender.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Code 2 goes to the import fragment, which asked for the contacts permission.
        if (requestCode == IMPORT_CONTACTS_REQUEST_CODE && mImportContactFragment != null) {
            mImportContactFragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
        } else if (requestCode == PERMISSIONS_REQUEST_CODE && mPermissionRequestCallbacks != null) {
            // Cleared before the callback runs, so a callback that starts a new request can set
            // its own callbacks without having them wiped.
            HypeInterface.PermissionRequestCallbacks callbacks = mPermissionRequestCallbacks;
            mPermissionRequestCallbacks = null;
            // One granted entry counts as success. For example, [DENIED, GRANTED] succeeds on the
            // second entry; all denied, or an empty array from a cancelled dialog, gives
            // CompletelyFailed.
            for (int grantResult : grantResults) {
                if (grantResult == PackageManager.PERMISSION_GRANTED) {
                    callbacks.onPermissionRequestPartiallyOrFullySucceeded();
                    return;
                }
            }
            callbacks.onPermissionRequestCompletelyFailed();
        }
    }

    // ------------------------------ HypeInterface.Callbacks ------------------------------

    @Override
    public void showImportContacts(final int rId, final String lId, final String lTeamId, final boolean shouldSendDeviceInfo) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The arguments are kept in a Bundle on the activity, and the fragment, added over
                // the page in the same container, reads them through getImportRequest.
                mImportRequest = new Bundle();
                mImportRequest.putInt("rId", rId);
                mImportRequest.putString("lId", lId);
                mImportRequest.putString("lTeamId", lTeamId);
                mImportRequest.putBoolean("shouldSendDeviceInfo", shouldSendDeviceInfo);
                mImportContactFragment = new ImportContactFragment();
                mImportContactFragment.setContainerId(R.id.main_container);
                // commitAllowingStateLoss avoids the IllegalStateException that a plain commit
                // throws after onSaveInstanceState; the fragment may then be lost if the activity
                // is restored.
                getSupportFragmentManager().beginTransaction().add(R.id.main_container, mImportContactFragment).commitAllowingStateLoss();
            }
        });
    }

    @Override
    public void showSsoAuth(final int pId, final String token) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // pId 2 signs in with Facebook and pId 3 with the Azure helper using the page's
                // token; any other value does nothing.
                if (pId == 2) {
                    LoginManager.getInstance().logIn(MainActivity.this, new FacebookCallback<LoginResult>() {
                        @Override
                        public void onSuccess(LoginResult loginResult) {
                            try {
                                // The result goes back to the page with flag 2 as a JSON string
                                // holding accessToken.
                                mHypeInterface.setSsoAuthToken(2, new JSONObject().put("accessToken", loginResult.getAccessToken()).toString());
                            } catch (Exception ex) {
                                CommonExceptionHandler.handleException(ex);
                            }
                        }

                        @Override
                        public void onCancel() {
                        }

                        @Override
                        public void onError(FacebookException error) {
                            CommonExceptionHandler.handleException(error);
                        }
                    });
                } else if (pId == 3) {
                    // Kept in a field because the Azure sign-in's result arrives later through
                    // onActivityResult.
                    mAzureManager = AzureManager.getInstance(MainActivity.this, token);
                    mAzureManager.getAzureAccountCredientials();
                }
            }
        });
    }

    @Override
    public String getPushToken() {
        return FirebaseMessaging.getInstance().getToken();
    }

    @Override
    public String getCameraSupportedResolutions() {
        // Builds a JSON object keyed by camera id, each holding an array of {width, height} sizes
        // for SurfaceTexture output, for example {"0":[{"width":1920,"height":1080}]}. A camera
        // without a stream map gets an empty array, and an exception part-way returns what was
        // gathered so far.
        JSONObject cameras = new JSONObject();
        try {
            CameraManager cameraManager = (CameraManager) getSystemService(Context.CAMERA_SERVICE);
            for (String cameraId : cameraManager.getCameraIdList()) {
                StreamConfigurationMap map = cameraManager.getCameraCharacteristics(cameraId)
                        .get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
                JSONArray sizes = new JSONArray();
                if (map != null) {
                    for (Size size : map.getOutputSizes(SurfaceTexture.class)) {
                        sizes.put(new JSONObject().put("width", size.getWidth()).put("height", size.getHeight()));
                    }
                }
                cameras.put(cameraId, sizes);
            }
        } catch (Exception ex) {
            CommonExceptionHandler.handleException(ex);
        }
        return cameras.toString();
    }

    @Override
    public boolean setLanguage(String languageCode, boolean isCallFromJS) {
        // The choice is saved, then set as the JVM default locale and applied to the resources so
        // that later string lookups use it.
        getPreferences().edit().putString("Locale.Helper.Selected.Language", languageCode).apply();
        Locale locale = new Locale(languageCode);
        Locale.setDefault(locale);
        Configuration configuration = getResources().getConfiguration();
        configuration.setLocale(locale);
        getResources().updateConfiguration(configuration, getResources().getDisplayMetrics());
        return true;
    }

    @Override
    public String getData(String key) {
        // Null when the key was never stored.
        return getPreferences().getString(key, null);
    }

    @Override
    public boolean setData(String key, String value) {
        // commit writes synchronously, so the page gets the real result of the write; setLanguage
        // uses apply instead.
        return getPreferences().edit().putString(key, value).commit();
    }

    @Override
    public boolean removeData(String key) {
        // A missing key returns false without writing; otherwise the result is that of the
        // synchronous remove.
        return getPreferences().contains(key) && getPreferences().edit().remove(key).commit();
    }

    private SharedPreferences getPreferences() {
        // The application context gives the same file to every activity instance; page data and
        // the language choice share this one file.
        return getApplicationContext().getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
    }

    @Override
    public void openExternalURL(String url) {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    @Override
    public void openEmail(String emailId) {
        // The address is appended as given; SENDTO with a mailto URI is answered by email apps.
        startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + emailId)));
    }

    @Override
    public void openDialPad(String number) {
        // ACTION_DIAL only fills in the dialer and places no call, so no call permission is
        // needed.
        startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + number)));
    }

    @Override
    public void showLoaderWithText(final String text) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // One dialog is created on first use and then reused, so a later call only changes
                // its text. It cannot be cancelled, so only hideLoaderWithText closes it.
                if (mProgressDialog == null) {
                    mProgressDialog = new ProgressDialog(MainActivity.this);
                    mProgressDialog.setIndeterminate(true);
                    mProgressDialog.setCancelable(false);
                }
                mProgressDialog.setMessage(text);
                mProgressDialog.show();
            }
        });
    }

    @Override
    public void hideLoaderWithText(String text) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Does nothing when no dialog exists or when it is already hidden.
                if (mProgressDialog != null && mProgressDialog.isShowing()) mProgressDialog.dismiss();
            }
        });
    }

    @Override
    public void exitGuruApp() {
        // The voice command service is told before the activity closes.
        CommonUtil.sendBroadcastToVoiceCommandService(this);
        finish();
    }

    @Override
    public void grantRequiredPermissions(HypeInterface.PermissionRequestCallbacks callbacks, String... permissions) {
        // Replaces any pending callbacks; the answer returns in onRequestPermissionsResult under
        // PERMISSIONS_REQUEST_CODE.
        mPermissionRequestCallbacks = callbacks;
        ActivityCompat.requestPermissions(this, permissions, PERMISSIONS_REQUEST_CODE);
    }

    /**
     * Asks the server for the newest version and shows the update prompt when it is newer.
     */
    @Override
    public void checkAndShowUpdateVersionFragment() {
        HypeApplication hypeApplication = (HypeApplication) getApplication();
        // The request runs asynchronously and this method returns at once.
        BaseWebService.HttpGetRequest(hypeApplication.getUserToken(), hypeApplication.getWebBaseUrl() + VERSION_PATH,
                new RequestParams(), new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                        try {
                            JSONObject data = new JSONObject(new String(responseBody)).getJSONObject("data");
                            // For example, a server versionCode of 42 against a build of 41 shows
                            // the prompt; a value of 41 or lower returns without showing anything.
                            if (data.getInt("versionCode") <= BuildConfig.VERSION_CODE) return;
                            UpdateVersionFragment updateVersionFragment = new UpdateVersionFragment();
                            updateVersionFragment.setReleaseNote(data.optString("releaseNote"));
                            // commitAllowingStateLoss is used because the reply can arrive after
                            // the activity has saved its state.
                            getSupportFragmentManager().beginTransaction().add(R.id.main_container, updateVersionFragment).commitAllowingStateLoss();
                        } catch (Exception ex) {
                            CommonExceptionHandler.handleException(ex);
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                        CommonExceptionHandler.handleException(new Exception("Version check failed: " + statusCode, error));
                    }
                });
    }

    // ------------------------------ HypeInterface.CalendarHandler ------------------------------

    @Override
    public String getOutlookToken(String userName) {
        // The work is posted to the UI thread and null is returned at once, so the return value
        // never carries a token.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mOutlookCalender = OutlookCalender.getInstance(MainActivity.this, getString(R.string.outlook_client_id));
                mOutlookCalender.getAzureAccountCredientials();
            }
        });
        return null;
    }

    @Override
    public String updateOutlookToken(String userName) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Replaces the kept helper, so a later onActivityResult goes to this instance.
                mOutlookCalender = OutlookCalender.getsilentUpdateInstance(MainActivity.this, getString(R.string.outlook_client_id));
                mOutlookCalender.getTokenSilently();
            }
        });
        return null;
    }

    @Override
    public void signOutOutlookAndroid(String userName) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A helper is fetched here instead of reusing mOutlookCalender, so sign-out does
                // not depend on a token having been requested in this activity.
                OutlookCalender.getInstance(MainActivity.this, getString(R.string.outlook_client_id)).onSignOutClicked();
            }
        });
    }

    @Override
    public String getGoogleToken(final String userName) {
        // With this activity passed, AccountManager can show its own consent screen when the scope
        // is not yet granted. With a null handler, the callback runs on the main thread.
        AccountManager.get(this).getAuthToken(new Account(userName, GOOGLE_ACCOUNT_TYPE), GOOGLE_CALENDAR_SCOPE, null, this,
                new AccountManagerCallback<Bundle>() {
                    @Override
                    public void run(AccountManagerFuture<Bundle> future) {
                        try {
                            String token = future.getResult().getString(AccountManager.KEY_AUTHTOKEN);
                            // The token is stored before it is sent so that signOutGoogleAndroid
                            // can invalidate it later.
                            mGoogleTokens.put(userName, token);
                            // Sent to the page with flag 3 as {"email": userName, "accessToken":
                            // token}; getGoogleToken itself has already returned null.
                            mHypeInterface.setOutlookGoogleToken(3, new JSONObject().put("email", userName)
                                    .put("accessToken", token).toString());
                        } catch (Exception ex) {
                            CommonExceptionHandler.handleException(ex);
                        }
                    }
                }, null);
        return null;
    }

    @Override
    public void signOutGoogleAndroid(String userName) {
        // Removing the entry makes a second sign-out do nothing. Invalidating drops the cached
        // token, so the next getGoogleToken fetches a new one.
        String token = mGoogleTokens.remove(userName);
        if (token == null) return;
        AccountManager.get(this).invalidateAuthToken(GOOGLE_ACCOUNT_TYPE, token);
    }

    @Override
    public void showProgress(int reqCode, String reqMsg) {
        // Uses the same dialog as the page's loader, so either hide method closes it.
        showLoaderWithText(reqMsg);
    }

    @Override
    public void hideProgress(String msg) {
        hideLoaderWithText(msg);
    }
}
