/*
 * Sends error, debug and info lines to the Android log, all under one fixed tag so the app's lines
 * can be filtered together.
 */
package com.alrelix.developer.BluetoothReceiver.storage;

import android.util.Log;

/**
 * Writes the app's log lines under one tag.
 */
public class Logger {
    private static final String TAG = "BluetoothReceiver";

    public static void error(String message) {
        Log.e(TAG, message);
    }

    public static void debug(String message) {
        Log.d(TAG, message);
    }

    public static void info(String message) {
        Log.i(TAG, message);
    }
}
