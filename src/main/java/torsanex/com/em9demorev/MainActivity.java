/*
 * Runs the latch screen. It scans for Bluetooth LE latches through BleSensorClient, lets the user
 * pick one, shows lock, door and battery state, and sends press and release bytes from a key
 * image. Client listener calls, touches and QR results are mostly turned into integer-coded
 * messages for handler, and most changes to the views, UiState and connectedFlag happen there.
 * While connected, a self-renewing message reads the battery every 3 seconds. A stored boolean
 * flips how the status bits are read, and pausing or stopping drops the link unless a QR scan is
 * open.
 */
package torsanex.com.em9demorev;

import android.support.v7.app.AppCompatActivity;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.provider.Settings;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.util.ArrayList;

public class MainActivity extends AppCompatActivity {
    /**
     * Separate from the client's own BleState. It is set in onCreate, by handler cases, by
     * handleKeyEvent and by onTimeout.
     */
    private UiState state;
    AlertDialog deviceDialog;
    BleSensorClient bleController;
    /**
     * Kept in step with the rows of deviceAdapter; the picker's click position is used as an index
     * into it.
     */
    ArrayList<BluetoothDevice> devices;
    /**
     * The most recent matching device. showDevicePicker does nothing until it is set.
     */
    BluetoothDevice pendingDevice;
    /**
     * connectedFlag is true from the ready message until an error or disconnect message. qrPending
     * stops onPause and onStop from disconnecting while the QR scanner is in front.
     */
    boolean connectedFlag = false, qrPending;
    ArrayAdapter deviceAdapter;
    TextView statusText, latchText, doorStateText, batteryText;
    ImageView keyButton;
    Button controlButton;
    private Vibrator vibrator;

    enum UiState {
        IDLE,
        SCANNING,
        CONNECTING,
        CONNECTED,
        DISCONNECT
    }


    /**
     * Created while the activity is built, so its messages run on the main thread. That lets
     * callbacks from other threads update the views safely by posting here.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // A newly found matching device is added to the picker.
                case 8912:
                    showDevicePicker((BluetoothDevice) msg.obj);
                    break;
                case 9182:
                    // Element 0 is the latch text and element 1 the door text, as built in
                    // onDataReceived.
                    latchText.setText(msg.getData().getStringArray("latchState")[0]);
                    doorStateText.setText(msg.getData().getStringArray("latchState")[1]);
                    break;
                case 6228:
                    showBattery(msg.getData().getByteArray("batterypack"));
                    break;
                // Sent after a pick in the dialog. Scanning stops before reconnect is called for
                // the device passed to setDevice.
                case 9512:
                    setStatus("Connecting");
                    setControlText("Connecting");
                    bleController.stopScan();

                    bleController.reconnect();
                    break;
                // Retry timeout: the UI goes back to IDLE unless a connection has already been
                // made.
                case 7598:
                    if (state != UiState.CONNECTED) {
                        state = UiState.IDLE;
                        setStatus("Waiting");
                        setControlText("Scan");
                    }
                    break;
                // Sent by onConnectionLost, at most twice. An error is shown only when
                // connectAfterDelay returns false.
                case 7874:
                    if (!bleController.connectAfterDelay()) {
                        setStatus("Error getting GATT");
                    }
                    break;
                // The second setStatus replaces "Connected" with the device name and address.
                // scheduleBatteryPoll starts the 3-second battery chain.
                case 4598:
                    state = UiState.CONNECTED;
                    setStatus("Connected");
                    setControlText("Disconnect");
                    setStatus(bleController.getDeviceName() + " " + bleController.getDeviceAddress());
                    keyButton.setImageResource(R.drawable.keyon);
                    connectedFlag = true;
                    scheduleBatteryPoll();
                    break;
                // UiState is left unchanged here; only the texts, the key image and connectedFlag
                // are reset.
                case 8217:
                    setStatus("Error Connecting");
                    latchText.setText("");
                    doorStateText.setText("");
                    keyButton.setImageResource(R.drawable.key);
                    connectedFlag = false;
                    break;

                case 7564:
                    // handleKeyEvent treats DISCONNECT like IDLE, so the next press starts a new
                    // scan.
                    state = UiState.DISCONNECT;
                    setStatus("Waiting");
                    setControlText("Scan");
                    latchText.setText("");
                    doorStateText.setText("");
                    batteryText.setText("");
                    keyButton.setImageResource(R.drawable.key);
                    connectedFlag = false;
                    break;
                // 4562 and 9686 are the key press and release from the key image and the QR path.
                // 9854 comes from the control button and carries a different signal, which
                // disconnects when connected.
                case 4562:
                    handleKeyEvent(true, 9835);
                    break;
                case 9854:
                    handleKeyEvent(true, 1384);
                    break;
                case 9686:
                    handleKeyEvent(false, 9835);
                    break;
                case 9546:
                    // Battery tick: it reads and re-arms only while CONNECTED, so the chain stops
                    // by itself after a disconnect.
                    if (state == UiState.CONNECTED) {
                        bleController.readBatteryLevel();
                        scheduleBatteryPoll();
                    }
                    break;
                default:
                    break;
            }
        }
    };

    private void showDevicePicker(BluetoothDevice foundDevice) {
        // The dialog and its adapter are built once, from the first device. Later devices only add
        // rows, and the dialog is shown again if it was dismissed.
        if (pendingDevice != null) {
            if (deviceDialog == null) {
                AlertDialog.Builder deviceDialogBuilder = new AlertDialog.Builder(this);
                deviceDialogBuilder.setTitle("Select Latch");
                deviceAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
                // The last five characters of the colon-separated address label the row; for
                // example AA:BB:CC:DD:EE:FF gives EE:FF.
                String text = foundDevice.getName() + " " + foundDevice.getAddress().substring(12, 17);
                deviceAdapter.add(text);
                deviceDialogBuilder.setAdapter(deviceAdapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int position) {
                        // The click position indexes devices. This works because rows and list
                        // entries are added in the same order and resetDevices clears both.
                        BluetoothDevice device = devices.get(position);
                        bleController.setDevice(device);
                        handler.sendEmptyMessage(9512);
                    }
                });
                deviceDialog = deviceDialogBuilder.create();
            } else {
                String text = foundDevice.getName() + " " + foundDevice.getAddress().substring(12, 17);
                deviceAdapter.add(text);
            }

            if (!deviceDialog.isShowing() && !deviceAdapter.isEmpty()) {
                deviceDialog.show();
            }
        }
    }

    private void handleQrCode(String code) {
        // A code must contain a fixed marker, five digits forming an even number must follow the
        // URL marker, and the latch must be connected.
        if (code.contains("southco")) {
            // +7 skips the seven characters of ".com/?=". For example, a code ending
            // ".com/?=12346" gives 12346, which is even, so it is accepted. An odd value gives
            // "Invalid latch code", and a non-numeric or too-short tail throws and is reported as
            // unparseable.
            int position = code.indexOf(".com/?=") + 7;
            try {
                code = code.substring(position, position + 5);
                if (code != null) {
                    if (Integer.valueOf(code) % 2 == 0) {
                        if (state == UiState.CONNECTED) {
                            // Same messages as a touch on the key image: a press at once, then a
                            // release after 500 ms.
                            handler.sendEmptyMessage(4562);
                            handler.sendEmptyMessageDelayed(9686, 500);
                        } else {
                            Toast.makeText(this, "Please connect to latch before scanning code", Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, "Invalid latch code", Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, "Invalid code", Toast.LENGTH_LONG).show();
                }
            } catch (Exception e) {
                Toast.makeText(this, "Unable to parse code", Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, "Invalid code", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * A press's effect depends on UiState. From IDLE or DISCONNECT it starts a scan, while
     * SCANNING it clears the found devices, and while CONNECTED it sends a byte or disconnects.
     * CONNECTING has no case, so nothing happens. A key release in IDLE also starts a scan.
     */
    private void handleKeyEvent(boolean isPress, int signal) {
        switch (state) {
            case IDLE:
            case DISCONNECT:
                bleController.setEnabled(true);
                state = UiState.SCANNING;
                setStatus("Scanning");
                setControlText("Scanning");
                latchText.setText("");

            // There is no break above, so the IDLE and DISCONNECT cases fall through and also
            // reset the device list and picker rows.
            case SCANNING:
                resetDevices();
                break;
            case CONNECTED:
                // Signal 9835 comes from the key image and the QR path: a press sends byte 1 and a
                // release sends byte 2. Any other signal, meaning the control button's,
                // disconnects.
                if (signal == 9835) {
                    if (isPress) {
                        bleController.sendData(new byte[]{1});
                    } else {
                        bleController.sendData(new byte[]{2});
                    }
                } else {
                    bleController.disconnect();
                }
                break;
        }
    }

    private void showBattery(byte[] data) {
        // Only data[0] is shown, as a signed byte; for example 87 gives "Battery:87%".
        batteryText.setText("Battery:" + data[0] + "%");
    }

    private void setControlText(String text) {
        controlButton.setText(text);
    }

    private void saveReversed(boolean reversed) {
        // Kept in its own preferences file. commit writes synchronously before it returns.
        SharedPreferences mPrefs = getSharedPreferences("REVERSED", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putBoolean("reversed", reversed);
        editor.commit();
    }

    private void setStatus(String text) {
        statusText.setText(text);
    }

    private void resetDevices() {
        // A fresh list, plus clearing the picker rows, keeps picker positions aligned with
        // devices.
        devices = new ArrayList<BluetoothDevice>();
        if (deviceAdapter != null) {
            deviceAdapter.clear();
        }
    }

    private boolean isReversed() {
        SharedPreferences mPrefs = getSharedPreferences("REVERSED", Context.MODE_PRIVATE);
        // Defaults to true, so without a saved choice the status bits are read in the reversed
        // sense.
        return mPrefs.getBoolean("reversed", true);
    }

    private void bindViews() {
        statusText = findViewById(R.id.txt_status);
        latchText = findViewById(R.id.txt_latch);
        doorStateText = findViewById(R.id.txt_doorState);
        batteryText = findViewById(R.id.txt_battery);

        statusText.setText("Waiting");

        keyButton = findViewById(R.id.img_keyButton);
        Button qr = findViewById(R.id.btn_qr);
        qr.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The QR scanner runs only while connected. qrPending keeps the link up through
                // the pause the scanner activity causes.
                if (state == UiState.CONNECTED) {
                    startQrScan();
                    qrPending = true;
                } else {
                    Toast.makeText(getApplicationContext(), "Please connect to latch before scanning a code", Toast.LENGTH_LONG).show();
                }
            }
        });

        controlButton = findViewById(R.id.btn_control);
        controlButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Goes through the same handler path as the key image, but its signal disconnects
                // instead of sending bytes.
                handler.sendEmptyMessage(9854);
            }
        });

        setControlText("Scan");

        // A press sends 4562 at once, and a release sends 9686 after 250 ms. The key images swap
        // only while connected, and each press and release vibrates, for 75 ms and 25 ms.
        keyButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = 0;
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        action = 1;
                        if (state == UiState.CONNECTED) {
                            keyButton.setImageResource(R.drawable.key);
                        }
                        vibrator.vibrate(75);

                        break;
                    }
                    case MotionEvent.ACTION_UP: {
                        action = 2;
                        if (state == UiState.CONNECTED) {
                            keyButton.setImageResource(R.drawable.keyon);
                        }
                        vibrator.vibrate(25);
                        break;
                    }
                }
                // Returning true for down and up consumes the gesture, so the release also comes
                // here. Other actions, such as moves, are not consumed.
                if (action != 0) {
                    if (action == 1) {
                        handler.sendEmptyMessage(4562);
                    } else {
                        handler.sendEmptyMessageDelayed(9686, 250);
                    }
                    return true;
                }
                return false;
            }
        });
    }

    private void scheduleBatteryPoll() {
        // Fires once; case 9546 re-arms it on each tick while connected.
        handler.sendEmptyMessageDelayed(9546, 3000);
    }

    public void startQrScan() {
        IntentIntegrator integrator = new IntentIntegrator(this);
        // Limited to QR codes, with no beep and an empty prompt. The result returns through
        // onActivityResult.
        integrator.setDesiredBarcodeFormats(IntentIntegrator.QR_CODE);
        integrator.setBeepEnabled(false);
        integrator.setPrompt("");
        integrator.setBarcodeImageEnabled(true);
        integrator.initiateScan();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Cleared first, so the onPause and onStop disconnects apply again whatever the result.
        qrPending = false;

        // parseActivityResult returns null for results that did not come from the scanner; those
        // go to the base class.
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
        if (result != null) {
            // Null contents mean the user cancelled the scan.
            if (result.getContents() == null) {
                Toast.makeText(this, "Cancelled", Toast.LENGTH_LONG).show();
            } else {
                handleQrCode(result.getContents());
            }
        } else {
            super.onActivityResult(requestCode, resultCode, intent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Toolbar myToolbar = findViewById(R.id.toolbar);
        String title = "Acme BLE ";
        try {
            // The version name is appended when the package lookup succeeds; otherwise the base
            // title stays.
            title += getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (Exception e) {

        }
        myToolbar.setTitle(title);
        setSupportActionBar(myToolbar);


        bleController = new BleSensorClient(this);
        if (bleController.supportsScanApi()) {
            // On API 23 and up, scanning needs a location permission and location turned on. When
            // location is off, the settings screen is opened.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Both location permissions are requested together when either one is missing.
                if (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_DENIED
                        || checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_DENIED) {
                    requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}, 101);
                }

                try {
                    // If reading the secure location setting fails, the error is ignored and no
                    // settings screen opens.
                    int locationMode = Settings.Secure.getInt(getContentResolver(), Settings.Secure.LOCATION_MODE);
                    if (locationMode == Settings.Secure.LOCATION_MODE_OFF) {
                        startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), 1);
                    }
                } catch (Exception e) {

                }
            }
        }

        // devices must exist before the listener can add to it.
        resetDevices();
        bindViews();

        // A false result only shows a toast; setup continues.
        if (!bleController.checkAdapterState()) {
            Toast.makeText(getApplicationContext(), "Unable to access BLE Capabilities", Toast.LENGTH_LONG).show();
        }
        vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);


        // Most methods here only build messages for handler. onDeviceFound also updates devices
        // and pendingDevice, and onTimeout without retry changes the views directly.
        bleController.setListener(new BleSensorClient.SensorListener() {
            @Override
            public void onReady() {
                handler.sendEmptyMessage(4598);
            }

            @Override
            public void onDeviceFound(BluetoothDevice device) {
                // Unnamed devices are skipped. A device whose name matches one of the substrings
                // is added once, then handed to the picker in its own message.
                if (device.getName() != null) {
                    Log.i("ble", "device: " + device.getName() + " -> " + device.getAddress());
                    // devices.contains relies on BluetoothDevice equality, which compares
                    // addresses.
                    if ((device.getName().toLowerCase().contains("em9") || device.getName().toLowerCase().contains("southco") || device.getName().toLowerCase().contains("r4-em-99")) && !devices.contains(device)) {
                        devices.add(device);
                        pendingDevice = device;
                        handler.sendMessage(handler.obtainMessage(8912, device));
                    }
                }
            }


            @Override
            public void onTimeout(boolean retry) {
                // With retry, handling goes through case 7598, which keeps a connected UI. Without
                // it, the UI is reset right here whatever the state.
                if (retry) {
                    handler.sendEmptyMessage(7598);
                } else {
                    state = UiState.IDLE;
                    setStatus("Waiting");
                    setControlText("Scan");
                }
            }

            @Override
            public void onDataReceived(byte[] data) {
                Message msg = handler.obtainMessage(9182);
                Bundle stats = new Bundle();
                String[] latchState = new String[2];
                // bit 0: latch state, bit 1: door state
                if (isReversed()) {

                    if ((data[0] & 1) == 1) {
                        latchState[0] = "Unlocked";
                    } else {
                        latchState[0] = "Locked";
                    }
                    if ((data[0] & 2) == 2) {
                        latchState[1] = "Open";
                    } else {
                        latchState[1] = "Closed";
                    }
                } else {
                    if ((data[0] & 1) == 1) {
                        latchState[0] = "Locked";
                    } else {
                        latchState[0] = "Unlocked";
                    }
                    if ((data[0] & 2) == 2) {
                        latchState[1] = "Closed";
                    } else {
                        latchState[1] = "Open";
                    }
                }
                // Passed as a two-element array under "latchState" for handler case 9182.
                stats.putStringArray("latchState", latchState);
                msg.setData(stats);
                handler.sendMessage(msg);
            }

            @Override
            public void onDisconnected() {
                handler.sendEmptyMessage(7564);
            }

            @Override
            public void onBatteryLevelRead(byte[] data) {
                Message msg = handler.obtainMessage(6228);
                Bundle stats = new Bundle();
                // The raw bytes go under "batterypack"; showBattery reads only the first one.
                stats.putByteArray("batterypack", data);
                msg.setData(stats);
                handler.sendMessage(msg);
            }

            @Override
            public void onServiceMissing() {
                handler.sendEmptyMessage(8217);
            }


            @Override
            public void onConnectionLost() {
                // Asks for a reconnect at once, then once more after a second if still not
                // connected. Only the ready message sets connectedFlag to true.
                handler.sendEmptyMessage(7874);
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!connectedFlag) {
                            handler.sendEmptyMessage(7874);
                        }
                    }
                }, 1000);
            }
        });
        // Starting in IDLE means the first press of either control begins a scan.
        state = UiState.IDLE;
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        MenuItem item = menu.findItem(R.id.action_reverse);
        // Shows the stored preference, which defaults to true.
        item.setChecked(isReversed());

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_reverse) {
            // Saves and shows the flipped value. It takes effect from the next status packet,
            // because onDataReceived calls isReversed each time.
            saveReversed(!item.isChecked());
            item.setChecked(!item.isChecked());
        }
        return super.onOptionsItemSelected(item);
    }


    @Override
    protected void onPause() {
        super.onPause();
        if (bleController != null) {
            // A connected link is dropped when the activity leaves the foreground, except while
            // the QR scanner is open.
            if (state == UiState.CONNECTED && !qrPending) {
                bleController.disconnect();
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (bleController != null) {
            // Same guard as onPause. state stays CONNECTED until handler processes the disconnect
            // message, so a stop that follows a pause can ask to disconnect again.
            if (state == UiState.CONNECTED && !qrPending) {
                bleController.disconnect();
            }
        }
    }

}
