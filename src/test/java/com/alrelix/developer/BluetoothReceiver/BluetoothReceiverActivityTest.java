/*
 * Drives the main screen, the device list and the help and contact screens under Robolectric, with
 * Bluetooth supplied by Robolectric's shadows. Activities are built through start, which records
 * each controller so leave can tear them down, and idles the main looper so work posted during
 * setup has run. The connection's threads run for real, so waitFor polls a view while idling until
 * their messages have reached the main looper. connectScale walks the whole menu, device-list and
 * result path and is the setup for every test that needs a live link; readings go in through the
 * shadow socket's feeder and tare bytes come out through its sink. Preferences persist across
 * activities within a test, which several tests use to check that a choice survives a fresh start.
 */
package com.alrelix.developer.BluetoothReceiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.RadioButton;
import android.widget.TextView;

import com.alrelix.developer.BluetoothReceiver.storage.AppConstants;
import com.alrelix.developer.BluetoothReceiver.storage.StartupCheck;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

/**
 * The NamedDevice shadow applies to every test, so every BluetoothDevice reports the name "Scale".
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BluetoothReceiverActivityTest.NamedDevice.class)
public class BluetoothReceiverActivityTest {
    /**
     * The one address used throughout: the bonded device, the found device, the device that
     * connects in, and the socket built by socket().
     */
    private static final String ADDRESS = "00:11:22:33:44:55";

    /** Names every device "Scale": the host keeps a device's name per instance. */
    @Implements(BluetoothDevice.class)
    public static class NamedDevice extends ShadowBluetoothDevice {
        /**
         * Only the name getter is replaced; every other device call falls through to the standard
         * shadow.
         */
        @Implementation
        protected String getName() {
            return "Scale";
        }
    }

    /**
     * Each controller built by start is recorded here so leave can pause, stop and destroy it. A
     * test that tears an activity down itself first removes that controller from the list.
     */
    private final List<ActivityController<?>> started = new ArrayList<>();

    @After
    public void leave() {
        for (ActivityController<?> controller : started) {
            // Tearing down runs each activity's onDestroy, which for the main screen stops its
            // connection, as leavingStopsTheConnectionAndBluetooth checks.
            controller.pause().stop().destroy();
        }
    }

    private Application app() {
        return RuntimeEnvironment.getApplication();
    }

    private BluetoothAdapter adapter() {
        return BluetoothAdapter.getDefaultAdapter();
    }

    private <T extends Activity> T start(Class<T> type, Intent intent) {
        // setup takes the activity through create, start and resume, and the idle that follows
        // lets work posted during those callbacks run.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        started.add(controller);
        idle();
        return controller.get();
    }

    private BluetoothReceiverActivity start() {
        return start(BluetoothReceiverActivity.class, null);
    }

    /** A start after the first one, when help has been shown already. */
    private BluetoothReceiverActivity laterStart() {
        // Calling the check once marks help as shown in the preferences, so the activity started
        // next opens no help screen.
        StartupCheck.shouldShowHelp(app());
        return start();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the connection's threads have brought the condition about. */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 500 passes of 10 ms each, about five seconds, before the assertion fails.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            // The connection's handler messages are queued on the main looper and run only when
            // the test idles it.
            idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void clickMenu(BluetoothReceiverActivity activity, int id) {
        activity.findViewById(R.id.imgbtn_more).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // Six menu items are expected before one is fired, so any change to the menu fails here.
        assertEquals(6, popup.getMenu().size());
        popup.getMenu().performIdentifierAction(id, 0);
        idle();
    }

    private static BluetoothSocket socket() throws IOException {
        // A socket to ADDRESS with the same UUID the connection uses; the tests reach the link's
        // streams through its shadow.
        return BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS)
                .createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
    }

    private static BluetoothConnection connection(BluetoothReceiverActivity activity) {
        // Reads the activity's private connection field by reflection so a test can check its
        // state or reach its server socket.
        return ReflectionHelpers.getField(activity, "connection");
    }

    private static Dialog openDialog(BluetoothReceiverActivity activity, int menuId) {
        clickMenu(activity, menuId);
        return ShadowDialog.getLatestDialog();
    }

    private static void click(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
        idle();
    }

    private static void pick(ListView list, int position) {
        // Passes the position as the id too; DeviceListActivity reads only the position.
        list.performItemClick(list.getChildAt(position), position, position);
    }

    /** Menu, device list, the paired scale picked: the main screen dials it. */
    private BluetoothReceiverActivity connectScale() throws Exception {
        // The granted permission lets the menu open the device list without a prompt, and the
        // single bonded device fills the paired list's first row.
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(adapter()).setBondedDevices(Collections.singleton(adapter().getRemoteDevice(ADDRESS)));
        BluetoothReceiverActivity activity = laterStart();
        clickMenu(activity, R.id.insecure_connect_scan);
        // The menu item started the device list for a result; the same Intent starts that list
        // here and routes its result back.
        IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        DeviceListActivity list = start(DeviceListActivity.class, request.intent);
        assertEquals("Scale\n" + ADDRESS, ((ListView) list.findViewById(R.id.paired_devices)).getItemAtPosition(0));
        pick(list.findViewById(R.id.paired_devices), 0);
        assertTrue(list.isFinishing());
        // Delivers the list's result code and Intent to the main activity. The wait below passes
        // only once a dial thread has connected and its state message has reached the title.
        shadowOf(activity).receiveResult(request.intent, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
        waitFor(() -> text(activity, R.id.title_right_text).equals("connected to Scale"));
        return activity;
    }

    @Test
    public void firstStartShowsSavedLooksAndOpensHelp() {
        // A first start with empty preferences shows the default title, unit "kg" and red weight
        // text, opens help, and Bluetooth is still off.
        BluetoothReceiverActivity activity = start();
        assertEquals("Bluetooth Receiver", text(activity, R.id.title_left_text));
        assertEquals("Goldfield Tech", text(activity, R.id.tv_title));
        assertEquals("kg", text(activity, R.id.tv_unit));
        assertEquals(app().getColor(R.color.red), ((TextView) activity.findViewById(R.id.tv_weight)).getCurrentTextColor());
        assertEquals(HelpActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertFalse(adapter().isEnabled());

        // Unit 0 and colour 3 are written straight into preferences, and the second start is
        // expected to show "gm" and green for them.
        BluetoothReceiver.preferences.edit().putString(AppConstants.appTitle, "Acme")
                .putInt(AppConstants.defaultUnit, 0).putInt(AppConstants.defaultColor, 3).commit();
        BluetoothReceiverActivity later = start();
        assertNull(shadowOf(later).getNextStartedActivity());
        assertEquals("Acme", text(later, R.id.tv_title));
        assertEquals("gm", text(later, R.id.tv_unit));
        assertEquals(app().getColor(R.color.green), ((TextView) later.findViewById(R.id.tv_unit)).getCurrentTextColor());
        // By the second start the adapter is on and the connection is listening, state 1.
        assertTrue(adapter().isEnabled());
        assertEquals(1, connection(later).getState());
        assertEquals("not connected", text(later, R.id.title_right_text));
    }

    @Test
    public void menuOpensHelpAndContactScreens() {
        BluetoothReceiverActivity activity = laterStart();
        // Both items start their screens without a result; those Intents are then used to start
        // the screens and compare the text they show.
        clickMenu(activity, R.id.help);
        Intent help = shadowOf(activity).getNextStartedActivity();
        clickMenu(activity, R.id.contact_us);
        Intent contact = shadowOf(activity).getNextStartedActivity();
        assertEquals(app().getString(R.string.help_text), screenText(start(HelpActivity.class, help)));
        assertEquals(app().getString(R.string.contact_text), screenText(start(ContactUsActivity.class, contact)));
    }

    private static String screenText(Activity activity) {
        // Each text screen's content holds a scroll view whose first child is the text view.
        ViewGroup scroll = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        return ((TextView) scroll.getChildAt(0)).getText().toString();
    }

    @Test
    public void connectAsksForLocationFirst() {
        BluetoothReceiverActivity activity = laterStart();
        clickMenu(activity, R.id.insecure_connect_scan);
        // Without the location permission the connect item asks for it with request code 1 instead
        // of opening the list.
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
        // Consumes the prompt's Intent, so the next checks see only what the permission results
        // start.
        shadowOf(activity).getNextStartedActivity(); // the host's permission prompt
        String[] permissions = {Manifest.permission.ACCESS_COARSE_LOCATION};
        // A denial only toasts and starts nothing; the grant that follows opens the device list
        // for a result.
        activity.onRequestPermissionsResult(1, permissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("Permission denied to find device", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
        activity.onRequestPermissionsResult(1, permissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(DeviceListActivity.class.getName(),
                shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void pickedScaleIsConnectedAndSaved() throws Exception {
        connectScale();
        // The toast names the connected device, and its address and name are then saved as the
        // default device.
        assertEquals("Connected to Scale", ShadowToast.getTextOfLatestToast());
        assertEquals(ADDRESS, BluetoothReceiver.preferences.getString(AppConstants.defaultDeviceAddress, ""));
        assertEquals("Scale", BluetoothReceiver.preferences.getString(AppConstants.defaultDeviceName, ""));
    }

    @Test
    public void readingsShowAsTheWeight() throws Exception {
        BluetoothReceiverActivity activity = connectScale();
        // A framed reading "W: +012.345 kg\r\n" is expected to show as "12.345", and "O-L\r\n" as
        // "-".
        shadowOf(socket()).getInputStreamFeeder().write("W: +012.345 kg\r\n".getBytes());
        waitFor(() -> text(activity, R.id.tv_weight).equals("12.345"));
        shadowOf(socket()).getInputStreamFeeder().write("O-L\r\n".getBytes());
        waitFor(() -> text(activity, R.id.tv_weight).equals("-"));
    }

    @Test
    public void tareSendsTOnlyWhenConnected() throws Exception {
        BluetoothReceiverActivity unconnected = laterStart();
        // Without a link, tare only toasts "not connected" and sends nothing.
        unconnected.findViewById(R.id.btn_tare).performClick();
        assertEquals("not connected", ShadowToast.getTextOfLatestToast());

        BluetoothReceiverActivity activity = connectScale();
        activity.findViewById(R.id.btn_tare).performClick();
        // After connecting, tare writes exactly one byte, 'T', to the socket's output.
        assertEquals(1, shadowOf(socket()).getOutputStreamSink().available());
        assertEquals('T', shadowOf(socket()).getOutputStreamSink().read());
    }

    @Test
    public void lostConnectionToastsAndResets() throws Exception {
        BluetoothReceiverActivity activity = connectScale();
        shadowOf(socket()).getInputStreamFeeder().write("12.5".getBytes());
        waitFor(() -> text(activity, R.id.tv_weight).equals("12.5"));
        // Closing the feeder makes the read return -1, so the ConnectedThread calls failed: the
        // loss toast, the weight reset to "000.000", and state 1 once start listens again.
        shadowOf(socket()).getInputStreamFeeder().close();
        waitFor(() -> text(activity, R.id.title_right_text).equals("not connected"));
        assertEquals("Device connection was lost", ShadowToast.getTextOfLatestToast());
        assertEquals("000.000", text(activity, R.id.tv_weight));
        assertEquals(1, connection(activity).getState());
    }

    @Test
    public void savedScaleIsDialledASecondAfterResume() throws Exception {
        // With a saved address the main screen dials it by itself; one second of looper time runs
        // the delayed dial, and waitFor then lets the dial thread finish.
        BluetoothReceiver.preferences.edit().putString(AppConstants.defaultDeviceAddress, ADDRESS).commit();
        BluetoothReceiverActivity activity = laterStart();
        assertEquals("not connected", text(activity, R.id.title_right_text));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        waitFor(() -> text(activity, R.id.title_right_text).equals("connected to Scale"));
    }

    @Test
    public void failedConnectToastsAndListensAgain() throws Exception {
        // The host's socket throws this exception from a connect once it is closed.
        shadowOf(socket()).setConnectException(new IOException("refused"));
        // dial catches the exception, finds its socket still current, and calls failed, which
        // toasts and restarts listening, hence state 1 below.
        socket().close();
        BluetoothReceiver.preferences.edit().putString(AppConstants.defaultDeviceAddress, ADDRESS).commit();
        BluetoothReceiverActivity activity = laterStart();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        waitFor(() -> "Unable to connect device".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("not connected", text(activity, R.id.title_right_text));
        assertEquals(1, connection(activity).getState());
    }

    @Test
    public void scaleThatConnectsInIsConnected() throws Exception {
        BluetoothReceiverActivity activity = laterStart();
        // Takes the server socket that start opened and has the device connect to it, so accept
        // runs and calls connected with the remote device.
        BluetoothServerSocket server = ReflectionHelpers.getField(connection(activity), "serverSocket");
        shadowOf(server).deviceConnected(adapter().getRemoteDevice(ADDRESS));
        waitFor(() -> text(activity, R.id.title_right_text).equals("connected to Scale"));
        // A device that connects in is saved as the default, just like a picked one.
        assertEquals(ADDRESS, BluetoothReceiver.preferences.getString(AppConstants.defaultDeviceAddress, ""));
    }

    @Test
    public void leavingStopsTheConnectionAndBluetooth() {
        BluetoothReceiverActivity activity = laterStart();
        BluetoothConnection connection = connection(activity);
        // Removed from started so leave does not tear this activity down a second time.
        ActivityController<?> controller = started.remove(0);
        controller.pause().stop().destroy();
        assertEquals(0, connection.getState());
        // Destroying stops the connection (state 0) and turns Bluetooth off; when Bluetooth was
        // already on before the next start, destroying that activity leaves it on.
        assertFalse(adapter().isEnabled());

        adapter().enable();
        start();
        started.remove(0).pause().stop().destroy();
        assertTrue(adapter().isEnabled());
    }

    @Test
    public void companyNameNeedsTheRightPassword() {
        BluetoothReceiverActivity activity = laterStart();
        Dialog dialog = openDialog(activity, R.id.action_settings);
        EditText name = dialog.findViewById(R.id.edt_setting_cmpName);
        EditText password = dialog.findViewById(R.id.edt_setting_password);
        // The dialog checks an empty name, then an empty password, then a wrong one.
        name.setText("");
        click(dialog, R.id.btn_setting_ok);
        assertEquals("Please enter Company Name.", ShadowToast.getTextOfLatestToast());
        name.setText("Acme");
        click(dialog, R.id.btn_setting_ok);
        assertEquals("Please enter Password.", ShadowToast.getTextOfLatestToast());
        password.setText("654321");
        click(dialog, R.id.btn_setting_ok);
        // A wrong password clears the field and keeps the dialog open with the title unchanged.
        assertEquals("Password is wrong.", ShadowToast.getTextOfLatestToast());
        assertEquals("", password.getText().toString());
        assertTrue(dialog.isShowing());
        assertEquals("Goldfield Tech", text(activity, R.id.tv_title));
        password.setText("123456");
        // Only the right password closes the dialog, shows the name as the title and saves it to
        // preferences.
        click(dialog, R.id.btn_setting_ok);
        assertFalse(dialog.isShowing());
        assertEquals("Acme", text(activity, R.id.tv_title));
        assertEquals("Acme", BluetoothReceiver.preferences.getString(AppConstants.appTitle, ""));
    }

    @Test
    public void unitIsShownAndSaved() {
        BluetoothReceiverActivity activity = laterStart();
        Dialog dialog = openDialog(activity, R.id.unit);
        // Choosing gram and confirming shows "gm" at once, and a fresh start reads the same unit
        // back from preferences.
        click(dialog, R.id.rb_gram);
        click(dialog, R.id.btn_ok);
        assertEquals("gm", text(activity, R.id.tv_unit));
        assertEquals("gm", text(start(), R.id.tv_unit));
    }

    @Test
    public void colourIsExclusiveShownAndSaved() {
        BluetoothReceiverActivity activity = laterStart();
        Dialog dialog = openDialog(activity, R.id.change_color);
        // Picking yellow unchecks red, so the colour buttons act as one group. The choice colours
        // the weight now and the unit on a fresh start.
        click(dialog, R.id.rb_yellow);
        assertFalse(((RadioButton) dialog.findViewById(R.id.rb_red)).isChecked());
        click(dialog, R.id.btn_ok);
        int yellow = app().getColor(R.color.yellow);
        assertEquals(yellow, ((TextView) activity.findViewById(R.id.tv_weight)).getCurrentTextColor());
        assertEquals(yellow, ((TextView) start().findViewById(R.id.tv_unit)).getCurrentTextColor());
    }

    @Test
    public void rotationGivesTheButtonsTheMeasuredWidth() {
        BluetoothReceiverActivity activity = laterStart();
        Button tare = activity.findViewById(R.id.btn_tare);
        // The width is measured in portrait, and after the landscape change all four buttons must
        // get it as their fixed layout width.
        int width = tare.getMeasuredWidth();
        assertTrue(width > 0);
        Configuration landscape = new Configuration(activity.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        activity.onConfigurationChanged(landscape);
        for (int id : new int[]{R.id.btn_tare, R.id.btn_mode, R.id.btn_m, R.id.btn_mr}) {
            assertEquals(width, activity.findViewById(id).getLayoutParams().width);
        }
    }

    @Test
    public void emptyDeviceListsSaySoAndReturnNothing() {
        DeviceListActivity list = start(DeviceListActivity.class, null);
        ListView paired = list.findViewById(R.id.paired_devices);
        // With no bonded devices the paired list shows its empty-list row, and picking it does
        // nothing because that row holds no newline.
        assertEquals("No devices have been paired", paired.getItemAtPosition(0));
        pick(paired, 0);
        list.findViewById(R.id.button_scan).performClick();
        assertTrue(adapter().isDiscovering());
        // A discovery-finished broadcast with nothing found adds the "No devices found" row.
        app().sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        idle();
        assertEquals("No devices found", ((ListView) list.findViewById(R.id.new_devices)).getItemAtPosition(0));
        assertFalse(list.isFinishing());
        // Going back without a pick leaves the RESULT_CANCELED set in onCreate.
        list.onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(list).getResultCode());
    }

    @Test
    public void scanListsFoundDevicesToPick() {
        DeviceListActivity list = start(DeviceListActivity.class, null);
        list.findViewById(R.id.button_scan).performClick();
        // A found broadcast adds a "Scale\n" row with the address; picking it stops discovery and
        // returns the address with RESULT_OK.
        app().sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, adapter().getRemoteDevice(ADDRESS)));
        idle();
        ListView found = list.findViewById(R.id.new_devices);
        pick(found, 0);
        assertFalse(adapter().isDiscovering());
        assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
        assertEquals(ADDRESS, shadowOf(list).getResultIntent().getStringExtra(DeviceListActivity.deviceAddressKey));
    }
}
