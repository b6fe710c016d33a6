// Stand-in for the Facebook SDK's login result: the access token the login gave.
package com.facebook.login;

public class LoginResult {
    private final String mAccessToken;

    LoginResult(String accessToken) {
        mAccessToken = accessToken;
    }

    /**
     * Gives a String here; the SDK's LoginResult gives an AccessToken.
     */
    public String getAccessToken() {
        return mAccessToken;
    }
}
