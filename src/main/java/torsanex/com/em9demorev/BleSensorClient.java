/*
 * Drives a single BLE sensor on top of BaseBleClient, turning the base client's GATT events into
 * calls on one optional SensorListener. setEnabled(true) starts a scan with a deadline, and
 * devices found are passed to the listener. The app then picks one with setDevice and connects;
 * onConnected clears the enabled flag and starts service discovery. Discovery stores the primary
 * and battery services, turns on notifications and reports onReady or onServiceMissing. After
 * that, sendData and readBatteryLevel use the stored services, and notifications arrive as
 * onDataReceived. The enabled flag is shared by the deadline, onConnected and checkAdapterState.
 */
package torsanex.com.em9demorev;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

import java.util.List;
import java.util.UUID;

public class BleSensorClient extends BaseBleClient {

    public static final UUID primaryServiceUuid = UUID.fromString("35f0be9e-b533-4b17-b9d9-7514dd2a8f15");
    public static final UUID commandCharacteristicUuid = UUID.fromString("8f91e458-55b4-4467-a009-a5fd35abfae6");
    public static final UUID notifyCharacteristicUuid = UUID.fromString("6349ac50-c9be-11e5-a837-0800200c9a66");

    /**
     * These two are the standard Bluetooth SIG Battery Service (0x180F) and Battery Level
     * characteristic (0x2A19) UUIDs in their 128-bit base form.
     */
    public static final UUID batteryServiceUuid = UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb");
    public static final UUID batteryLevelCharacteristicUuid = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb");

    /**
     * Boxed and left null until setEnabled, checkAdapterState or onConnected assigns it, so the
     * timeout runnable must only run after setEnabled(true) has set it.
     */
    private Boolean enabled;
    private BluetoothDevice bluetoothDevice;
    /**
     * Set only by onServicesDiscovered and never cleared, so a service found in an earlier
     * discovery stays usable by sendData until another match replaces it.
     */
    private BluetoothGattService primaryService;
    private BluetoothGattService batteryService;

    private SensorListener listener = null;
    /**
     * Used only to post and cancel the scan deadline; the no-argument Handler binds to the looper
     * of the thread that constructs the client, which is where the deadline runs.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }
    };

    public interface SensorListener {
        void onDeviceFound(BluetoothDevice device);
        void onDisconnected();
        void onBatteryLevelRead(byte[] data);
        void onReady();
        void onServiceMissing();
        void onTimeout(boolean reconnected);
        void onDataReceived(byte[] value);
        void onConnectionLost();
    }

    public void setListener(SensorListener listener) {
        this.listener = listener;
    }

    public BleSensorClient(Context context) {
        super(context);

        this.setCallbacks(new GattEventListener() {
            @Override
            public void onConnected() {
                // Once the link is up, the scan deadline no longer applies.
                enabled = false;
                discoverServices();
            }

            @Override
            public void onScanStarted() {}

            @Override
            public void onScanFailed() {}

            @Override
            public void onScanStopped() {}

            @Override
            public void onDeviceFound(BluetoothDevice device, byte[] data) {
                // Every listener call is guarded, so events arriving before setListener, or after
                // it is set to null, are dropped.
                if(BleSensorClient.this.listener != null) {
                    BleSensorClient.this.listener.onDeviceFound(device);
                }
            }

            @Override
            public void onCharacteristicRead(BluetoothGattCharacteristic characteristic) {
                // Check for battery level update
                if (characteristic.getUuid().compareTo(batteryLevelCharacteristicUuid) == 0)
                {
                    if (BleSensorClient.this.listener != null) {
                        BleSensorClient.this.listener.onBatteryLevelRead(characteristic.getValue());
                    }
                }
            }

            // The primary service is required. When it is absent, the service is reported missing.
            @Override
            public void onServicesDiscovered(List<BluetoothGattService> services) {
                    // If several services share a UUID, the last one in the list wins for each
                    // field.
                    for (BluetoothGattService service : services) {
                        if (service.getUuid().compareTo(primaryServiceUuid) == 0) {
                            BleSensorClient.this.primaryService = service;
                        }

                        if (service.getUuid().compareTo(batteryServiceUuid) == 0) {
                            BleSensorClient.this.batteryService = service;
                        }
                    }

                    if (primaryService != null) {
                        List<BluetoothGattCharacteristic> characteristics = primaryService.getCharacteristics();

                        BluetoothGattCharacteristic notifyCharacteristic = null;

                        // As with the services, the last characteristic with the notify UUID is
                        // the one kept.
                        for (BluetoothGattCharacteristic characteristic : characteristics) {
                            if (characteristic.getUuid().compareTo(notifyCharacteristicUuid) == 0) {
                                notifyCharacteristic = characteristic;
                            }
                        }

                        if (notifyCharacteristic != null) {
                            // onReady follows right after notifications are requested;
                            // onDescriptorWritten is empty, so readiness does not wait for the
                            // descriptor write to finish.
                            enableNotifications(notifyCharacteristic);
                            if (BleSensorClient.this.listener != null) {
                                BleSensorClient.this.listener.onReady();
                            }
                        } else {
                            if (BleSensorClient.this.listener != null) {
                                BleSensorClient.this.listener.onServiceMissing();
                            }
                        }

                    } else {
                        if (BleSensorClient.this.listener != null) {
                            BleSensorClient.this.listener.onServiceMissing();
                        }
                    }
            }

            @Override
            public void onDisconnected() {
                if (BleSensorClient.this.listener != null) {
                    BleSensorClient.this.listener.onDisconnected();
                }
            }

            @Override
            public void onCharacteristicChanged(BluetoothGattCharacteristic characteristic) {
                if (BleSensorClient.this.listener != null) {
                    BleSensorClient.this.listener.onDataReceived(characteristic.getValue());
                }
            }

            @Override
            public void onDescriptorWritten() {

            }

            @Override
            public void onWriteComplete() {}

            @Override
            public void onConnectionLost() {
                if (BleSensorClient.this.listener != null) {
                    BleSensorClient.this.listener.onConnectionLost();
                }
            }

        });
    }

    /**
     * Enabling starts a scan and arms a 10 second deadline. If the client is still enabled when
     * the deadline fires (no link came up), it disables itself, stops the scan, disconnects and
     * reports onTimeout(true). Each call to setEnabled(true) replaces the deadline that an earlier
     * call armed.
     */
    public void setEnabled(boolean enable) {
        if(enable) {
            // Stop scanning and report a timeout if still enabled after the delay
            handler.removeCallbacksAndMessages(null);
            handler.postDelayed(new Runnable() {
                public void run() {
                    if(enabled) {
                        enabled = false;
                        stopScan();
                        disconnect();
                        if(BleSensorClient.this.listener != null) {
                            listener.onTimeout(true);
                        }
                    }
                }
            }, 10000L);

            // Set after posting but long before the 10 s delay expires, so the runnable never
            // unboxes a null here.
            enabled = true;
            startScan();
        } else {
            // The posted deadline is left in place, but it finds enabled false and does nothing;
            // only another setEnabled(true), which reposts, can set enabled true again.
            enabled = false;
            disconnect();
        }
    }

    /**
     * Writes go to the command characteristic of the primary service, so nothing is sent until
     * discovery has found that service.
     */
    public void sendData(byte[] data) {
        if (this.primaryService != null) {
            BluetoothGattCharacteristic characteristic = this.primaryService.getCharacteristic(commandCharacteristicUuid);
            characteristic.setValue(data);
            writeCharacteristic(characteristic);
        }
    }

    public void setDevice(BluetoothDevice device) {
        this.bluetoothDevice = device;
    }



    /**
     * True only means a device had been set; it does not report whether the new connection
     * succeeds.
     */
    public boolean reconnect() {
        if(this.bluetoothDevice != null) {
            this.disconnect();
            this.connect(this.bluetoothDevice);
            return true;
        }
        return false;
    }
    /**
     * Blocks the calling thread for 2 s before connecting to the device from setDevice. Any
     * exception, including an interrupt that ends the sleep early, is swallowed, and the connect
     * still runs.
     */
    public boolean connectAfterDelay() {
        try {
            Thread.sleep(2000);
        } catch (Exception e) {}
        return this.connect();
    }

    /**
     * Connects to the device set with setDevice.
     */
    public boolean connect() {
        return connect(this.bluetoothDevice);
    }

    /**
     * Returns null until setDevice has been given a device, and likewise in getDeviceName.
     */
    public String getDeviceAddress() {
        if(this.bluetoothDevice != null) {
            return this.bluetoothDevice.getAddress();
        }

        return null;
    }

    public String getDeviceName() {
        if(this.bluetoothDevice != null) {
            return this.bluetoothDevice.getName();
        }

        return null;
    }

    /**
     * Releases resources and looks the adapter up before checking it, and clears the enabled flag
     * when Bluetooth is off or missing. The result is false then, and true otherwise.
     */
    public boolean checkAdapterState() {
        this.releaseResources();
        this.initAdapter();

        if(getBluetoothAdapter() == null || !getBluetoothAdapter().isEnabled()) {
            this.enabled = false;
            return false;
        }
        return true;
    }

    /**
     * Reads asynchronously through the inherited gatt object; the value comes back through
     * onCharacteristicRead as onBatteryLevelRead. If discovery found no battery service or level
     * characteristic, it does nothing and no callback follows.
     */
    public void readBatteryLevel()
    {
        if (this.batteryService != null)
        {
            BluetoothGattCharacteristic batteryLevelCharacteristic =
                    this.batteryService.getCharacteristic(batteryLevelCharacteristicUuid);

            if (batteryLevelCharacteristic != null)
            {
                this.gatt.readCharacteristic(batteryLevelCharacteristic);
            }
        }
    }
}
