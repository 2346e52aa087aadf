package com.alrelix.developer.BluetoothReceiver;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The application: opens the preferences that every screen reads and writes.
 */
public class BluetoothReceiver extends Application {

    public static SharedPreferences preferences;

    @Override
    public void onCreate() {
        super.onCreate();
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
    }
}
