/*
 * Checks adapter state before a scan and keeps one LE GATT connection per device-type key,
 * reporting outcomes as EventBus events rather than return values. startConnect replaces any
 * earlier Connection for the key and connects. The Connection is itself the GATT callback: it
 * moves state changes onto the main looper, discovers the heart-rate service, enables measurement
 * notifications and posts parsed bpm values. Its closed flag, set first by release, makes the
 * callbacks post nothing more. init must run first, since startConnect gets the Bluetooth service
 * from the stored context.
 */
package com.torsavel.blelib;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.torsavel.blelib.conn.device.HeartRateDevice;
import com.torsavel.blelib.scan.BaseBluetoothScan;
import com.torsavel.blelib.utils.BleLog;

import org.greenrobot.eventbus.EventBus;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Starts scans and keeps one GATT connection per device type. Every scan and connection outcome
 * is posted on EventBus.getDefault() as a BleScanEventObject or BleConnEventObject.
 */
public class BluetoothDeviceManager {
    private static final BluetoothDeviceManager INSTANCE = new BluetoothDeviceManager();

    /**
     * Keyed by device type: startConnect replaces the entry, and release removes it.
     */
    private final Map<String, Connection> connections = new ConcurrentHashMap<>();
    private volatile Context context;

    public static BluetoothDeviceManager getInstance() {
        return INSTANCE;
    }

    /** Keeps the application context; debug and tag configure BleLog. */
    public void init(Context context, boolean debug, String tag) {
        // Keeps the application context so the singleton holds no Activity; the given context is
        // used only when it returns none.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        InitSDK.getInstance().setDebug(debug);
        BleLog.setTag(tag);
    }

    /**
     * Posts 26 (no adapter), 25 (Bluetooth off) or, up to Android 11, 24 (location services off)
     * and returns; otherwise posts 21 and starts the scan, which ends with 22 after timeoutMs.
     */
    public static void scanBle(Context context, BaseBluetoothScan scan, int timeoutMs) {
        BluetoothAdapter adapter = scan.getBluetoothAdapter();
        int what;
        if (adapter == null) {
            what = 26;
        } else if (!adapter.isEnabled()) {
            what = 25;
        } else if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R && !isLocationEnabled(context)) {
            what = 24;
        } else {
            what = 21;
        }
        BleLog.printLog_d("scanBle: " + what);
        EventBus.getDefault().post(new BleScanEventObject(what, null, 0));
        if (what == 21) scan.startScan(timeoutMs);
    }

    private static boolean isLocationEnabled(Context context) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (lm == null) return false;
        // LocationManager.isLocationEnabled exists from API 28; older versions count location as
        // on when either the GPS or the network provider is enabled.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) return lm.isLocationEnabled();
        return lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    /**
     * Connects to address over LE and posts 11; then 12 on connection, 9 once heart-rate
     * notifications are enabled and 27 per measurement. 13 on failure, 17 when not connected
     * within timeoutMs, 14 when an established connection drops. A connection already held for
     * deviceType is closed first without an event.
     */
    public void startConnect(String deviceType, String address, int timeoutMs) {
        // The old connection is released first, so its closed flag silences its late callbacks and
        // no event is posted for it.
        Connection old = connections.remove(deviceType);
        if (old != null) old.release();
        // Without a prior init the context is null, so the attempt ends with 13.
        BluetoothManager manager = context == null ? null
                : (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
        if (adapter == null || !BluetoothAdapter.checkBluetoothAddress(address)) {
            BleLog.printLog_d("startConnect failed: no adapter or bad address " + address);
            EventBus.getDefault().post(new BleConnEventObject(13, null, "invalid adapter or address"));
            return;
        }
        // Put in the map before connectGatt, so a release triggered by an early callback still
        // finds and removes this entry.
        Connection conn = new Connection(deviceType, adapter.getRemoteDevice(address));
        connections.put(deviceType, conn);
        conn.post(11, null);
        // The timeout is armed before connecting, so a connected callback can cancel it even if it
        // runs before connectGatt returns.
        conn.handler.postDelayed(conn.timeout, timeoutMs);
        BluetoothGatt gatt = conn.device.connectGatt(context, false, conn, BluetoothDevice.TRANSPORT_LE);
        // A callback run inline on the main looper may already have stored the gatt, and that one
        // is kept.
        if (conn.gatt == null) conn.gatt = gatt;
        // If an early callback already released the connection, it has posted its own event, so 13
        // is not posted a second time.
        if (gatt == null && !conn.closed) {
            conn.release();
            conn.post(13, "connectGatt failed");
        }
    }

    /** Disconnects and closes; posts 14 only if deviceType was connected or connecting. */
    public void stopConnect(String deviceType) {
        // Removed before release, so isConnected turns false at once; an unknown type does nothing
        // and posts nothing.
        Connection conn = connections.remove(deviceType);
        if (conn == null) return;
        conn.release();
        conn.post(14, "disconnected by user");
    }

    /**
     * True only between the connected callback and the release that takes the entry out of the
     * map.
     */
    public boolean isConnected(String deviceType) {
        Connection conn = connections.get(deviceType);
        return conn != null && conn.connected;
    }

    /**
     * One GATT connection. Callbacks come on binder threads on a phone, so their state changes
     * run on the main looper (directly when already on it, as under Robolectric). Once closed, no
     * further event is posted for it.
     */
    private final class Connection extends BluetoothGattCallback {
        final String deviceType;
        final BluetoothDevice device;
        /**
         * Timeout and callback work run on this main-looper handler; one shared timeout Runnable
         * lets removeCallbacks cancel it.
         */
        final Handler handler = new Handler(Looper.getMainLooper());
        final Runnable timeout = this::onTimeout;
        /**
         * Written on the main thread and read from binder threads and from startConnect, hence
         * volatile.
         */
        volatile BluetoothGatt gatt;
        volatile boolean connected;
        volatile boolean closed;

        Connection(String deviceType, BluetoothDevice device) {
            this.deviceType = deviceType;
            this.device = device;
        }

        void post(int what, String result) {
            EventBus.getDefault().post(new BleConnEventObject(what, device, result));
        }

        void runOnMain(Runnable r) {
            if (Looper.myLooper() == Looper.getMainLooper()) r.run();
            else handler.post(r);
        }

        /** Marked closed first, so the disconnect callback this may trigger is ignored. */
        void release() {
            closed = true;
            // The two-argument remove deletes the entry only while it still maps to this
            // Connection, so releasing an old one cannot evict a newer connection of the same
            // type.
            connections.remove(deviceType, this);
            handler.removeCallbacks(timeout);
            if (gatt != null) {
                gatt.disconnect();
                gatt.close();
            }
        }

        void onTimeout() {
            // Acts only on an attempt still pending; a connected or already released connection
            // ignores it.
            if (closed || connected) return;
            BleLog.printLog_d("connect timeout: " + device.getAddress());
            release();
            post(17, null);
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            runOnMain(() -> {
                // Stores the gatt when this callback runs before connectGatt returns, so release
                // can still close it.
                if (gatt == null) gatt = g;
                if (closed) return;
                BleLog.printLog_d("onConnectionStateChange status=" + status + " newState=" + newState);
                if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                    // A repeated connected callback is ignored, so 12 and service discovery happen
                    // once.
                    if (connected) return;
                    connected = true;
                    handler.removeCallbacks(timeout);
                    post(12, null);
                    // EventBus can run subscribers inside post; if one stopped this connection,
                    // discovery is not started.
                    if (!closed && !g.discoverServices()) {
                        release();
                        post(13, "discoverServices failed");
                    }
                } else if (status != BluetoothGatt.GATT_SUCCESS || newState == BluetoothProfile.STATE_DISCONNECTED) {
                    // Read before release, so the event tells a dropped link (14) from an attempt
                    // that never connected (13).
                    boolean wasConnected = connected;
                    release();
                    if (wasConnected) post(14, "connection lost, status " + status);
                    else post(13, "connect failed, status " + status);
                }
            });
        }

        @Override
        @SuppressWarnings("deprecation")
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            runOnMain(() -> {
                if (closed) return;
                // Each lookup depends on the one before, so a failed discovery or a missing
                // service, characteristic or config descriptor all end in 13.
                BluetoothGattService service = status == BluetoothGatt.GATT_SUCCESS
                        ? g.getService(HeartRateDevice.SERVICE_UUID) : null;
                BluetoothGattCharacteristic ch = service == null ? null
                        : service.getCharacteristic(HeartRateDevice.MEASUREMENT_UUID);
                BluetoothGattDescriptor descriptor = ch == null ? null
                        : ch.getDescriptor(HeartRateDevice.CLIENT_CONFIG_UUID);
                if (descriptor == null) {
                    BleLog.printLog_d("heart rate service not found, status=" + status);
                    release();
                    post(13, "heart rate service not found");
                    return;
                }
                g.setCharacteristicNotification(ch, true);
                // minSdk is 24: the byte[] form exists only from API 33.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    g.writeDescriptor(descriptor, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                } else {
                    descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    g.writeDescriptor(descriptor);
                }
                post(9, null);
            });
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic ch, byte[] value) {
            // This form receives the value as a parameter; the deprecated form below reads it from
            // the characteristic.
            onMeasurement(ch, value);
        }

        @Override
        @SuppressWarnings("deprecation")
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic ch) {
            onMeasurement(ch, ch.getValue());
        }

        /** Parsed on the calling thread, since the characteristic's value may be overwritten. */
        private void onMeasurement(BluetoothGattCharacteristic ch, byte[] value) {
            if (!HeartRateDevice.MEASUREMENT_UUID.equals(ch.getUuid())) return;
            // For example, flags 0x00 with byte 0x48 give 72, and flags 0x01 with bytes 0x2C 0x01
            // give 300; a too-short value gives -1 and is dropped.
            int bpm = HeartRateDevice.parseHeartRate(value);
            if (bpm < 0) return;
            String result = String.valueOf(bpm);
            runOnMain(() -> {
                // Checked on the main thread, so a measurement queued before release is not posted
                // after it.
                if (!closed) post(27, result);
            });
        }
    }
}
