/*
 * Shows the device contacts that have a phone number or email, lets the user pick some, and posts
 * the picked ones to the server for the import request that MainActivity keeps. Contacts are read
 * once when the view is built, merged into one string map per contact, and handed to
 * ContactsAdapter, which filters by search text and tracks the checks. The check-all box and the
 * adapter update each other; mIsCheckAllInProgress stops the adapter's own update from being sent
 * back as a tap. After posting, the fragment removes itself without waiting for the reply.
 */
package com.bralenor.hype.android.fragments;

import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.bralenor.hype.android.R;
import com.bralenor.hype.android.activity.MainActivity;
import com.bralenor.hype.android.adapters.ContactsAdapter;
import com.bralenor.hype.android.application.HypeApplication;
import com.bralenor.hypelibrary.android.HypeInterface;
import com.bralenor.hypelibrary.android.WebServices.BaseWebService;
import com.bralenor.hypelibrary.android.utilities.CommonExceptionHandler;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * The phone's contacts as a list to pick from; the picked ones are sent to the server for the
 * import request that MainActivity keeps.
 */
public class ContactsFragment extends Fragment {
    /**
     * Appended to the web base URL; all picked contacts go in one form field as a JSON array.
     */
    private static final String IMPORT_CONTACTS_PATH = "/api/contacts/import";

    private ContactsAdapter mAdapter = null;
    private CheckBox mCheckAllCheckBox = null;
    private TextView mNoContactsTextView = null;
    // Set while the adapter sets the check-all box, so that this is not taken as the user's tap.
    private boolean mIsCheckAllInProgress = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        HypeInterface.setScreenName(getClass().getSimpleName());
        View rootView = inflater.inflate(R.layout.fragment_contacts, container, false);
        ListView listView = rootView.findViewById(R.id.contacts_listview);
        EditText searchEditText = rootView.findViewById(R.id.contacts_search_edittext);
        mCheckAllCheckBox = rootView.findViewById(R.id.contacts_check_all_checkbox);
        mNoContactsTextView = rootView.findViewById(R.id.contacts_no_contacts_textview);

        // Read on the thread that builds the view, so the list is complete before the adapter is
        // set; the empty message shows when no contact has a phone number or email.
        ArrayList<HashMap<String, String>> contacts = readContacts();
        mAdapter = new ContactsAdapter(getActivity(), contacts, this);
        listView.setAdapter(mAdapter);
        showNoContactsTextView(contacts.isEmpty());

        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Each edit filters the list again through the adapter.
                mAdapter.onSearchTextChanged(s.toString());
            }
        });
        mCheckAllCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Only a user tap reaches the adapter. When the adapter sets the box through
                // checkboxCheckAll, the flag stops that change from coming back here and changing
                // every row.
                if (!mIsCheckAllInProgress) mAdapter.setOnCheckedAllChange(isChecked);
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A tap anywhere on a row is passed to the adapter with the row's view and
                // position.
                mAdapter.setOnCheckedChange(view, position);
            }
        });
        rootView.findViewById(R.id.contacts_import_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                importContacts();
            }
        });
        return rootView;
    }

    public void checkboxCheckAll(boolean check) {
        // setChecked calls the listener synchronously when the state changes, so the flag only
        // needs to be raised around that call.
        mIsCheckAllInProgress = true;
        mCheckAllCheckBox.setChecked(check);
        mIsCheckAllInProgress = false;
    }

    public void showNoContactsTextView(boolean show) {
        mNoContactsTextView.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * One entry a contact, with its first email and phone number ("" when it has none).
     */
    private ArrayList<HashMap<String, String>> readContacts() {
        // Keyed by contact id in first-seen order, so the query's name sort is kept and the
        // several data rows of one contact merge into one entry.
        LinkedHashMap<Long, HashMap<String, String>> contacts = new LinkedHashMap<>();
        String[] projection = {ContactsContract.Data.CONTACT_ID, ContactsContract.Data.DISPLAY_NAME,
                ContactsContract.Data.MIMETYPE, ContactsContract.Data.DATA1};
        // Only phone and email rows are read, so a contact with neither never appears.
        String selection = ContactsContract.Data.MIMETYPE + " IN (?, ?)";
        String[] selectionArgs = {ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE,
                ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE};
        Cursor cursor = null;
        try {
            cursor = getActivity().getContentResolver().query(ContactsContract.Data.CONTENT_URI, projection,
                    selection, selectionArgs, ContactsContract.Data.DISPLAY_NAME + " ASC");
            // Columns follow the projection: 0 is the id, 1 the name, 2 the MIME type and 3 the
            // value.
            while (cursor != null && cursor.moveToNext()) {
                HashMap<String, String> contact = contacts.get(cursor.getLong(0));
                if (contact == null) {
                    contact = new HashMap<>();
                    contact.put("name", cursor.getString(1));
                    contact.put("email", "");
                    contact.put("cell", "");
                    // Entries are string maps, so the check state is kept as the text "false".
                    contact.put("checked", "false");
                    contacts.put(cursor.getLong(0), contact);
                }
                // Any row that is not an email is a phone row, since the selection allows only
                // these two types.
                String key = ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE.equals(cursor.getString(2)) ? "email" : "cell";
                // The first non-null value in cursor order wins. For example, rows for a mobile
                // number and then a work number leave cell set to the mobile number.
                if (contact.get(key).isEmpty() && cursor.getString(3) != null) contact.put(key, cursor.getString(3));
            }
        } catch (Exception ex) {
            // A failed query is reported and the contacts read so far are returned; finally closes
            // the cursor on every path.
            CommonExceptionHandler.handleException(ex);
        } finally {
            if (cursor != null) cursor.close();
        }
        return new ArrayList<>(contacts.values());
    }

    private void importContacts() {
        try {
            // If the page never asked for an import, the request is null: the first read below
            // throws, the catch reports it, nothing is sent and the fragment stays.
            Bundle request = ((MainActivity) getActivity()).getImportRequest();
            HypeApplication hypeApplication = (HypeApplication) getActivity().getApplication();
            JSONArray contacts = new JSONArray();
            // Only the picked contacts are sent, each as {name, email, cell}; a missing email or
            // number goes as an empty string.
            for (HashMap<String, String> contact : mAdapter.getSelectedContacts()) {
                contacts.put(new JSONObject().put("name", contact.get("name"))
                        .put("email", contact.get("email")).put("cell", contact.get("cell")));
            }
            RequestParams params = new RequestParams();
            params.add("rId", String.valueOf(request.getInt("rId")));
            params.add("lId", request.getString("lId"));
            params.add("lTeamId", request.getString("lTeamId"));
            params.add("contacts", contacts.toString());
            // The device id is added only when the page asked for it.
            if (request.getBoolean("shouldSendDeviceInfo")) {
                params.add("deviceId", hypeApplication.getDeviceUuid());
            }
            // The post runs asynchronously; a successful reply needs no further action.
            BaseWebService.HttpPostRequest(hypeApplication.getUserToken(), hypeApplication.getWebBaseUrl() + IMPORT_CONTACTS_PATH,
                    params, new AsyncHttpResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                            CommonExceptionHandler.handleException(new Exception("Contact import failed: " + statusCode, error));
                        }
                    });
            // Removed as soon as the request is queued, without waiting for the reply; a failure
            // shows only through handleException.
            getActivity().getSupportFragmentManager().beginTransaction().remove(this).commit();
        } catch (Exception ex) {
            CommonExceptionHandler.handleException(ex);
        }
    }
}
