package com.bralenor.hypelibrary.android.fragments;

import android.net.Uri;
import android.support.v4.app.Fragment;

/**
 * The actions that the activity and HypeInterface hand to the fragment that shows the page.
 */
public abstract class CommonBaseFragment extends Fragment {
    public abstract void onRefreshAction();

    public abstract void onHomeAction();

    public abstract void onKeyboardVisibilityChanged(boolean isVisible);

    public abstract void onResumeAction(Uri uri);

    public abstract void onPauseAction();

    /**
     * keyCode and action come from a KeyEvent; action 0 is down and 1 is up.
     */
    public abstract void onKeyInput(int keyCode, int action);
}
