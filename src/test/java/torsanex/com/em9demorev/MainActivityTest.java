/*
 * Drives the app's launcher activity under Robolectric against a simulated BLE latch and checks
 * the screen, dialogs, toasts and Bluetooth shadows. setUp builds the Latch before any launch,
 * because its constructor turns the adapter on and hooks the device's GATT connections. The
 * helpers chain: launch starts the activity, findLatch presses Scan and advertises, and connect
 * picks the first picker row and lets the link come up. later(ms) advances the paused main looper,
 * so posted callbacks and timers run in a fixed order: the 10 s scan deadline, the 3 s battery
 * read, the 250 ms key release and the 1 s retry.
 */
package torsanex.com.em9demorev;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Vibrator;
import android.provider.Settings;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.google.zxing.client.android.Intents;
import com.journeyapps.barcodescanner.CaptureActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * A new latch is made for each test, so any flag changes must come before connect, since the
     * latch reads its flags when the app calls connectGatt.
     */
    private Latch latch;
    /**
     * Kept so that tests can pause and resume the activity.
     */
    private ActivityController<? extends Activity> controller;
    private Activity activity;

    @Before
    public void setUp() {
        // Must come before launch, so that Bluetooth is on and the device answers connections when
        // the activity starts.
        latch = new Latch();
    }

    private void launch() throws Exception {
        // StartApp.launch resolves the manifest's launcher intent and runs setup, so the activity
        // is already created, started and resumed.
        controller = StartApp.launch();
        activity = controller.get();
    }

    private String text(int id) {
        // Buttons are also TextViews, so this reads button labels as well as status fields.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void later(long millis) {
        // Advances the main looper clock by millis and runs every task due by then; with 0 it runs
        // only the tasks that are already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        // Flushes whatever the click handler posted to the main looper.
        later(0);
    }

    private void touchKey(int action) {
        // Only the action matters here; the time, position and meta state are all zero.
        activity.findViewById(R.id.img_keyButton).dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0, 0, 0));
        later(0);
    }

    private int keyImage() {
        // Gives the resource id the drawable was built from, so tests can compare it with
        // R.drawable.keyon or R.drawable.key.
        return shadowOf(((ImageView) activity.findViewById(R.id.img_keyButton)).getDrawable()).getCreatedFromResId();
    }

    private static BluetoothDevice device(String address, String name) {
        // The address must be in colon-separated MAC form. A null name models a device that
        // advertises no name.
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        return device;
    }

    /** Scans and lets the latch be found and listed. */
    private void findLatch() throws Exception {
        launch();
        click(R.id.btn_control);
        // This may wait up to about a second for a scan callback, because the app registers its
        // scan on a worker thread.
        latch.advertise();
        later(0);
    }

    /** Picks the latch from the picker and lets the link come up. */
    private void connect() throws Exception {
        findLatch();
        // Row 0 is the latch, since it is the only device advertised.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        later(0);
    }

    /** Starts the code scanner and hands its result back as Android does. */
    private void scanCode(int resultCode, String contents) {
        click(R.id.btn_qr);
        // Taking the recorded start consumes it, so each call sees its own scanner request.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(CaptureActivity.class.getName(), request.getComponent().getClassName());
        // Delivers the result to the activity's onActivityResult as the answer to the recorded
        // request.
        shadowOf(activity).receiveResult(request, resultCode, new Intent().putExtra(Intents.Scan.RESULT, contents));
        later(0);
    }

    @Test
    public void startShowsTitleAndWaitingAndAsksForLocation() throws Exception {
        // A LOCATION_MODE of 0 means location is off, so the app is expected to open the location
        // settings screen.
        Settings.Secure.putInt(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.LOCATION_MODE, 0);
        launch();

        String version = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
        assertEquals("Acme BLE " + version, ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
        assertEquals("Waiting", text(R.id.txt_status));
        assertEquals("Scan", text(R.id.btn_control));
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // This is the request code the app uses for its location permission request.
        assertEquals(101, request.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}, request.requestedPermissions);
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
    }

    @Test
    public void startWithLocationGrantedAndOnAsksNothing() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        launch();

        assertNull(shadowOf(activity).getLastRequestedPermission());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void scanListsEachLatchOnceAndStopsAfterTenSeconds() throws Exception {
        launch();
        click(R.id.btn_control);
        assertEquals("Scanning", text(R.id.txt_status));

        // All found before the first is handled: each row must still name its own device.
        latch.advertise();
        // All five adverts arrive before the looper runs. The repeated latch advert must not add a
        // row, and only two of the three other devices' adverts are expected to be listed.
        Latch.advertise(device("00:11:22:33:44:55", "Thermostat"));
        Latch.advertise(device("00:11:22:33:44:66", null));
        latch.advertise();
        Latch.advertise(device("00:11:22:33:44:77", "Door r4-EM-99"));
        later(0);
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(picker.isShowing());
        ListAdapter rows = picker.getListView().getAdapter();
        assertEquals(2, rows.getCount());
        // The label is the device name plus the last two address bytes: "EM9 Latch" and "E9:42"
        // from C4:7F:51:0A:E9:42.
        assertEquals("EM9 Latch E9:42", rows.getItem(0));
        assertEquals("Door r4-EM-99 44:77", rows.getItem(1));

        later(10_000);
        assertEquals("Waiting", text(R.id.txt_status));
        assertEquals("Scan", text(R.id.btn_control));
        // An empty callback list shows that the scan was stopped with the scanner, not just hidden
        // on screen.
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks().isEmpty());
    }

    @Test
    public void scanWithBluetoothOffFailsQuietly() throws Exception {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBleScanAlwaysAvailable(false);
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        // Exceptions on a worker thread would not fail a test running on this thread, so they are
        // collected here instead.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        launch();
        click(R.id.btn_control);
        Thread.sleep(200); // time for a scan's worker thread to run, were one started
        Thread.setDefaultUncaughtExceptionHandler(null);

        // Comparing the strings puts any crash messages into the failure output.
        assertEquals("[]", crashes.toString());
    }

    @Test
    public void pickingTheLatchConnectsAndStaysConnectedPastTheDeadline() throws Exception {
        findLatch();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        // Runs a single queued task, leaving the latch's posted connection report pending, so the
        // in-between "Connecting" status can be seen.
        shadowOf(Looper.getMainLooper()).runOneTask();
        assertEquals("Connecting", text(R.id.txt_status));

        later(0);
        // Once connected, the status shows the name plus the full address.
        assertEquals("EM9 Latch C4:7F:51:0A:E9:42", text(R.id.txt_status));
        assertEquals("Disconnect", text(R.id.btn_control));
        assertEquals(R.drawable.keyon, keyImage());
        // This passes the 10 s scan deadline, which must not tear down a live link.
        later(10_000);
        assertEquals("Disconnect", text(R.id.btn_control));
    }

    @Test
    public void latchWithoutNotifyCharacteristicGivesErrorConnecting() throws Exception {
        latch.notifies = false;
        connect();

        assertEquals("Error Connecting", text(R.id.txt_status));
    }

    @Test
    public void latchWithoutPrimaryServiceGivesErrorConnecting() throws Exception {
        latch.offersPrimaryService = false;
        connect();

        assertEquals("Error Connecting", text(R.id.txt_status));
    }

    @Test
    public void stateByteShowsLatchAndDoorByTheReverseSetting() throws Exception {
        connect();
        // State 1 sets bit 0 only. With reverse on, which is the default, that reads Unlocked and
        // Closed; after reverse is turned off below, the same byte reads Locked and Open.
        latch.sendState(1);
        later(0);
        assertEquals("Unlocked", text(R.id.txt_latch));
        assertEquals("Closed", text(R.id.txt_doorState));

        // commit writes at once, so the next notification already sees the new setting.
        activity.getSharedPreferences("REVERSED", Context.MODE_PRIVATE).edit().putBoolean("reversed", false).commit();
        latch.sendState(1);
        later(0);
        assertEquals("Locked", text(R.id.txt_latch));
        assertEquals("Open", text(R.id.txt_doorState));
    }

    @Test
    public void batteryIsReadThreeSecondsAfterConnecting() throws Exception {
        connect();
        later(3000);

        // Latch.BATTERY is 87, so the expected text is "Battery:87%".
        assertEquals("Battery:" + Latch.BATTERY + "%", text(R.id.txt_battery));
    }

    @Test
    public void keyVibratesAndSendsPressThenReleaseAfter250Ms() throws Exception {
        connect();
        Vibrator vibrator = activity.getSystemService(Vibrator.class);
        touchKey(MotionEvent.ACTION_DOWN);
        assertTrue(shadowOf(vibrator).isVibrating());
        assertArrayEquals(new byte[]{1}, latch.lastWritten());

        touchKey(MotionEvent.ACTION_UP);
        // The release is due exactly 250 ms after ACTION_UP: at 249 ms the press byte is still the
        // last one written, and at 250 ms the release byte is.
        later(249);
        assertArrayEquals(new byte[]{1}, latch.lastWritten());
        later(1);
        assertArrayEquals(new byte[]{2}, latch.lastWritten());
    }

    @Test
    public void disconnectClearsTheScreen() throws Exception {
        connect();
        // State 3 sets both bits, and 3 s lets the battery read fill in, so the clearing is
        // checked on filled views.
        latch.sendState(3);
        later(3000);
        click(R.id.btn_control);

        assertEquals("Waiting", text(R.id.txt_status));
        assertEquals("Scan", text(R.id.btn_control));
        assertEquals("", text(R.id.txt_latch) + text(R.id.txt_doorState) + text(R.id.txt_battery));
        assertEquals(R.drawable.key, keyImage());
        // Index 0 is the only connection made in this test.
        assertTrue(shadowOf(shadowOf(latch.device).getBluetoothGatts().get(0)).isClosed());

        // The first scan's deadline, 10 s after it began, no longer applies to a new scan.
        click(R.id.btn_control);
        // The old scan began about 3 s before this click, so 8 s later is roughly 11 s after it:
        // past its deadline, but only 8 s into the new scan.
        later(8000);
        assertEquals("Scanning", text(R.id.txt_status));
    }

    @Test
    public void pausingDisconnectsUnlessACodeScanIsPending() throws Exception {
        connect();
        // Starts the code scanner, so a result is now pending while the activity pauses.
        click(R.id.btn_qr);
        controller.pause();
        later(0);
        assertEquals("Disconnect", text(R.id.btn_control));

        // A cancelled result clears the pending scan, so the plain pause that follows must
        // disconnect.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        controller.resume().pause();
        later(0);
        assertEquals("Waiting", text(R.id.txt_status));
    }

    @Test
    public void evenLatchCodePressesAndReleasesTheKey() throws Exception {
        connect();
        // The trailing number 12346 is even and is accepted as a latch code; the odd 12345 in the
        // next test is rejected.
        scanCode(Activity.RESULT_OK, "https://www.southco.com/?=12346");
        assertArrayEquals(new byte[]{1}, latch.lastWritten());

        // A scanned code presses the key and releases it by 500 ms later.
        later(500);
        assertArrayEquals(new byte[]{2}, latch.lastWritten());
    }

    @Test
    public void otherCodesAndNoLinkGiveTheirMessages() throws Exception {
        launch();
        click(R.id.btn_qr);
        assertEquals("Please connect to latch before scanning a code", ShadowToast.getTextOfLatestToast());

        connect();
        scanCode(Activity.RESULT_OK, "https://www.southco.com/?=12345");
        assertEquals("Invalid latch code", ShadowToast.getTextOfLatestToast());
        scanCode(Activity.RESULT_OK, "https://example.com/?=12346");
        assertEquals("Invalid code", ShadowToast.getTextOfLatestToast());
        // A code that cannot be split into its expected parts gives the parse message instead.
        scanCode(Activity.RESULT_OK, "southco.com/?=12");
        assertEquals("Unable to parse code", ShadowToast.getTextOfLatestToast());
        scanCode(Activity.RESULT_CANCELED, null);
        assertEquals("Cancelled", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void reverseMenuItemShowsAndTogglesTheSetting() throws Exception {
        launch();
        later(0);
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        // Being checked at start means the reverse setting is true when nothing is stored yet.
        assertTrue(menu.findItem(R.id.action_reverse).isChecked());

        menu.performIdentifierAction(R.id.action_reverse, 0);
        // The default passed here is true, so reading false proves that a false value was stored.
        assertFalse(activity.getSharedPreferences("REVERSED", Context.MODE_PRIVATE).getBoolean("reversed", true));
        assertFalse(menu.findItem(R.id.action_reverse).isChecked());
    }

    @Test
    public void lostLinkIsRetriedAtOnceThenAfterOneSecond() throws Exception {
        connect();
        // With answers cleared, no retry succeeds, and each connectGatt adds a GATT: the first one
        // plus the immediate retry makes 2, and the retry one second later makes 3.
        latch.answers = false;
        latch.drop();
        later(0);
        assertEquals(2, shadowOf(latch.device).getBluetoothGatts().size());
        later(1000);
        assertEquals(3, shadowOf(latch.device).getBluetoothGatts().size());
    }

    @Test
    public void noSecondRetryOnceTheLinkIsBackNorAnyAfterAskedDisconnect() throws Exception {
        connect();
        // Here the latch still answers, so the immediate retry reconnects; a count still at 2
        // after a second shows that no further retry was scheduled.
        latch.drop();
        later(1000);
        assertEquals(2, shadowOf(latch.device).getBluetoothGatts().size());
        assertEquals("Disconnect", text(R.id.btn_control));

        // A disconnect the user asks for must not start any retry, so the count stays at 2.
        click(R.id.btn_control);
        later(1000);
        assertEquals(2, shadowOf(latch.device).getBluetoothGatts().size());
    }
}
