/*
 * Sends HTTP GET and POST requests asynchronously: each call builds a fresh AsyncHttpClient, adds
 * the deviceType parameter and, when a token is given, an x-access-token header, installs an SSL
 * socket factory built from getSslContext, then starts the request. Results arrive through the
 * caller's responseHandler, and the returned client lets the caller manage the request in flight.
 */
package com.bralenor.hypelibrary.android.WebServices;

import com.bralenor.hypelibrary.android.utilities.CommonUtil;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.conn.ssl.SSLSocketFactory;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.net.ssl.SSLContext;

// *********************************** BaseService Class ******************************************//
public class BaseWebService {
    //---sent with every request to mark it as coming from android---
    private static String deviceType = "0";

    // the http post method used to hit the web request
    public static AsyncHttpClient HttpPostRequest(String pId_token, String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
       // Mutates the caller's RequestParams, so params must not be null and will carry deviceType
       // afterwards.
       params.add("deviceType",deviceType);

        AsyncHttpClient client = new AsyncHttpClient();
        if(!CommonUtil.isNullOrEmpty(pId_token)) {
            client.addHeader("x-access-token", pId_token);
        }
        // The browser-compatible verifier accepts a wildcard certificate name such as *.host for
        // one subdomain level.
        client.setSSLSocketFactory(new SSLSocketFactory(getSslContext(), SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER));
        client.post(url, params, responseHandler);

        return client;
    }

    // the http get method used to hit the web request
    public static AsyncHttpClient HttpGetRequest(String pId_token, String url, RequestParams params,  AsyncHttpResponseHandler responseHandler) {
        
        // Same parameter and header handling as the POST path; for GET the params end up in the
        // query string.
        params.add("deviceType",deviceType);

        AsyncHttpClient client = new AsyncHttpClient();
        if(!CommonUtil.isNullOrEmpty(pId_token))
        {
            client.addHeader("x-access-token", pId_token);
        }
        client.setSSLSocketFactory(new SSLSocketFactory(getSslContext(), SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER));
        client.get(url, params, responseHandler);

        return client;

    }

    // This function creates a TLS SSLContext that uses the platform's default certificate validation
    public static SSLContext getSslContext() {
        SSLContext sslContext = null;
        try {
            sslContext = SSLContext.getInstance("TLS");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        try {
            // Null key and trust managers make the context use the platform defaults, seeded with
            // a new SecureRandom.
            sslContext.init(null, null, new SecureRandom());
        } catch (KeyManagementException e) {
            e.printStackTrace();
        }

        return sslContext;
    }

}
