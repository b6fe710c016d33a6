/*
 * Embeds a custom WebView in the fragment's layout, sets it up for JavaScript, cookies and local
 * file access, and loads a start page built from an incoming intent URI or from the login URL.
 * Events from the hosting activity, such as resume, pause, key presses, keyboard visibility,
 * refresh and home, are passed into the page by evaluating JavaScript functions. The page calls
 * back through the "android" and "AnalyticsWebInterface" bridges. File inputs open a system
 * chooser that combines camera capture and content selection, and downloads run in DownloadTask,
 * each after a permission check through the activity. A nested WebViewClient manages a loading
 * dialog, error dialogs and SSL prompts. setHypeInterface and setIntentData only take effect if
 * called before onCreateView, which reads both fields.
 */
package com.bralenor.hypelibrary.android.fragments;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.bralenor.hypelibrary.android.CustomNativeWebView;
import com.bralenor.hypelibrary.android.DownloadTask;
import com.bralenor.hypelibrary.android.HypeInterface;
import com.bralenor.hypelibrary.android.R;
import com.bralenor.hypelibrary.android.WebAppInterfaceNative;
import com.bralenor.hypelibrary.android.analytics.AnalyticsWebInterface;
import com.bralenor.hypelibrary.android.utilities.CommonExceptionHandler;
import com.bralenor.hypelibrary.android.utilities.CommonURL;
import com.bralenor.hypelibrary.android.utilities.CommonUtil;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * Hosts the app's web UI. Every lifecycle or input hook that reaches the page is a call to a named
 * JavaScript function, so the page must define those functions.
 */
public class WebContainerFragment extends CommonBaseFragment {

    /**
     * Request code under which handleOnShowFileChooser starts the chooser activity.
     */
    public final static int FILECHOOSER_RESULTCODE = 1234;
    public final static int REQUEST_SELECT_FILE = 1122;

    private ValueCallback<Uri> mUploadMessage;
    /**
     * Holds the page's pending file-input callback between opening the chooser and receiving its
     * result. onShowFileChooser answers any earlier callback with null before replacing it,
     * because WebView expects each callback to be answered once.
     */
    public static ValueCallback<Uri[]> uploadMessage;
    /**
     * Holds the "file:"-prefixed path of the temp JPEG the camera was told to write into. It is
     * overwritten each time a camera intent is prepared.
     */
    public static String mCameraPhotoPath;

    /**
     * Stays null until onCreateView builds the view, which is why most page-calling methods check
     * it first.
     */
    private CustomNativeWebView mWebViewNative = null;
    /**
     * Set by setIntentData and read by getUrl to choose the page to load. getUrl resets it to null
     * if parsing throws.
     */
    private Uri mIntentUri = null;

    /**
     * Holds the process-wide cookie manager once onCreateView has run. Before that, removeCookies
     * does nothing.
     */
    private CookieManager mCookieManagerNative = null;

    // Bridge to the native Android components.
    private WebAppInterfaceNative mWebAppInterfaceNative = null;

    // This flag is set to true if the Permission.CAMERA is granted by the user.
    private boolean mHasCameraPermission = true;
    /**
     * Reported to the page as "mic" in onResumeAndroid. It stays true until setAudioPermission
     * changes it.
     */
    private boolean mHasAudioPermission = true;
    /**
     * Passed to the custom web view and to the native bridge. onKeyboardVisibilityChanged and
     * onResumeAction also dereference it directly.
     */
    private HypeInterface mHypeInterface = null;
    /**
     * Used for permission checks, dialogs, downloads and shared preferences, so it must be set
     * through setContext before those paths run.
     */
    private Context mContext = null;
    /**
     * Is true while the SSL dialog is on screen, so further SSL errors only queue their handler
     * instead of opening another dialog.
     */
    private  boolean isSslAlertDisplayed=false;
    /**
     * Static list of every SSL handler reported while the dialog is open. Both dialog buttons
     * cancel and then clear all of them.
     */
    public static final ArrayList<SslErrorHandler> sslErrorHandlerList=new ArrayList<>();
    /**
     * Starts at 100 and is incremented for each download, so every DownloadTask gets a distinct
     * notification id.
     */
    private int mNotificationId = 100;
    /**
     * Three-state counter driven by the progress dialog's dismiss listener. The first dismiss
     * moves it from 0 to 1. A later dismiss on a page other than guest.html triggers the update
     * check and sets it to -1, after which nothing further happens.
     */
    private byte showUpdateVersionCounter = 0;
    /**
     * Set after a permission grant makes the page re-click its picture control. The next
     * onShowFileChooser then opens the chooser even if only one of the two permissions was
     * granted, and resets the flag.
     */
    private boolean hasChangeProfilePictureBeenProgrammaticallyTapped = false;



    /**
     * Must be called before onCreateView, because the web view and the native bridge both take
     * this reference at creation time.
     */
    public void setHypeInterface(HypeInterface hypeInterface)
    {
        this.mHypeInterface = hypeInterface;
    }
    /**
     * Supplies the context used later for permission checks, dialogs, downloads and preferences.
     */
    public void setContext(Context context)
    {
        this.mContext = context;
    }

    /**
     * Builds and configures the web view, registers the bridges and loads the start page. Any
     * exception goes to CommonExceptionHandler, and the method then returns the inflated root, or
     * null if inflation failed.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        HypeInterface.setScreenName(this.getClass().getSimpleName());
        View rootView = null;
        try {
            // Get the view for the fragment from the layout resource.
            rootView = inflater.inflate(R.layout.fragment_container_web, container, false);

            LinearLayout linearLayout = rootView.findViewById(R.id.container_web);
            // Uses the container's context, so a null container throws here and ends up in the
            // catch block.
            mWebViewNative = new CustomNativeWebView(container.getContext(), mHypeInterface);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                // Exposes the analytics bridge to page scripts under the name
                // AnalyticsWebInterface.
                mWebViewNative.addJavascriptInterface(new AnalyticsWebInterface(), "AnalyticsWebInterface");
            } else {
                Log.w("ContentValues", "Not adding JavaScriptInterface, API Version: " + Build.VERSION.SDK_INT);
            }
            linearLayout.addView(mWebViewNative);
            // The params are non-null because addView has just attached the view to the
            // LinearLayout. The view is then stretched to fill it.
            ViewGroup.LayoutParams layoutParams = mWebViewNative.getLayoutParams();
            layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
            mWebViewNative.setLayoutParams(layoutParams);
            // Passing true also clears the disk cache, which WebView shares across the app, so
            // resources are fetched fresh each time the view is created.
            mWebViewNative.clearCache(true);
            mCookieManagerNative = CookieManager.getInstance();
            mCookieManagerNative.setAcceptCookie(true);
            mCookieManagerNative.setAcceptFileSchemeCookies(true);
            // Third-party cookies are enabled per WebView, so this line applies only to this
            // instance.
            mCookieManagerNative.setAcceptThirdPartyCookies(mWebViewNative, true);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                // Remote debugging of the page is enabled only when the app is built with the
                // debuggable flag.
                mWebViewNative.setWebContentsDebuggingEnabled((container.getContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
            }
            WebSettings settings = mWebViewNative.getSettings();
            settings.setJavaScriptEnabled(true);
            settings.setMediaPlaybackRequiresUserGesture(false);
            settings.setDomStorageEnabled(true);
            settings.setAllowFileAccessFromFileURLs(true);
            settings.setAllowContentAccess(true);
            settings.setAllowFileAccess(true);
            settings.setAllowUniversalAccessFromFileURLs(true);
            mWebViewNative.setBackgroundColor(Color.parseColor("#19648E"));

            // Handles the loading dialog, load errors and SSL errors for every page in this view.
            mWebViewNative.setWebViewClient(new NativeResourceClientHandler());

            mWebViewNative.setWebChromeClient(new WebChromeClient(){
                @TargetApi(Build.VERSION_CODES.LOLLIPOP)
                @Override
                public void onPermissionRequest(PermissionRequest request) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            // Only pages from the origin of the app's own pages get the camera and microphone.
                            Uri ownPage = Uri.parse(CommonURL.getHypeLoginURL());
                            if (TextUtils.equals(ownPage.getScheme(), request.getOrigin().getScheme())
                                    && TextUtils.equals(ownPage.getAuthority(), request.getOrigin().getAuthority()))
                                request.grant(request.getResources());
                            else
                                request.deny();
                        }
                }
                // For Lollipop 5.0+ Devices
                public boolean onShowFileChooser(WebView mWebView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
                    // The stored language only localises the denial dialog shown further down.
                    String language = CommonUtil.getPrefsData(getActivity(), "Locale.Helper.Selected.Language");
                    final Locale locale = new Locale(language);
                    if (uploadMessage != null) {
                        uploadMessage.onReceiveValue(null);
                        uploadMessage = null;
                    }

                    // With both permissions granted, or right after the programmatic re-click, the
                    // chooser opens and true tells WebView that the callback has been taken.
                    // Otherwise the activity is asked for both permissions and false is returned,
                    // so WebView drops the callback. If the request succeeds, the page's
                    // clickChangeProfilePicture() triggers the file input again.
                    if(hasPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA) || hasChangeProfilePictureBeenProgrammaticallyTapped) {
                        if(hasChangeProfilePictureBeenProgrammaticallyTapped)
                            hasChangeProfilePictureBeenProgrammaticallyTapped = false;

                        handleOnShowFileChooser(filePathCallback, fileChooserParams);
                        return true;
                    }else{
                        ((HypeInterface.Callbacks) getActivity()).grantRequiredPermissions(new HypeInterface.PermissionRequestCallbacks() {
                            @Override
                            public void onPermissionRequestPartiallyOrFullySucceeded() {
                                if(mWebViewNative != null) {
                                    String parameter = "clickChangeProfilePicture()";
                                    mWebViewNative.evaluateJavascript("javascript:"+parameter, null);
                                    hasChangeProfilePictureBeenProgrammaticallyTapped = true;
                                }
                            }

                            @Override
                            public void onPermissionRequestCompletelyFailed() {
                                // Shown when neither permission was granted, so the file input
                                // stays unanswered until the user tries again.
                                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
                                alertDialogBuilder.setTitle(  CommonUtil.getLocaleStringResource(locale, R.string.Permission_denied, getActivity()));
                                alertDialogBuilder.setMessage(CommonUtil.getLocaleStringResource(locale, R.string.Permission_denied_Storage_Camera, getActivity()));
                                alertDialogBuilder.setPositiveButton(CommonUtil.getLocaleStringResource(locale, R.string.ok, getActivity()), null);
                                alertDialogBuilder.show();
                            }
                        }, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA);

                        return false;
                    }
                }
            });


            mWebViewNative.setDownloadListener(new DownloadListener() {
                @Override
                public void onDownloadStart(final String url, String userAgent,
                                            String contentDisposition, String mimetype,
                                            long contentLength) {
                    // Takes the last path segment and drops everything up to the first "]". For
                    // example, ".../files/[x7]report.pdf" becomes "/[x7]report.pdf" and then
                    // "/report.pdf".
                    String urlFileName = url.substring(url.lastIndexOf("/"));
                    try {
                        String nameAfterPrefix = urlFileName.substring(urlFileName.indexOf("]") + 1);
                        urlFileName = "/" + nameAfterPrefix;
                    } catch (Exception ex) {
                        urlFileName = url.substring(url.lastIndexOf("/"));
                    }
                    final String fileName = urlFileName;

                    // Downloads start immediately when storage write is already granted. Otherwise
                    // they start from the grant callback, using the same file name and a fresh
                    // notification id.
                    if(CommonUtil.hasPermissions(mContext, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        DownloadTask downloadTask = new DownloadTask(mContext, fileName, getString(R.string.downloading_file_message), mNotificationId++);
                        downloadTask.execute(url);
                    }else {
                        //Get permission first, then call download task.
                        ((HypeInterface.Callbacks) getActivity()).grantRequiredPermissions(new HypeInterface.PermissionRequestCallbacks() {
                            @Override
                            public void onPermissionRequestPartiallyOrFullySucceeded() {
                                // Only one permission was requested, so "partially or fully" here
                                // means it was granted.
                                DownloadTask downloadTask = new DownloadTask(mContext, fileName, getString(R.string.downloading_file_message), mNotificationId++);
                                downloadTask.execute(url);
                            }

                            @Override
                            public void onPermissionRequestCompletelyFailed() {
                                String language = CommonUtil.getPrefsData(getActivity(), "Locale.Helper.Selected.Language");
                                final Locale locale = new Locale(language);
                                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
                                alertDialogBuilder.setTitle(CommonUtil.getLocaleStringResource(locale, R.string.Permission_denied, getActivity()));
                                alertDialogBuilder.setMessage(CommonUtil.getLocaleStringResource(locale, R.string.Permission_denied_Storage, getActivity()));
                                alertDialogBuilder.setPositiveButton(CommonUtil.getLocaleStringResource(locale, R.string.ok, getActivity()), null);
                                alertDialogBuilder.show();
                            }
                        }, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    }
                }
            });

            // Renders the web view on a hardware layer.
            mWebViewNative.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            // Create an instance of the dispatcher class.
            mWebAppInterfaceNative = new WebAppInterfaceNative(getActivity(),mHypeInterface);
            mWebAppInterfaceNative.setWebContainerFragment(WebContainerFragment.this);
            mWebViewNative.addJavascriptInterface(mWebAppInterfaceNative, "android");

            // Loads the start page first and then schedules onResumeAndroid, so the page gets its
            // permission flags and extra URI after the delay.
            mWebViewNative.loadUrl(getUrl());
            onResumeJavascriptAction(CommonURL.getHypeExtraURI());
        } catch (Exception ex) {
            CommonExceptionHandler.handleException(ex);
        }

        return rootView;
    }

    /**
     * Stores the callback before building any intent so that the chooser result can answer it. A
     * camera intent is added only when the camera is granted, no call view is active and some app
     * handles image capture. A content picker is added only when storage read is granted. If the
     * temp file cannot be created, the page is answered with null.
     */
    private void handleOnShowFileChooser(ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams){
        try {
            WebContainerFragment.uploadMessage = filePathCallback;
            Intent cameraIntent = null;

            if(hasPermissions(Manifest.permission.CAMERA) && !getIsCallviewActive()) {
                cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                if (cameraIntent.resolveActivity(getContext().getPackageManager()) != null) {
                    Uri selectedUri = null;
                    Uri uri;

                    // Create the File where the photo should go
                    File photoFile = createImageFile();
                    // Is added before mCameraPhotoPath is updated, so this extra carries the path
                    // from the previous capture, or null on the first one.
                    cameraIntent.putExtra("PhotoPath", mCameraPhotoPath);

                    // Continue only if the File was successfully created
                    if (photoFile != null) {
                        uri = Uri.fromFile(photoFile);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            selectedUri = FileProvider.getUriForFile(getActivity(), getActivity().getPackageName() + ".provider", photoFile);
                        } else {
                            selectedUri = uri;
                        }

                        // Keeps a file: path for reading the captured photo once the chooser
                        // returns.
                        mCameraPhotoPath = "file:" + photoFile.getAbsolutePath();
                        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, selectedUri);
                    } else {
                        cameraIntent = null;
                    }
                }
            }

            Intent contentSelectionIntent = null;
            if(hasPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                contentSelectionIntent = new Intent(Intent.ACTION_GET_CONTENT);
                contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE);
                contentSelectionIntent.setType("*/*");

                if (fileChooserParams.getAcceptTypes().length == 1 && fileChooserParams.getAcceptTypes()[0].equals("")) {
                    contentSelectionIntent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"*/*"});
                } else {
                    contentSelectionIntent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/*"});
                }

            }

            Intent[] intentArray = cameraIntent != null ? new Intent[]{cameraIntent} : new Intent[0];


            Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);

            // The content picker is the chooser's main intent and the camera is offered beside it
            // as an initial intent. When storage read is missing, the camera becomes the main
            // intent.
            if (contentSelectionIntent != null)
                chooserIntent.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent);
            else if (contentSelectionIntent == null && cameraIntent != null)
                chooserIntent.putExtra(Intent.EXTRA_INTENT, cameraIntent);

            chooserIntent.putExtra(Intent.EXTRA_TITLE, "Image Chooser");

            if (cameraIntent != null && contentSelectionIntent != null)
                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);

                startActivityForResult(chooserIntent, WebContainerFragment.FILECHOOSER_RESULTCODE);
        } catch (IOException ex) {
            Log.e("", "Unable to create Image File", ex);
            CommonExceptionHandler.handleException(ex);
            // No chooser opens, so the page's file input is answered with nothing.
            uploadMessage.onReceiveValue(null);
            uploadMessage = null;
        }
    }

    /**
     * Returns true only if every listed permission is granted, stopping at the first one that is
     * not. A null or empty list returns true.
     */
    public boolean hasPermissions(String... permissions) {
        if (permissions != null) {
            for (String permission : permissions) {
                if (ActivityCompat.checkSelfPermission(mContext, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Creates a uniquely named file "JPEG_yyyyMMdd_HHmmss_<random>.jpg" in the app's external
     * files directory. That directory needs no storage permission from API 19. If it is
     * unavailable (null), createTempFile falls back to the system temp directory.
     */
    private File createImageFile() throws IOException {
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = getContext().getExternalFilesDir(null);
        return File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );
    }

    /**
     * Reloads the current URL with loadUrl. When nothing has loaded yet and getUrl is null, it
     * does nothing.
     */
    @Override
    public void onRefreshAction() {
        try {
            if(mWebViewNative != null) {
                String currentUrl = mWebViewNative.getUrl();
                if( currentUrl == null) {
                    return;
                }
                mWebViewNative.loadUrl(currentUrl);
            }
        } catch (Exception ex) {
            CommonExceptionHandler.handleException(ex);
        }
    }



    /**
     * Any page other than the login URL (compared ignoring case) navigates to the login-success
     * URL, while the login page simply reloads itself.
     */
    @Override
    public void onHomeAction() {
        try {
            if(mWebViewNative != null) {
                String currentUrl = mWebViewNative.getUrl();
                if( currentUrl == null) {
                    return;
                }
                if(!currentUrl.equalsIgnoreCase(CommonURL.getHypeLoginURL()))
                {
                    mWebViewNative.loadUrl(CommonURL.getHypeLoginSuccessURL());
                }else {
                    mWebViewNative.loadUrl(CommonURL.getHypeLoginURL());
                }
            }
        } catch (Exception ex) {
            CommonExceptionHandler.handleException(ex);
        }
    }

    /**
     * Passes true or false into the page's onKeyboardVisibilityChanged. Only the hidden case
     * updates the shared isScreenKeyboardOpen flag; the visible case leaves it unchanged.
     */
    @Override
    public void onKeyboardVisibilityChanged(boolean isVisible) {
        try {
            if(mWebViewNative != null) {
                String parameter = "onKeyboardVisibilityChanged(" + String.valueOf(isVisible) + ")";
                if (!isVisible) {
                    mHypeInterface.isScreenKeyboardOpen = false;
                }
                mWebViewNative.evaluateJavascript("javascript:" + parameter, null);
            }
        } catch (Exception ex) {
            CommonExceptionHandler.handleException(ex);
        }
    }

    /**
     * With an intent URI set, the derived URL is loaded, or handed to the page through
     * sendMeetingUrl while a call or dial is in progress so the page is not navigated away. An
     * empty derived URL, or no intent URI at all, falls back to the delayed onResumeAndroid call.
     * mIntentUri stays set after use, so every later resume repeats this branch.
     */
    @Override
    public void onResumeAction(Uri uri) {
        try {
            AnalyticsWebInterface.getShouldSendAnalyticsServerConfig(mWebViewNative);
            if (mIntentUri != null) {
                String fullUrl = getUrl();
                if (CommonUtil.isNullOrEmpty(fullUrl)) {
                    onResumeJavascriptAction(uri);
                } else if (mWebViewNative != null) {
                    if(mHypeInterface.getIncallOrDialStatus()){
                        sendMeetingUrl(fullUrl);
                    }
                    else
                    {
                        mWebViewNative.loadUrl(fullUrl);
                    }
                }
            } else {
                onResumeJavascriptAction(uri);
            }
        } catch (Exception ex) {
            CommonExceptionHandler.handleException(ex);
        }
    }

    /**
     * Lets the page react to the activity pausing through its onPauseAndroid() function.
     */
    @Override
    public void onPauseAction() {
        try {
            if(mWebViewNative != null) {
                String parameter = "onPauseAndroid()";
                mWebViewNative.evaluateJavascript("javascript:" + parameter, null);
            }
        } catch (Exception ex) {
            CommonExceptionHandler.handleException(ex);
        }
    }

    /**
     * For example, the back key (4) released with ACTION_UP (1) sends "onKeyUp(4,1)". Any action
     * other than ACTION_UP, including ACTION_DOWN (0), is sent as onKeyDown.
     */
    @Override
    public void onKeyInput(int keyCode, int action) {
        String eventName = (action == KeyEvent.ACTION_UP) ? "onKeyUp" : "onKeyDown";
        String parameter = eventName + "(" + String.valueOf(keyCode) + "," + String.valueOf(action) + ")";
        if (mWebViewNative != null) {
            mWebViewNative.evaluateJavascript("javascript:" + parameter, null);
        }
    }

    /**
     * Builds the page to load from the intent URI, or returns the login URL when there is none.
     * For example, an intent URI with host H, path "/login.html" and query "a=1" first gives
     * "H:/login.html?a=1". Splitting that on "?" gives two parts, so the result is the login base
     * URL plus "?a=1".
     */
    public String getUrl()
    {
        String url = null;
        try
        {
            if (mIntentUri != null) {
                url = mIntentUri.getHost() + ":" + mIntentUri.getPath() + "?" + mIntentUri.getQuery();

                // When openUrlFlag equals "0", the login-success URL with the full original query
                // is returned at once. If the flag appears more than once, its last occurrence
                // wins.
                if(mIntentUri.getQuery() != null && mIntentUri.getQuery().contains("openUrlFlag")){
                    String [] queryParams  = mIntentUri.getQuery().split("&");
                    String openUrlFlagValue = "";
                    for(int i = 0; i < queryParams.length; i++){
                        if(queryParams[i].contains("openUrlFlag")) {
                            String[] nameAndValue = queryParams[i].split("=");
                            openUrlFlagValue = nameAndValue.length > 1 ? nameAndValue[1] : "";
                        }
                    }
                    if(openUrlFlagValue.equals("0")){
                        String query = mIntentUri.getQuery();
                        return CommonURL.getHypeLoginSuccessURL() + "?" + query;
                    }
                }

                String[] splitURL = url.split("\\?");
                // A query that itself contains "?" splits into more than two parts, and the raw
                // "host:path?query" string is then returned unchanged.
                if(splitURL.length == 2)
                {
                    if(splitURL[0].contains("login.html"))
                    {
                        url = CommonURL.getHypeLoginBaseURL() + "?" + splitURL[1];
                    } else if (splitURL[0].contains("guru.html")) {
                        url = CommonURL.getGuruBaseURL() + "?" + splitURL[1];
                    }
                    else{
                        url = CommonURL.getHypeGuestURL() + "?" + splitURL[1];
                    }
                }
            }
            else
                {
                  url =  CommonURL.getHypeLoginURL();
            }
        }
        catch (Exception ex)
        {
            // Dropping the intent URI makes later calls fall back to the login URL.
            mIntentUri = null;
            CommonExceptionHandler.handleException(ex);
        }

        return url;
    }

    /**
     * The Handler binds to the calling thread's Looper, so this must be called on a thread with
     * one, such as the main thread. After 1600 ms it sends, for example,
     * onResumeAndroid({permissions: {camera:true, mic:false, extraUrl:"..."}}), where extraUrl
     * sits inside the permissions object and is left out when the URI is null.
     */
    public void onResumeJavascriptAction(final Uri extraUri) {
        final Handler handler = new Handler();
        final int NOTIFICATION_DELAY = 1600; // milliseconds
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    String parameter;
                    if (extraUri != null) {
                        parameter = "onResumeAndroid({permissions: {camera:" + hasCameraPermission() + ", mic:" + hasAudioPermission() + ", extraUrl:\"" + escapeJavaScriptString(extraUri.toString()) + "\"}})";
                    } else {
                        parameter = "onResumeAndroid({permissions: {camera:" + hasCameraPermission() + ", mic:" + hasAudioPermission() + "}})";
                    }

                    if (mWebViewNative != null) {
                        mWebViewNative.evaluateJavascript("javascript:" + parameter, null);
                    }
                } catch (Exception ex) {
                    CommonExceptionHandler.handleException(ex);
                }
            }
        }, NOTIFICATION_DELAY);
    }

    /**
     * Only stores the URI; it takes effect the next time getUrl runs. The assignment cannot throw,
     * so the method returns true.
     */
    public boolean setIntentData(Uri uri) {
        try {
            mIntentUri = uri;
            return  true;
        } catch (Exception ex) {
            CommonExceptionHandler.handleException(ex);
            return false;
        }
    }
    public boolean hasCameraPermission() {
        return mHasCameraPermission;
    }

    public void setCameraPermission(boolean hasPermission) {
        this.mHasCameraPermission = hasPermission;
    }

    public boolean hasAudioPermission() {
        return mHasAudioPermission;
    }

    public void setAudioPermission(boolean hasPermission) {
        this.mHasAudioPermission = hasPermission;
    }

    /**
     * Removes expired and session cookies, while unexpired persistent cookies stay. It does
     * nothing before onCreateView has run.
     */
    public void removeCookies()
    {
        if(mCookieManagerNative != null)
        {
            mCookieManagerNative.removeExpiredCookie();
            mCookieManagerNative.removeSessionCookie();
        }
    }

    /**
     * Flag 2 sends the token to the page as "fb" and flag 3 as "azure"; any other flag does
     * nothing. The jwt is inserted unquoted, so it must already be a valid JavaScript expression,
     * such as a quoted string.
     */
    public void setSsoAuthToken(int flag,String jwt){
        if(flag==2) {
            if(mWebViewNative != null) {
                mWebViewNative.loadUrl("javascript:setAuthToken.send(" + jwt + " , \"fb\")");
            }
        }
        else if(flag==3){
            if(mWebViewNative != null) {
                mWebViewNative.loadUrl("javascript:setAuthToken.send(" + jwt + " , \"azure\")");
            }
        }
    }

    /**
     * Flag 2 maps to "outlook" and flag 3 to "google". There is no null check on the web view, so
     * this may only be called after onCreateView.
     */
    public void setOutlookGoogleToken(int flag,String jwt){
        if(flag==2) {

            mWebViewNative.loadUrl("javascript:setOutlookGoogleToken.get(" + jwt + " , \"outlook\")");
        }
        else if(flag==3){

            mWebViewNative.loadUrl("javascript:setOutlookGoogleToken.get(" + jwt + " , \"google\")");
        }
    }

    /**
     * The path is escaped into a JavaScript string literal. A null path reaches the page as the
     * string "null".
     */
    public void sendFileChooserData(String filepath) {
        try {
            if(mWebViewNative != null) {
                String escapedPath = filepath == null ? null : escapeJavaScriptString(filepath);
                mWebViewNative.loadUrl("javascript:uriData.send(\""+escapedPath+"\")");
            }
        } catch (Exception ex) {
            CommonExceptionHandler.handleException(ex);
        }
    }

    public  void sendMeetingUrl(String url){
        // Escape the URL so it stays inside the JavaScript string literal.
        String escapedUrl = url == null ? null : escapeJavaScriptString(url);
        // Has no null check on the web view, so it may only be called after onCreateView.
        mWebViewNative.loadUrl("javascript:sendMeetingUrl.getMeetingUrl(\""+escapedUrl+"\")");
    }

    private static String escapeJavaScriptString(String value) {
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
                    || ":/.-_?=&,;+@#~!*$".indexOf(c) >= 0) {
                sb.append(c);
            } else {
                sb.append(String.format(Locale.US, "\\u%04x", (int) c));
            }
        }
        return sb.toString();
    }

    public void setIntegrateButton(boolean flag){

        // The boolean reaches the page as the string "true" or "false", not as a JavaScript
        // boolean.
        mWebViewNative.loadUrl("javascript:setOutlookGoogleToken.enableIntegrate(\""+flag+"\")");
    }

    public void showHideKeyboard(boolean flag){
        // Like setIntegrateButton, it passes the flag as a string and needs the web view to exist.
        mWebViewNative.loadUrl("javascript:utiliites.showHideKeyBoardFlag(\""+flag+"\")");
    }
    /**
     * Returns a new array on every call, so callers may change it without affecting others.
     */
    protected static String[] supportiveFiles(){
        return new String[]{ "image/*", "video/*", "audio/*", "text/csv", "application/msword", "application/vnd.ms-word.document.macroEnabled.12" ,
                "application/vnd.openxmlformats-officedocument.wordprocessingml.document", "application/vnd.openxmlformats-officedocument.wordprocessingml.template"
                , "application/pdf", "application/vnd.ms-powerpoint.addin.macroEnabled.12","application/vnd.ms-powerpoint", "application/vnd.ms-powerpoint.slideshow.macroEnabled.12"
                ,"application/vnd.openxmlformats-officedocument.presentationml.slideshow", "application/vnd.ms-powerpoint.presentation.macroEnabled.12"
                , "application/vnd.openxmlformats-officedocument.presentationml.presentation", "text/vcard", "application/vnd.ms-excel.addin.macroEnabled.12"
                ,"application/vnd.ms-excel", "application/vnd.ms-excel.sheet.binary.macroEnabled.12", "application/vnd.ms-excel.sheet.macroEnabled.12",
                "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", "application/vnd.ms-excel.template.macroEnabled.12", "application/vnd.openxmlformats-officedocument.spreadsheetml.template"
                , "text/plain", "text/comma-separated-values", "application/excel", "application/x-excel", "application/x-msexcel"
                , "application/x-gtar", "application/x-gzip", "application/x-compressed", "application/x-7z-compressed", "application/x-bzip2"
                , "application/zip", "application/gzip", "application/x-rar-compressed", "application/vnd.rar", "application/rtf"
        };
    }


    /**
     * While true, handleOnShowFileChooser offers no camera intent, so the chooser shows only the
     * content picker.
     */
    private boolean mIsCallviewActive = false;

    public void setIsCallviewActive(boolean flag) {
        mIsCallviewActive = flag;
    }
    public boolean getIsCallviewActive() {
        return mIsCallviewActive;
    }

    /**
     * The progress dialog is built from getActivity() when this client is constructed, so the
     * client must be created while the fragment is attached.
     */
    class NativeResourceClientHandler extends WebViewClient {
        private final ProgressDialog progress = new ProgressDialog(getActivity());
        private int loadCount = 0; // loaded resources since the dialog was shown
        NativeResourceClientHandler(){
            // Runs on every dismissal, whether from onPageFinished, onLoadResource or the back
            // key. It moves showUpdateVersionCounter through 0, 1 and -1. The update check fires
            // once, on the first dismissal after the first one that happens away from guest.html.
            progress.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    if(!(mWebViewNative.getUrl().contains("file:///android_asset/guest.html")) && showUpdateVersionCounter == 1) {
                        ((HypeInterface.Callbacks) getActivity()).checkAndShowUpdateVersionFragment();
                        showUpdateVersionCounter = -1;
                    }
                    else if(showUpdateVersionCounter == 0)
                        showUpdateVersionCounter = 1;
                }
            });
        }

        /**
         * Posts to the UI thread, stops the load and shows an error dialog. Retry reloads the
         * current URL, exit closes the app, and cancel only dismisses. The dialog texts use the
         * system configuration locale rather than the saved language preference.
         */
        @Override
        public void onReceivedError(final WebView webView, int errorCode, final String description, String failingUrl) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    webView.stopLoading();

                    String title = CommonUtil.getLocaleStringResource(mContext.getResources().getConfiguration().locale, R.string.dialog_title_error, mContext);
                    String positiveButtonText = CommonUtil.getLocaleStringResource(mContext.getResources().getConfiguration().locale, R.string.dialog_button_retry, mContext);
                    String negativeButtonText = CommonUtil.getLocaleStringResource(mContext.getResources().getConfiguration().locale, R.string.dialog_button_exit, mContext);
                    String neutralButtonText = CommonUtil.getLocaleStringResource(mContext.getResources().getConfiguration().locale, R.string.dialog_button_cancel, mContext);

                    CommonUtil.showDialog(getActivity(), title, description, android.R.drawable.ic_dialog_alert, positiveButtonText, negativeButtonText, neutralButtonText, new CommonUtil.AlertDialogOnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog,int whichButton) {
                            try {
                                if (whichButton == DialogInterface.BUTTON_POSITIVE) {
                                    onRefreshAction();
                                } else if (whichButton == DialogInterface.BUTTON_NEGATIVE) {
                                    CommonUtil.exitApp(getActivity());
                                }
                                dialog.cancel();
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    });

                }
            });
        }

        @Override
        public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
            // Every reported handler is queued, but only the first one while no dialog is showing
            // opens the prompt. Later errors wait for that prompt's answer.
            sslErrorHandlerList.add(handler);

            if(!isSslAlertDisplayed) {
                isSslAlertDisplayed=true;
                AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                builder.setMessage(R.string.invalid_ssl_error);
                builder.setPositiveButton(R.string.dialog_button_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancels every queued load and stores 1 under SSL_ERROR_ACTION in
                        // MyPreferences.
                        for(int i=0; i<sslErrorHandlerList.size(); i++) {
                            sslErrorHandlerList.get(i).cancel();
                        }
                        sslErrorHandlerList.clear();

                        SharedPreferences sharedPrefs = mContext.getApplicationContext().getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = sharedPrefs.edit();
                        editor.putInt("SSL_ERROR_ACTION", 1);
                        editor.apply();
                        isSslAlertDisplayed=false;
                    }
                });
                builder.setNegativeButton(R.string.dialog_button_no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Also cancels every queued load but stores 0, so the two buttons differ
                        // only in the saved value.
                        for(int i=0; i<sslErrorHandlerList.size(); i++) {
                            sslErrorHandlerList.get(i).cancel();
                        }
                        sslErrorHandlerList.clear();

                        SharedPreferences sharedPrefs = mContext.getApplicationContext().getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = sharedPrefs.edit();
                        editor.putInt("SSL_ERROR_ACTION", 0);
                        editor.apply();
                        isSslAlertDisplayed=false;
                    }
                });
                AlertDialog alertDialog = builder.create();
                alertDialog.show();
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Log.d("shouldOverrideUrlLoadin", url);
            return false;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            try {
                String language = CommonUtil.getPrefsData(mContext, "Locale.Helper.Selected.Language");
                Locale locale = new Locale(language);
                progress.setTitle(CommonUtil.getLocaleStringResource(locale, R.string.spinner_title_wait, mContext));
                progress.setMessage(CommonUtil.getLocaleStringResource(locale, R.string.spinner_page_loading, mContext));
                progress.setIndeterminate(true);
                progress.setCancelable(true);//you can cancel it by pressing back button
                loadCount=0;
                progress.show();
            } catch (Exception ex) {
                CommonExceptionHandler.handleException(ex);
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            try {
                if (progress.isShowing()) {
                    loadCount=0;
                    progress.dismiss();
                }
            } catch (Exception ex) {
                CommonExceptionHandler.handleException(ex);
            }
        }

        @Override
        public void onLoadResource(WebView view, String url) {
            try {
                loadCount++;
                if (progress.isShowing() && loadCount > 7) {
                    loadCount=0;
                    progress.dismiss();
                }
            } catch (Exception ex) {
                CommonExceptionHandler.handleException(ex);
            }
        }
    }
}
