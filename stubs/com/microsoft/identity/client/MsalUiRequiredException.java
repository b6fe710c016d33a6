// Stand-in for MSAL's exception of the same name; MSAL is not served here.
package com.microsoft.identity.client;

public class MsalUiRequiredException extends MsalException {
    public MsalUiRequiredException(String message) {
        super(message);
    }
}
