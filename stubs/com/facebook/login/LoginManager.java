// Stand-in for the Facebook SDK's login (the SDK is not served; the sign-in service is not
// rebuilt). logIn opens the stand-in login page for a result, which the activity hands back
// through onActivityResult; an accepted login gets a new access token.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

import java.util.UUID;

public class LoginManager {
    public static final int LOGIN_REQUEST_CODE = 64206;
    private static final LoginManager INSTANCE = new LoginManager();
    private FacebookCallback<LoginResult> mCallback = null;

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    public void logIn(Activity activity, FacebookCallback<LoginResult> callback) {
        mCallback = callback;
        activity.startActivityForResult(new Intent(activity, LoginActivity.class), LOGIN_REQUEST_CODE);
    }

    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != LOGIN_REQUEST_CODE || mCallback == null) return false;
        FacebookCallback<LoginResult> callback = mCallback;
        mCallback = null;
        if (resultCode == Activity.RESULT_OK) {
            // Any accepted login gets a random token here; the SDK's token comes from Facebook.
            callback.onSuccess(new LoginResult(UUID.randomUUID().toString()));
        } else if (resultCode == Activity.RESULT_CANCELED) {
            callback.onCancel();
        } else {
            callback.onError(new FacebookException("Login ended with result " + resultCode));
        }
        return true;
    }
}
