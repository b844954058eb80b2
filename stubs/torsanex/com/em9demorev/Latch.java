package torsanex.com.em9demorev;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;

/**
 * Stand-in for the latch, a BLE peripheral, played through Robolectric's Bluetooth shadows: it
 * is a device, so no real one is at hand here. It turns Bluetooth on, advertises as "EM9 Latch",
 * offers its primary service and the Battery Service when the app connects, and reports the link
 * up on the main looper once connectGatt has returned.
 */
public class Latch {
    static final UUID PRIMARY_SERVICE = UUID.fromString("35f0be9e-b533-4b17-b9d9-7514dd2a8f15");
    static final UUID NOTIFY = UUID.fromString("6349ac50-c9be-11e5-a837-0800200c9a66");
    static final UUID COMMAND = UUID.fromString("8f91e458-55b4-4467-a009-a5fd35abfae6");
    static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    static final UUID BATTERY_SERVICE = UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb");
    static final UUID BATTERY_LEVEL = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb");
    static final int BATTERY = 87;

    final BluetoothDevice device;
    /**
     * Cleared, the latch offers no notify characteristic, or no primary service; or it doesn't
     * answer a connection.
     */
    boolean notifies = true, offersPrimaryService = true, answers = true;
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic notifyCharacteristic;

    public Latch() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        device = adapter.getRemoteDevice("C4:7F:51:0A:E9:42");
        shadowOf(device).setName("EM9 Latch");
        shadowOf(device).setGattConnectionInterceptor(this::serve);
    }

    private void serve(BluetoothGatt gatt) {
        this.gatt = gatt;
        BluetoothGattService primary = new BluetoothGattService(PRIMARY_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        if (notifies) {
            notifyCharacteristic = new BluetoothGattCharacteristic(NOTIFY, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
            notifyCharacteristic.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
            primary.addCharacteristic(notifyCharacteristic);
            shadowOf(gatt).allowCharacteristicNotification(notifyCharacteristic);
        }
        primary.addCharacteristic(new BluetoothGattCharacteristic(COMMAND, BluetoothGattCharacteristic.PROPERTY_WRITE, 0));
        BluetoothGattService battery = new BluetoothGattService(BATTERY_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic level = new BluetoothGattCharacteristic(BATTERY_LEVEL, BluetoothGattCharacteristic.PROPERTY_READ, 0);
        level.setValue(new byte[]{BATTERY});
        battery.addCharacteristic(level);
        if (offersPrimaryService) {
            shadowOf(gatt).addDiscoverableService(primary);
        }
        shadowOf(gatt).addDiscoverableService(battery);
        if (answers) {
            new Handler(Looper.getMainLooper()).post(() -> shadowOf(gatt).notifyConnection(device.getAddress()));
        }
    }

    /** Advertises once, to each scan running now; waits a little for one, as the app starts its scan on a worker thread. */
    void advertise() throws InterruptedException {
        advertise(device);
    }

    static void advertise(BluetoothDevice device) throws InterruptedException {
        ShadowBluetoothLeScanner scanner = shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner());
        for (int wait = 0; wait < 100 && scanner.getScanCallbacks().isEmpty(); wait++) {
            Thread.sleep(10);
        }
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(new byte[]{2, 1, 6}), -60, 0);
        for (ScanCallback callback : new ArrayList<>(scanner.getScanCallbacks())) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
    }

    /** Notifies the state byte (bit 0 latch, bit 1 door), once the app has enabled notifications. */
    void sendState(int state) {
        BluetoothGattDescriptor config = notifyCharacteristic.getDescriptor(CLIENT_CONFIG);
        if (Arrays.equals(config.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
            notifyCharacteristic.setValue(new byte[]{(byte) state});
            shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, notifyCharacteristic, notifyCharacteristic.getValue());
        }
    }

    /** Drops the link with a failure status (connection timeout), as a latch out of range does. */
    void drop() {
        shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, 8, BluetoothProfile.STATE_DISCONNECTED);
    }

    /** What the app last wrote to the latch. */
    byte[] lastWritten() {
        return shadowOf(gatt).getLatestWrittenBytes();
    }
}
