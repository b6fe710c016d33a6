/*
 * Holds static helpers that the app's activities and services share: strings in a chosen locale,
 * the "MyPreferences" store, alert dialogs, SHA-1 hex digests, permission checks, and leaving the
 * app. None of them keeps state between calls. The voice command broadcast carries the package
 * name so the receiver can tell which app sent it.
 */
package com.bralenor.hypelibrary.android.utilities;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;

import java.security.MessageDigest;
import java.util.Locale;

public class CommonUtil {
    // Heard by the voice command service of the voice-controlled devices the app also runs on.
    public static final String VOICE_COMMAND_SERVICE_ACTION = "com.bralenor.hype.android.VOICE_COMMAND_SERVICE";

    public interface AlertDialogOnClickListener extends DialogInterface.OnClickListener {
    }

    /**
     * A null string and a zero-length string both count as empty; a string of spaces does not.
     */
    public static boolean isNullOrEmpty(String value) {
        return value == null || value.length() == 0;
    }

    /**
     * The string in the given locale; a locale without a language gives the device's own strings.
     */
    public static String getLocaleStringResource(Locale locale, int resId, Context context) {
        // The locale must not be null. When it has no language, the app's current resources are
        // used unchanged.
        if (locale.getLanguage().isEmpty()) return context.getResources().getString(resId);
        // Works on a copy of the configuration, so the context's own resources keep their locale
        // and only the context built from the copy resolves in the new one.
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        configuration.setLocale(locale);
        return context.createConfigurationContext(configuration).getResources().getString(resId);
    }

    /**
     * The value stored in the app's preferences under key, or "" when there is none.
     */
    public static String getPrefsData(Context context, String key) {
        // Reads through the application context, so every caller shares one "MyPreferences" file
        // whatever context it passes. BridgeTest reads SSL_ERROR_ACTION from the same file.
        return context.getApplicationContext().getSharedPreferences("MyPreferences", Context.MODE_PRIVATE)
                .getString(key, "");
    }

    /**
     * Shows an alert with a button for each label that is not null; a null listener lets the
     * buttons just close it.
     */
    public static void showDialog(Context context, String title, String message, int icon,
                                         String positive, String negative, String neutral,
                                         AlertDialogOnClickListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context).setTitle(title).setMessage(message);
        // An icon of 0 means no icon is set.
        if (icon != 0) builder.setIcon(icon);
        if (positive != null) builder.setPositiveButton(positive, listener);
        if (negative != null) builder.setNegativeButton(negative, listener);
        if (neutral != null) builder.setNeutralButton(neutral, listener);
        builder.show();
    }

    /**
     * Digests the UTF-8 bytes and writes each byte as two lowercase hex digits. A byte of -1 gives
     * "ff", and 10 gives "0a", so the 20-byte SHA-1 result is always 40 characters.
     */
    public static String makeSHA1Hash(String input) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(input.getBytes("UTF-8"))) {
                hex.append(String.format(Locale.US, "%02x", b));
            }
            return hex.toString();
        } catch (Exception ex) {
            // Any failure, including a null input, is logged and gives back an empty string
            // instead of throwing.
            CommonExceptionHandler.handleException(ex);
            return "";
        }
    }

    public static boolean checkPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Stops at the first permission not granted. An empty list of permissions gives true.
     */
    public static boolean hasPermissions(Context context, String... permissions) {
        for (String permission : permissions) {
            if (!checkPermission(context, permission)) return false;
        }
        return true;
    }

    public static void exitApp(Activity activity) {
        // Finishes this activity and the ones below it in the task that share its affinity.
        activity.finishAffinity();
    }

    public static void sendBroadcastToVoiceCommandService(Context context) {
        Intent intent = new Intent(VOICE_COMMAND_SERVICE_ACTION);
        intent.putExtra("package", context.getPackageName());
        context.sendBroadcast(intent);
    }
}
