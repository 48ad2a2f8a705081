package com.torsavel.blelib;

import android.bluetooth.BluetoothDevice;

/**
 * Scan event posted on EventBus.getDefault(). what: 21 started, 23 device found, 22 ended,
 * 24 location services off, 25 Bluetooth off, 26 no Bluetooth adapter. Device and rssi are set
 * only for 23.
 */
public class BleScanEventObject {
    private final int what;
    private final BluetoothDevice bluetoothDevice;
    private final int rssi;

    public BleScanEventObject(int what, BluetoothDevice bluetoothDevice, int rssi) {
        this.what = what;
        this.bluetoothDevice = bluetoothDevice;
        this.rssi = rssi;
    }

    public int getWhat() {
        return what;
    }

    public BluetoothDevice getBluetoothDevice() {
        return bluetoothDevice;
    }

    public int getRssi() {
        return rssi;
    }
}
