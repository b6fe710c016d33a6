// Stand-in for MSAL's token callback; MSAL is not served here.
package com.microsoft.identity.client;

public interface AuthenticationCallback {
    void onSuccess(AuthenticationResult authenticationResult);

    void onError(MsalException exception);

    void onCancel();
}
