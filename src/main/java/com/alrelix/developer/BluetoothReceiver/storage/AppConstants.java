package com.alrelix.developer.BluetoothReceiver.storage;

/**
 * Preference keys, and the key handed to the outside SDK's start call.
 */
public class AppConstants {
    // A placeholder: no real key.
    public static final String appKey = "placeholder-app-key";

    public static final String defaultDeviceName = "default_device_name";
    public static final String defaultDeviceAddress = "default_device_address";
    public static final String appTitle = "app_title";
    public static final String defaultColor = "default_color";
    public static final String defaultUnit = "default_unit";
}
