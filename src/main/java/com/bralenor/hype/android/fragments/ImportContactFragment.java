/*
 * Shows a localized screen asking to import contacts. Once READ_CONTACTS is granted, it puts
 * ContactsFragment in the container set by setContainerId and removes itself. The same permission
 * flow runs when the process button is tapped and, when isFromSignup is true, at once in
 * onCreateView. If permission is already granted the contacts open, if a rationale is due a dialog
 * is shown, and otherwise permission is requested with MainActivity's request code. A grant
 * reported to onRequestPermissionsResult with that code also opens the contacts, while the skip
 * button only removes this fragment.
 */
package com.bralenor.hype.android.fragments;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.bralenor.hype.android.R;
import com.bralenor.hype.android.activity.MainActivity;
import com.bralenor.hypelibrary.android.HypeInterface;
import com.bralenor.hypelibrary.android.utilities.CommonExceptionHandler;
import com.bralenor.hypelibrary.android.utilities.CommonUtil;

import java.util.Locale;

/**
 * Fragment class to Import Contacts
 */
public class ImportContactFragment extends Fragment {
    /**
     * Container Id
     */
    private int mContainerId = 0;
    /**
     * Defaults to true, so unless setIsFromSignup(false) is called before the view is created, the
     * permission flow starts without a tap.
     */
    private boolean isFromSignup = true;

    /**
     * Sets the container Id
     */
    public void setContainerId(int containerId) {
        // Must be set before showContactsFragment runs; otherwise the default 0 is the container
        // id passed to FragmentTransaction.add.
        mContainerId = containerId;
    }

    public void setIsFromSignup(boolean fromSignup){
        isFromSignup = fromSignup;
    }

    /**
     * OnCreateView
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Set the Screen Name
        HypeInterface.setScreenName(getClass().getSimpleName());
        View rootView = null;
        // The selected language is read from preferences and turned into a Locale, so every label
        // on this screen comes from that language's resources rather than the device default.
        String locString =
                CommonUtil.getPrefsData(getActivity(), "Locale.Helper.Selected.Language");
        final Locale currentLocale = new Locale(locString);
        try {
            // If inflation or any lookup below throws, the exception is reported and rootView is
            // returned as null or only partly set up.
            rootView = inflater.inflate(R.layout.fragment_import_contact, container, false);
            TextView mTitleTextView = rootView.findViewById(R.id.import_contact_title_textview);
            TextView mDescriptionTextView = rootView.findViewById(R.id.import_contact_description_textview);
            final Button mProcessBtn = rootView.findViewById(R.id.import_contact_process_button);
            final Button mSkipBtn = rootView.findViewById(R.id.import_contact_skip_button);
            mProcessBtn.setText(CommonUtil.getLocaleStringResource(currentLocale, R.string.button_process,getActivity()));
            mSkipBtn.setText(CommonUtil.getLocaleStringResource(currentLocale, R.string.button_skip,getActivity()));
            mTitleTextView.setText(CommonUtil.getLocaleStringResource(currentLocale, R.string.import_contact_title,getActivity()));
            mDescriptionTextView.setText(CommonUtil.getLocaleStringResource(currentLocale, R.string.import_contact_description,getActivity()));

            mProcessBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // Checking the grant first means a user who has already allowed contacts
                        // goes straight to the list with no prompt.
                        if (CommonUtil.checkPermission(getActivity().getApplicationContext(),
                                Manifest.permission.READ_CONTACTS)) {
                            showContactsFragment();
                        } else {
                            // True when the user has denied before without asking not to be asked
                            // again; then only a dialog is shown, and this branch makes no
                            // request.
                            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                                    Manifest.permission.READ_CONTACTS)) {
                                String strTitle = CommonUtil.getLocaleStringResource(
                                        currentLocale, R.string.button_skip,getActivity());
                                String strMessage = CommonUtil.getLocaleStringResource(
                                        currentLocale, R.string.dialogue_message_contacts_access_denied,getActivity());
                                String strNegativeBtnLabel = CommonUtil.getLocaleStringResource(
                                        currentLocale, R.string.button_skip,getActivity());
                                // Only the title, message and negative label are supplied; the
                                // remaining arguments are 0 or null.
                                CommonUtil.showDialog(getActivity(), strTitle, strMessage,
                                        0, null, null, strNegativeBtnLabel, null);
                            } else {
                                // The request code must match the case in
                                // onRequestPermissionsResult, or the grant will not open the
                                // contacts list.
                                ActivityCompat.requestPermissions(getActivity(),
                                        new String[]{Manifest.permission.READ_CONTACTS}, MainActivity.IMPORT_CONTACTS_REQUEST_CODE);
                            }
                        }
                    } catch (Exception e) {
                        CommonExceptionHandler.handleException(e);
                    }
                }
            });
            mSkipBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // Skip only removes this fragment; nothing is shown in its place by this
                        // code.
                        getActivity().getSupportFragmentManager().beginTransaction().
                                remove(ImportContactFragment.this).commit();
                    } catch (Exception e) {
                        CommonExceptionHandler.handleException(e);
                    }
                }
            });

            // Repeats the process button's checks at creation, so a user coming from signup is
            // prompted or sent to the list without a tap.
            if(isFromSignup){
                try {
                    if (CommonUtil.checkPermission(getActivity().getApplicationContext(),
                            Manifest.permission.READ_CONTACTS)) {
                        showContactsFragment();
                    } else {
                        if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                                Manifest.permission.READ_CONTACTS)) {
                            String strTitle = CommonUtil.getLocaleStringResource(
                                    currentLocale, R.string.button_skip,getActivity());
                            String strMessage = CommonUtil.getLocaleStringResource(
                                    currentLocale, R.string.dialogue_message_contacts_access_denied,getActivity());
                            String strNegativeBtnLabel = CommonUtil.getLocaleStringResource(
                                    currentLocale, R.string.button_skip,getActivity());
                            CommonUtil.showDialog(getActivity(), strTitle, strMessage,
                                    0, null, null, strNegativeBtnLabel, null);
                        } else {
                            ActivityCompat.requestPermissions(getActivity(),
                                    new String[]{Manifest.permission.READ_CONTACTS}, MainActivity.IMPORT_CONTACTS_REQUEST_CODE);
                        }
                    }
                } catch (Exception e) {
                    CommonExceptionHandler.handleException(e);
                }
            }
        } catch (Exception e) {
            CommonExceptionHandler.handleException(e);
        }
        return rootView;
    }

    /**
     * OnRequestPermissionsResult
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case MainActivity.IMPORT_CONTACTS_REQUEST_CODE:
                try {
                    // A cancelled request delivers empty arrays, so the length check comes before
                    // the first entry is read; a denial does nothing here.
                    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        showContactsFragment();
                    }
                } catch (Exception e) {
                    CommonExceptionHandler.handleException(e);
                }
                break;
        }
    }

    /**
     * Shows all the contacts list
     */
    private void showContactsFragment() {
        try {
            // A new ContactsFragment is built on each call, so two calls add two lists to the
            // container.
            Fragment contactFragment = new ContactsFragment();
            FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
            if (transaction != null) {
                transaction.add(mContainerId, contactFragment);
                // commitAllowingStateLoss lets the add go through even after the activity's state
                // has been saved, where commit would throw; the removal of this fragment that
                // follows uses plain commit in its own transaction.
                transaction.commitAllowingStateLoss();
                getActivity().getSupportFragmentManager().beginTransaction().
                        remove(ImportContactFragment.this).commit();
            }
        } catch (Exception e) {
            CommonExceptionHandler.handleException(e);
        }
    }
}
