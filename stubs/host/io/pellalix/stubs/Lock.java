// Stand-in for the smart door lock (a Bluetooth LE device), behind Robolectric's Bluetooth shadows.
package io.pellalix.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import io.pellalix.openlive.ble.util.CheckCRC16;
import io.pellalix.openlive.ble.util.TimeUTil;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import org.robolectric.shadows.ShadowBluetoothGatt;

/**
 * A lock that advertises its name and signal, accepts one GATT connection at a time with a service
 * holding a write and a notify characteristic, says hello when notifications are enabled, and
 * answers every frame it is written (hex with CheckCRC16) from its own state.
 * Its notifications reach the app on the main looper, as the app's connectGatt handler asks.
 */
public class Lock {
    private static final UUID SERVICE = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    private static final UUID WRITE = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");
    private static final UUID NOTIFY = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
    private static final UUID CCC = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public final String name;
    public final String mac;
    public final String devid;
    private final int rssi;
    /** Every frame the app wrote, as upper-case hex, in order. */
    public final List<String> received = Collections.synchronizedList(new ArrayList<>());
    private final Handler main = new Handler(Looper.getMainLooper());
    private String admin;
    private final int battery = 90;
    private final Map<String, String> settings = new HashMap<>();
    private final TreeMap<Integer, String> users = new TreeMap<>();
    private final List<String> records = new ArrayList<>();
    private String features = "0101010001";
    private String appId;
    private volatile boolean silent;
    private boolean away;
    private boolean failNext;
    private BluetoothGatt link;
    private BluetoothGattCharacteristic out;

    public Lock() {
        this("Pellalix-0001", "C0:11:22:33:44:01", -50, "5045000000000001");
    }

    public Lock(String name, String mac, int rssi, String devid) {
        this.name = name;
        this.mac = mac;
        this.rssi = rssi;
        this.devid = devid;
        defaults();
    }

    private void defaults() {
        admin = null;
        users.clear();
        records.clear();
        // Voice, direction, pry, delay, face sleep and motor are one byte; radar, threshold, motor
        // stall time and tongue are two bytes, low first, and two more (radar: 3B on, 9B off).
        String[] values = {"03", "02", "07", "00", "0A", "01", "0B", "05", "0C", "1E", "0D", "01",
                "09", "2C013B00", "0E", "E8030000", "0F", "F4010000", "10", "03000000"};
        for (int i = 0; i < values.length; i += 2) {
            settings.put(values[i], values[i + 1]);
        }
    }

    /** Comes into range of the adapter: scans find it, and connections to it are accepted. */
    public Lock inRange(BluetoothAdapter adapter) {
        away = false;
        BluetoothDevice device = adapter.getRemoteDevice(mac);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::accept);
        ScanResult result = new ScanResult(device, null, rssi, SystemClock.elapsedRealtimeNanos());
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(result);
        for (ScanCallback callback : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
        return this;
    }

    /** Goes out of range: connection attempts fail as a GATT error (133). */
    public void leave() {
        away = true;
    }

    /** A silent lock stays connected but answers nothing. */
    public void silent(boolean silent) {
        this.silent = silent;
    }

    /** The admin password; null: no admin yet. */
    public Lock admin(String password) {
        admin = password;
        return this;
    }

    public String admin() {
        return admin;
    }

    /** A registered user: type 1 password, 2 IC card, 3 fingerprint, 4 face; time yyMMddHHmmss. */
    public Lock user(int id, int type, String time) {
        users.put(id, String.format("%02X", type) + time);
        return this;
    }

    public Map<Integer, String> users() {
        return users;
    }

    /** A record: event 0 unlocked, 1 user registered, 2 user deleted. */
    public Lock record(int event, int userType, int userId, String time) {
        records.add(le(event << 12) + time + String.format("%02X", userType) + le(userId));
        return this;
    }

    /** Which kinds of user the lock can register. */
    public Lock features(boolean card, boolean password, boolean finger, boolean face) {
        features = (card ? "01" : "00") + (password ? "01" : "00") + (finger ? "01" : "00") + "00" + (face ? "01" : "00");
        return this;
    }

    /** A setting's value bytes (hex) by its selector (hex), e.g. "03" voice. */
    public String setting(String selector) {
        return settings.get(selector);
    }

    public Lock setting(String selector, String value) {
        settings.put(selector, value);
        return this;
    }

    /** The next write (setting or admin password) is refused with a failure status. */
    public void failNextWrite() {
        failNext = true;
    }

    /** The app's appId that the lock was given with its Wi-Fi settings; null before. */
    public String appId() {
        return appId;
    }

    private void accept(BluetoothGatt gatt) {
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        BluetoothGattCallback app = shadow.getGattCallback();
        if (away) {
            main.postDelayed(() -> app.onConnectionStateChange(gatt, 133, BluetoothProfile.STATE_DISCONNECTED), 300);
            return;
        }
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(WRITE,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(NOTIFY,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        notify.addDescriptor(new BluetoothGattDescriptor(CCC, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(write);
        service.addCharacteristic(notify);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(notify);
        // The lock's end of the link: it sees the app's writes and the enabling of notifications.
        shadow.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                app.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                app.onServicesDiscovered(g, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
                app.onDescriptorWrite(g, d, status);
                if (!silent) {
                    main.post(() -> {
                        link = g;
                        out = notify;
                        reply("0001", "0000");
                    });
                }
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                byte[] value = c.getValue().clone();
                received.add(hex(value));
                if (!silent) {
                    main.post(() -> {
                        link = g;
                        out = notify;
                        answer(value);
                    });
                }
                app.onCharacteristicWrite(g, c, status);
            }

            @Override
            public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value) {
                app.onCharacteristicChanged(g, c, value);
            }
        });
        main.post(() -> shadow.notifyConnection(mac));
    }

    private void answer(byte[] bytes) {
        String f = hex(bytes);
        if (bytes.length < 5 || CheckCRC16.calculateCRC16(bytes, bytes.length) != 3911) {
            return;
        }
        String p = f.substring(6, f.length() - 4);
        switch (f.substring(0, 4)) {
            case "101C": // is there an admin?
                reply("201C", admin != null ? "00" : "01");
                break;
            case "1020": // admin login: time(6), length, password
                reply("2020", ok(admin != null && admin.equals(text(p, 12))));
                break;
            case "9024": // new admin, part 1: the password follows in part 2
                reply("2004", "000000");
                break;
            case "0040": // new admin, part 2: length, password; the lock starts afresh
                defaults();
                admin = text(p, 0);
                reply("A024", "00" + devid + "0000000000000000");
                break;
            case "102C":
                reply("202C", "0000" + String.format("%02X", battery) + "000000");
                break;
            case "1008":
                settings(p);
                break;
            case "1014": { // a user by id
                int id = fromLe(p);
                String user = users.get(id);
                reply("2014", user == null ? "01" + p + "00000000000000000000" : "00" + p + user + "000000");
                break;
            }
            case "100C": { // register a user of the given type
                int id = 1;
                while (users.containsKey(id)) {
                    id++;
                }
                String time = new SimpleDateFormat("yyMMddHHmmss").format(new Date());
                users.put(id, p.substring(0, 2) + time);
                reply("300C", p.substring(0, 2) + le(id) + time + "000000");
                break;
            }
            case "1010": { // delete a user: type, id
                String user = users.get(fromLe(p.substring(2)));
                boolean found = user != null && user.startsWith(p.substring(0, 2));
                if (found) {
                    users.remove(fromLe(p.substring(2)));
                }
                reply("A010", ok(found) + p.substring(0, 2) + bitmap().substring(0, 76));
                break;
            }
            case "1028": { // change the admin password: current, time(6), new
                String current = text(p, 0);
                boolean changed = !failNext && current.equals(admin);
                failNext = false;
                if (changed) {
                    admin = text(p, 2 + current.length() * 2 + 12);
                }
                reply("2028", ok(changed));
                break;
            }
            case "1030": // back to factory settings
                defaults();
                reply("2030", "000000");
                break;
            default:
        }
    }

    /** Id 08: [00 read | 01 write][selector][value]. */
    private void settings(String p) {
        String selector = p.substring(2, 4);
        if (p.startsWith("01") && selector.equals("06")) { // Wi-Fi: ssid, password, 0100, appId, name
            int at = 4 + 2 + text(p, 4).length() * 2;
            at += 2 + text(p, at).length() * 2 + 4;
            appId = text(p, at);
            reply("A008", "000106" + "00".repeat(53));
            CloudServer.start().bind(devid, appId);
        } else if (p.startsWith("01")) {
            String value = p.substring(4);
            boolean changed = !failNext && settings.containsKey(selector) && setting(selector).length() == value.length();
            failNext = false;
            if (changed) {
                settings.put(selector, value);
            }
            reply("2008", ok(changed) + "01" + selector + value);
        } else if (selector.equals("01")) {
            reply("2008", "000001" + devid);
        } else if (selector.equals("02") && p.length() == 4) { // the number of records
            reply("2008", "00000200" + le(records.size()));
        } else if (selector.equals("02")) { // record i
            int i = fromLe(p.substring(6));
            reply("2008", i < records.size() ? "00000200" + records.get(i) : "01000200" + "00".repeat(11));
        } else if (selector.equals("04")) { // the user bitmap, over three frames
            String bitmap = bitmap();
            reply("A008", "000004" + bitmap.substring(0, 76));
            reply("8008", bitmap.substring(76, 106));
            reply("0008", bitmap.substring(106));
        } else if (selector.equals("05")) { // version, then feature bytes 11 to 15
            reply("A008", "000005" + "56312E302E310000" + features + "00".repeat(7));
            reply("0008", "00".repeat(8));
        } else if (settings.containsKey(selector)) {
            reply("2008", "0000" + selector + setting(selector));
        }
    }

    /** Bit i (first bit of the first byte = 0) set for each user id i. */
    private String bitmap() {
        byte[] bits = new byte[64];
        for (int id : users.keySet()) {
            bits[id / 8] |= (byte) (0x80 >> id % 8);
        }
        return hex(bits);
    }

    /** Sends a notification: command and id, payload length, payload, CRC. */
    private void reply(String command, String payload) {
        if (link == null || shadowOf(link).isClosed()) {
            return;
        }
        String frame = command + String.format("%02X", payload.length() / 2) + payload;
        byte[] bytes = TimeUTil.splitStringToByteArray(frame + CheckCRC16.getcrc16(frame));
        shadowOf(link).getGattCallback().onCharacteristicChanged(link, out, bytes);
    }

    private String ok(boolean ok) {
        return ok ? "00" : "01";
    }

    /** A length byte at the given hex position, then that many ASCII bytes. */
    private static String text(String hex, int at) {
        int length = Integer.parseInt(hex.substring(at, at + 2), 16);
        return new String(TimeUTil.splitStringToByteArray(hex.substring(at + 2, at + 2 + length * 2)), StandardCharsets.US_ASCII);
    }

    private static String le(int value) {
        return String.format("%02X%02X", value & 0xFF, value >> 8 & 0xFF);
    }

    private static int fromLe(String hex) {
        return Integer.parseInt(hex.substring(2, 4) + hex.substring(0, 2), 16);
    }

    private static String hex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(String.format("%02X", b));
        }
        return hex.toString();
    }
}
