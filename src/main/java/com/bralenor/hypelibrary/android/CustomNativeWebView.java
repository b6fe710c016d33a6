/*
 * A WebView that passes keyboard input to a HypeInterface when one is supplied. While that
 * interface reports the on-screen keyboard as open, the view hands the IME a minimal
 * BaseInputConnection. Otherwise it uses the WebView's own connection with suggestions turned off.
 * A released Back key seen before the IME reports the keyboard as hidden, and every dispatched key
 * is forwarded as an ASCII code and action. The WebView still handles each key, and exceptions go
 * to CommonExceptionHandler.
 */
package com.bralenor.hypelibrary.android;

import android.content.Context;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.webkit.WebView;

import com.bralenor.hypelibrary.android.utilities.CommonExceptionHandler;

public class CustomNativeWebView extends WebView {
    /**
     * Null when the one-argument constructor is used, and every method then keeps plain WebView
     * behaviour apart from the no-suggestions flag.
     */
    HypeInterface mHypeInterface = null;

    public CustomNativeWebView(Context context) {
        super(context);
    }

    public CustomNativeWebView(Context context, HypeInterface hypeInterface) {
        super(context);
        mHypeInterface = hypeInterface;
    }

    public InputConnection onCreateInputConnection(EditorInfo editorInfo) {
        try {
            if (mHypeInterface != null) {
                if (mHypeInterface.isScreenKeyboardOpen) {
                    // With fullEditor false the connection works as a dummy editor: committed text
                    // is sent as key events, which then pass through dispatchKeyEvent.
                    return new BaseInputConnection(this, false);
                } else {
                    InputConnection inputConnection = super.onCreateInputConnection(editorInfo);
                    // The flag is OR-ed in after the superclass has filled editorInfo, so the
                    // other input-type bits the WebView set are kept and only suggestions are
                    // switched off.
                    editorInfo.inputType |= InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
                    return inputConnection;
                }
            } else {
                InputConnection inputConnection = super.onCreateInputConnection(editorInfo);
                editorInfo.inputType |= InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
                return inputConnection;
            }
        } catch (Exception ex) {
            CommonExceptionHandler.handleException(ex);
        }
        // Reached only after an exception above, so the superclass may be asked for a connection a
        // second time.
        return super.onCreateInputConnection(editorInfo);
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        try {
            // Back arrives here before the IME uses it to close the keyboard; only ACTION_UP is
            // reported, so one press gives one notification.
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    if (mHypeInterface != null)
                        mHypeInterface.onKeyboardVisibilityChanged(false);
                }
            }
        } catch (Exception ex) {
            CommonExceptionHandler.handleException(ex);
        }

        return super.onKeyPreIme(keyCode, event);
    }

    public boolean dispatchKeyEvent(KeyEvent event) {
        try {
            if (mHypeInterface != null) {
                // Both key-down and key-up are forwarded, told apart by the action, and the event
                // still goes on to the WebView below.
                mHypeInterface.onKeyInput(mHypeInterface.getAsciiCode(event), event.getAction());
            }
        } catch (Exception ex) {
            CommonExceptionHandler.handleException(ex);
        }

        return super.dispatchKeyEvent(event);
    }

}
