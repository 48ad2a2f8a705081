package com.fennovo.huaxiSurgery.patient;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;

import com.github.lzyzsd.jsbridge.BridgeWebView;
import com.github.lzyzsd.jsbridge.CallBackFunction;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.torsavel.android.httplibrary.proxy.download.DownloadFileEntity;
import com.torsavel.android.httplibrary.proxy.download.DownloadListCallBack;

import download.DownloadItem;
import download.ExerciseDataParser;
import download.ResDownloadTool;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import tools.HeartRateManager;
import tools.PermissionsManger;

/**
 * WebView JS Bridge 通道管理类
 * <p>
 * 作为类属性提供给 Activity 使用，通过 {@link #registerJSMethodsWithWebViewBridge()}
 * 统一注册所有与 H5 页面交互的 JS Bridge 方法。
 * <p>
 * 涵盖以下功能模块：
 * <ul>
 *   <li>H5 就绪回调 —— 监听 H5 页面加载完成</li>
 *   <li>权限管理 —— 相机权限查询与申请</li>
 *   <li>蓝牙心率设备 —— 扫描、连接/断开心率 BLE 设备</li>
 *   <li>资源下载 —— 接收前端下载指令，管理音频/视频下载</li>
 * </ul>
 *
 * @see HeartRateManager BLE 心率设备管理器
 * @see ResDownloadTool 下载管理器
 * @see ExerciseDataParser 资源 JSON 解析器
 */
public class JavascriptBridgeManger {

    private static final String TAG = "JavascriptBridgeManger";

    /** 与 H5 交互发送异步消息的 JS 桥接时的 Gson 实例 */
    private static final Gson GSON = new Gson();

    /** 关联的 Activity，用于权限申请等需要 Activity 上下文的操作 */
    protected final Activity currentActivity;

    /** WebView 视图，用于注册 JS 桥接方法 */
    protected final BridgeWebView webView;

    /** H5 就绪事件监听 */
    private final OnH5ReadyListener h5ReadyListener;

    /**
     * H5 就绪回调接口
     * <p>
     * 当 H5 页面加载完成并通知原生端时触发
     */
    public interface OnH5ReadyListener {
        void onH5Ready();
    }

    /**
     * Handlers are registered from the constructor, so a subclass override of
     * registerJSMethodsWithWebViewBridge runs before that subclass's own fields are initialised.
     */
    public JavascriptBridgeManger(Activity currentActivity, BridgeWebView webView,
                                  OnH5ReadyListener h5ReadyListener) {
        this.currentActivity = currentActivity;
        this.webView = webView;
        this.h5ReadyListener = h5ReadyListener;
        // The three fields must be assigned before this call because every registered handler
        // reads them.
        registerJSMethodsWithWebViewBridge();
    }

    /**
     * 注册所有 JS Bridge 方法到 WebView
     * <p>
     * 调用时机：构造 JavascriptBridgeManger 时自动触发。
     * 后续的注册已拆分为独立的子方法（蓝牙心率、资源下载等）。
     */
    protected void registerJSMethodsWithWebViewBridge() {

        // ==================== H5 就绪通知 ====================

        /** H5 页面加载完成通知 */
        webView.registerHandler("onH5Ready", (data, function) -> {
            Log.i(TAG, "H5加载完成");
            if (h5ReadyListener != null) {
                h5ReadyListener.onH5Ready();
            }
        });

        // ==================== 权限管理 ====================

        /** 获取当前设备已授予的权限列表 */
        webView.registerHandler("js.native.getAuthorizations", (data, function) -> {
            Log.i(TAG, "获取权限列表");
            // A null callback means nobody can receive the answer, so the permission is not even
            // queried.
            if (function != null) {
                boolean hasCamera = PermissionsManger.getCameraPermissions(currentActivity);
                Map<String, Object> authMap = new HashMap<>();
                authMap.put("camera", hasCamera);
                function.onCallBack(GSON.toJson(authMap));
            }
        });

        /** 申请指定权限 —— 目前仅支持相机(camera)，其它返回 false */
        webView.registerHandler("js.native.requestAuthorization", (data, function) -> {
            Log.i(TAG, "请求授权: " + data);
            // Null data is treated as empty and answered "false", like any permission other than
            // "camera".
            String authorization = data != null ? data : "";
            if ("camera".equals(authorization)) {
                PermissionsManger.requestCameraPermission(currentActivity, true, isAuthorization -> {
                    if (function != null) {
                        function.onCallBack(String.valueOf(isAuthorization));
                    }
                    // The shared static hook is reset once this request has been answered.
                    PermissionsManger.cameraCallBack = null;
                });
            } else if (function != null) {
                function.onCallBack("false");
            }
        });

        // ==================== 蓝牙心率设备 ====================

        /** 注册蓝牙心率设备扫描与连接回调 */
        registerHeartRateBridgeMethods();

        // ==================== 资源下载 ====================

        /** 注册资源下载 Bridge 方法 */
        registerDownloadBridgeMethods();
    }

    // ==================== 蓝牙心率 Bridge 方法组 ====================

    /**
     * 注册蓝牙心率设备相关的 JS Bridge 方法
     * <p>
     * 原生 → JS 回调（事件通知）：
     * <ul>
     *   <li><b>onHeartRateDeviceFound</b> —— 扫描到设备时回调，参数：{deviceId, name, RSSI}
     *       <pre>{@code
     *       // data = {deviceId: "AA:BB:CC:DD:EE:FF", name: "HeartRate-Pro", RSSI: -55}
     *       }</pre></li>
     *   <li><b>onHeartRateScanStopped</b> —— 扫描停止时回调，参数：{devices: [...]}
     *       <pre>{@code
     *       // data = {devices: [...]}
     *       }</pre></li>
     *   <li><b>onHeartRateConnected</b> —— 连接成功时回调，deviceName 可能缺省
     *       <pre>{@code
     *       // data = {deviceId: "AA:BB:CC:DD:EE:FF", deviceName: "HeartRate-Pro"}
     *       }</pre></li>
     *   <li><b>onHeartRateDisconnected</b> —— 设备断开时回调，reason 为空时不带该字段
     *       <pre>{@code
     *       // data = {reason: "..."} 或 {}
     *       }</pre></li>
     *   <li><b>onHeartRateData</b> —— 收到实时心率数据时回调
     *       <pre>{@code
     *       // data = {heartRate: 72, sensorContact: true}
     *       }</pre></li>
     *   <li><b>onHeartRateError</b> —— 扫描或连接出错时回调
     *       <pre>{@code
     *       // data = {message: "..."}
     *       }</pre></li>
     * </ul>
     *
     * <p>
     * JS → 原生 调用（操作指令）：
     * <ul>
     *   <li><b>checkBluetoothState</b> —— 检查蓝牙是否已开启，未授权时先申请蓝牙权限
     *       <pre>{@code
     *       // 回调 = {available: true} 或 {available: false}
     *       }</pre></li>
     *   <li><b>startHeartRateScan</b> —— 开始扫描心率 BLE 设备</li>
     *   <li><b>stopHeartRateScan</b> —— 停止扫描</li>
     *   <li><b>connectHeartRateDevice</b> —— 连接指定设备
     *       <pre>{@code
     *       // data = JSON.stringify({deviceId: "AA:BB:CC:DD:EE:FF"})
     *       }</pre></li>
     *   <li><b>disconnectHeartRateDevice</b> —— 断开当前连接</li>
     * </ul>
     */
    private void registerHeartRateBridgeMethods() {
        // One shared manager instance is used by all the handlers registered below.
        HeartRateManager heartRateManager = HeartRateManager.getInstance(currentActivity);

        // === JS → 原生：检查蓝牙状态 ===
        webView.registerHandler("checkBluetoothState", (data, function) -> {
            Log.i(TAG, "[BLE] 检查蓝牙状态");
            // Order matters: with Bluetooth off the answer is false and no permission prompt is
            // shown. When permissions are requested, the reply arrives asynchronously.
            if (!heartRateManager.checkBluetoothState()) {
                jsonResponse(function, false);
            } else if (!heartRateManager.hasBluetoothPermissions()) {
                heartRateManager.requestBluetoothPermissions(
                        () -> jsonResponse(function, true),
                        () -> jsonResponse(function, false)
                );
            } else {
                jsonResponse(function, true);
            }
        });

        // === JS → 原生：开始扫描 ===
        webView.registerHandler("startHeartRateScan", (data, function) -> {
            // Scan start and stop send no reply; results reach JS only through the
            // onHeartRateDeviceFound and onHeartRateScanStopped events.
            Log.i(TAG, "[BLE] 开始扫描心率设备");
            heartRateManager.startScan();
        });

        // === JS → 原生：停止扫描 ===
        webView.registerHandler("stopHeartRateScan", (data, function) -> {
            Log.i(TAG, "[BLE] 停止扫描心率设备");
            heartRateManager.stopScan();
        });

        // === JS → 原生：连接心率设备 ===
        webView.registerHandler("connectHeartRateDevice", (data, function) -> {
            Log.i(TAG, "[BLE] 连接心率设备: " + data);
            // Only empty data is answered ("false"). For any other input the callback is never
            // invoked, including malformed JSON or a missing deviceId.
            if (TextUtils.isEmpty(data)) {
                Log.w(TAG, "[BLE] connectHeartRateDevice: data为空");
                if (function != null) function.onCallBack("false");
                return;
            }
            try {
                // Input that is not a JSON object, or a deviceId that is not a primitive, throws
                // and is only logged by the catch below.
                JsonObject params = GSON.fromJson(data, JsonObject.class);
                String deviceId = null;
                if (params.has("deviceId")) {
                    deviceId = params.get("deviceId").getAsString();
                }
                if (!TextUtils.isEmpty(deviceId)) {
                    heartRateManager.connectDevice(deviceId);
                } else {
                    Log.w(TAG, "[BLE] deviceId为空");
                }
            } catch (Exception e) {
                Log.e(TAG, "[BLE] connectHeartRateDevice 解析失败", e);
            }
        });

        // === JS → 原生：断开心率设备 ===
        webView.registerHandler("disconnectHeartRateDevice", (data, function) -> {
            Log.i(TAG, "[BLE] 断开心率设备");
            heartRateManager.disconnectDevice();
        });

        // ======== 原生 → JS：通过 HeartRateManager.HeartRateCallback 通知 ========
        heartRateManager.unbind();
        // Unbinding right before this lets the manager built last own the shared instance's
        // callback.
        heartRateManager.bind(currentActivity, new HeartRateManager.HeartRateCallback() {
            // === 扫描过程中回调
            @Override
            public void onDeviceFound(String deviceId, String name, int rssi) {
                if (webView != null) {
                    JsonObject json = new JsonObject();
                    // addProperty with a null string writes an explicit JSON null, so deviceId and
                    // name are always present as keys.
                    json.addProperty("deviceId", deviceId);
                    json.addProperty("name", name);
                    // The key is upper-case "RSSI", and JS must read it with that exact spelling.
                    json.addProperty("RSSI", rssi);
                    webView.callHandler("onHeartRateDeviceFound",
                            json.toString(), null);
                }
            }
            // === 扫描停止时回调
            @Override
            public void onScanStopped(List<HeartRateManager.BleDeviceInfo> devices) {
                if (webView != null) {
                    JsonObject json = new JsonObject();
                    // Each BleDeviceInfo is serialised with Gson's default field naming.
                    json.add("devices", GSON.toJsonTree(devices));
                    webView.callHandler("onHeartRateScanStopped",
                            json.toString(), null);
                }
            }
            // === 连接成功时回调
            @Override
            public void onConnected(String deviceId, String deviceName) {
                if (webView != null) {
                    JsonObject json = new JsonObject();
                    json.addProperty("deviceId", deviceId);
                    // deviceName is left out entirely when null, unlike deviceId, which becomes
                    // JSON null.
                    if (deviceName != null) json.addProperty("deviceName", deviceName);
                    webView.callHandler("onHeartRateConnected",
                            json.toString(), null);
                }
            }
            // === 断开连接时回调
            @Override
            public void onDisconnected(String reason) {
                if (webView != null) {
                    JsonObject json = new JsonObject();
                    if (reason != null) json.addProperty("reason", reason);
                    webView.callHandler("onHeartRateDisconnected",
                            json.toString(), null);
                }
            }
            // === 接收实时心率数据时回调
            @Override
            public void onHeartRateData(int heartRate, boolean isOnBody) {
                if (webView != null) {
                    JsonObject json = new JsonObject();
                    json.addProperty("heartRate", heartRate);
                    json.addProperty("sensorContact", isOnBody);
                    webView.callHandler("onHeartRateData",
                            json.toString(), null);
                }
            }
            // === 扫描或连接异常时回调
            @Override
            public void onError(String message) {
                if (webView != null) {
                    JsonObject json = new JsonObject();
                    json.addProperty("message", message);
                    webView.callHandler("onHeartRateError",
                            json.toString(), null);
                }
            }
        });
    }

    /**
     * 通用 JS 回调响应工具方法
     *
     * @param function JS 回调函数对象
     * @param available   查询结果
     */
    private void jsonResponse(CallBackFunction function, boolean available) {
        // With no callback the reply is dropped; the result shape is always {"available": bool}.
        if (function != null) {
            JsonObject json = new JsonObject();
            json.addProperty("available", available);
            function.onCallBack(json.toString());
        }
    }

    // ==================== 资源下载 Bridge 方法组 ====================

    /**
     * 注册资源下载相关的 JS Bridge 方法
     * <p>
     * 原生 → JS 回调（事件通知）：
     * <ul>
     *   <li><b>onExerciseResourceProgress</b> —— 下载进度变化时回调
     *       <pre>{@code
     *       // data = {progress: 65}   // 单位：百分比（0-100）
     *       }</pre></li>
     *   <li><b>onExerciseResourceComplete</b> —— 全部资源下载结束时回调
     *       <pre>{@code
     *       // data = {success: true}
     *       // 或 data = {success: false, error: "部分文件下载失败"}
     *       }</pre></li>
     *   <li><b>onExerciseResourceError</b> —— 单个文件下载失败时回调
     *       <pre>{@code
     *       // data = {error: "下载失败:  xxx", retryable: false}
     *       }</pre></li>
     * </ul>
     *
     * <p>
     * JS → 原生 调用（操作指令）：
     * <ul>
     *   <li><b>prepareExerciseResources</b> —— js端通过原生主动下载资源文件
     *       data 为资源列表 JSON 字符串：
     *       <pre>{@code
     *       {
     *         "videoList": [
     *           { "videoId": "444", "defaultVideoUrl": "http://baidu.com/8fgjia4w.mp4" },
     *           { "videoId": "555", "defaultVideoUrl": "http://baidu.com/8fgjia4w.mp4" }
     *         ],
     *         "audioList": [
     *           { "defaultAudioUrl": "http://baidu.com/9fgjia4g.mp3", "type": "startReady" },
     *           { "defaultAudioUrl": "http://baidu.com/9fgjia4g.mp3", "type": "midAudio" }
     *         ]
     *       }
     *       }</pre>
     *       <pre>{@code // 阶段一：JS 通知原生开始主动下载资源（需要主动告诉JS当前状态）
     *             window.nativeBridge.js.getJsOnce('prepareExerciseResources', JSON.stringify(data),
     *               function (response) { // 下载无需JS回调
     *             });}</pre>
     *       {失败或者无需下载也应当向H5返回提示}
     *   <li><b>resolveLocalResourceUrl</b> —— 在 H5 创建 &lt;audio&gt;/&lt;video&gt;、设置 src 前调用，
     *       将线上 URL 解析为本地服务器
     *       （例如{@code http://localhost:6767/download_res/} （注意，路径不能错，否则H5无法播放））；
     *       若尚未下载或本地文件不存在，则原样返回 remoteUrl，仍按远程播放。
     *       <pre>{@code
     *       const localUrl = await new Promise((res) => {
     *         window.nativeBridge.js.getJsOnce('resolveLocalResourceUrl', JSON.stringify({ kind: 'audio', remoteUrl}),
     *           function (responseMsg) {
     *             res(JSON.parse(responseMsg)?.localUrl || remoteUrl);
     *         });
     *       });
     *       }</pre>
     *   </li>
     *   <li><b>cancelExerciseResourceDownload</b> —— 取消下载（目前仅记录日志）</li>
     * </ul>
     */
    private void registerDownloadBridgeMethods() {
        /**
         * JS → 原生：接收前端下载资源指令
         * <p>
         * 接收 data 格式:
         * <pre>{@code
         * {
         *   "audioList": [
         *     {"defaultAudioUrl": "http://...audio1.mp3", "type": "homeoff"},
         *     {"defaultAudioUrl": "http://...audio2.mp3", "type": "midAudio"}
         *   ],
         *   "videoList": [
         *     {"defaultVideoUrl": "http://...video1.mp4", "videoId": "444"},
         *     {"defaultVideoUrl": "http://...video2.mp4", "videoId": "555"}
         *   ]
         * }
         * }</pre>
         * <pre>{@code // 阶段一：JS 通知原生开始下载资源
         *             window.nativeBridge.js.getJsOnce('prepareExerciseResources', JSON.stringify(data),
         *               function (response) { // 下载无需JS回调
         *             });}</pre>
         */
        webView.registerHandler("prepareExerciseResources", (data, function) -> {
            Log.i(TAG, "[DL] prepareExerciseResources: " + data);
            // Every reply from this handler has a "received" flag, and false replies also carry an
            // "error" text.
            if (TextUtils.isEmpty(data)) {
                Log.w(TAG, "[DL] prepareExerciseResources: data为空");
                if (function != null) {
                    function.onCallBack("{\"received\":false,\"error\":\"data is empty\"}");
                }
                return;
            }

            // 1. 解析 JS 传入的 data JSON
            ExerciseDataParser parser = new ExerciseDataParser();
            ExerciseDataParser.DownloadLists downloadLists = parser.parse(data);

            // Unparseable data and a list with no items get the same failure reply.
            if (downloadLists == null || downloadLists.getTotalCount() == 0) {
                Log.w(TAG, "[DL] JSON 解析失败或无下载项");
                if (function != null) {
                    function.onCallBack("{\"received\":false,\"error\":\"JSON 解析失败或无下载项\"}");
                }
                return;
            }

            // 2. 进行文件比对
            ResDownloadTool downloadTool = ResDownloadTool.getInstance(currentActivity);
            // When every file is already present, the reply is "ready" and no download, progress
            // or completion event follows.
            boolean allExist = downloadTool.checkFilesExist(downloadLists.audios, downloadLists.videos);

            // 3. 在回调中返回状态（给 JS 用）
            if (allExist) {
                if (function != null) {
                    function.onCallBack("{\"received\":true,\"status\":\"ready\"}");
                }
            } else {
                if (function != null) {
                    // The "downloading" reply goes out before the queue starts. A fresh callback
                    // is then installed for this request, and {"progress":0} follows at once (0 *
                    // 100 / 1 = 0).
                    function.onCallBack("{\"received\":true,\"status\":\"downloading\"}");
                }
                // 4. 未全部下载，设置新建的下载回调
                ResDownloadTool.getInstance(currentActivity).setDownloadListCallBack(buildCallback());

                // 5. 一键启动下载队列
                ResDownloadTool.getInstance(currentActivity).prepareDownload(downloadLists.audios, downloadLists.videos,false);
                // 下载中
                updateProgress(0, 0, 1, "下载中...");
            }

        });

        /**
         * JS → 原生：解析本地资源路径（audio/video 创建后、播放前调用）
         * <p>
         * data 格式：{@code {"kind":"audio","remoteUrl":"http://..."}} 或 {@code kind: "video"}
         * <p>
         * 回调 JSON（若本地文件不存在则 localUrl 为 remoteUrl，出错时为 null）：
         * {@code {"localUrl":"http://localhost:6767/download_res/xxx.mp3"}}
         * 或 {@code {"localUrl":null}}
         */
        webView.registerHandler("resolveLocalResourceUrl", (data, function) -> {
            // Without a callback no answer is possible, so empty data or a missing callback
            // returns silently.
            if (TextUtils.isEmpty(data) || function == null) {
                return;
            }
            Activity activity = currentActivity;
            if (activity == null) {
                function.onCallBack("{\"localUrl\":null}");
                return;
            }
            try {
                JsonObject root =
                        JsonParser.parseString(data).getAsJsonObject();
                // A remoteUrl or kind that is not a JSON primitive throws and is answered with a
                // null localUrl.
                String remoteUrl = root.has("remoteUrl")
                        ? root.get("remoteUrl").getAsString()
                        : null;
                String kind = root.has("kind") ? root.get("kind").getAsString() : null;
                String localUrl = null;
                if (!TextUtils.isEmpty(remoteUrl) && !TextUtils.isEmpty(kind)) {
                    DownloadItem item = null;
                    // kind is matched case-sensitively, so "Video" is logged as unknown and falls
                    // back to the remote URL.
                    if ("video".equals(kind)) {
                        item = ResDownloadTool.getInstance(activity).getVideoResByUrl(remoteUrl);
                    } else if ("audio".equals(kind)) {
                        item = ResDownloadTool.getInstance(activity).getAudioResByUrl(remoteUrl);
                    } else {
                        Log.w(TAG, "[DL] resolveLocalResourceUrl 未知 kind: " + kind);
                    }
                    if (item != null) {
                        String localPath = item.getLocalPath();
                        if (!TextUtils.isEmpty(localPath) && new File(localPath).exists()) {
                            // 从完整路径中提取文件名
                            String fileName = new File(localPath).getName();
                            // 拼接本地文件服务器 URL，供 JS 端用 this.src = url 播放
                            localUrl = "http://localhost:6767/download_res/" + fileName;
                        } else if (!TextUtils.isEmpty(localPath)) {
                            Log.w(TAG, "[DL] 本地文件不存在: " + localPath);
                        }
                    }
                }
                // Falls back to remoteUrl, which is null when that key is absent, so the reply can
                // be {"localUrl":null}.
                if (TextUtils.isEmpty(localUrl)) {
                    localUrl = remoteUrl;
                }
                JsonObject out = new JsonObject();
                out.addProperty("localUrl", localUrl);
                function.onCallBack(out.toString());
            } catch (JsonSyntaxException e) {
                // Malformed JSON and any other failure, such as a non-object root, both answer
                // {"localUrl":null}.
                Log.e(TAG, "[DL] resolveLocalResourceUrl JSON解析失败: " + e.getMessage());
                if (function != null) {
                    function.onCallBack("{\"localUrl\":null}");
                }
            } catch (Exception e) {
                Log.e(TAG, "[DL] resolveLocalResourceUrl 异常: " + e.getMessage());
                if (function != null) {
                    function.onCallBack("{\"localUrl\":null}");
                }
            }
        });

        webView.registerHandler("cancelExerciseResourceDownload", (data, function) -> {
            // No reply is sent and nothing is cancelled here.
            Log.i(TAG, "[DL] cancelExerciseResourceDownload: " + data);
            // 目前仅记录日志，不执行取消
        });
    }

    /**
     * 构建 ResDownloadTool 下载回调实现
     * <p>
     * 将下载状态变化转换为 JS 回调，覆盖行为：
     * <ul>
     *   <li>onCompleted → 回调 JS onExerciseResourceComplete</li>
     *   <li>onThisFileCompleted → 回调 JS onExerciseResourceProgress（更新进度百分比）</li>
     *   <li>onThisFileError → 回调 JS onExerciseResourceError（报告失败）</li>
     * </ul>
     */
    private DownloadListCallBack buildCallback() {
        return new DownloadListCallBack() {
            @Override
            public String setTag() {
                return "DownloadTest";
            }

            @Override
            public void onThisFileSuccess(long downloadedSize, long totalSize, int current, int totalFiles, DownloadFileEntity entity) {
                // 单文件成功时不操作 UI，聚合更新
            }

            @Override
            public void onThisFileError(int index, int totalFiles, DownloadFileEntity errorEntity) {
                // Sent once per failed file, and retryable is always false.
                JsonObject response = new JsonObject();
                response.addProperty("error", "下载失败:  " + errorEntity.getFileName());
                response.addProperty("retryable", false);
                webView.callHandler("onExerciseResourceError",
                        response.toString(), null);
            }

            @Override
            public void onCompleted(List all, List succeeded,
                                    List failures) {
                // success is true only when the failure list is empty.
                boolean allSuccess = failures.size() <= 0;
                JsonObject response = new JsonObject();
                response.addProperty("success", allSuccess);
                if (!allSuccess) {
                    response.addProperty("error", "部分文件下载失败");
                }
                webView.callHandler("onExerciseResourceComplete",
                        response.toString(), null);
            }

            // Progress is reported as done/total: 3 of 5 files gives 3 * 100 / 5 = 60.
            @Override
            public void onThisFileCompleted(int completedCount, int totalCount, DownloadFileEntity entity) {
                updateProgress(completedCount, totalCount, totalCount, "已完成 " + completedCount + "/" + totalCount);
            }
        };
    }

    /**
     * 更新下载进度并回调 JS
     *
     * @param downloaded  已下载文件数
     * @param downloaded2 未使用
     * @param total       总文件数
     * @param detail      进度详情描述(未使用)
     */
    private void updateProgress(int downloaded, int downloaded2, int total, String detail) {
        // A total of zero or below sends nothing, which also avoids division by zero. Integer
        // division truncates, so 1 of 3 reports 33.
        if (total > 0) {
            int progress = downloaded * 100 / total;
            JsonObject response = new JsonObject();
            response.addProperty("progress", progress);
            webView.callHandler("onExerciseResourceProgress",
                    response.toString(), null);
        }
    }
}
