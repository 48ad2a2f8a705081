/*
 * Adapts the legacy LeScanCallback: each onLeScan result goes straight to the held
 * BleBluetoothScan's onScanResult, without the name or UUID filtering.
 */
package com.torsavel.blelib.scan;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

class BleLeScanCallback implements BluetoothAdapter.LeScanCallback{
    final BleBluetoothScan bleBluetoothScan;

    BleLeScanCallback(BleBluetoothScan bleBluetoothScan) {
        this.bleBluetoothScan = bleBluetoothScan;
    }

    @Override
    public void onLeScan( BluetoothDevice device,  int rssi,  byte[] scanRecord) {

        bleBluetoothScan.onScanResult(device ,scanRecord ,rssi);
    }




}
