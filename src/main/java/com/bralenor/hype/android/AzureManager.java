package com.bralenor.hype.android;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.bralenor.hype.android.activity.MainActivity;
import com.bralenor.hypelibrary.android.utilities.CommonExceptionHandler;
import com.bralenor.hypelibrary.android.utilities.CommonUtil;
import com.microsoft.identity.client.AuthenticationCallback;
import com.microsoft.identity.client.AuthenticationResult;
import com.microsoft.identity.client.MsalClientException;
import com.microsoft.identity.client.MsalException;
import com.microsoft.identity.client.MsalServiceException;
import com.microsoft.identity.client.PublicClientApplication;
import com.microsoft.identity.client.User;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton around one MSAL public client. It keeps the Activity from the getInstance call that
 * built it for dialogs, strings and the spinner; a call with another Activity builds a new one.
 * That Activity must be a MainActivity.
 */
public class AzureManager {

    private static AzureManager myInstance = null;
    private PublicClientApplication publicClientApplication;
    private Activity mContext = null;
    ProgressDialog mProgress = null;
    private AuthenticationResult authResult;
    private static String CLIENT_ID;

    // Set the scope for API call to user.read
    static final String[] SCOPES = {"https://graph.microsoft.com/User.Read"};
    static final String MSGRAPH_URL = "https://graph.microsoft.com/v1.0/me";
    private static String tag  = null;
    // One queue for every Graph request, so no dispatcher threads are left behind per sign-in.
    private static RequestQueue requestQueue = null;

    private AzureManager(Activity context){
        mContext = context;
        // This cast throws ClassCastException unless the Activity is a MainActivity.
        tag = ((MainActivity)mContext).getClass().getSimpleName();

        if (mProgress == null) {
            mProgress = new ProgressDialog(mContext);
            if (mProgress.isShowing()) {
                mProgress.dismiss();
            }
            mProgress.setTitle(CommonUtil.getLocaleStringResource(mContext.getResources().getConfiguration().locale, R.string.spinner_title_wait, mContext));
            mProgress.setMessage(CommonUtil.getLocaleStringResource(mContext.getResources().getConfiguration().locale, R.string.spinner_page_loading, mContext));
            mProgress.setIndeterminate(true);
            // The spinner cannot be dismissed by the user; only the auth callbacks and the Graph
            // listeners close it.
            mProgress.setCancelable(false);
        }

        publicClientApplication = new PublicClientApplication(
                mContext.getApplicationContext(),
                CLIENT_ID);

        try{
            List<User> users = publicClientApplication.getUsers();

            // Tokens cached from an earlier run are dropped at startup, so the first sign-in
            // always goes through the interactive flow.
            if (users != null && users.size() > 0) {
                // Remove cached users from token cache
                onSignOutClicked();
            }
        } catch (MsalClientException e) {
            CommonExceptionHandler.handleException(e);
        } catch (IndexOutOfBoundsException e){
            CommonExceptionHandler.handleException(e);
        }
    }

    public static AzureManager getInstance(Activity context, String clientId){
        if (myInstance == null || myInstance.mContext != context) {
            // CLIENT_ID has to be assigned before construction, because the constructor builds the
            // client from it.
            CLIENT_ID = clientId;
            myInstance = new AzureManager(context);
        }
        // The client is built from the id given when the instance was built. Later calls
        // overwrite CLIENT_ID, but the existing instance keeps its client.
        CLIENT_ID = clientId;
        return myInstance;
    }

    /* Callback used for silent acquireToken calls.
     */
    private AuthenticationCallback getAuthSilentCallback() {
        return new AuthenticationCallback() {

            @Override
            public void onSuccess(AuthenticationResult authenticationResult) {
                /* Successfully got a token, call graph now */
                Log.d(tag, "Successfully authenticated");

                /* Store the authResult */
                authResult = authenticationResult;

                /* call graph */
                callGraphAPI();

            }

            @Override
            public void onError(MsalException exception) {
                /* Failed to acquireToken */
                if (mProgress.isShowing()) {
                    mProgress.dismiss();
                }
                // Every failure type, including UI-required, ends in the same error dialog with
                // the exception message.
                CommonUtil.showDialog(mContext, mContext.getString(R.string.dialog_title_error), exception.getMessage(), 0,
                        mContext.getString(R.string.dialog_button_ok), null, null, null);
            }

            @Override
            public void onCancel() {
                /* User cancelled the flow */
                if (mProgress.isShowing()) {
                    mProgress.dismiss();
                }
            }
        };
    }

    /* Callback used for interactive request.  If succeeds we use the access
     * token to call the Microsoft Graph. Does not check cache
     */
    private AuthenticationCallback getAuthInteractiveCallback() {
        return new AuthenticationCallback() {

            @Override
            public void onSuccess(AuthenticationResult authenticationResult) {
                /* Successfully got a token, call Graph now */
                Log.d(tag, "Successfully authenticated");

                Log.d(tag, "ID Token received");

                /* Store the auth result */
                authResult = authenticationResult;

                /* call graph */
                callGraphAPI();

            }

            @Override
            public void onError(MsalException exception) {
                /* Failed to acquireToken */
                if (mProgress.isShowing()) {
                    mProgress.dismiss();
                }
                // Only client and service errors show a dialog. Any other MsalException just
                // closes the spinner.
                if (exception instanceof MsalClientException) {
                    /* Exception inside MSAL */
                    CommonUtil.showDialog(mContext, mContext.getString(R.string.dialog_title_error), exception.getMessage(), 0,
                            mContext.getString(R.string.dialog_button_ok), null, null, null);
                } else if (exception instanceof MsalServiceException) {
                    /* Exception when communicating with the auth server */
                    CommonUtil.showDialog(mContext, mContext.getString(R.string.dialog_title_error), exception.getMessage(), 0,
                            mContext.getString(R.string.dialog_button_ok), null, null, null);
                }
            }

            @Override
            public void onCancel() {
                /* User cancelled the flow */
                if (mProgress.isShowing()) {
                    mProgress.dismiss();
                }
            }
        };
    }

    /* Shows the progress dialog and starts the interactive sign-in flow;
     * the result is delivered through onActivityResult.
     */
    public void getAzureAccountCredientials(){
        // The spinner stays up until a callback or the Graph response dismisses it.
        mProgress.show();
        publicClientApplication.acquireToken(mContext, SCOPES, getAuthInteractiveCallback());
    }

    /**
     * The hosting Activity must forward its own onActivityResult here. Without it, MSAL never
     * completes the interactive request and the interactive callback is never invoked.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        publicClientApplication.handleInteractiveRequestRedirect(requestCode, resultCode, data);
    }

    /* Use Volley to make an HTTP request to the /me endpoint from MS Graph using an access token */
    private void callGraphAPI() {

        // With no access token, no Graph request is sent.
        if (authResult.getAccessToken() == null) {
            return;
        }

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
                        /* Successfully called graph, process data and send to UI */
                        Log.d(tag, "Response: " + response.toString());
                        String user_email = "";
                        JSONObject jsonObject = new JSONObject();
                        try
                        {
                            // If userPrincipalName is absent, get throws JSONException, user_email
                            // stays empty, and the finally block shows the empty-email dialog.
                            user_email = response.get("userPrincipalName").toString();

                            jsonObject.put("id", response.get("id").toString());
                            jsonObject.put("name", response.get("displayName").toString());
                            jsonObject.put("first_name", response.get("givenName").toString());
                            jsonObject.put("last_name", response.get("surname").toString());
                            jsonObject.put("email", user_email);
                            jsonObject.put("phone_no", response.get("mobilePhone").toString());
                        }
                        catch (JSONException ex)
                        {
                            CommonExceptionHandler.handleException(ex);
                        }
                        finally
                        {
                            // A JSON null value stringifies as "null", which is handled like a
                            // missing email.
                            if(CommonUtil.isNullOrEmpty(user_email) || "null".equals(user_email)) {

                                String errorTitle = CommonUtil.getLocaleStringResource(mContext.getResources().getConfiguration().locale, R.string.dialog_title_error, mContext);
                                String emailErrorMessage = CommonUtil.getLocaleStringResource(mContext.getResources().getConfiguration().locale, R.string.azure_email_empty, mContext);
                                String okButtonTitle = CommonUtil.getLocaleStringResource(mContext.getResources().getConfiguration().locale, R.string.dialog_button_ok, mContext);
                                CommonUtil.showDialog(mContext, errorTitle, emailErrorMessage, 0,
                                        okButtonTitle, null, null, null);
                            } else {
                                ((MainActivity) mContext).getHypeInterface().setSsoAuthToken(3, jsonObject.toString());
                            }

                            // The cached account is removed after every Graph response, whether it
                            // succeeded or not. As a result, no token survives between sign-ins.
                            onSignOutClicked();
                            if (mProgress.isShowing()) {
                                mProgress.dismiss();
                            }
                        }

                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        /* Failed to call graph */
                        Log.d(tag, "Error: " + error.toString());

                        String title = CommonUtil.getLocaleStringResource(mContext.getResources().getConfiguration().locale, R.string.dialog_title_error, mContext);
                        String okButtonTitle = CommonUtil.getLocaleStringResource(mContext.getResources().getConfiguration().locale, R.string.dialog_button_ok, mContext);
                        CommonUtil.showDialog(mContext, title, error.getMessage(), 0,
                                okButtonTitle, null, null, null);
                        if (mProgress.isShowing()) {
                            mProgress.dismiss();
                        }
                    }
                })
        {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                // The header is built when Volley sends the request, so it uses whichever
                // authResult is stored at that moment.
                headers.put("Authorization", "Bearer " + authResult.getAccessToken());
                return headers;
            }
        };

        // This sets a 3000 ms timeout with Volley's default retry count and backoff.
        request.setRetryPolicy(new DefaultRetryPolicy(3000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(request);
    }

    /* Clears an account's tokens from the cache.
     * Logically similar to "sign out" but only signs out of this app.
    */
    private void onSignOutClicked() {
        try
        {
            List<User> users = publicClientApplication.getUsers();
            if (users == null) {

            } else if (users.size() == 1) {
                // The single-user branch does the same thing the loop would do for a list of size
                // 1.
                publicClientApplication.remove(users.get(0));
            } else {
                for (int i = 0; i < users.size(); i++) {
                    publicClientApplication.remove(users.get(i));
                }
            }
        } catch (MsalClientException e) {
            CommonExceptionHandler.handleException(e);
        } catch (IndexOutOfBoundsException e){
            CommonExceptionHandler.handleException(e);
        }
    }
}
