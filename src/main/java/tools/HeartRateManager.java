/*
 * Finds, connects to and reads a BLE heart-rate sensor through an SDK, and reports each outcome to
 * one callback supplied by the current Activity. The process-wide singleton initialises the SDK in
 * its constructor. bind registers it with EventBus and stores the Activity and callback, and
 * unbind reverses that after stopping any connection and scan. startScan and connectDevice check
 * the Bluetooth switch and runtime permissions before driving the SDK. The SDK's results come back
 * as EventBus events handled on the main thread; these update isScanning, isConnecting and
 * connectedDeviceId and post callback calls through the main Handler.
 */
package tools;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.torsavel.blelib.BleConnEventObject;
import com.torsavel.blelib.BleScanEventObject;
import com.torsavel.blelib.BluetoothDeviceManager;
import com.torsavel.blelib.InitSDK;
import com.torsavel.blelib.conn.device.HeartRateDevice;
import com.torsavel.blelib.scan.BleBluetoothScan;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

/**
 * 心率传感器管理器（单例）
 * 功能：设备扫描、连接管理、心率数据转发
 *
 * SDK 生命周期：
 *   app 级别：InitSDK + BluetoothDeviceManager.init（进程内只执行一次）
 *   页面级别：EventBus 注册/注销 + 回调绑定/解绑
 *
 */
public class HeartRateManager {

    private static final String TAG = "HeartRateManager";
    // ============ Callback 接口 ============

    public interface HeartRateCallback {
        void onDeviceFound(String address, String name, int rssi);
        /**
         * Receives a snapshot of scannedDevices taken when the scan-end event arrives, so it is
         * empty if stopScan cleared the map before that event.
         */
        void onScanStopped(List<BleDeviceInfo> devices);
        void onConnected(String deviceId, String deviceName);
        /**
         * The reason is whatever text the SDK put in the disconnect event's result.
         */
        void onDisconnected(String reason);
        /**
         * Only parseResult calls this, always with heartRate above zero and isOnBody passed as
         * true.
         */
        void onHeartRateData(int heartRate, boolean isOnBody);
        void onError(String message);
    }

    /**
     * Immutable snapshot of one advertisement; deviceId holds the device address, and a newer
     * advertisement from the same address replaces the whole entry.
     */
    public static class BleDeviceInfo {
        public final String  deviceId;
        public final String  name;
        public final int     rssi;
        public BleDeviceInfo(String id, String name, int rssi) {
            this.deviceId = id; this.name = name; this.rssi = rssi;
        }
    }

    // ============ 常量 ============

    private static final int SCAN_TIMEOUT_SECONDS = 15;
    /**
     * Passed to the SDK's startConnect; when it runs out, the SDK sends the timeout event (17)
     * rather than calling back directly.
     */
    private static final int CONNECT_TIMEOUT_MS   = 10_000;
    /**
     * Lets the Activity route results here; it differs from PermissionsManger's camera code 5, so
     * one Activity can forward results to both managers.
     */
    public  static final int REQUEST_CODE_BLUETOOTH = 100;

    // ============ 单例 ============

    private static volatile HeartRateManager sInstance;

    /**
     * Double-checked locking on the volatile field creates at most one instance. Only the
     * Application context is kept, so no Activity is held by the singleton. The context argument
     * of later calls is ignored.
     */
    public static HeartRateManager getInstance(Context context) {
        if (sInstance == null) {
            synchronized (HeartRateManager.class) {
                if (sInstance == null) {
                    sInstance = new HeartRateManager(
                            (Application) context.getApplicationContext());
                }
            }
        }
        return sInstance;
    }

    /** 判断单例是否已初始化（不触发创建） */
    public static boolean isInitialized() {
        return sInstance != null;
    }

    // ============ 字段 ============

    private final Application  app;
    /**
     * Every callback call and the delayed connect run through this Handler on the main looper.
     */
    private final Handler      mainHandler = new Handler(Looper.getMainLooper());

    // 运行时引用（每次 bind 时刷新，unbind 时清空）
    private Activity        currentActivity;
    /**
     * Null between unbind and the next bind; each posted Runnable reads it when it runs, so posts
     * still queued after unbind do nothing.
     */
    private HeartRateCallback callback;

    // 扫描状态
    private BleBluetoothScan bleScanner;
    private boolean          isScanning = false;
    /**
     * Keyed by device address, so repeated advertisements update one entry instead of adding
     * duplicates.
     */
    private final Map<String, BleDeviceInfo> scannedDevices = new ConcurrentHashMap<>();

    // 连接状态 & 一致性保护
    private boolean isConnecting      = false;
    private String  connectedDeviceId;
    /**
     * Kept so that disconnectDevice or a connection event can remove the delayed task before it
     * fires.
     */
    private Runnable pendingConnectRunnable;   // 挂起的延迟连接任务

    // 权限请求暂存
    private Runnable pendingAfterPermission;
    /**
     * Pending grant and denial actions for the one permission request in flight; a new request
     * overwrites both.
     */
    private Runnable pendingPermissionDenied;

    // ============ 构造（私有，外部不可 new） ============

    private HeartRateManager(Application app) {
        this.app = app;
        // SDK 全局初始化只执行一次（app 级别）
        InitSDK.getInstance().setDebug(true).init(app);
        // These run once per instance. Because destroy clears sInstance, the next getInstance
        // builds a new instance and runs them again.
        BluetoothDeviceManager.getInstance().init(app, true, "ble_log");
        // 注意：这里不调用 EventBus.getDefault().register(this)
        // 由 bind() 注册，unbind() 时注销
    }

    // ============ 生命周期 ============

    /**
     * 绑定当前 Activity 和回调。
     */
    public void bind(Activity activity, HeartRateCallback callback) {
        // 防止重复 bind
        if (this.callback != null) {
            // A second bind fully tears down the first one, including any connection and the
            // scanner, before storing the new Activity.
            unbind();
        }
        this.currentActivity = activity;
        this.callback        = callback;
        // EventBus throws if the same subscriber registers twice, hence the check.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    /**
     * 解绑 Activity 和回调。
     * 停止扫描/连接，注销 EventBus，释放对 Activity 的引用。
     */
    public void unbind() {
        // Disconnect runs first because it clears isConnecting; stopScan then gets past its
        // connecting guard and really stops the hardware scan.
        disconnectDevice();
        stopScan();
        if (bleScanner != null) {
            bleScanner.onDestroy();
            bleScanner = null;
        }
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        // Cleared after EventBus is unregistered, so no later event can post to this callback.
        this.callback               = null;
        this.currentActivity        = null;
        this.pendingAfterPermission = null;
        this.pendingPermissionDenied = null;
    }

    /** 完全销毁单例 */
    public void destroy() {
        unbind();
        synchronized (HeartRateManager.class) {
            // Taken under the same lock getInstance uses, so a concurrent getInstance either sees
            // the old instance or builds a new one.
            sInstance = null;
        }
    }

    // ============ 权限管理 ============

    /**
     * 检查蓝牙相关权限是否已全部授予（内部使用）。
     *
     * Android 12+（API 31+）：需要 BLUETOOTH_SCAN + BLUETOOTH_CONNECT
     * Android 11 及以下（API 30-）：需要 BLUETOOTH + ACCESS_FINE_LOCATION
     */
    private boolean hasAllBlePermissions() {
        // Without a bound Activity there is no context to check against, so permissions are
        // reported as missing.
        if (currentActivity == null) return false;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // API 31+
                return ContextCompat.checkSelfPermission(currentActivity,
                        Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED
                        && ContextCompat.checkSelfPermission(currentActivity,
                        Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED;
            } else {
                // API 30 及以下
                return ContextCompat.checkSelfPermission(currentActivity,
                        Manifest.permission.BLUETOOTH) == PackageManager.PERMISSION_GRANTED
                        && ContextCompat.checkSelfPermission(currentActivity,
                        Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
            }
        } catch (Exception e) {
            // Any exception from the checks counts as not granted.
            return false;
        }
    }

    /** 供外部查询蓝牙权限状态 */
    public boolean hasBluetoothPermissions() {
        return hasAllBlePermissions();
    }

    /**
     * 请求蓝牙相关权限（包含 Android 版本处理）。
     * <ul>
     *   <li>API 31+：BLUETOOTH_SCAN + BLUETOOTH_CONNECT</li>
     *   <li>API 30-：ACCESS_FINE_LOCATION</li>
     * </ul>
     *
     * @param onGranted Runnable 权限授予后执行
     * @param onDenied  Runnable 权限被拒绝后执行
     */
    public void requestBluetoothPermissions(Runnable onGranted, Runnable onDenied) {
        // Already granted: onGranted runs synchronously and no system dialog appears.
        if (hasAllBlePermissions()) {
            if (onGranted != null) onGranted.run();
            return;
        }
        // Activity 为空则直接走拒绝路径
        if (currentActivity == null) {
            if (onDenied != null) onDenied.run();
            return;
        }
        // A no-op placeholder stands in for a null onGranted. Without it, a granted result would
        // fail the non-null check in onRequestPermissionsResult and run onDenied instead.
        pendingAfterPermission = (onGranted != null) ? onGranted : () -> {};
        pendingPermissionDenied = onDenied;

        // Android treats BLUETOOTH as an install-time permission, so on API 30 and below only the
        // location permission is requested at runtime.
        List<String> toRequest = new ArrayList<>();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // API 31+ 必须请求这两个
            toRequest.add(Manifest.permission.BLUETOOTH_SCAN);
            toRequest.add(Manifest.permission.BLUETOOTH_CONNECT);
        } else {
            // API 30 及以下：只申请位置权限
            toRequest.add(Manifest.permission.ACCESS_FINE_LOCATION);
        }

        // The answer arrives asynchronously in the Activity's onRequestPermissionsResult, which
        // has to call this manager's method of the same name.
        ActivityCompat.requestPermissions(currentActivity,
                toRequest.toArray(new String[0]), REQUEST_CODE_BLUETOOTH);
    }

    /**
     * 在 Activity.onRequestPermissionsResult 中转发此方法。
     * 根据 requestCode 判断是否是蓝牙权限回调，并执行对应的 Runnable。
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // Results for other request codes are ignored and leave the pending actions in place.
        if (requestCode != REQUEST_CODE_BLUETOOTH) return;

        // An empty grantResults array, as when the request is interrupted, counts as denied; one
        // denied entry out of two also means denied.
        boolean allGranted = grantResults.length > 0;
        for (int r : grantResults) {
            if (r != PackageManager.PERMISSION_GRANTED) {
                allGranted = false;
                break;
            }
        }
        if (allGranted && pendingAfterPermission != null) {
            // Both pending fields are cleared before the action runs, so the action can start a
            // new request without its Runnables being wiped.
            Runnable cb = pendingAfterPermission;
            pendingAfterPermission  = null;
            pendingPermissionDenied = null;
            cb.run();
        } else {
            // The denial path also discards the grant action, so a later unrelated result cannot
            // trigger it.
            pendingAfterPermission = null;
            if (pendingPermissionDenied != null) {
                Runnable denied = pendingPermissionDenied;
                pendingPermissionDenied = null;
                denied.run();
            }
        }
    }

    // ============ 蓝牙状态检测 ============

    /**
     * 检查设备蓝牙是否已开启。
     * @return true 蓝牙已开启，false 未开启或无蓝牙模块
     */
    public boolean checkBluetoothState() {
        try {
            BluetoothManager bm = (BluetoothManager) app.getSystemService(
                    Context.BLUETOOTH_SERVICE);
            // No BluetoothManager or no adapter means the device has no Bluetooth, reported the
            // same as switched off.
            if (bm == null) return false;
            BluetoothAdapter adapter = bm.getAdapter();
            return adapter != null && adapter.isEnabled();
        } catch (Exception e) {
            Log.e(TAG, "checkBluetoothState error", e);
            return false;
        }
    }

    // ============ 扫描 ============

    public void startScan() {
        // 1. 蓝牙开关检测（优先级最高）
        if (!checkBluetoothState()) {
            // The checks run in a fixed order (Bluetooth switch, then permissions, then state),
            // and each failure returns before the SDK is touched.
            notifyError("\u624b\u673a\u84dd\u7259\u672a\u5f00\u542f\uff0c\u8bf7\u6253\u5f00\u84dd\u7259");
            return;
        }
        // 2. 权限检测
        if (!hasAllBlePermissions()) {
            notifyError("\u7f3a\u5c11\u84dd\u7259\u6743\u9650\uff0c\u8bf7\u5230\u8bbe\u7f6e\u4e2d\u5f00\u542f");
            return;
        }
        // 3. 状态保护
        if (isScanning) {
            Log.w(TAG, "\u5df2\u7ecf\u5728\u626b\u63cf\u4e2d");
            return;
        }
        // A scan is refused while a connection is being set up, so the SDK is not asked to scan
        // and connect at the same time.
        if (isConnecting) {
            Log.w(TAG, "\u8fde\u63a5\u8fdb\u884c\u4e2d\uff0c\u5ffd\u7565\u626b\u63cf\u8bf7\u6c42");
            return;
        }

        // 4. 清理旧扫描器
        if (bleScanner != null) {
            // The previous scanner is destroyed before a new one is made, so only one scanner
            // instance is alive at a time.
            bleScanner.onDestroy();
            bleScanner = null;
        }
        // 5. 清空旧设备列表
        scannedDevices.clear();

        isScanning  = true;
        // The scan filters on the heart-rate service UUID, so only devices advertising that
        // service should reach onScanEvent.
        bleScanner  = new BleBluetoothScan(
                new UUID[]{HeartRateDevice.SERVICE_UUID}, null);
        bleScanner.init();
        // 15 seconds × 1000 = 15000 ms; when it elapses, the scan-end event (22) delivers the
        // collected list.
        BluetoothDeviceManager.scanBle(app, bleScanner, SCAN_TIMEOUT_SECONDS * 1000);
        Log.i(TAG, "BLE \u626b\u63cf\u5df2\u542f\u52a8");
    }

    public void stopScan() {
        // The flag and the list are reset even when the hardware call below is skipped, so a later
        // scan-end event reports an empty list.
        isScanning = false;
        // 无论是否扫描中，立即清空列表
        scannedDevices.clear();
        if (isConnecting) {
            Log.w(TAG, "\u8fde\u63a5\u8fdb\u884c\u4e2d\uff0c\u4ec5\u6807\u8bb0\u626b\u63cf\u505c\u6b62\uff0c\u4e0d\u64cd\u4f5c\u786c\u4ef6");
            return;
        }
        if (bleScanner != null) {
            bleScanner.stopScan();
        }
    }

    // ============ 连接 ============

    public void connectDevice(String deviceId) {
        // 1. 蓝牙开关检测
        if (!checkBluetoothState()) {
            notifyError("\u624b\u673a\u84dd\u7259\u672a\u5f00\u542f\uff0c\u8bf7\u6253\u5f00\u84dd\u7259");
            return;
        }
        // 2. 权限检测
        if (!hasAllBlePermissions()) {
            notifyError("\u7f3a\u5c11\u84dd\u7259\u6743\u9650\uff0c\u8bf7\u5230\u8bbe\u7f6e\u4e2d\u5f00\u542f");
            return;
        }
        // 3. 防重复连接：已连接同一设备，直接跳过
        if (deviceId.equals(connectedDeviceId)
                && BluetoothDeviceManager.getInstance()
                        .isConnected("device_type_heart_rate")) {
            Log.w(TAG, "\u5df2\u8fde\u63a5\u8be5\u8bbe\u5907\uff0c\u65e0\u9700\u91cd\u590d\u8fde\u63a5: " + deviceId);
            return;
        }
        // 4. 状态保护：连接进行中，忽略重复点击
        if (isConnecting) {
            Log.w(TAG, "\u8fde\u63a5\u8fdb\u884c\u4e2d\uff0c\u5ffd\u7565\u91cd\u590d\u8bf7\u6c42: " + deviceId);
            return;
        }
        // 5. 若已有连接则先断开当前设备
        if (connectedDeviceId != null
                || BluetoothDeviceManager.getInstance()
                        .isConnected("device_type_heart_rate")) {
            // The old link is stopped whether it is known through connectedDeviceId or only
            // through the SDK's own state.
            BluetoothDeviceManager.getInstance()
                    .stopConnect("device_type_heart_rate");
        }
        // Cleared unconditionally; only the success event (12) sets it again, from the device that
        // actually connected.
        connectedDeviceId = null;

        // 6. 停止扫描，延迟 200ms 后发起连接
        isScanning = false;
        // The scanner is stopped directly rather than through stopScan, which keeps
        // scannedDevices; calling stopScan after isConnecting is set would also skip the hardware
        // stop.
        if (bleScanner != null) bleScanner.stopScan();
        // While this is true, startScan and further connectDevice calls are ignored. It becomes
        // false only on events 12, 13, 14 or 17, or through disconnectDevice.
        isConnecting = true;
        Log.i(TAG, "\u6b63\u5728\u8fde\u63a5\u5fc3\u7387\u8bbe\u5907: " + deviceId);
        pendingConnectRunnable = () -> {
            // The Runnable drops its own reference first, so a later cancelPendingConnect does not
            // try to remove a task that has already run.
            pendingConnectRunnable = null;
            // deviceId 已 final，直接用
            BluetoothDeviceManager.getInstance().startConnect(
                    "device_type_heart_rate",
                    deviceId,
                    CONNECT_TIMEOUT_MS);
        };
        // The connect starts 200 ms after the scanner was told to stop, on the main thread.
        mainHandler.postDelayed(pendingConnectRunnable, 200);
    }

    public void disconnectDevice() {
        // 取消任何待触发的延迟连接
        cancelPendingConnect();
        // stopConnect is called only when a link exists or is being set up; a queued connect is
        // cancelled in every case.
        if (connectedDeviceId != null || isConnecting) {
            isConnecting = false;
            BluetoothDeviceManager.getInstance()
                    .stopConnect("device_type_heart_rate");
            connectedDeviceId = null;
        }
    }

    private void cancelPendingConnect() {
        if (pendingConnectRunnable != null) {
            mainHandler.removeCallbacks(pendingConnectRunnable);
            pendingConnectRunnable = null;
        }
    }

    // ============ EventBus 事件处理（bind 时注册，unbind 时注销） ============

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onScanEvent(BleScanEventObject event) {
        // Event codes not listed here are ignored.
        switch (event.getWhat()) {
            case 21: // 扫描开始
                Log.i(TAG, "\u626b\u63cf\u5df2\u542f\u52a8");
                break;

            case 23: // 扫描到设备
                BluetoothDevice dev = event.getBluetoothDevice();
                // Results without an address are dropped, because the address is the map key.
                if (dev == null || dev.getAddress() == null) break;
                String addr = dev.getAddress();
                String devName = dev.getName() != null ? dev.getName() : "";
                int rssi = event.getRssi();
                // Checked before the put, so only the first advertisement from an address reaches
                // onDeviceFound; later ones just refresh its RSSI in the map.
                boolean isNew = !scannedDevices.containsKey(addr);
                // put 始终执行：同步更新 RSSI
                scannedDevices.put(addr, new BleDeviceInfo(addr, devName, rssi));
                // 只在第一次发现时回调 UI
                if (isNew) {
                    Log.i(TAG, "\u53d1\u73b0\u8bbe\u5907: " + devName + " (" + addr + ") RSSI=" + rssi);
                    mainHandler.post(() -> {
                        if (callback != null) callback.onDeviceFound(addr, devName, rssi);
                    });
                }
                break;

            case 24: // 位置服务未开启
                notifyError("\u8bf7\u5f00\u542f\u4f4d\u7f6e\u670d\u52a1\u4ee5\u626b\u63cf\u84dd\u7259\u8bbe\u5907");
                break;

            case 25:
            case 26: // 蓝牙不可用
                // Bluetooth becoming unavailable resets the scan state like stopScan does, but
                // reports through onError rather than onScanStopped.
                isScanning = false;
                scannedDevices.clear();
                if (bleScanner != null) bleScanner.stopScan();
                notifyError("\u624b\u673a\u84dd\u7259\u672a\u5f00\u542f\uff0c\u8bf7\u6253\u5f00\u84dd\u7259");
                break;

            case 22: // 扫描结束
                Log.i(TAG, "\u626b\u63cf\u7ed3\u675f");
                isScanning = false;
                // Copied into a new list so the clearing done by stopScan or the next startScan
                // cannot change what the callback receives.
                final List<BleDeviceInfo> remaining = new ArrayList<>(scannedDevices.values());
                mainHandler.post(() -> {
                    if (callback != null) callback.onScanStopped(remaining);
                });
                break;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onConnectEvent(BleConnEventObject event) {
        switch (event.getWhat()) {
            case 11: // 开始连接
                Log.i(TAG, "\u5f00\u59cb\u8fde\u63a5...");
                break;

            case 12: // 连接成功
                // 清除待处理的延迟连接
                cancelPendingConnect();
                isConnecting = false;
                BluetoothDevice connDevice = event.getBluetoothDevice();
                if (connDevice != null) {
                    // This address is what connectDevice compares against to skip reconnecting to
                    // the same device.
                    connectedDeviceId = connDevice.getAddress();
                    String connectedName = connDevice.getName();
                    Log.i(TAG, "\u5df2\u8fde\u63a5: " + connectedDeviceId);
                    mainHandler.post(() -> {
                        if (callback != null)
                            callback.onConnected(connectedDeviceId, connectedName);
                    });
                } else {
                    Log.w(TAG, "\u8fde\u63a5\u6210\u529f\u4f46\u8bbe\u5907\u4fe1\u606f\u4e3a\u7a7a");
                    notifyError("\u8fde\u63a5\u6210\u529f\u4f46\u65e0\u6cd5\u83b7\u53d6\u8bbe\u5907\u4fe1\u606f");
                }
                break;

            case 13: // 连接失败
                // Failure and timeout (17) reset the connection state the same way; only the error
                // text differs.
                cancelPendingConnect();
                isConnecting     = false;
                connectedDeviceId = null;
                notifyError("\u65e0\u6cd5\u8fde\u63a5\u5fc3\u7387\u8bbe\u5907\uff0c\u8bf7\u91cd\u8bd5");
                break;

            case 17: // 连接超时
                cancelPendingConnect();
                isConnecting     = false;
                connectedDeviceId = null;
                notifyError("\u5fc3\u7387\u8bbe\u5907\u8fde\u63a5\u8d85\u65f6");
                break;

            case 9: // 服务就绪
                Log.i(TAG, "\u5fc3\u7387\u670d\u52a1\u5c31\u7eea");
                break;

            case 27: // 结果数据
                parseResult(event);
                break;

            case 14: // 连接断开
                // A drop resets the state so that scanning and new connections are allowed again.
                cancelPendingConnect();
                isConnecting      = false;
                connectedDeviceId = null;
                mainHandler.post(() -> {
                    if (callback != null) callback.onDisconnected(event.getResult());
                });
                break;
        }
    }

    // ============ 心率结果解析 ============

    private void parseResult(BleConnEventObject event) {
        // Accepts either a JSON object or a bare integer. For example, {"heartRate":72} gives 72
        // and " 68 " gives 68. A missing key or the value 0 sends nothing, and non-numeric text is
        // logged and dropped.
        String result = event.getResult();
        if (TextUtils.isEmpty(result)) return;
        try {
            int heartRate;
            if (result.startsWith("{")) {
                JSONObject json = new JSONObject(result);
                heartRate       = json.optInt("heartRate", 0);
            } else {
                heartRate = Integer.parseInt(result.trim());
            }
            if (heartRate > 0) {
                // heartRate 提升为局部 effectively-final 变量，lambda 捕获合法
                final int hr = heartRate;
                mainHandler.post(() -> {
                    if (callback != null) callback.onHeartRateData(hr, true);
                });
            }
        } catch (Exception e) {
            Log.e(TAG, "\u5fc3\u7387\u6570\u636e\u89e3\u6790\u5931\u8d25: " + result, e);
        }
    }

    // ============ 工具方法 ============

    private void notifyError(String message) {
        // The error is logged at once but delivered later on the main thread, and only if a
        // callback is bound when the post runs.
        Log.e(TAG, "\u9519\u8bef: " + message);
        mainHandler.post(() -> {
            if (callback != null) callback.onError(message);
        });
    }
}
