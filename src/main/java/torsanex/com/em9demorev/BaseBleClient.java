/*
 * Wraps Bluetooth LE scanning and a single GATT connection behind one listener. Callers run
 * initAdapter, then startScan. Advertisements reach GattEventListener.onDeviceFound through one of
 * two callbacks, picked once by API level: the BluetoothLeScanner callback on API 22 and up, or
 * the older LeScanCallback below that. connect opens a GATT link, and all its events arrive in
 * gattCallback, which stores the connected BluetoothGatt and forwards each event to the listener.
 * A static BleState, shared by every instance, blocks a second scan start and limits
 * discoverServices to a connected link.
 */
package torsanex.com.em9demorev;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.util.List;
import java.util.UUID;

public abstract class BaseBleClient {
    /**
     * Set only when a link reports STATE_CONNECTED. The write, discovery, notification and
     * disconnect methods do nothing while it is null, and releaseResources clears it.
     */
    BluetoothGatt gatt;
    /**
     * Static, so every instance shares it and each constructor call overwrites it.
     * createScanCallbacks and isModernApi both depend on it.
     */
    private static int apiLevel;
    /**
     * Static and overwritten by the latest constructor; connect and initAdapter both use it.
     */
    private static Context context;

    private BluetoothAdapter adapter;
    private BluetoothLeScanner scanner;

    private ScanCallback scanCallback;
    private BluetoothAdapter.LeScanCallback leScanCallback;
    private GattEventListener callbacks;

    /**
     * Static, so every instance sees the same value. It is changed by the caller's thread, by the
     * scan threads and by the GATT callbacks.
     */
    private static BleState state;

    enum BleState {
        IDLE,
        SCANNING,
        CONNECTED
    }


    public BaseBleClient(Context context) {
        this.context = context;
        apiLevel = Build.VERSION.SDK_INT;
        // apiLevel must already be set here, because it decides which scan callback gets built.
        createScanCallbacks();
        state = BleState.IDLE;
    }


    /**
     * Only the callback type that matches the API level is built, and the other field stays null,
     * so startScan and stopScan must take the same isModernApi branch.
     */
    @SuppressLint("NewApi")
    private void createScanCallbacks() {
        if (isModernApi()) {
            scanCallback = new ScanCallback() {
                @Override
                public void onBatchScanResults(List<ScanResult> results) {
                    Log.i("bbc", "New batch found");
                    super.onBatchScanResults(results);
                }

                @Override
                public void onScanFailed(int errorCode) {
                    Log.e("bbc", "Scan Failed");
                    // Returning to IDLE lets the SCANNING guard in startScan accept the next
                    // attempt.
                    state = BleState.IDLE;
                    if (callbacks != null) {
                        callbacks.onScanFailed();

                    }
                    super.onScanFailed(errorCode);
                }

                @Override
                public void onScanResult(int callbackType, ScanResult result) {
                    Log.i("bbc", "New device found: " + result.getDevice().getName());
                    if (callbacks != null) {
                        // Passes the raw advertisement bytes of the scan record, the same form the
                        // older callback delivers as scanRecord.
                        callbacks.onDeviceFound(result.getDevice(), result.getScanRecord().getBytes());
                    }

                    super.onScanResult(callbackType, result);
                }
            };
        } else {
            // Older path for levels below API 22. rssi is received but not forwarded.
            leScanCallback = new BluetoothAdapter.LeScanCallback() {
                @Override
                public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
                    Log.i("bbc", "New device found: " + device.getName());
                    if (callbacks != null) {
                        callbacks.onDeviceFound(device, scanRecord);
                    }
                }
            };
        }
    }

    private boolean isModernApi() {
        // LOLLIPOP_MR1 is API 22. Lower levels scan through adapter.startLeScan instead of
        // BluetoothLeScanner.
        return apiLevel >= Build.VERSION_CODES.LOLLIPOP_MR1;
    }

    private boolean startLeScan() {
        try {
            // initAdapter must have run first; with no adapter the scan is reported as not
            // started.
            if (adapter == null) {
                return false;
            }
            // The scan call runs on a new thread, so true only means the thread was started. State
            // becomes SCANNING on that thread after this method returns, and the catch covers only
            // the thread's creation.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    adapter.startLeScan(leScanCallback);
                    state = BleState.SCANNING;
                }
            }).start();
            return true;
        } catch (Exception e) {
            state = BleState.IDLE;
            Log.e("bbc", "Exception: " + e.getMessage());
            return false;
        }
    }

    @SuppressLint("NewApi")
    private boolean startModernScan() {
        try {
            // adapter comes from initAdapter. If it is null this line throws, and the catch
            // returns false.
            scanner = adapter.getBluetoothLeScanner();
            if (scanner == null) {
                // There is no scanner while Bluetooth is off.
                return false;
            }
            // As in startLeScan, true is returned before the scan call has actually run.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    scanner.startScan(scanCallback);
                    state = BleState.SCANNING;

                }
            }).start();

            return true;

        } catch (Exception e) {
            state = BleState.IDLE;
            Log.e("bbc", "Exception: " + e.getMessage());
            return false;
        }
    }

    public void disconnect() {
        if (gatt != null) {
            // State drops to IDLE at once. The GATT client is closed later, when
            // onConnectionStateChange reports STATE_DISCONNECTED.
            gatt.disconnect();
            state = BleState.IDLE;
        }
    }

    public void enableNotifications(BluetoothGattCharacteristic characteristic) {
        if (gatt != null) {
            // Enabling notifications takes two steps: the local flag set here, then writing
            // ENABLE_NOTIFICATION_VALUE to the standard Client Characteristic Configuration
            // descriptor (0x2902). That write completes through onDescriptorWrite, which the
            // listener sees as onDescriptorWritten.
            gatt.setCharacteristicNotification(characteristic, true);
            BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            gatt.writeDescriptor(descriptor);
        }

    }

    public void setCallbacks(GattEventListener callbacks) {
        // Only one listener is held. A later call replaces the earlier one, and null silences
        // every event.
        this.callbacks = callbacks;
    }


    /**
     * onDisconnected fires for every drop of the link. onConnectionLost follows it only when the
     * drop carried a status other than GATT_SUCCESS.
     */
    public interface GattEventListener {
        void onScanStarted();

        void onScanFailed();

        void onDeviceFound(BluetoothDevice device, byte[] scanData);

        void onScanStopped();

        void onConnected();

        void onServicesDiscovered(List<BluetoothGattService> services);

        void onDisconnected();

        void onCharacteristicRead(BluetoothGattCharacteristic characteristic);

        void onCharacteristicChanged(BluetoothGattCharacteristic characteristic);

        void onDescriptorWritten();

        void onWriteComplete();

        void onConnectionLost();

    }

    public boolean connect(BluetoothDevice bluetoothDevice) {
        if (bluetoothDevice != null) {
            // autoConnect false makes a direct, one-off attempt. true only means the request was
            // issued; the client is stored when gattCallback reports STATE_CONNECTED.
            bluetoothDevice.connectGatt(context, false, gattCallback);
            return true;
        } else {
            return false;
        }
    }

    public void writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        if (gatt != null) {
            // The value must already be set on the characteristic. Completion reaches the listener
            // as onWriteComplete.
            gatt.writeCharacteristic(characteristic);
        }
    }

    public boolean discoverServices() {
        // Requires CONNECTED, which only the GATT callback sets. The discovered services arrive
        // later in onServicesDiscovered.
        if (state == BleState.CONNECTED && gatt != null) {
            Log.e("bbc", "CONNECTED -> GET SERVICES");
            return gatt.discoverServices();
        } else
            return false;

    }

    /**
     * Shared by every connect call. Each handler forwards to the listener when one is set, then
     * calls the base method.
     */
    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            if (callbacks != null) {
                callbacks.onCharacteristicChanged(characteristic);
            }
            super.onCharacteristicChanged(gatt, characteristic);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (callbacks != null) {
                callbacks.onCharacteristicRead(characteristic);
            }
            super.onCharacteristicRead(gatt, characteristic, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (callbacks != null) {
                callbacks.onWriteComplete();
            }
            super.onCharacteristicWrite(gatt, characteristic, status);
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            super.onConnectionStateChange(gatt, status, newState);
            Log.e("bbc", "Connection state: " + newState);
            // newState decides; a link that goes down with a failure status was lost, not closed.
            switch (newState) {
                case BluetoothProfile.STATE_CONNECTED:
                    state = BleState.CONNECTED;
                    // Keeps the connected client so that the public methods guarded by gatt !=
                    // null can reach this link.
                    BaseBleClient.this.gatt = gatt;
                    if (callbacks != null) {
                        callbacks.onConnected();
                    }

                    break;
                case BluetoothProfile.STATE_DISCONNECTED:
                    // The listener runs before state returns to IDLE, and the closed link's client
                    // is released.
                    if (callbacks != null) {
                        callbacks.onDisconnected();
                        if (status != BluetoothGatt.GATT_SUCCESS) {
                            callbacks.onConnectionLost();
                        }
                    }
                    state = BleState.IDLE;
                    gatt.close();
                    break;
                case BluetoothProfile.STATE_CONNECTING:
                    break;
                case BluetoothProfile.STATE_DISCONNECTING:
                    break;
            }
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorRead(gatt, descriptor, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            if (callbacks != null) {
                callbacks.onDescriptorWritten();
            }
            super.onDescriptorWrite(gatt, descriptor, status);
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            super.onMtuChanged(gatt, mtu, status);
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            super.onReadRemoteRssi(gatt, rssi, status);
        }

        @Override
        public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
            super.onReliableWriteCompleted(gatt, status);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (callbacks != null) {
                // The service list is forwarded without checking status.
                callbacks.onServicesDiscovered(gatt.getServices());
            }
            super.onServicesDiscovered(gatt, status);
        }
    };

    public BluetoothAdapter getBluetoothAdapter() {
        return adapter;
    }

    public boolean initAdapter() {
        try {
            // API 22 and up get the adapter from BluetoothManager, older levels from
            // getDefaultAdapter. True is returned even when no adapter exists and null comes back;
            // the scan starters then report false.
            adapter = (isModernApi() ? ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter() : BluetoothAdapter.getDefaultAdapter());
            return true;
        } catch (Exception e) {
            Log.e("bbc", "Exception: " + e.getMessage());
            return false;
        }
    }

    /**
     * Stops a running scan, then closes and forgets the GATT client.
     */
    public void releaseResources() {
        stopScan();
        if (gatt != null) {
            gatt.close();
            // Once gatt is null, the later write, discovery and disconnect calls do nothing until
            // a new connection sets it.
            gatt = null;
        }
    }

    public boolean supportsScanApi() {
        // Tells callers which scan path startScan will take.
        return isModernApi();
    }

    public boolean startScan() {
        boolean result = false;
        // A call made while already SCANNING starts nothing and returns false.
        if (state != BleState.SCANNING) {
            if (isModernApi()) {
                Log.i("bbc", "Starting Kitkat onwards scan");
                result = startModernScan();

            } else {
                Log.i("bbc", "Starting Kitkat and earlier scan");
                result = startLeScan();
            }
        }
        // onScanStarted fires even when no scan was started or the start failed.
        if (callbacks != null) {
            callbacks.onScanStarted();
        }
        return result;
    }

    @SuppressLint("NewApi")
    public void stopScan() {
        // Does nothing unless SCANNING, so a stop that arrives before the scan thread has set
        // SCANNING is ignored. The modern path uses the scanner stored by startModernScan.
        if (state == BleState.SCANNING) {
            if (isModernApi()) {
                scanner.stopScan(scanCallback);
            } else {
                adapter.stopLeScan(leScanCallback);
            }
            state = BleState.IDLE;
            if (callbacks != null) {
                callbacks.onScanStopped();
            }
            Log.i("bbc", "Scan Stopped");
        }
    }

}
