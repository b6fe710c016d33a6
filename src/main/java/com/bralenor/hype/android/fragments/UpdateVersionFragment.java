/*
 * Shows an update prompt whose labels use the language stored in preferences and whose body is the
 * release note given through setReleaseNote. The remind-later button removes the fragment, and the
 * update button opens the app's own store listing, found by package name.
 */
package com.bralenor.hype.android.fragments;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.bralenor.hype.android.R;
import com.bralenor.hypelibrary.android.utilities.CommonUtil;

import java.util.Locale;

public class UpdateVersionFragment extends Fragment {
    private Button mIgnoreBtn;
    private Button mPlayStoreBtn;
    private TextView mReleaseNoteTextView;
    /**
     * Read only in onCreateView, so setReleaseNote must be called before the view is created; with
     * no call the note area stays empty.
     */
    private String releaseNote = "";
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_update_version, container, false);
        mIgnoreBtn=rootView.findViewById(R.id.update_version_ignore_button);
        mPlayStoreBtn=rootView.findViewById(R.id.update_version_goto_store_button);
        mReleaseNoteTextView = rootView.findViewById(R.id.version_update_release_note_textview);
        TextView mTopTextView = rootView.findViewById(R.id.version_update_top_title_textview);
        String locString =
                CommonUtil.getPrefsData(getActivity(), "Locale.Helper.Selected.Language");
        final Locale currentLocale = new Locale(locString);
        mIgnoreBtn.setText(CommonUtil.getLocaleStringResource(currentLocale, R.string.remind_me_later_button,getActivity()));
        mPlayStoreBtn.setText(CommonUtil.getLocaleStringResource(currentLocale, R.string.update_button,getActivity()));
        mTopTextView.setText(CommonUtil.getLocaleStringResource(currentLocale, R.string.update_available,getActivity()));
        mReleaseNoteTextView.setText(releaseNote);
        mIgnoreBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Removing the fragment is the only effect; nothing records that the user chose to
                // be reminded later.
                getActivity().getSupportFragmentManager().beginTransaction().remove(UpdateVersionFragment.this).commit();
            }
        });
        mPlayStoreBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String appPackageName = getActivity().getPackageName();
                try {
                    // Tries the market scheme first; if no installed app handles it, startActivity
                    // throws ActivityNotFoundException and the same listing opens as a web page
                    // instead.
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=" + appPackageName)));
                } catch (ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                }
            }
        });
        return rootView;
    }
    public void setReleaseNote(String releaseNote) {
        this.releaseNote = releaseNote;
    }
}
