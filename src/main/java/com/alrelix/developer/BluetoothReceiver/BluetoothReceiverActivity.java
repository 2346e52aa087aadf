/*
 * Runs the main screen of a Bluetooth weight display. It gets the local adapter, creates a
 * BluetoothConnection in setupReceiver, and receives that connection's events through the handler
 * field, which updates the status title, turns incoming bytes into the weight text and saves the
 * connected device. onResume switches the adapter on when needed, starts the connection and, after
 * one second, reconnects to the address saved in BluetoothReceiver.preferences. A popup menu opens
 * dialogs for the company title, text colour and unit; each saves its choice in the same
 * preferences that initViews reads back at startup. Device scanning checks a location permission
 * before DeviceListActivity is opened for a result.
 */
package com.alrelix.developer.BluetoothReceiver;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.a.a.aa;
import com.alrelix.developer.BluetoothReceiver.storage.AppConstants;
import com.alrelix.developer.BluetoothReceiver.storage.Logger;
import com.alrelix.developer.BluetoothReceiver.storage.StartupCheck;

/**
 * Main screen: shows the readings received over Bluetooth.
 */
public class BluetoothReceiverActivity extends AppCompatActivity implements
        View.OnClickListener,
        PopupMenu.OnMenuItemClickListener {

    /**
     * Set from the bundle of a handler message with what 4 and shown in the title when state 3
     * arrives. Until such a message comes it stays empty, so the title would read only "connected
     * to ".
     */
    private String deviceName = ""; // Name of the connected device
    /**
     * Filled from the BluetoothDevice carried by a state-3 message, then saved as the default
     * device address.
     */
    private String deviceAddress = "";
    private BluetoothAdapter bluetoothAdapter = null; // Local Bluetooth adapter
    /**
     * Null until setupReceiver runs. onDestroy stops it and clears it again, and most calls on it
     * sit behind null checks.
     */
    private BluetoothConnection connection = null; // Connection to the remote device

    // Intent request codes
    private static final int REQUEST_ENABLE_BLUETOOTH = 3;

    private ImageButton moreButton;
    private TextView titleText;
    private TextView weightText;
    private TextView unitText;
    private TextView companyText;
    private Button tareButton;
    private Button modeButton;
    private Button memoryAddButton;
    private Button memoryRecallButton;

    /**
     * Created together with the connection in setupReceiver and emptied after each successful
     * send.
     */
    private StringBuffer writeBuffer;
    /**
     * Rebound to fresh views each time the colours dialog opens. onClick compares the clicked view
     * against these references, so they must point at the dialog that is currently showing.
     */
    private RadioButton redRadio, blueRadio, greenRadio, yellowRadio, whiteRadio;

    /**
     * Measured width of the tare button, captured once by the global layout listener in initViews.
     * It stays 0 until that first layout pass and is used as both width and height in
     * onConfigurationChanged.
     */
    int buttonWidth = 0;
    /**
     * True only when this screen's own enable() call in onResume reported success.
     */
    private boolean enabledBluetooth = false;

    /**
     * Fills a new DisplayMetrics from the default display. The three dialogs use its widthPixels
     * to size themselves to 90 percent of the screen width.
     */
    public static DisplayMetrics getDisplayMetrics(Context context) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay().getMetrics(displayMetrics);
        return displayMetrics;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        aa.a(getApplication(), AppConstants.appKey);
        super.onCreate(savedInstanceState);
        Logger.error("+++ ON CREATE +++");
        setContentView(R.layout.activity_main);
        // Views are bound before the adapter check, so the preference-driven title, colour and
        // unit are applied even when the screen closes at once.
        initViews();
        // Get local Bluetooth adapter
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // If the adapter is null, then Bluetooth is not supported
        if (bluetoothAdapter == null) {
            Toast.makeText(this,"Bluetooth is not available",Toast.LENGTH_LONG).show();
            // The return keeps the rest of onCreate from running after finish, and
            // bluetoothAdapter stays null in that case.
            finish();
            return;
        }
    }

    @Override
    public synchronized void onResume() {
        super.onResume();
        Logger.error("+ ON RESUME +");

        try {
            // When StartupCheck asks for help, HelpActivity is opened and the adapter is not
            // switched on during this resume.
            if (StartupCheck.shouldShowHelp(this)) {
                openHelp();
            } else {
                if (!bluetoothAdapter.isEnabled()) {
                    // enable() switches the adapter on without a prompt, and its return value is
                    // remembered for onDestroy.
                    enabledBluetooth = bluetoothAdapter.enable();
                }
            }
        } catch (Exception e) {
            // Exceptions are only printed, so the connection setup in the next block still runs.
            e.printStackTrace();
        }

        try {
            if (bluetoothAdapter != null) {
                // The connection is created at most once per activity instance; later resumes
                // reuse it.
                if (connection == null) {
                    setupReceiver();
                }
                if (connection != null) {
                    // start is called only in state 0, which the handler shows as not connected,
                    // so repeated resumes do not restart a running connection.
                    if (connection.getState() == 0) {
                        connection.start();
                    }
                }

                // Reconnect to the last used device after a short delay
                Handler handler = new Handler();
                // After 1000 ms the saved default address is read. An empty string means no device
                // was ever saved, so nothing happens; otherwise slot 0 is reconnected unless it is
                // already connected.
                handler.postDelayed(new Runnable() {
                    public void run() {
                        try {
                            String str = BluetoothReceiver.preferences.getString(AppConstants.defaultDeviceAddress, "");
                            if (!str.equals("") && !connection.isConnected(0)) {
                                connectToDevice(str, 0);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }, 1000L);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The connection is stopped before the reference is dropped, so it is not left running
        // after the screen is gone.
        if (connection != null) {
            connection.stop();
            connection = null;
        }
        if (bluetoothAdapter != null && enabledBluetooth && bluetoothAdapter.isEnabled()) {
            // The adapter is turned off only if this screen switched it on. This mirrors the enable
            // call in onResume.
            bluetoothAdapter.disable();
        }
        Logger.error("--- ON DESTROY ---");
    }

    @SuppressLint("StringFormatInvalid")
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.debug("onActivityResult " + resultCode);

        // Both connect request codes read the address under DeviceListActivity.deviceAddressKey
        // and connect it to slot 0. A cancelled picker leaves data unused, and nothing happens.
        switch (requestCode) {
            case REQUEST_CONNECT_DEVICE_SECURE:
                if (resultCode == Activity.RESULT_OK) {
                    String address = data.getExtras().getString(DeviceListActivity.deviceAddressKey);
                    connectToDevice(address, 0);
                }
                break;

            case REQUEST_CONNECT_DEVICE_INSECURE:
                if (resultCode == Activity.RESULT_OK) {
                    String address = data.getExtras().getString(DeviceListActivity.deviceAddressKey);
                    connectToDevice(address, 0);
                }
                break;

            case REQUEST_ENABLE_BLUETOOTH:
                if (resultCode == Activity.RESULT_OK) {
                    // Builds a new connection and write buffer once the user has agreed to turn
                    // Bluetooth on; a refusal closes the screen.
                    setupReceiver();
                } else {
                    Logger.debug("BT not enabled");
                    String message = "bt_not_enabled_leaving";
                    Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
                    finish();
                }
        }
    }

    /**
     * One listener serves the four scale buttons, the overflow button and the five colour radios
     * of the colours dialog, and it dispatches by object identity.
     */
    public void onClick(View v) {
        if (v == tareButton) {
            // Tare sends the single character T to slot 0. sendMessage shows a "not connected"
            // toast instead when the link is not in state 3.
            sendMessage("T", 0);
        } else if (v == modeButton) {

        } else if (v == memoryAddButton) {
        } else if (v == memoryRecallButton) {
        } else if (v == redRadio) {
            // Each colour branch clears the other four radios when its own becomes checked. This
            // keeps at most one checked, so the OK handler's if-chain picks a single colour.
            if (redRadio.isChecked()) {
                blueRadio.setChecked(false);
                greenRadio.setChecked(false);
                yellowRadio.setChecked(false);
                whiteRadio.setChecked(false);
            }
        } else if (v == blueRadio) {
            if (blueRadio.isChecked()) {
                redRadio.setChecked(false);
                greenRadio.setChecked(false);
                yellowRadio.setChecked(false);
                whiteRadio.setChecked(false);
            }
        } else if (v == greenRadio) {
            if (greenRadio.isChecked()) {
                redRadio.setChecked(false);
                blueRadio.setChecked(false);
                yellowRadio.setChecked(false);
                whiteRadio.setChecked(false);
            }
        } else if (v == yellowRadio) {
            if (yellowRadio.isChecked()) {
                redRadio.setChecked(false);
                blueRadio.setChecked(false);
                greenRadio.setChecked(false);
                whiteRadio.setChecked(false);
            }
        } else if (v == whiteRadio) {
            if (whiteRadio.isChecked()) {
                redRadio.setChecked(false);
                blueRadio.setChecked(false);
                greenRadio.setChecked(false);
                yellowRadio.setChecked(false);
            }
        } else if (v == moreButton) {
            showPopup(v);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The four buttons are rebuilt as squares of buttonWidth on each side, with the same pixel
        // margin on all four edges. For example, a 200 px tare button gives 200 x 200 buttons
        // after a rotation.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(buttonWidth, buttonWidth);
        int margin = getResources().getDimensionPixelSize(R.dimen.marging_padding_5dp);
        params.setMargins(margin, margin, margin, margin);
        tareButton.setLayoutParams(params);
        modeButton.setLayoutParams(params);
        memoryAddButton.setLayoutParams(params);
        memoryRecallButton.setLayoutParams(params);
    }

    /**
     * The device's name and address are saved as the default only when the connection does not
     * already hold this device in the requested slot. Then setDeviceSlot records the pairing.
     */
    private void connectToDevice(String address, int slot) {
        if (bluetoothAdapter != null && connection != null) {
            BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
            if (connection.getDeviceSlot(device) != slot) {
                SharedPreferences.Editor spe = BluetoothReceiver.preferences.edit();
                spe.putString(AppConstants.defaultDeviceName, device.getName());
                spe.putString(AppConstants.defaultDeviceAddress, address);
                spe.commit();
                // Every caller here passes slot 0.
                connection.setDeviceSlot(device, slot);
            }
            // State 2 is the one the handler shows as connecting, so a second connect is not
            // started while an attempt is in progress.
            if (connection.getState() != 2) {
                connection.connect(device, slot);
            }
        }
    }

    private void sendMessage(String message, int slot) {
        // State 3 is the one the handler shows as connected. An empty message is silently ignored.
        if (connection.getState() != 3) {
            Toast.makeText(this, "not connected", Toast.LENGTH_SHORT).show();
        } else if (message.length() > 0) {
            // Uses the platform default charset; the tare command T becomes one byte.
            byte[] bytes = message.getBytes();
            connection.write(bytes, slot);
            writeBuffer.setLength(0);
        }
    }

    @SuppressWarnings("deprecation")
    private void applyTextColor(int textColor) {
        // Codes 1 to 5 are the same ones showColorsDialog writes: red, blue, green, yellow and
        // white. Any other stored value, including 0, leaves the colours set by the layout.
        switch (textColor) {
            case 1:
                weightText.setTextColor(getResources().getColor(R.color.red));
                unitText.setTextColor(getResources().getColor(R.color.red));
                break;
            case 2:
                weightText.setTextColor(getResources().getColor(R.color.blue));
                unitText.setTextColor(getResources().getColor(R.color.blue));
                break;
            case 3:
                weightText.setTextColor(getResources().getColor(R.color.green));
                unitText.setTextColor(getResources().getColor(R.color.green));
                break;
            case 4:
                weightText.setTextColor(getResources().getColor(R.color.yellow));
                unitText.setTextColor(getResources().getColor(R.color.yellow));
                break;
            case 5:
                weightText.setTextColor(getResources().getColor(R.color.white));
                unitText.setTextColor(getResources().getColor(R.color.white));
                break;
        }
    }

    @SuppressLint("InlinedApi")
    private static final int REQUEST_CONNECT_DEVICE_SECURE = 1;
    private static final int REQUEST_CONNECT_DEVICE_INSECURE = 2;

    private void setupReceiver() {
        Logger.debug("setupReceiver()");
        // The handler passed here is the only path by which the connection reports state changes,
        // received bytes, the device name and toasts back to this screen.
        connection = new BluetoothConnection(this, this.handler);
        writeBuffer = new StringBuffer("");
    }

    private final Handler handler = new Handler() {
        @SuppressWarnings("deprecation")
        @Override
        public void handleMessage(Message msg) {
            // The what codes used are: 1 for a state change with the state in arg1, 2 for received
            // bytes with the count in arg1 and the buffer in obj, 4 for a device name bundle, and
            // 5 for a toast text bundle. Other codes are ignored.
            switch (msg.what) {
                case 1:
                    Logger.info("MESSAGE_STATE_CHANGE: " + msg.arg1);
                    switch (msg.arg1) {
                        // On connect the weight is reset and the name and address are saved as the
                        // default device. This relies on obj being the BluetoothDevice, otherwise
                        // the cast throws.
                        case 3:
                            titleText.setText("connected to ");
                            titleText.append(deviceName);
                            weightText.setText("000.000");
                            SharedPreferences.Editor spe = BluetoothReceiver.preferences.edit();
                            spe.putString(AppConstants.defaultDeviceName, deviceName);
                            deviceAddress = ((BluetoothDevice) msg.obj).getAddress();
                            spe.putString(AppConstants.defaultDeviceAddress, deviceAddress);
                            spe.commit();
                            break;
                        case 2:
                            titleText.setText("connecting");
                            break;
                        case 1:
                        // States 0 and 1 are shown the same way, and the weight is reset to zeros.
                        case 0:
                            titleText.setText("not connected");
                            weightText.setText("000.000");
                            break;
                    }
                    break;
                case 2:
                    byte[] readBuffer = (byte[]) msg.obj;
                    // Only the first arg1 bytes of the buffer belong to this read. They are
                    // decoded now with the default charset, and the runnable holds the resulting
                    // String.
                    final String received = new String(readBuffer, 0, msg.arg1);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Control characters and whitespace are removed first, then anything
                            // that is not a digit, dot, plus or minus. For example, a raw
                            // "+012.345kg" followed by CR LF becomes "+012.345".
                            String rec = received.replaceAll("\\p{C}", "").replaceAll("\\s+", "").replaceAll("[^\\d.+-]", "");
                            try {
                                // Parsing normalises the number: "+012.345" is shown as 12.345.
                                double weight = Double.parseDouble(rec);
                                weightText.setText(weight + "");
                            } catch (Exception e) {
                                e.printStackTrace();
                                // Text that is not a valid number, such as an empty string or
                                // "1.2.3", is shown exactly as filtered.
                                weightText.setText(rec);
                            }
                        }
                    });
                    break;
                case 4:
                    // The name stored here is the one the state-3 branch later writes into the
                    // title and preferences.
                    deviceName = msg.getData().getString("device_name");
                    Toast.makeText(
                            getApplicationContext(),
                            "Connected to " + deviceName,
                            Toast.LENGTH_SHORT).show();
                    break;
                case 5:
                    Toast.makeText(
                            getApplicationContext(),
                            msg.getData().getString("toast"),
                            Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };

    private boolean hasLocationPermission() {
        // Checks the coarse location permission for this process; only PERMISSION_GRANTED counts
        // as true.
        int result = checkCallingOrSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION);
        return result == PackageManager.PERMISSION_GRANTED;
    }

    @SuppressWarnings("deprecation")
    @Override
    public boolean onMenuItemClick(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case R.id.action_settings:
                showSettingsDialog(this);
                break;
            case R.id.change_color:
                showColorsDialog(this);
                break;
            case R.id.unit:
                showUnitsDialog(this);
                break;
            case R.id.help:
                openHelp();
                break;
            case R.id.contact_us:
                openContactUs();
                break;
            case R.id.insecure_connect_scan:
                // Scanning opens the device list only after the permission is granted. Otherwise
                // it requests the permission with code 1, and onRequestPermissionsResult opens the
                // list once access is granted.
                if (hasLocationPermission()) {
                    Intent serverIntent = new Intent(this, DeviceListActivity.class);
                    startActivityForResult(serverIntent, REQUEST_CONNECT_DEVICE_INSECURE);
                } else {
                    String[] permissions = {Manifest.permission.ACCESS_COARSE_LOCATION};
                    ActivityCompat.requestPermissions(this, permissions, 1);
                }
                break;
            default:
                // Returning false reports that this listener did not handle the item.
                result = false;
                break;
        }
        return result;
    }

    public void initViews() {
        // The left title gets the app name, then titleText is pointed at the right title. The
        // handler writes the connection status into the right title.
        titleText = (TextView) findViewById(R.id.title_left_text);
        titleText.setText(R.string.app_name);
        titleText = (TextView) findViewById(R.id.title_right_text);
        moreButton = (ImageButton) findViewById(R.id.imgbtn_more);
        moreButton.setOnClickListener(this);

        weightText = (TextView) findViewById(R.id.tv_weight);
        unitText = (TextView) findViewById(R.id.tv_unit);

        companyText = (TextView) findViewById(R.id.tv_title);
        // Falls back to a string resource when no company title has been saved.
        companyText.setText(BluetoothReceiver.preferences.getString(AppConstants.appTitle, getString(R.string.Goldfield_tech)));

        tareButton = (Button) findViewById(R.id.btn_tare);
        modeButton = (Button) findViewById(R.id.btn_mode);
        memoryAddButton = (Button) findViewById(R.id.btn_m);
        memoryRecallButton = (Button) findViewById(R.id.btn_mr);
        tareButton.setOnClickListener(this);
        modeButton.setOnClickListener(this);
        memoryAddButton.setOnClickListener(this);
        memoryRecallButton.setOnClickListener(this);
        ViewTreeObserver vto = tareButton.getViewTreeObserver();
        // A one-shot listener: it removes itself on the first layout and records the tare button's
        // measured width for later square layouts.
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @SuppressWarnings("deprecation")
            @SuppressLint("NewApi")
            @Override
            public void onGlobalLayout() {
                tareButton.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                buttonWidth = tareButton.getMeasuredWidth();
            }
        });
        // Default colour code 1 means red text when nothing has been saved.
        applyTextColor(BluetoothReceiver.preferences.getInt(AppConstants.defaultColor, 1));

        // Unit code 0 shows grams and 1 shows kilograms, the same codes showUnitsDialog saves.
        // Other values keep the layout's text.
        switch (BluetoothReceiver.preferences.getInt(AppConstants.defaultUnit, 1)) {
            case 0:
                unitText.setText(getString(R.string.gm));
                break;
            case 1:
                unitText.setText(getString(R.string.kg));
                break;
            default:
                break;
        }
    }

    public void showPopup(View v) {
        // Item clicks go back to onMenuItemClick through this activity.
        PopupMenu popup = new PopupMenu(BluetoothReceiverActivity.this, v);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.more_menu, popup.getMenu());
        popup.setOnMenuItemClickListener(this);
        popup.show();
    }

    public void showSettingsDialog(Activity activity) {
        // Width is 90 percent of the screen, for example 972 px on a 1080 px display. Because the
        // dialog cannot be cancelled, only its two buttons close it.
        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_settings);
        dialog.setCancelable(false);
        Window window = dialog.getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        params.width = (int) (getDisplayMetrics(activity).widthPixels * 0.9);
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(params);
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        Button btn_cancel = (Button) dialog.findViewById(R.id.btn_setting_cancel);
        Button btn_ok = (Button) dialog.findViewById(R.id.btn_setting_ok);
        final EditText edt_companyName = (EditText) dialog.findViewById(R.id.edt_setting_cmpName);
        final EditText edt_password = (EditText) dialog.findViewById(R.id.edt_setting_password);
        edt_companyName.setText(BluetoothReceiver.preferences.getString(AppConstants.appTitle, getString(R.string.Goldfield_tech)));
        btn_ok.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String cmpName = edt_companyName.getText().toString();
                String pass = edt_password.getText().toString();
                // Checks run in order: empty company name, empty password, then password match.
                // Only a match saves the title, updates the header and closes the dialog.
                if (cmpName.equals("")) {
                    Toast.makeText(activity, "Please enter Company Name.", Toast.LENGTH_SHORT).show();
                } else if (pass.equals("")) {
                    Toast.makeText(activity, "Please enter Password.", Toast.LENGTH_SHORT).show();
                } else if (pass.equals("123456")) {
                    companyText.setText(cmpName);
                    BluetoothReceiver.preferences.edit().putString(AppConstants.appTitle, cmpName).commit();
                    dialog.dismiss();
                } else {
                    // A wrong password clears the field and leaves the dialog open for another
                    // try.
                    edt_password.setText("");
                    Toast.makeText(activity, "Password is wrong.", Toast.LENGTH_SHORT).show();
                }
            }
        });

        btn_cancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    public void showUnitsDialog(Activity activity) {
        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_units);
        dialog.setCancelable(false);
        Window window = dialog.getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        params.width = (int) (getDisplayMetrics(activity).widthPixels * 0.9);
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(params);
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        Button btn_cancel = (Button) dialog.findViewById(R.id.btn_cancel);
        Button btn_ok = (Button) dialog.findViewById(R.id.btn_ok);
        final RadioButton kg_radio = (RadioButton) dialog.findViewById(R.id.rb_kg);
        final RadioButton gram_radio = (RadioButton) dialog.findViewById(R.id.rb_gram);
        kg_radio.setOnClickListener(this);
        gram_radio.setOnClickListener(this);
        // Pre-checks the radio matching the saved unit code. An unknown code leaves both
        // unchecked.
        switch (BluetoothReceiver.preferences.getInt(AppConstants.defaultUnit, 1)) {
            case 0:
                gram_radio.setChecked(true);
                break;
            case 1:
                kg_radio.setChecked(true);
                break;
            default:
                break;
        }
        btn_ok.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Saves 1 for kilograms or 0 for grams. If neither radio is checked, nothing is
                // saved but the dialog still closes.
                if (kg_radio.isChecked()) {
                    unitText.setText(getString(R.string.kg));
                    BluetoothReceiver.preferences.edit().putInt(AppConstants.defaultUnit, 1).commit();
                } else if (gram_radio.isChecked()) {
                    unitText.setText(getString(R.string.gm));
                    BluetoothReceiver.preferences.edit().putInt(AppConstants.defaultUnit, 0).commit();
                }
                dialog.dismiss();
            }
        });

        btn_cancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    public void showColorsDialog(Activity activity) {
        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_colors);
        dialog.setCancelable(false);
        Window window = dialog.getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        params.width = (int) (getDisplayMetrics(activity).widthPixels * 0.9);
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(params);
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        Button btn_cancel = (Button) dialog.findViewById(R.id.btn_cancel);
        Button btn_ok = (Button) dialog.findViewById(R.id.btn_ok);
        redRadio = (RadioButton) dialog.findViewById(R.id.rb_red);
        blueRadio = (RadioButton) dialog.findViewById(R.id.rb_blue);
        greenRadio = (RadioButton) dialog.findViewById(R.id.rb_green);
        yellowRadio = (RadioButton) dialog.findViewById(R.id.rb_yellow);
        whiteRadio = (RadioButton) dialog.findViewById(R.id.rb_white);
        redRadio.setOnClickListener(this);
        blueRadio.setOnClickListener(this);
        greenRadio.setOnClickListener(this);
        yellowRadio.setOnClickListener(this);
        whiteRadio.setOnClickListener(this);
        // Pre-checks the radio for the saved colour code, defaulting to red.
        switch (BluetoothReceiver.preferences.getInt(AppConstants.defaultColor, 1)) {
            case 1:
                redRadio.setChecked(true);
                break;
            case 2:
                blueRadio.setChecked(true);
                break;
            case 3:
                greenRadio.setChecked(true);
                break;
            case 4:
                yellowRadio.setChecked(true);
                break;
            case 5:
                whiteRadio.setChecked(true);
                break;
            default:
                break;
        }
        btn_ok.setOnClickListener(new View.OnClickListener() {

            @SuppressWarnings("deprecation")
            @Override
            public void onClick(View v) {
                // If no radio is checked, 0 is saved. On the next start applyTextColor matches no
                // case for 0, so the layout's colours stay.
                int color = 0;
                if (redRadio.isChecked()) {
                    weightText.setTextColor(getResources().getColor(R.color.red));
                    unitText.setTextColor(getResources().getColor(R.color.red));
                    color = 1;
                } else if (blueRadio.isChecked()) {
                    weightText.setTextColor(getResources().getColor(R.color.blue));
                    unitText.setTextColor(getResources().getColor(R.color.blue));
                    color = 2;
                } else if (greenRadio.isChecked()) {
                    weightText.setTextColor(getResources().getColor(R.color.green));
                    unitText.setTextColor(getResources().getColor(R.color.green));
                    color = 3;
                } else if (yellowRadio.isChecked()) {
                    weightText.setTextColor(getResources().getColor(R.color.yellow));
                    unitText.setTextColor(getResources().getColor(R.color.yellow));
                    color = 4;
                } else if (whiteRadio.isChecked()) {
                    weightText.setTextColor(getResources().getColor(R.color.white));
                    unitText.setTextColor(getResources().getColor(R.color.white));
                    color = 5;
                }
                BluetoothReceiver.preferences.edit().putInt(AppConstants.defaultColor, color).commit();
                dialog.dismiss();
            }
        });

        btn_cancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    public void openContactUs() {
        // Contact and help screens slide in from the right.
        Intent intent = new Intent(this, ContactUsActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.enter_from_right, R.anim.exit_to_left);
    }

    public void openHelp() {
        Intent intent = new Intent(this, HelpActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.enter_from_right, R.anim.exit_to_left);
    }

    @SuppressWarnings({"unused"})
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Code 1 is the request made from the scan menu item. An empty grantResults, as from an
        // interrupted request, is handled like a denial.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Intent serverIntent = new Intent(this, DeviceListActivity.class);
                    startActivityForResult(serverIntent, REQUEST_CONNECT_DEVICE_INSECURE);
                } else {
                    String message = "Permission denied to find device";
                    Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
                }
                return;
            }
        }
    }
}
