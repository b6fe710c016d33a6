// Stand-in for MSAL's token result: the access token this stand-in issued and when it expires.
package com.microsoft.identity.client;

import java.util.Date;

public class AuthenticationResult {
    private final String mAccessToken;
    private final Date mExpiresOn;

    AuthenticationResult(String accessToken, Date expiresOn) {
        mAccessToken = accessToken;
        mExpiresOn = expiresOn;
    }

    public String getAccessToken() {
        return mAccessToken;
    }

    public Date getExpiresOn() {
        return mExpiresOn;
    }
}
