// Stand-in for MSAL's exception of the same name; MSAL is not served here.
package com.microsoft.identity.client;

public class MsalClientException extends MsalException {
    public MsalClientException(String message) {
        super(message);
    }
}
