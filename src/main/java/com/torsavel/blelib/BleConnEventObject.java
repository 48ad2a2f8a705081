package com.torsavel.blelib;

import android.bluetooth.BluetoothDevice;

/**
 * Connection event posted on EventBus.getDefault(). what: 11 connecting, 12 connected, 13 failed,
 * 17 timed out, 9 heart-rate service ready, 27 heart-rate result (bpm as decimal text),
 * 14 disconnected (reason as result).
 */
public class BleConnEventObject {
    private final int what;
    private final BluetoothDevice bluetoothDevice;
    private final String result;

    public BleConnEventObject(int what, BluetoothDevice bluetoothDevice, String result) {
        this.what = what;
        this.bluetoothDevice = bluetoothDevice;
        this.result = result;
    }

    public int getWhat() {
        return what;
    }

    public BluetoothDevice getBluetoothDevice() {
        return bluetoothDevice;
    }

    public String getResult() {
        return result;
    }
}
