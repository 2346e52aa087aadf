package com.alrelix.developer.BluetoothReceiver.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Tells whether help is to open by itself: on the app's first start only.
 */
public class StartupCheck {
    private static final String helpShown = "help_shown";

    public static boolean shouldShowHelp(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        if (preferences.getBoolean(helpShown, false)) {
            return false;
        }
        preferences.edit().putBoolean(helpShown, true).commit();
        return true;
    }
}
