package com.torsavel.blelib.scan;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.torsavel.blelib.BleScanEventObject;
import com.torsavel.blelib.InitSDK;
import com.torsavel.blelib.utils.BleLog;

import org.greenrobot.eventbus.EventBus;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Base of a BLE scan: holds the adapter, runs the timeout on the main looper and posts the scan
 * events. A scan ends (22) exactly once, whichever of timeout, stopScan or a scan failure comes
 * first.
 */
public abstract class BaseBluetoothScan {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable timeoutRunnable = this::stopScan;
    private final AtomicBoolean scanning = new AtomicBoolean(false);
    private BluetoothAdapter bluetoothAdapter;

    /** Looks up the adapter through the context given to InitSDK.init; it stays null without one. */
    public void init() {
        Context context = InitSDK.getInstance().getContext();
        BluetoothManager manager = context == null ? null
                : (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = manager == null ? null : manager.getAdapter();
    }

    protected abstract void start();

    protected abstract void stop();

    public BluetoothAdapter getBluetoothAdapter() {
        return bluetoothAdapter;
    }

    /**
     * Starts the radio scan and ends it with stopScan after timeoutMs. Called by
     * BluetoothDeviceManager.scanBle once the adapter checks have passed.
     */
    public void startScan(int timeoutMs) {
        handler.removeCallbacks(timeoutRunnable);
        // Marked before start(), which may end the scan at once when no LE scanner is available.
        scanning.set(true);
        handler.postDelayed(timeoutRunnable, timeoutMs);
        start();
    }

    /** Results arriving after the scan has ended are dropped. */
    public void onScanResult(BluetoothDevice device, byte[] scanRecord, int rssi) {
        if (!scanning.get()) return;
        EventBus.getDefault().post(new BleScanEventObject(23, device, rssi));
    }

    protected void onScanEnd() {
        handler.removeCallbacks(timeoutRunnable);
        if (scanning.compareAndSet(true, false)) {
            BleLog.printLog_d("BaseBluetoothScan scan end");
            EventBus.getDefault().post(new BleScanEventObject(22, null, 0));
        }
    }

    /** Stops the radio and ends the scan; does nothing visible when no scan is running. */
    public void stopScan() {
        stop();
        onScanEnd();
    }

    /** Stops the radio without posting 22, since the owner is discarding this scanner. */
    public void onDestroy() {
        handler.removeCallbacks(timeoutRunnable);
        scanning.set(false);
        stop();
    }
}
