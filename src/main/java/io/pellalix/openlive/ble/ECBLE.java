/*
 * Keeps one Bluetooth LE session for the whole process in static fields. Callers register the
 * three callbacks, check the adapter, scan, then connect by address. Connecting discovers services
 * and picks the first service that has both a writable and a notifying characteristic. It
 * subscribes to the notifying one, reports success, and sends later writes to the writable one.
 * Closing clears the shared gatt first, and every GATT callback compares its connection with it,
 * so events of an older connection are dropped.
 */
package io.pellalix.openlive.ble;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.core.location.LocationManagerCompat;

import io.pellalix.openlive.ble.controller.InstructController;
import io.pellalix.openlive.ble.util.TimeUTil;

import java.util.UUID;

/**
 * Bluetooth LE on Android's API: one scan and one GATT connection at a time, in static fields.
 * Every notification of the lock goes, as upper-case hex, to the InstructController of the
 * connection, which starts fresh with each connection (it keeps one session's state).
 */
@SuppressLint("MissingPermission")
public class ECBLE {
    /**
     * Each callback is a single static slot, so registering again replaces the earlier listener.
     * Each must be set before the call that reports through it.
     */
    public interface AdapterStateCallback { void call(boolean available, int errCode, String errMsg); }
    public interface DeviceFoundCallback { void call(String deviceId, String name, String mac, int rssi); }
    public interface ConnectionStateCallback { void call(boolean connected, int errCode, String errMsg); }

    /**
     * Standard Client Characteristic Configuration descriptor; writing it turns notifications or
     * indications on.
     */
    private static final UUID CCC = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static AdapterStateCallback adapterStateCallback;
    private static DeviceFoundCallback deviceFoundCallback;
    private static ConnectionStateCallback connectionStateCallback;
    /**
     * Null whenever no connection is open or being opened; writes and callbacks check it.
     */
    private static BluetoothGatt gatt;
    /**
     * Target of every write. It is set only once service discovery finds a usable service, so
     * writes sent before that are dropped.
     */
    private static BluetoothGattCharacteristic writeCharacteristic;
    private static InstructController instructController;

    public static void onBluetoothAdapterStateChange(AdapterStateCallback callback) {
        adapterStateCallback = callback;
    }

    /**
     * Bluetooth is checked before location, so with both off only 10001 is reported. A device with
     * no adapter counts as Bluetooth off.
     */
    public static void openBluetoothAdapter(Context context) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null || !adapter.isEnabled()) {
            adapterStateCallback.call(false, 10001, "蓝牙未开启");
        } else if (!LocationManagerCompat.isLocationEnabled((LocationManager) context.getSystemService(Context.LOCATION_SERVICE))) {
            adapterStateCallback.call(false, 10002, "定位未开启");
        } else {
            adapterStateCallback.call(true, 0, "ok");
        }
    }

    private static final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            BluetoothDevice device = result.getDevice();
            ScanRecord record = result.getScanRecord();
            // The name in the advertisement wins over the device's own name; either may be null,
            // and null is passed on as is.
            String name = record != null && record.getDeviceName() != null ? record.getDeviceName() : device.getName();
            // The MAC address is passed as both the device id and the mac, and it is what
            // createBLEConnection expects back as deviceId.
            deviceFoundCallback.call(device.getAddress(), name, device.getAddress(), result.getRssi());
        }
    };

    public static void onBluetoothDeviceFound(DeviceFoundCallback callback) {
        deviceFoundCallback = callback;
    }

    public static void startBluetoothDevicesDiscovery(Context context) {
        BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner().startScan(scanCallback);
    }

    public static void stopBluetoothDevicesDiscovery(Context context) {
        // The screen stops on leaving even when Bluetooth was off or absent, and then has no scanner.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter != null && adapter.getBluetoothLeScanner() != null) {
            adapter.getBluetoothLeScanner().stopScan(scanCallback);
        }
    }

    public static void onBLEConnectionStateChange(ConnectionStateCallback callback) {
        connectionStateCallback = callback;
    }

    public static void createBLEConnection(Context context, String deviceId) {
        // The earlier connection is closed and a new InstructController replaces the old one, so
        // no parsing state carries over from the previous device.
        closeBLEConnection();
        instructController = new InstructController();
        Log.d("lzx", "createBLEConnection: " + deviceId);
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(deviceId);
        // The replies' handlers open dialogs, so every callback runs on the main looper.
        gatt = device.connectGatt(context, false, gattCallback, BluetoothDevice.TRANSPORT_LE,
                BluetoothDevice.PHY_LE_1M_MASK, new Handler(Looper.getMainLooper()));
    }

    /** Closes quietly: events of a closed connection are not reported. */
    public static void closeBLEConnection() {
        // gatt is cleared before disconnecting, so this connection's own disconnect event fails
        // the g != gatt check and reports nothing.
        BluetoothGatt g = gatt;
        gatt = null;
        writeCharacteristic = null;
        if (g != null) {
            g.disconnect();
            g.close();
        }
    }

    public static void writeBLECharacteristicValue(String data, boolean isHex) {
        BluetoothGatt g = gatt;
        BluetoothGattCharacteristic c = writeCharacteristic;
        // The retry timer keeps writing while it reconnects.
        if (g == null || c == null) {
            Log.d("lzx", "蓝牙未连接,未发送" + data);
            return;
        }
        // With isHex the text becomes bytes through TimeUTil.splitStringToByteArray; otherwise the
        // string's bytes in the platform charset are sent. The write's result is only logged.
        c.setValue(isHex ? TimeUTil.splitStringToByteArray(data) : data.getBytes());
        Log.d("lzx", "writeBLECharacteristicValue: " + data + " " + g.writeCharacteristic(c));
    }

    private static final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            // Ignores events from a connection that was closed or replaced.
            if (g != gatt) {
                return;
            }
            if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                g.discoverServices();
            } else {
                // Any failure status, or any state other than connected, ends the session,
                // including a drop after success. The listener gets the GATT status as the error
                // code.
                closeBLEConnection();
                connectionStateCallback.call(false, status, "蓝牙连接断开");
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            // Services are tried in the order the stack lists them. Within one service, the first
            // writable and the first notifying or indicating characteristic are taken, and these
            // may be the same characteristic.
            for (BluetoothGattService service : g.getServices()) {
                BluetoothGattCharacteristic write = null, notify = null;
                for (BluetoothGattCharacteristic c : service.getCharacteristics()) {
                    int p = c.getProperties();
                    if (write == null && (p & (BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)) != 0) {
                        write = c;
                    }
                    if (notify == null && (p & (BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_INDICATE)) != 0) {
                        notify = c;
                    }
                }
                if (write != null && notify != null) {
                    writeCharacteristic = write;
                    g.setCharacteristicNotification(notify, true);
                    BluetoothGattDescriptor d = notify.getDescriptor(CCC);
                    if (d != null) {
                        // Notification is chosen when the characteristic supports both. Without
                        // the descriptor only the local enable is made, and the connection is
                        // still reported as up.
                        d.setValue((notify.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0
                                ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
                        g.writeDescriptor(d);
                    }
                    Log.d("lzx", "蓝牙已连接: " + service.getUuid());
                    connectionStateCallback.call(true, 0, "ok");
                    return;
                }
            }
            // Reached when no service has both kinds of characteristic, so the connection is
            // closed and reported as failed with the discovery status.
            closeBLEConnection();
            connectionStateCallback.call(false, status, "未找到读写特征值");
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) {
            // Older Android versions call this form; it hands the characteristic's current value
            // to the form that takes the bytes.
            onCharacteristicChanged(g, c, c.getValue());
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value) {
            StringBuilder hex = new StringBuilder();
            for (byte b : value) {
                // Each byte becomes two upper-case hex digits, so the bytes 0x0A and -1 give
                // "0AFF".
                hex.append(String.format("%02X", b));
            }
            Log.d("lzx", "onCharacteristicChanged: " + hex);
            instructController.handleInstruct(value, hex.toString());
        }
    };
}
