/*
 * Tests the heart rate calls of the page bridge against Robolectric's Bluetooth shadows. launch
 * sets the adapter state and permissions before the activity starts, and advertise pushes a scan
 * result into every registered scan callback. connect waits out the delayed GATT connection and
 * returns it; connected also makes the service discoverable and reports the link as up. answer
 * delivers a permission result as the system would. idle advances the main looper's clock, so scan
 * and connection timeouts run in test time.
 */
package com.fennovo.huaxiSurgery.patient;

import static android.Manifest.permission.BLUETOOTH_CONNECT;
import static android.Manifest.permission.BLUETOOTH_SCAN;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.torsavel.blelib.conn.device.HeartRateDevice;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import tools.HeartRateManager;

@RunWith(RobolectricTestRunner.class)
public class HeartRateBridgeTest {
    @Rule public final AppRule app = new AppRule();

    private static final String ADDR = "00:11:22:33:44:AA";
    /**
     * The order matters: the permission request is compared with this array, and answer's results
     * pair with it by position.
     */
    private static final String[] PERMS = {BLUETOOTH_SCAN, BLUETOOTH_CONNECT};

    private MainActivity activity;
    private Page page;
    private BluetoothAdapter adapter;

    /**
     * The adapter state and grants are set before launch, so the activity starts in the intended
     * Bluetooth state.
     */
    private void launch(boolean on, boolean granted) {
        Application context = RuntimeEnvironment.getApplication();
        adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(on);
        if (granted) {
            shadowOf(context).grantPermissions(PERMS);
        }
        activity = Page.launch(true).get();
        page = new Page(activity.webView);
    }

    /**
     * Advances the main looper clock by ms and runs whatever falls due; idle(0) runs only work
     * already queued.
     */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Returns the scan callbacks currently registered; an empty set means no scan is running.
     */
    private Set<ScanCallback> scans() {
        ShadowBluetoothLeScanner scanner = Shadow.extract(adapter.getBluetoothLeScanner());
        return scanner.getScanCallbacks();
    }

    private void advertise(String address, String name, int service) {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
        shadowOf(device).setName(name);
        // Builds one advertising structure of length 3 and type 3, a 16-bit service list, with the
        // code low byte first: 0x180D becomes {3, 3, 0x0D, 0x18}.
        byte[] adv = {3, 3, (byte) service, (byte) (service >> 8)};
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(adv), -50, 0);
        for (ScanCallback callback : scans()) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
        idle(0);
    }

    /**
     * The connection is not made during the call: no new GATT exists right after it, and after 200
     * ms exactly one does. Earlier connections keep their entries, so the new one sits at index
     * before.
     */
    private BluetoothGatt connect() {
        BluetoothDevice device = adapter.getRemoteDevice(ADDR);
        shadowOf(device).setName("Strap");
        int before = shadowOf(device).getBluetoothGatts().size();
        page.call("connectHeartRateDevice", "{\"deviceId\":\"" + ADDR + "\"}");
        assertEquals(before, shadowOf(device).getBluetoothGatts().size());
        idle(200);
        List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
        assertEquals(before + 1, gatts.size());
        return gatts.get(before);
    }

    /**
     * Builds the service the bridge looks for, a notify characteristic with a client configuration
     * descriptor, and makes it discoverable so service discovery after connecting finds it.
     */
    private static BluetoothGattCharacteristic heartRateService(ShadowBluetoothGatt gatt) {
        BluetoothGattService service = new BluetoothGattService(HeartRateDevice.SERVICE_UUID,
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic ch = new BluetoothGattCharacteristic(HeartRateDevice.MEASUREMENT_UUID,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        ch.addDescriptor(new BluetoothGattDescriptor(HeartRateDevice.CLIENT_CONFIG_UUID,
                BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(ch);
        gatt.addDiscoverableService(service);
        return ch;
    }

    private ShadowBluetoothGatt connected() {
        ShadowBluetoothGatt gatt = shadowOf(connect());
        heartRateService(gatt);
        gatt.notifyConnection(ADDR);
        idle(0);
        return gatt;
    }

    private void answer(int... results) {
        Intent data = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, PERMS)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
        // Feeds the result through the activity's internal dispatch with the tag Activity uses for
        // permission requests, so it reaches onRequestPermissionsResult with the bridge's request
        // code.
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:",
                HeartRateManager.REQUEST_CODE_BLUETOOTH, Activity.RESULT_OK, data);
        idle(0);
    }

    private static String message(String event) throws Exception {
        return new JSONObject(event).getString("message");
    }

    @Test
    public void checkBluetoothStateAnswersAvailabilityAndAsksForPermission() {
        launch(false, false);
        // With the adapter off, the answer is unavailable at once and no permission is requested.
        assertEquals("{\"available\":false}", page.call("checkBluetoothState", null));
        assertNull(shadowOf(activity).getLastRequestedPermission());

        shadowOf(adapter).setEnabled(true);
        String id = page.send("checkBluetoothState", null);
        idle(0);
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(HeartRateManager.REQUEST_CODE_BLUETOOTH, request.requestCode);
        assertArrayEquals(PERMS, request.requestedPermissions);
        // While the permission request is open, the answer stays pending.
        assertNull(page.answer(id));
        answer(PERMISSION_GRANTED, PERMISSION_GRANTED);
        assertEquals("{\"available\":true}", page.answer(id));

        id = page.send("checkBluetoothState", null);
        idle(0);
        // Denying either permission makes the answer unavailable.
        answer(PERMISSION_GRANTED, PERMISSION_DENIED);
        assertEquals("{\"available\":false}", page.answer(id));

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMS);
        // Once both permissions are granted, the answer comes back synchronously with no request.
        assertEquals("{\"available\":true}", page.call("checkBluetoothState", null));
    }

    @Test
    public void checkBluetoothStateCancelledRequestIsNotAvailable() {
        launch(true, false);
        page.send("checkBluetoothState", null);
        String second = page.send("checkBluetoothState", null);
        idle(0);
        // Two checks are sent before the looper runs; the second must not come back as available
        // while no permission has been granted.
        assertNotEquals("{\"available\":true}", page.answer(second));
    }

    @Test
    public void startHeartRateScanReportsEachHeartRateStrapOnceUntilTimeout() {
        launch(true, true);
        page.call("startHeartRateScan", null);
        // Starting a scan registers exactly one scan callback.
        assertEquals(1, scans().size());
        advertise(ADDR, "Strap", 0x180D);
        // A repeated advertisement from the same address, a device with another service and an
        // unnamed device are not reported, so only one found event appears.
        advertise(ADDR, "Strap", 0x180D);
        advertise("00:11:22:33:44:BB", "Scale", 0x180F);
        advertise("00:11:22:33:44:CC", null, 0x180D);
        assertEquals(Arrays.asList("{\"deviceId\":\"" + ADDR + "\",\"name\":\"Strap\",\"RSSI\":-50}"),
                page.events("onHeartRateDeviceFound"));
        assertTrue(page.events("onHeartRateScanStopped").isEmpty());

        // After 15 s of looper time the scan stops by itself, unregisters its callback and lists
        // the devices it found.
        idle(15_000);
        assertEquals(Arrays.asList("{\"devices\":[{\"deviceId\":\"" + ADDR + "\",\"name\":\"Strap\",\"rssi\":-50}]}"),
                page.events("onHeartRateScanStopped"));
        assertTrue(scans().isEmpty());
    }

    @Test
    public void stopHeartRateScanEndsTheScan() {
        launch(true, true);
        page.call("startHeartRateScan", null);
        page.call("stopHeartRateScan", null);
        assertTrue(scans().isEmpty());
        // Stopping at once reports an empty device list.
        assertEquals(Arrays.asList("{\"devices\":[]}"), page.events("onHeartRateScanStopped"));
    }

    @Test
    public void connectHeartRateDeviceForwardsMeasurements() {
        launch(true, true);
        // An empty parameter is refused with false.
        assertEquals("false", page.call("connectHeartRateDevice", ""));
        page.call("startHeartRateScan", null);
        BluetoothGatt gatt = connect();
        // Connecting stops the scan that was running.
        assertTrue(scans().isEmpty());
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        BluetoothGattCharacteristic ch = heartRateService(shadow);
        shadow.notifyConnection(ADDR);
        idle(0);
        assertEquals(Arrays.asList("{\"deviceId\":\"" + ADDR + "\",\"deviceName\":\"Strap\"}"),
                page.events("onHeartRateConnected"));
        // Once the link is up, notifications are turned on by writing the enable value to the
        // client configuration descriptor.
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE,
                ch.getDescriptor(HeartRateDevice.CLIENT_CONFIG_UUID).getValue());

        // Measurement bytes: flags 0 give an 8-bit value, 200; flags 1 give a 16-bit value with
        // the low byte first, 0x2C + 0x01 × 256 = 300.
        shadow.getGattCallback().onCharacteristicChanged(gatt, ch, new byte[]{0, (byte) 200});
        shadow.getGattCallback().onCharacteristicChanged(gatt, ch, new byte[]{1, 0x2C, 0x01});
        idle(0);
        assertEquals(Arrays.asList("{\"heartRate\":200,\"sensorContact\":true}",
                "{\"heartRate\":300,\"sensorContact\":true}"), page.events("onHeartRateData"));
        assertTrue(page.events("onHeartRateError").isEmpty());
    }

    @Test
    public void disconnectHeartRateDeviceAndDroppedStrapReportDisconnection() {
        launch(true, true);
        connected();
        page.call("disconnectHeartRateDevice", null);
        idle(0);
        // An explicit disconnect reports once; a second connection, dropped by the device, reports
        // again.
        assertEquals(1, page.events("onHeartRateDisconnected").size());

        connected().notifyDisconnection(ADDR);
        idle(0);
        assertEquals(2, page.events("onHeartRateDisconnected").size());
        assertEquals(2, page.events("onHeartRateConnected").size());
    }

    @Test
    public void bluetoothOffMissingPermissionAndConnectTimeoutReportErrors() throws Exception {
        launch(false, true);
        page.call("startHeartRateScan", null);
        page.call("connectHeartRateDevice", "{\"deviceId\":\"" + ADDR + "\"}");
        idle(0);
        // With the adapter off, both the scan and the connect report the same message, the one
        // held in off.
        String off = "\u624b\u673a\u84dd\u7259\u672a\u5f00\u542f\uff0c\u8bf7\u6253\u5f00\u84dd\u7259";
        List<String> errors = page.events("onHeartRateError");
        assertEquals(2, errors.size());
        assertEquals(off, message(errors.get(0)));
        assertEquals(off, message(errors.get(1)));

        shadowOf(adapter).setEnabled(true);
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(PERMS);
        page.call("startHeartRateScan", null);
        idle(0);
        // With the adapter on but permissions denied, the scan reports a different message as the
        // third error.
        assertEquals("\u7f3a\u5c11\u84dd\u7259\u6743\u9650\uff0c\u8bf7\u5230\u8bbe\u7f6e\u4e2d\u5f00\u542f",
                message(page.events("onHeartRateError").get(2)));

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMS);
        BluetoothGatt gatt = connect();
        // When no connection is ever reported, 10 s of looper time ends the attempt with the
        // fourth error and a closed GATT, and no connected event is sent.
        idle(10_000);
        assertEquals("\u5fc3\u7387\u8bbe\u5907\u8fde\u63a5\u8d85\u65f6", message(page.events("onHeartRateError").get(3)));
        assertTrue(shadowOf(gatt).isClosed());
        assertTrue(page.events("onHeartRateConnected").isEmpty());
    }
}
