/*
 * Signs a user in to Microsoft with MSAL, obtains a Graph access token and hands it as a JSON
 * string to the hosting MainActivity's interface. Callers get the shared instance through
 * getInstance or getsilentUpdateInstance, then start either an interactive sign-in
 * (getAzureAccountCredientials) or a silent one (getTokenSilently). The host must forward its
 * activity results to onActivityResult so the interactive flow can finish. A successful
 * interactive sign-in first fetches the user's profile from Graph to add name and email, while a
 * successful silent sign-in reports the token at once. Both flows share one progress dialog and
 * the last authentication result, and MSAL cancels and interactive errors are reported as JSON
 * carrying a string resource id.
 */
package com.bralenor.hype.android.Calender;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.bralenor.hype.android.R;
import com.bralenor.hype.android.activity.MainActivity;
import com.bralenor.hypelibrary.android.utilities.CommonExceptionHandler;
import com.bralenor.hypelibrary.android.utilities.CommonUtil;
import com.microsoft.identity.client.AuthenticationCallback;
import com.microsoft.identity.client.AuthenticationResult;
import com.microsoft.identity.client.MsalClientException;
import com.microsoft.identity.client.MsalException;
import com.microsoft.identity.client.PublicClientApplication;
import com.microsoft.identity.client.User;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class OutlookCalender {

    /**
     * One instance at a time: the Activity passed in when it was built is the context, and a call
     * with another Activity builds a new one.
     */
    private static OutlookCalender myInstance = null;
    /**
     * Simple class name of the host activity, overwritten each time an instance is constructed.
     */
    private static String tag = null;
    private static String CLIENT_ID;
    // One queue for every profile request, so no dispatcher threads are left behind per sign-in.
    private static RequestQueue requestQueue = null;

    /**
     * Permissions requested by every token call, silent or interactive: calendar read and write,
     * plus the basic profile that callGraphAPI reads.
     */
    static final String[] SCOPES = {"https://graph.microsoft.com/Calendars.ReadWrite", "https://graph.microsoft.com/User.Read" };
    /* Azure AD v2 Configs */
    final static String MSGRAPH_URL = "https://graph.microsoft.com/v1.0/me";

    private Activity mContext = null;
    /**
     * Single spinner for the instance. The two entry points show it, and whichever callback or
     * Graph listener ends the flow dismisses it; it is not cancelable, so the user waits for one
     * of them.
     */
    ProgressDialog mProgress = null;
    private PublicClientApplication publicClientApplication;
    /**
     * Latest token result. Each success callback sets it before anything reads it, and the request
     * header override reads it again later, when Volley actually sends.
     */
    private AuthenticationResult authResult;

    private OutlookCalender(Activity context) {
        // On a freshly created object mContext is always null, so this block always runs. The
        // context must be a MainActivity, because this cast and the ones in the callbacks would
        // otherwise throw ClassCastException.
        if (mContext == null) {
            mContext = context;
            tag = ((MainActivity) mContext).getClass().getSimpleName();
            mProgress = new ProgressDialog(context);
            if (mProgress.isShowing()) {
                mProgress.dismiss();
            }
            mProgress.setTitle(CommonUtil.getLocaleStringResource(mContext.getResources().getConfiguration().locale, R.string.spinner_title_wait, mContext));
            mProgress.setMessage(CommonUtil.getLocaleStringResource(mContext.getResources().getConfiguration().locale, R.string.spinner_page_loading, mContext));
            mProgress.setIndeterminate(true);
            mProgress.setCancelable(false);
            // Built with the application context, but the interactive calls still pass the
            // Activity because they launch the sign-in UI.
            publicClientApplication = new PublicClientApplication(mContext.getApplicationContext(),CLIENT_ID);
        }
     }

    /**
     * Returns null for a null context or a blank id; for example "  " trims to length 0. Otherwise
     * it reuses the instance while the same Activity object is passed, compared by identity. When
     * the Activity differs it builds a new instance with its own dialog and MSAL client.
     */
    public static OutlookCalender getInstance(Activity context, String clientId) {
        if ( context == null || clientId == null || clientId.trim().length() == 0) {
           return null;
        }
        if(myInstance == null || myInstance.mContext != context)
        {
            CLIENT_ID = clientId;
            // The constructor reads CLIENT_ID, so it has to be set before this call; later calls
            // replace CLIENT_ID but not the client already built from it.
            myInstance = new OutlookCalender(context);
        }
        // Runs on every call, yet only the id given when the instance was built is used for its
        // authentication client.
        CLIENT_ID = clientId;
        return myInstance;
    }

    /**
     * Applies the same argument checks and reuse rule as getInstance, and its body is identical.
     */
    public static OutlookCalender getsilentUpdateInstance(Activity context, String clientId) {
        if ( context == null || clientId == null || clientId.trim().length() == 0) {
            return null;
        }
        if (myInstance == null || myInstance.mContext != context) {
            CLIENT_ID = clientId;
            myInstance = new OutlookCalender(context);
        }
        CLIENT_ID = clientId;
        return myInstance;
    }
    /**
     * Callback for acquireTokenSilentAsync. Success reports the token straight to the host without
     * a profile lookup, marked with silentUpdate true, which the interactive path never sets.
     */
    private AuthenticationCallback getAuthSilentCallback() {
        return new AuthenticationCallback() {

            @Override
            public void onSuccess(AuthenticationResult authenticationResult) {
                if (mProgress.isShowing()) {
                    mProgress.dismiss();
                }
                authResult = authenticationResult;
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("silentUpdate", true);
                    jsonObject.put("accessToken", authResult.getAccessToken());
                    jsonObject.put("expiry", authResult.getExpiresOn());
                }catch(JSONException e) {
                    // If a put fails, the partly filled object is still sent to the host below.
                    CommonExceptionHandler.handleException(e);
                }
                ((MainActivity)mContext).getHypeInterface().setOutlookGoogleToken(2, jsonObject.toString());

            }

            // Any silent failure falls back to the interactive prompt. The spinner stays up here,
            // and the interactive callback or the Graph listeners dismiss it later.
            @Override
            public void onError(MsalException exception) {
                publicClientApplication.acquireToken(mContext, SCOPES,
                        getAuthInteractiveCallback());

            }

            @Override
            public void onCancel() {
                if (mProgress.isShowing()) {
                    mProgress.dismiss();
                }

                JSONObject jsonObject = new JSONObject();
                try {
                    // The value stored is the int resource id, not the localized text, so the host
                    // receives that number.
                    jsonObject.put("error", R.string.outlook_cancelClickError);
                } catch(JSONException e){
                    CommonExceptionHandler.handleException(e);
                }
                ((MainActivity)mContext).getHypeInterface().setOutlookGoogleToken(2, jsonObject.toString());

            }
        };
    }
    /**
     * Callback for interactive sign-in. Success goes on to the Graph profile call, which dismisses
     * the spinner and reports to the host; error and cancel end the flow here, each with a
     * different resource id.
     */
    private AuthenticationCallback getAuthInteractiveCallback() {
        return new AuthenticationCallback() {

            @Override
            public void onSuccess(AuthenticationResult authenticationResult) {
                /* Successfully got a token, use it to call a protected resource - MSGraph */
                authResult = authenticationResult;
                callGraphAPI();

            }

            @Override
            public void onError(MsalException exception) {
                if (mProgress.isShowing()) {
                    mProgress.dismiss();
                }
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("error", R.string.outlook_popupWindowError);
                } catch(JSONException e){
                    CommonExceptionHandler.handleException(e);
                }
                ((MainActivity)mContext).getHypeInterface().setOutlookGoogleToken(2, jsonObject.toString());

            }

            @Override
            public void onCancel() {
                if (mProgress.isShowing()) {
                    mProgress.dismiss();
                }
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("error", R.string.outlook_cancelClickError);
                } catch(JSONException e){
                    CommonExceptionHandler.handleException(e);
                }
                ((MainActivity)mContext).getHypeInterface().setOutlookGoogleToken(2, jsonObject.toString());

            }
        };
    }

    /**
     * Entry point for an explicit sign-in. It resets the spinner message, which getTokenSilently
     * may have changed on the shared dialog, and then always prompts, even when a user is cached.
     */
    public void getAzureAccountCredientials() {
        mProgress.setMessage(CommonUtil.getLocaleStringResource(mContext.getResources().getConfiguration().locale, R.string.spinner_page_loading, mContext));
        mProgress.show();
        publicClientApplication.acquireToken(mContext, SCOPES,
                getAuthInteractiveCallback());
    }

    /**
     * The host Activity must call this from its own onActivityResult, because MSAL receives the
     * interactive sign-in redirect through this call; without it the flow started by acquireToken
     * cannot complete.
     */
    public void onActivityResult(int requestCode, int responseCode, Intent intent) {
        publicClientApplication.handleInteractiveRequestRedirect(requestCode, responseCode,
                intent);
    }
    /**
     * Reads the signed-in user's profile from Graph and reports name, email and token. It runs
     * only from the interactive success callback, so authResult is already set when it starts.
     */
    private void callGraphAPI() {
        if (authResult.getAccessToken() == null) {
            return;
        }
        // Created lazily once with the application context and kept in the static field, so
        // instances built later for other Activities reuse the same queue.
        if (requestQueue == null) requestQueue = Volley.newRequestQueue(mContext.getApplicationContext());

        JSONObject parameters = new JSONObject();
        try {
            parameters.put("key", "value");
        } catch (Exception e) {
            if (mProgress.isShowing()) {
                mProgress.dismiss();
            }
        }

        JsonObjectRequest request = new JsonObjectRequest(
                Request.Method.GET,
                MSGRAPH_URL,
                parameters,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        String email = "";
                        JSONObject info = new JSONObject();
                        try {
                            // A missing userPrincipalName throws here, leaves email as "", and
                            // leads to the error dialog in finally.
                            email = response.get("userPrincipalName").toString();
                            try {
                                info.put("name", response.get("displayName").toString());
                            } catch (JSONException e1) {
                                // The fallback name is the text before the first '@', so
                                // "calendar.user@host" gives "calendar.user"; an email without '@'
                                // is used whole.
                                info.put("name", email.split("@")[0]);
                            }
                            info.put("email", email);
                            info.put("accessToken", authResult.getAccessToken());
                            info.put("expiry", authResult.getExpiresOn());
                        } catch (JSONException e) {
                            CommonExceptionHandler.handleException(e);
                        } finally {
                            // Done in finally so the user always gets either the token report or
                            // an error dialog and the spinner is always dismissed, even after a
                            // JSON failure. A JSON null email stringifies as "null" and counts as
                            // missing.
                            if (CommonUtil.isNullOrEmpty(email) || "null".equals(email)) {
                                String errorTitle = CommonUtil.getLocaleStringResource(mContext.getResources().getConfiguration().locale, R.string.dialog_title_error, mContext);
                                String emailErrorMessage = CommonUtil.getLocaleStringResource(mContext.getResources().getConfiguration().locale, R.string.azure_email_empty, mContext);
                                String okButtonTitle = CommonUtil.getLocaleStringResource(mContext.getResources().getConfiguration().locale, R.string.dialog_button_ok, mContext);
                                CommonUtil.showDialog(mContext, errorTitle, emailErrorMessage, 0, okButtonTitle, null, null, null);
                            } else {
                                ((MainActivity)mContext).getHypeInterface().setOutlookGoogleToken(2, info.toString());
                            }
                            if (mProgress.isShowing()) {
                                mProgress.dismiss();
                            }
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Network errors, timeouts and non-2xx answers all land here. The Volley
                        // message, which can be null, becomes the dialog text, and nothing is
                        // reported to the host.
                        String title = CommonUtil.getLocaleStringResource(mContext.getResources().getConfiguration().locale, R.string.dialog_title_error, mContext);
                        String okButtonTitle = CommonUtil.getLocaleStringResource(mContext.getResources().getConfiguration().locale, R.string.dialog_button_ok, mContext);
                        CommonUtil.showDialog(mContext, title, error.getMessage(), 0, okButtonTitle, null, null, null);
                        if (mProgress.isShowing()) {
                            mProgress.dismiss();
                        }
                    }
                }
        ) {
            // Evaluated when Volley sends the request, so each attempt, including the retry,
            // carries the authResult held at that moment.
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                headers.put("Authorization", "Bearer " + authResult.getAccessToken());
                return headers;
            }
        };
        // Sets a 3000 ms timeout with one retry. With the default multiplier of 1 the retry allows
        // 3000 + 3000 = 6000 ms, so an unreachable endpoint gives up after about 9 seconds in
        // total.
        request.setRetryPolicy(new DefaultRetryPolicy(
                3000,
                1,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(request);
    }
    /**
     * Removes every cached account from MSAL's token cache, so the next getTokenSilently finds no
     * single user and prompts interactively. A null list returns early and an empty list removes
     * nothing; the one-user and many-user branches have the same effect.
     */
    public void onSignOutClicked() {
        try {
            List<User> users = publicClientApplication.getUsers();

            if (users == null) {
                /* We have no users */
                return;
            }
            else if (users.size() == 1) {
                /* We have 1 user */
                /* Remove from token cache */
                publicClientApplication.remove(users.get(0));
            }
            else {
                /* We have multiple users */
                for (int i = 0; i < users.size(); i++) {
                    publicClientApplication.remove(users.get(i));
                }
            }


        } catch (MsalClientException e) {
            CommonExceptionHandler.handleException(e);
        } catch (IndexOutOfBoundsException e) {
            CommonExceptionHandler.handleException(e);
        }
    }
    /**
     * Silent sign-in entry point. When exactly one user is cached, its token is refreshed without
     * UI; with zero or several cached users it falls back to the interactive prompt instead.
     */
    public void getTokenSilently() {
        mProgress.setMessage(CommonUtil.getLocaleStringResource(mContext.getResources().getConfiguration().locale, R.string.spinner_page_loading_outlook, mContext));
        mProgress.show();
        try {
            List<User> users = publicClientApplication.getUsers();
            if (users != null && users.size() == 1) {
                publicClientApplication.acquireTokenSilentAsync(SCOPES, users.get(0), getAuthSilentCallback());
            } else {
                publicClientApplication.acquireToken(mContext, SCOPES, getAuthInteractiveCallback());
            }
        } catch (MsalClientException e) {
            // The interactive callback's error closes the progress dialog and tells the host.
            CommonExceptionHandler.handleException(e);
            getAuthInteractiveCallback().onError(e);

        } catch (IndexOutOfBoundsException e) {
            CommonExceptionHandler.handleException(e);
        }
    }
}
