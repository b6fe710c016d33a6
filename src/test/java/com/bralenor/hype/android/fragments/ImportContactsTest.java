/*
 * Tests the screen that reads the phone's contacts and sends the checked ones to the meeting
 * server for a list the page names. A fake contacts provider registered under the contacts
 * authority feeds three people. The screen first asks for READ_CONTACTS, which
 * answerContactsRequest answers, unless the permission is already granted. The tests then search,
 * check and import through the real views, and read the posted form fields back from a local
 * MeetingServer.
 */
package com.bralenor.hype.android.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.bralenor.hype.android.R;
import com.bralenor.hype.android.TestApp;
import com.bralenor.hype.android.activity.MainActivity;
import com.bralenor.hype.android.application.HypeApplication;
import com.bralenor.hypelibrary.android.WebAppInterfaceNative;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Map;

import server.MeetingServer;

@RunWith(RobolectricTestRunner.class)
public class ImportContactsTest {
    /**
     * The MIME types tag each provider row as a phone number or an email address.
     */
    private static final String PHONE = ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE;
    private static final String EMAIL = ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE;

    /** Stands in for the phone's contacts provider. */
    public static class PhoneContacts extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // The cursor takes the caller's projection as its columns, and each row below has four
            // values, so the query must ask for exactly four columns or addRow throws.
            MatrixCursor cursor = new MatrixCursor(projection);
            // Ann has two rows, an email and a phone, yet the list shows three contacts, so rows
            // sharing an id are joined into one contact.
            cursor.addRow(new Object[]{1L, "Ann Lee", EMAIL, "ann@example.org"});
            cursor.addRow(new Object[]{1L, "Ann Lee", PHONE, "+111"});
            cursor.addRow(new Object[]{2L, "Bob Stone", EMAIL, "bob@example.org"});
            cursor.addRow(new Object[]{3L, "Cara Ng", PHONE, "+333"});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    /**
     * The server is started in launch() and stopped after each test.
     */
    private MeetingServer server;
    private MainActivity activity;
    private WebAppInterfaceNative bridge;

    @Before
    public void launch() throws Exception {
        // Port 0 lets the server take any free port; its base URL is handed to the bridge below.
        server = new MeetingServer(0);
        // The provider is created under ContactsContract.AUTHORITY, so the app's contacts queries
        // reach PhoneContacts.
        Robolectric.buildContentProvider(PhoneContacts.class).create(ContactsContract.AUTHORITY);
        activity = TestApp.launch().get();
        bridge = TestApp.bridge(activity);
        // The import is posted to this server, not to the real web base URL.
        bridge.setWebBaseUrl(server.getBaseUrl());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private void answerContactsRequest(int result) {
        // Checks that the app asked for READ_CONTACTS before the answer is given.
        assertEquals(Manifest.permission.READ_CONTACTS, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // The permission is granted only on a grant, so the app's own permission check agrees with
        // the result array passed below.
        if (result == PackageManager.PERMISSION_GRANTED) shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        // The request code 2 passed here is the one the app expects for the contacts request.
        activity.onRequestPermissionsResult(2, new String[]{Manifest.permission.READ_CONTACTS}, new int[]{result});
        // Idling runs what the answer posted, such as opening the list or the explanation screen.
        ShadowLooper.idleMainLooper();
    }

    private <T extends View> T view(int id) {
        // The cast is unchecked and returns null when the view is not on screen, which the tests
        // use to show that a screen has closed.
        return (T) activity.findViewById(id);
    }

    private void search(String text) {
        ((EditText) view(R.id.contacts_search_edittext)).setText(text);
    }

    @Test
    public void importsTheCheckedContactsForThePagesRequest() throws Exception {
        // The permission is not granted yet, so the screen must ask for it first.
        bridge.showImportContacts(5, "list-1", "team-1", true);
        ShadowLooper.idleMainLooper();
        answerContactsRequest(PackageManager.PERMISSION_GRANTED);
        // Once permission is granted, the explanation screen with its process button is gone.
        assertNull(view(R.id.import_contact_process_button));

        search("lee");
        ((CheckBox) view(R.id.contacts_check_all_checkbox)).setChecked(true);
        // Checking all while filtered by "lee" checks only Ann; clearing the search shows all
        // three contacts with Ann still checked.
        search("");
        ListView list = view(R.id.contacts_listview);
        // Position 2 in the full list is Cara, so the checked contacts are Ann and Cara but not
        // Bob.
        list.performItemClick(list.getAdapter().getView(2, null, list), 2, 2);
        view(R.id.contacts_import_button).performClick();

        // The import is sent off the main thread, so this waits until the server has received the
        // form.
        TestApp.idleUntil("the import", () -> server.getImportedContacts() != null);
        Map<String, String> got = server.getImportedContacts();
        assertEquals("5", got.get("rId"));
        assertEquals("list-1", got.get("lId"));
        assertEquals("team-1", got.get("lTeamId"));
        assertEquals(((HypeApplication) activity.getApplication()).getDeviceUuid(), got.get("deviceId"));
        JSONArray contacts = new JSONArray(got.get("contacts"));
        // Two contacts come back, Ann with her email and Cara with her cell number, in list order.
        assertEquals(2, contacts.length());
        assertEquals("ann@example.org", contacts.getJSONObject(0).getString("email"));
        assertEquals("+333", contacts.getJSONObject(1).getString("cell"));
        ShadowLooper.idleMainLooper();
        // After a finished import the contacts list closes.
        assertNull(view(R.id.contacts_listview));
    }

    @Test
    public void aSearchWithoutMatchesShowsTheNoContactsText() {
        // With the permission granted beforehand, the list opens without a permission request.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        bridge.showImportContacts(5, "list-1", "team-1", false);
        ShadowLooper.idleMainLooper();
        search("zzz");
        // "zzz" matches no contact, so the list is empty and the no-contacts text shows.
        assertEquals(View.VISIBLE, view(R.id.contacts_no_contacts_textview).getVisibility());
        search("");
        assertEquals(View.GONE, view(R.id.contacts_no_contacts_textview).getVisibility());
        // Clearing the search brings back all three contacts.
        assertEquals(3, ((ListView) view(R.id.contacts_listview)).getAdapter().getCount());

        // A row recycled from a contact without a number shows the next contact's number.
        ListView list = view(R.id.contacts_listview);
        // Position 1 is Bob, who has no number.
        View row = list.getAdapter().getView(1, null, list);
        // The row built for Bob is passed back as the view to reuse for Ann, who has a number.
        row = list.getAdapter().getView(0, row, list);
        row.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        // A height above zero shows the cell view is visible again in the reused row.
        assertTrue(row.findViewById(R.id.contact_cell_textview).getMeasuredHeight() > 0);
    }

    @Test
    public void aRefusalLeavesTheListClosedAndThenExplainsWhy() {
        bridge.showImportContacts(5, "list-1", "team-1", true);
        ShadowLooper.idleMainLooper();
        answerContactsRequest(PackageManager.PERMISSION_DENIED);
        assertNull(view(R.id.contacts_listview));

        // Marking that a rationale should be shown makes the process button explain the refusal
        // instead of asking again.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.READ_CONTACTS, true);
        view(R.id.import_contact_process_button).performClick();
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(activity.getString(R.string.dialogue_message_contacts_access_denied), message.getText().toString());

        // Skipping closes the explanation screen.
        view(R.id.import_contact_skip_button).performClick();
        ShadowLooper.idleMainLooper();
        assertNull(view(R.id.import_contact_process_button));
    }
}
