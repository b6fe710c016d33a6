// Stand-in for MSAL's exception of the same name; MSAL is not served here.
package com.microsoft.identity.client;

public class MsalServiceException extends MsalException {
    public MsalServiceException(String message) {
        super(message);
    }
}
