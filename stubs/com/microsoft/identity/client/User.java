// Stand-in for MSAL's signed-in account. It carries the profile that the Graph stand-in answers
// for the account's tokens, taken from the sign-in page's result.
package com.microsoft.identity.client;

import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;

public class User {
    // The profile fields, as the sign-in result's extras and Graph's /me name them.
    static final String[] PROFILE_FIELDS = {"id", "userPrincipalName", "displayName", "givenName", "surname", "mobilePhone"};

    private final JSONObject mProfile = new JSONObject();

    User(Intent signInResult) {
        try {
            for (String field : PROFILE_FIELDS) {
                String value = signInResult.getStringExtra(field);
                mProfile.put(field, value == null ? JSONObject.NULL : value);
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    JSONObject getProfile() {
        return mProfile;
    }
}
