// Stand-in for MSAL's public client, which no registry here serves; the sign-in service is not
// rebuilt. acquireToken opens the stand-in sign-in page for a result that the activity hands back
// through handleInteractiveRequestRedirect. Signed-in accounts stay cached for the process, by
// client id and once each, and every token issued is one the Graph stand-in answers for.
package com.microsoft.identity.client;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Unlike MSAL, which sends the requested scopes to the sign-in service and keeps its token cache
 * on the device, this class ignores the scopes and the context, keeps accounts only in a static
 * map that ends with the process, and on a silent request creates a fresh random token valid one
 * hour without contacting any service.
 */
public class PublicClientApplication {
    public static final int INTERACTIVE_REQUEST_CODE = 1001;
    private static final long TOKEN_LIFETIME_MS = 60 * 60 * 1000;
    private static final Map<String, List<User>> sUsers = new HashMap<>();

    private final String mClientId;
    private AuthenticationCallback mInteractiveCallback = null;

    public PublicClientApplication(Context context, String clientId) {
        mClientId = clientId;
        GraphServer.start();
    }

    public List<User> getUsers() throws MsalClientException {
        if (mClientId == null) throw new MsalClientException("No client id");
        synchronized (sUsers) {
            return new ArrayList<>(users());
        }
    }

    public void remove(User user) {
        synchronized (sUsers) {
            users().remove(user);
        }
    }

    public void acquireToken(Activity activity, String[] scopes, AuthenticationCallback callback) {
        mInteractiveCallback = callback;
        activity.startActivityForResult(new Intent(activity, SignInActivity.class), INTERACTIVE_REQUEST_CODE);
    }

    public void acquireTokenSilentAsync(String[] scopes, User user, AuthenticationCallback callback) {
        synchronized (sUsers) {
            if (!users().contains(user)) {
                callback.onError(new MsalUiRequiredException("The account is not signed in"));
                return;
            }
        }
        callback.onSuccess(issueToken(user));
    }

    public void handleInteractiveRequestRedirect(int requestCode, int resultCode, Intent data) {
        if (requestCode != INTERACTIVE_REQUEST_CODE || mInteractiveCallback == null) return;
        AuthenticationCallback callback = mInteractiveCallback;
        mInteractiveCallback = null;
        if (resultCode == Activity.RESULT_OK && data != null) {
            User user = new User(data);
            synchronized (sUsers) {
                Iterator<User> cached = users().iterator();
                while (cached.hasNext()) {
                    if (cached.next().getProfile().optString("id").equals(user.getProfile().optString("id"))) cached.remove();
                }
                users().add(user);
            }
            callback.onSuccess(issueToken(user));
        } else if (resultCode == Activity.RESULT_CANCELED) {
            callback.onCancel();
        } else {
            callback.onError(new MsalClientException("Sign-in ended with result " + resultCode));
        }
    }

    /** This client's accounts; called holding sUsers. */
    private List<User> users() {
        List<User> users = sUsers.get(mClientId);
        if (users == null) {
            users = new ArrayList<>();
            sUsers.put(mClientId, users);
        }
        return users;
    }

    private static AuthenticationResult issueToken(User user) {
        String token = UUID.randomUUID().toString();
        GraphServer.register(token, user);
        return new AuthenticationResult(token, new Date(System.currentTimeMillis() + TOKEN_LIFETIME_MS));
    }
}
