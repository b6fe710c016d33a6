/*
 * Drives each sign-in route through the native bridge the page calls, the way the person would.
 * Each route either opens a sign-in screen, which answerSignIn answers, or shows a dialog. The
 * test then reads what reached the page from the last javascript: URL the WebView loaded. The
 * fields are shared by every test and are filled by open(), which
 * aReopenedAppSignsInOnItsOwnScreen calls a second time after destroying the first activity.
 * Because MSAL's user cache outlives each test, launch() removes its users first so each test
 * starts signed out.
 */
package com.bralenor.hype.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContextWrapper;
import android.content.Intent;
import android.widget.TextView;

import com.bralenor.hype.android.R;
import com.bralenor.hype.android.TestApp;
import com.bralenor.hypelibrary.android.WebAppInterfaceNative;
import com.microsoft.identity.client.PublicClientApplication;
import com.microsoft.identity.client.User;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    /**
     * Kept so a test can take the first activity through pause, stop and destroy.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private WebAppInterfaceNative bridge;
    private ShadowWebView page;

    @Before
    public void launch() throws Exception {
        // The MSAL clients below are built on this activity, so open() must run first.
        open();
        // MSAL's account cache lives as long as the process.
        for (String clientId : new String[]{"azure-client", activity.getString(R.string.outlook_client_id)}) {
            PublicClientApplication msal = new PublicClientApplication(activity, clientId);
            // Removing every cached user for both client ids leaves no account a later sign-in
            // could reuse without opening its screen.
            for (User user : msal.getUsers()) msal.remove(user);
        }
    }

    private void open() {
        // Reassigns all four fields together, so after a reopen every helper and assertion works
        // on the new activity and its WebView.
        controller = TestApp.launch();
        activity = controller.get();
        bridge = TestApp.bridge(activity);
        page = shadowOf(TestApp.webView(activity));
    }

    /** Answers the sign-in page the app opened, as the person would. */
    private void answerSignIn(int resultCode, Intent account) {
        // Takes the oldest activity the app started for a result that has not been answered yet,
        // and fails with a NullPointerException if the app started none.
        ShadowActivity.IntentForResult signIn = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(signIn.intent, resultCode, account);
    }

    private static Intent account(String email) {
        // With a null email the userPrincipalName extra is present but null, which is the case the
        // empty-email test needs.
        return new Intent().putExtra("id", "42").putExtra("userPrincipalName", email).putExtra("displayName", "Ann Lee")
                .putExtra("givenName", "Ann").putExtra("surname", "Lee").putExtra("mobilePhone", "+4912345");
    }

    /** The JSON the page got through the given call, once it has got it. */
    private JSONObject pageGot(final String call, String kind) throws Exception {
        final String prefix = "javascript:" + call + "(";
        // Only the start of the URL is checked, so a URL left over from an earlier call with the
        // same name passes at once; tests that repeat a call first load about:blank or wait on
        // something else.
        TestApp.idleUntil(call, () -> page.getLastLoadedUrl().startsWith(prefix));
        String url = page.getLastLoadedUrl();
        // The page call takes two arguments, the JSON and then the quoted kind.
        assertTrue(url, url.endsWith(" , \"" + kind + "\")"));
        // The tail cut off is the quoted kind and its punctuation, kind.length() + 6 characters:
        // for "fb" that is ` , "fb")`, 8 characters, and what is left is the JSON argument.
        return new JSONObject(url.substring(prefix.length(), url.length() - kind.length() - 6));
    }

    @Test
    public void azureSignInSendsTheGraphProfileToThePage() throws Exception {
        bridge.showSsoAuth(3, "azure-client");
        answerSignIn(Activity.RESULT_OK, account("ann@contoso.com"));
        // Each Graph field maps to a key the page reads: userPrincipalName to email, displayName
        // to name, givenName to first_name, surname to last_name and mobilePhone to phone_no.
        JSONObject profile = pageGot("setAuthToken.send", "azure");
        assertEquals("ann@contoso.com", profile.getString("email"));
        assertEquals("42", profile.getString("id"));
        assertEquals("Ann Lee", profile.getString("name"));
        assertEquals("Ann", profile.getString("first_name"));
        assertEquals("Lee", profile.getString("last_name"));
        assertEquals("+4912345", profile.getString("phone_no"));
    }

    @Test
    public void azureProfileWithoutEmailShowsTheEmptyEmailDialog() throws Exception {
        bridge.showSsoAuth(3, "azure-client");
        answerSignIn(Activity.RESULT_OK, account(null));
        // The wait is for the support-library AlertDialog, not any dialog, since showSsoAuth
        // itself may have shown another dialog before this one.
        TestApp.idleUntil("the dialog", () -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.azure_email_empty), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // With no email, no token is handed to the page.
        assertFalse(page.getLastLoadedUrl().startsWith("javascript:setAuthToken"));
    }

    @Test
    public void facebookSignInSendsTheAccessToken() throws Exception {
        bridge.showSsoAuth(2, "fb");
        // The Facebook answer carries no data, yet the page must still receive a non-empty access
        // token.
        answerSignIn(Activity.RESULT_OK, null);
        assertFalse(pageGot("setAuthToken.send", "fb").getString("accessToken").isEmpty());
    }

    @Test
    public void outlookTokenIsSignedInRefreshedAndSignedOut() throws Exception {
        bridge.outlookAccessToken("ann");
        answerSignIn(Activity.RESULT_OK, account("ann@contoso.com"));
        JSONObject token = pageGot("setOutlookGoogleToken.get", "outlook");
        assertEquals("ann@contoso.com", token.getString("email"));
        assertEquals("Ann Lee", token.getString("name"));

        // Ann is already signed in, so this refresh opens no sign-in screen; pageGot returns the
        // new call, which carries silentUpdate and a different token.
        bridge.updateOutlookAccessToken("ann");
        JSONObject refreshed = pageGot("setOutlookGoogleToken.get", "outlook");
        assertTrue(refreshed.getBoolean("silentUpdate"));
        assertFalse(refreshed.getString("accessToken").equals(token.getString("accessToken")));

        // Signed out, a refresh needs the sign-in again; cancelling it tells the page.
        bridge.signOutOutlook("ann");
        // Once signed out, the refresh opens the sign-in screen again, which answerSignIn then
        // cancels.
        bridge.updateOutlookAccessToken("ann");
        answerSignIn(Activity.RESULT_CANCELED, null);
        // The error sent to the page is the resource id of the cancel message, not its text.
        assertEquals(R.string.outlook_cancelClickError, pageGot("setOutlookGoogleToken.get", "outlook").getInt("error"));
    }

    @Test
    public void outlookStaysSignedInThroughASecondSignInAndAzureSignIn() throws Exception {
        for (int i = 0; i < 2; i++) {
            bridge.outlookAccessToken("carol");
            answerSignIn(Activity.RESULT_OK, account("carol@contoso.com"));
            pageGot("setOutlookGoogleToken.get", "outlook");
            // Clearing the page URL makes the next pageGot wait for a new call instead of matching
            // this one.
            TestApp.webView(activity).loadUrl("about:blank");
        }
        bridge.showSsoAuth(3, "azure-client");
        answerSignIn(Activity.RESULT_OK, account("carol@contoso.com"));
        pageGot("setAuthToken.send", "azure");

        // After two Outlook sign-ins and an Azure sign-in for the same account, the refresh must
        // still find Carol signed in: no sign-in screen opens and the token comes back as a silent
        // update.
        bridge.updateOutlookAccessToken("carol");
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertTrue(pageGot("setOutlookGoogleToken.get", "outlook").getBoolean("silentUpdate"));
    }

    @Test
    public void aReopenedAppSignsInOnItsOwnScreen() throws Exception {
        for (int i = 0; i < 2; i++) {
            if (i == 1) {
                // The first activity is destroyed before a new one is launched, so a dialog or
                // sign-in screen tied to the old activity would fail the assertions below.
                controller.pause().stop().destroy();
                open();
            }
            bridge.showSsoAuth(3, "azure-client");
            // Each route shows its dialog on a ContextWrapper whose base must be the activity on
            // screen now, both on the first pass and after the reopen.
            assertSame(activity, ((ContextWrapper) ShadowDialog.getLatestDialog().getContext()).getBaseContext());
            answerSignIn(Activity.RESULT_OK, account("ann@contoso.com"));
            assertEquals("ann@contoso.com", pageGot("setAuthToken.send", "azure").getString("email"));
            bridge.outlookAccessToken("ann");
            assertSame(activity, ((ContextWrapper) ShadowDialog.getLatestDialog().getContext()).getBaseContext());
            answerSignIn(Activity.RESULT_OK, account("ann@contoso.com"));
            assertEquals("ann@contoso.com", pageGot("setOutlookGoogleToken.get", "outlook").getString("email"));
        }
    }

    @Test
    public void googleCalendarTokenComesFromTheAccountManager() throws Exception {
        Account ann = new Account("ann@gmail.com", "com.google");
        Account bob = new Account("bob@gmail.com", "com.google");
        String scope = "oauth2:https://www.googleapis.com/auth/calendar";
        for (Account google : new Account[]{ann, bob}) {
            shadowOf(AccountManager.get(activity)).addAccount(google);
            AccountManager.get(activity).setAuthToken(google, scope, google.name + "-token");
        }

        bridge.googleAccessToken("ann@gmail.com");
        JSONObject token = pageGot("setOutlookGoogleToken.get", "google");
        assertEquals("ann@gmail.com", token.getString("email"));
        assertEquals("ann@gmail.com-token", token.getString("accessToken"));
        bridge.googleAccessToken("bob@gmail.com");
        // pageGot would match Ann's earlier URL at once, because it checks only the prefix, so
        // this waits for Bob's token to appear in the URL.
        TestApp.idleUntil("Bob's token", () -> page.getLastLoadedUrl().contains("bob@gmail.com-token"));

        // Signing out invalidates only Ann's cached token; Bob's stays in the AccountManager.
        bridge.signOutGoogle("ann@gmail.com");
        assertNull(AccountManager.get(activity).peekAuthToken(ann, scope));
        assertEquals("bob@gmail.com-token", AccountManager.get(activity).peekAuthToken(bob, scope));

        bridge.showGoogleProgress(1, "Connecting");
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        bridge.hideGoogleProgress("");
        // The hide is run on the main looper, so the dialog is still showing until the looper is
        // idled.
        ShadowLooper.idleMainLooper();
        assertFalse(progress.isShowing());
    }
}
