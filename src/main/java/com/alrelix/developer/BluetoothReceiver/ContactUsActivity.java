package com.alrelix.developer.BluetoothReceiver;

import android.app.Activity;
import android.os.Bundle;

/**
 * A plain screen of text, opened from the main screen's menu.
 */
public class ContactUsActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_us);
    }
}
