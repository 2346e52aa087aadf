/*
 * Shows the bonded devices at once and fills a second list from discovery broadcasts after the
 * scan button is pressed. Both lists share one click handler, which returns the picked row's
 * address to the caller. Rows are "name\naddress" strings, and the rows that say a list is empty
 * hold no newline, which is how the click handler tells them apart. The broadcast receiver is
 * registered in onCreate and unregistered in onDestroy, which also cancels discovery.
 */
package com.alrelix.developer.BluetoothReceiver;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * Lists the paired devices and, after a scan, the devices found nearby. Picking one returns its
 * address under deviceAddressKey with RESULT_OK; leaving returns RESULT_CANCELED.
 */
public class DeviceListActivity extends Activity implements AdapterView.OnItemClickListener {

    /**
     * The extra key under which the picked address is returned in the result Intent.
     */
    public static String deviceAddressKey = "device_address";

    private BluetoothAdapter bluetoothAdapter;
    private ArrayAdapter<String> newDevices;

    /**
     * Each found device replaces the "none found" row. Any other action the filter lets through,
     * here only discovery finished, adds that row if nothing was found.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (BluetoothDevice.ACTION_FOUND.equals(intent.getAction())) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // Removing the row first keeps it from staying above a real device once one is
                // found.
                newDevices.remove(getString(R.string.none_found));
                newDevices.add(device.getName() + "\n" + device.getAddress());
            } else if (newDevices.isEmpty()) {
                newDevices.add(getString(R.string.none_found));
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_list);
        // Set first, so leaving without a pick reports RESULT_CANCELED.
        setResult(Activity.RESULT_CANCELED);
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        ArrayAdapter<String> pairedDevices = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        // Each bonded device becomes a "name\naddress" row, the same form the click handler
        // splits.
        for (BluetoothDevice device : bluetoothAdapter.getBondedDevices()) {
            pairedDevices.add(device.getName() + "\n" + device.getAddress());
        }
        if (pairedDevices.isEmpty()) {
            pairedDevices.add(getString(R.string.none_paired));
        }
        newDevices = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        ListView pairedList = (ListView) findViewById(R.id.paired_devices);
        pairedList.setAdapter(pairedDevices);
        pairedList.setOnItemClickListener(this);
        ListView newList = (ListView) findViewById(R.id.new_devices);
        newList.setAdapter(newDevices);
        newList.setOnItemClickListener(this);

        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        registerReceiver(receiver, filter);

        findViewById(R.id.button_scan).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each press empties the list and stops any running scan before starting a new
                // one.
                newDevices.clear();
                bluetoothAdapter.cancelDiscovery();
                bluetoothAdapter.startDiscovery();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        bluetoothAdapter.cancelDiscovery();
        unregisterReceiver(receiver);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        String item = (String) parent.getItemAtPosition(position);
        // The lines that say no device was found hold no address.
        if (item.indexOf('\n') < 0) {
            return;
        }
        // Discovery is stopped before returning, since the caller goes on to use the chosen
        // device.
        bluetoothAdapter.cancelDiscovery();
        Intent intent = new Intent();
        // The address is everything after the newline: "Scale\n00:11:22:33:44:55" gives
        // "00:11:22:33:44:55".
        intent.putExtra(deviceAddressKey, item.substring(item.indexOf('\n') + 1));
        setResult(Activity.RESULT_OK, intent);
        finish();
    }
}
