// Stand-in for MSAL's base exception; MSAL is not served here.
package com.microsoft.identity.client;

public class MsalException extends Exception {
    public MsalException(String message) {
        super(message);
    }
}
