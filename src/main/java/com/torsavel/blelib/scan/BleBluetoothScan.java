/*
 * Runs a Bluetooth LE scan and filters each result by advertised service UUIDs and device-name
 * prefixes before passing device, raw record bytes and RSSI to the inherited onScanResult. start()
 * builds a ScanCallback and keeps it in a field so stop() can hand the same instance back to the
 * scanner. stop() also clears a legacy LeScanCallback if one is set. A missing scanner, a failed
 * scan or a batch delivery each end the scan through onScanEnd.
 */
package com.torsavel.blelib.scan;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.ParcelUuid;
import android.text.TextUtils;

import com.torsavel.blelib.utils.BleLog;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class BleBluetoothScan extends BaseBluetoothScan{
    /**
     * If null or empty, there is no UUID filter; otherwise a result passes only if one of its
     * advertised service UUIDs equals one of these.
     */
    private final UUID[] serviceUuids;
    /**
     * If null or empty, there is no name filter; otherwise the device name must start with one of
     * these, case-sensitively.
     */
    private final String[] prefixes;

    /**
     * Null whenever no scan is running; stop() needs this exact instance to stop the scan.
     */
    private ScanCallback scanCallback;
    private BluetoothAdapter.LeScanCallback leScanCallback;


    public BleBluetoothScan(final UUID[] serviceUuids , final String[] prefixes){
        this.serviceUuids = serviceUuids;
        this.prefixes = prefixes;
    }

    @Override
    protected void start() {
        getBluetoothAdapter().cancelDiscovery();
        // getBluetoothLeScanner returns null while Bluetooth is off; the else branch then ends the
        // scan at once.
        BluetoothLeScanner mBluetoothLEScanner = getBluetoothAdapter().getBluetoothLeScanner();
        if(mBluetoothLEScanner !=null){
            // The filter list stays empty, so the system reports every device and all filtering
            // happens in onScanResult.
            List<ScanFilter> filters = new ArrayList<ScanFilter>();
            // 创建 ScanCallback，接收并返回扫描到的设备信息
            scanCallback = new ScanCallback() {
                @Override
                public void onScanResult(int callbackType, final ScanResult result) {
                    if(result == null){
                        return;
                    }
                    // Both flags start true, so a named device passes when no filters are
                    // configured.
                    boolean filter_uuid = true;
                    boolean filter_prefix = true;
                    if(serviceUuids!=null && serviceUuids.length>0){
                        ScanRecord record = result.getScanRecord();
                        if(record ==null ){
                            return;
                        }


                        BluetoothDevice device = result.getDevice();
                        // Unnamed devices are dropped in both branches, so they never reach
                        // onScanResult.
                        if(device == null || TextUtils.isEmpty(device.getName())){
                            return;
                        }

                        List<ParcelUuid > uuids =  record.getServiceUuids();
                        if(uuids ==null){
                            return;
                        }

                        // Example: serviceUuids {A} and advertised [B, A]; B matches nothing, A
                        // matches, and the inner and outer breaks stop the search.
                        boolean uuidMatched = false;
                        for(ParcelUuid uuid : uuids){
                            BleLog.printLog_d("Scan: " + uuid.toString());


                            for(UUID id : serviceUuids){
                                // The two UUIDs are compared as text, and both sides use UUID's
                                // lowercase string form.
                                if(TextUtils.equals(uuid.toString()  ,id.toString() )){
                                    uuidMatched = true;
                                    break;
                                }
                            }

                            if(uuidMatched){
                                break;
                            }
                        }

                        if(!uuidMatched){
                            return;
                        }else {
                            filter_uuid = true;
                        }

                        // With prefixes {"HR"}, the name "HR-01" passes and "hr-01" fails.
                        if(prefixes!=null && prefixes.length>0){
                            filter_prefix = false;
                            for(String pre : prefixes){
                                if(device.getName().startsWith(pre)){
                                    filter_prefix = true;
                                    break;
                                }
                            }
                        }


                    }else {
                        BluetoothDevice device = result.getDevice();
                        if(device == null || TextUtils.isEmpty(device.getName())){
                            return;
                        }

                        if(prefixes!=null && prefixes.length>0){
                            filter_prefix = false;
                            for(String pre : prefixes){
                                if(device.getName().startsWith(pre)){
                                    filter_prefix = true;
                                    break;
                                }
                            }
                        }

                    }

                    if(filter_prefix && filter_uuid){
                        byte[] scanRecord = null;
                        // In the no-UUID branch the record may be absent, so null bytes are
                        // forwarded then.
                        if(result.getScanRecord()!=null){
                            scanRecord = result.getScanRecord().getBytes();
                        }
                        BleBluetoothScan.this.onScanResult(result.getDevice() ,scanRecord ,result.getRssi());
                    }

                }

                @Override
                public void onBatchScanResults(List<ScanResult> results) {
                    // Batch results are not forwarded; they only end the scan.
                    BleLog.printLog_d("BleBluetoothScan onBatchScanResults");
                    onScanEnd();
                }

                @Override
                public void onScanFailed(int errorCode) {
                    BleLog.printLog_d("BleBluetoothScan onScanFailed:" + errorCode);
                    onScanEnd();
                }
            };
            //  启动扫描
            mBluetoothLEScanner.startScan(filters, new ScanSettings.Builder().build(),
                    scanCallback);

        }else {
            BleLog.printLog_d("BleBluetoothScan getBluetoothLeScanner() is null");
            onScanEnd();
        }
    }

    @Override
    protected void stop() {
        // The callback is nulled after stopping, so a second stop() call does nothing.
        if(scanCallback!=null){
            BluetoothLeScanner mBluetoothLEScanner = getBluetoothAdapter().getBluetoothLeScanner();
            if(mBluetoothLEScanner !=null) {
                mBluetoothLEScanner.stopScan(scanCallback);
            }
            scanCallback = null ;
        }


        // The legacy callback is torn down through the adapter's stopLeScan rather than the LE
        // scanner.
        if(leScanCallback!=null){
            getBluetoothAdapter().stopLeScan(leScanCallback);
            leScanCallback = null ;
        }

    }
}
