/*
 * Hosts the app's H5 pages in an X5-based bridge WebView behind a splash screen. onCreate waits
 * for X5 to finish initializing, then initWebView builds the WebView, its chrome and bridge
 * clients, and a local HTTP server on port 6767 that the local page load points at. A 20-second
 * timer shows a retry error unless the bridge reports the page ready first. The splash hides only
 * once both the H5-ready flag and the agreement flag are set, and not before 2 seconds have passed
 * since it appeared. Page file inputs go through album or camera intents, and the pending WebView
 * callback is held in a field until a result, a permission answer or cancelFileChooserCallback
 * settles it.
 */
package com.fennovo.huaxiSurgery.patient;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.github.lzyzsd.jsbridge.BridgeWebView;
import com.github.lzyzsd.jsbridge.BridgeWebViewClient;
import com.tencent.smtt.export.external.interfaces.IX5WebChromeClient;
import com.tencent.smtt.export.external.interfaces.JsPromptResult;
import com.tencent.smtt.export.external.interfaces.JsResult;
import com.tencent.smtt.export.external.interfaces.PermissionRequest;
import com.tencent.smtt.sdk.ValueCallback;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;

import download.ResDownloadTool;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import tools.HeartRateManager;
import tools.NanoHttpService;
import tools.PermissionsManger;
import tools.PrivacyAlertDialog;

/**
 * 主界面
 */
public class BaseActivity extends AppCompatActivity {
    /**
     * Receives the X5 init result from the onCreate callback, and a true each time the user
     * presses retry. It is set through getFinsh and cleared in onDestroy, so every call site
     * checks it for null.
     */
    private MainActivity.WebViewLoadFinsh callback;
    public void getFinsh(MainActivity.WebViewLoadFinsh callback) {
        this.callback = callback;
    }
    private static final String TAG = "BaseActivity";
    // SharedPreferences 用于标记首次启动
    private static final String PREF_NAME = "splash_prefs";
    private static final String KEY_FIRST_LAUNCH_DONE = "first_launch_done";
    // 启动页最小显示时长（毫秒）
    private static final int SPLASH_MIN_DISPLAY_MS = 2000;
    // H5 加载超时时间（毫秒），超时后显示错误提示
    private static final int SPLASH_TIMEOUT_MS = 20000;

    /**
     * Stays null until the X5 init callback runs initWebView, and becomes null again in onDestroy.
     * This is why lifecycle hooks and the load methods all check it before use.
     */
    public BridgeWebView webView;
    /**
     * Started once in initWebView and stopped in onDestroy. Clearing it there lets a later
     * initWebView create a fresh server.
     */
    private NanoHttpService httpService;
    private String hintStr;

    // 系统手势返回回调（Android 13+）
    private OnBackInvokedCallback backInvokedCallback;
 
    // 正常退出（双击）控制
    private long clickTime = 0;
 
    /**
     * Holds the pending chooser callback of the Uri-array style (onShowFileChooser). At most one
     * of this and mUploadCallbackBelow is set, because both entry points clear any earlier
     * callback before storing a new one.
     */
    private ValueCallback<Uri[]> mUploadCallbackAboveL;
    /**
     * Holds the pending single-Uri callback from the openFileChooser entry point.
     */
    private ValueCallback<Uri> mUploadCallbackBelow;
    // H5 请求相机拍照时，先临时保存拍照源 uri，相机拍照后再回传 WebView
    private Uri cameraPhotoUri;
    // 文件选择（相册）请求码
    private static final int REQUEST_CODE_FILE_CHOOSER = 100;
    // 相机权限请求码
    private static final int REQUEST_CODE_CAMERA_PERMISSION = 101;
    // 相机拍照请求码
    private static final int REQUEST_CODE_CAMERA_CAPTURE = 102;
    // 进入系统设置后如果跳转成功，用于返回当前页面时重新检测相机授权并继续拍照。
    private boolean waitingCameraPermissionFromSettings;

    // 启动页相关
    private FrameLayout splashContainer;
    private ImageView logoImage;
    private TextView loadErrorText;
    private Button retryButton;
    private ProgressBar loadingSpinner;

    // 启动页计时相关
    private final Handler splashHandler = new Handler();
    /**
     * Set in initSplashViews and reset in onRetry. tryHideSplashScreen measures the 2-second
     * minimum display from this time.
     */
    private long splashStartTime;
    /**
     * Posted by startSplashTimeout and removed by cancelSplashTimeout. Keeping the reference lets
     * removeCallbacks target exactly this task.
     */
    private Runnable splashTimeoutRunnable;
    // 最小显示时长对应的回调引用，用于提前取消定时任务
    private Runnable splashMinDisplayRunnable;
    // H5 就绪标志，由 bridge 就绪回调设置
    private boolean isH5Ready = false;
    // 用户是否已同意协议（首次启动弹窗）
    private boolean isAgreementDone = false;

    @Override
    protected void onCreate(Bundle data) {
        super.onCreate(data);

        // 禁止系统手机端左右返回手势
        disableSystemSwipeBack();
        setContentView(R.layout.activity_main);

        // 初始化启动页控件
        initSplashViews();

        // 首次启动弹出协议确认弹窗
        if (isFirstLaunch()) {
            showAgreementDialog();
        } else {
            // 非首次启动，自动标记协议已同意
            isAgreementDone = true;
        }

        // The WebView is built only after X5 reports back, so the 20-second timeout starts here
        // and not at splash start. The finishing/destroyed guard stops a late callback from
        // building views on an Activity that is already gone.
        X5Application.getFinsh((success)->{
            if (isFinishing() || isDestroyed()) {
                Log.w(TAG, "Activity already destroyed, skip init");
                return;
            }
            Log.i(TAG, "X5 init finish: " + success);
            initWebView();// 初始化webview
            startSplashTimeout();// 启动超时计时
            if (callback!=null)
            callback.isFinsh(success);
        });
    }

    @Override
    protected void onStop() {
        super.onStop();
        // 表明app进入后台
        PermissionsManger.isStopActivity = true;
        // 通知 H5 应用进入后台（生命周期变更事件）
        if (webView != null) {
            // Sends an empty JSON object to the page's handler; null means no reply callback is
            // expected.
            webView.callHandler("onAppEnterBackground", "{}", null);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        PermissionsManger.onResume(this);// 检测权限
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Registers again on every resume (API 33+). registerBackCallback first unregisters
            // any earlier callback, so repeated resumes never stack duplicates.
            registerBackCallback();
        }

        // 如果刚从系统设置返回，这里再次检测 CAMERA 权限；授权成功后自动继续拍照。
        if (waitingCameraPermissionFromSettings) {
            // The flag is cleared before any check, so each trip to settings is evaluated only
            // once. If permission is still missing, the page's pending chooser gets null instead
            // of waiting forever.
            waitingCameraPermissionFromSettings = false;
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                takeCamera();
            } else {
                cancelFileChooserCallback();
            }
        }

        // 通知 H5 应用返回前台（生命周期变更事件）
        if (webView != null) {
            webView.callHandler("onAppEnterForeground", "{}", null);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Answers any pending page file chooser with null before the WebView goes away.
        cancelFileChooserCallback();

        // 释放心率 SDK 资源，避免 Activity 销毁后仍在后台采集/回调
        if (HeartRateManager.isInitialized()) {
            HeartRateManager.getInstance(this).unbind();
        }

        // 停止 NanoHTTPD，释放 6767 端口
        if (httpService != null) {
            try {
                httpService.stop();
            } catch (Exception e) {
                Log.e(TAG, "Failed to stop httpService", e);
            }
            httpService = null;
        }

        // 通知 WebChromeClient 视频全屏已隐藏，防止 X5 内核报错
        if (customViewCallback != null) {
            // The X5 full-screen callback must be told the custom view is hidden before the
            // references are dropped.
            customViewCallback.onCustomViewHidden();
        }
        customView = null;
        fullscreenContainer = null;
        customViewCallback = null;

        // 彻底释放 WebView，避免 Activity 销毁后仍占用资源
        if (webView != null) {
            // Loading an empty document first drops the current page. Then the history is cleared
            // and child views are detached before destroy() releases the WebView.
            webView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
            webView.clearHistory();
            webView.removeAllViews();
            webView.destroy();
            webView = null;
        }
        callback = null;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent e) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Every back key goes to handleSystemBack and is reported as consumed, so the default
            // finish-on-back never runs from here.
            handleSystemBack();
            return true;
        }
        return super.onKeyDown(keyCode, e);
    }

    // ================= 禁止系统手势返回 =================
    private void disableSystemSwipeBack() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Gesture exclusion exists only from API 29, and the back-invoked dispatcher only from
            // API 33. Each is registered under its own version check.
            applyGestureExclusionRects();
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerBackCallback();
        }
    }

    /**
     * Replaces any earlier registration with a fresh no-op callback at default priority. While it
     * is registered, back gestures delivered through the dispatcher are absorbed without doing
     * anything.
     */
    private void registerBackCallback() {
        if (backInvokedCallback != null) {
            getOnBackInvokedDispatcher().unregisterOnBackInvokedCallback(backInvokedCallback);
            backInvokedCallback = null;
        }

        Log.i(TAG, "注册返回回调：禁止侧滑返回");

        // 空回调：拦截返回但不执行任何逻辑
        backInvokedCallback = () -> {};

        getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                OnBackInvokedDispatcher.PRIORITY_DEFAULT,
                backInvokedCallback
        );
    }

    /**
     * Marks a strip 200 dp wide along each side of the window as excluded from system gestures. It
     * runs again on every focus gain because the decor size can change.
     */
    private void applyGestureExclusionRects() {

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return;

        View decor = getWindow().getDecorView();

        // Converts 200 dp to pixels; for example, at density 3.0 this gives 600 px.
        int edge = (int)(200 * getResources().getDisplayMetrics().density);

        // Posted so the code runs after layout, when the decor view has a real size. The zero-size
        // check skips the call if layout has not happened yet.
        decor.post(() -> {

            if (isFinishing() || isDestroyed()) return;

            int width = decor.getWidth();
            int height = decor.getHeight();

            if (width <= 0 || height <= 0) return;

            List<Rect> list = new ArrayList<>();
            // With width 1080 and edge 600, this builds a left rectangle from 0 to 600 and a right
            // one from 480 to 1080. The min/max clamps keep both inside the window when it is
            // narrower than the edge.
            list.add(new Rect(0, 0,
                    Math.min(edge, width), height));
            list.add(new Rect(Math.max(0, width - edge), 0,
                    width, height));
            getWindow().setSystemGestureExclusionRects(list);
        });
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        if (hasFocus) {
            applyGestureExclusionRects();
        }
    }

    // ================= 正常退出（双击） =================
    @Override
    public void onBackPressed() {
        // 系统返回由 onKeyDown -> handleSystemBack 统一处理。
    }

    /**
     * WebView history is consumed first. Only on the root page does the two-press exit apply:
     * clickTime starts at 0, so the first press always shows the toast. A second press within 2000
     * ms calls finishAffinity, which closes every activity in this task; a later press just
     * restarts the 2-second window.
     */
    private void handleSystemBack() {
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            long now = System.currentTimeMillis();
            if (now - clickTime > 2000) {
                Toast.makeText(getApplicationContext(), "再按一次退出", Toast.LENGTH_SHORT).show();
                clickTime = now;
            } else {
                finishAffinity();
            }
        }
    }

    /**
     * 隐藏提示信息
     */
    public void hideHintLabel() {
        // Looked up each time rather than cached. If the layout has no such view, a warning is
        // logged and nothing happens.
        TextView hintLabel = findViewById(R.id.hintLabel);
        if (hintLabel == null) {
            Log.w(TAG, "hintLabel not found");
            return;
        }
        hintLabel.setVisibility(View.GONE);
    }

    /**
     * 加载 h5链接包页面
     */
    public void loadUrlHtml() {
        if (webView == null) {
            Log.e(TAG, "webView is null, cannot load url");
            return;
        }
        hintStr = "链接包";
        // Loads the remote H5 bundle. It only works after initWebView has created the WebView,
        // which happens once X5 init completes.
        webView.loadUrl("https://static.example/patient-web-app/h5/prod/h5/index.html");
        hideHintLabel();// 隐藏提示信息
    }

    /**
     * 加载 asset下面h5资源，本地静态资源包
     */
    public void loadLocalStaticHtml() {
        if (webView == null) {
            Log.e(TAG, "webView is null, cannot load local html");
            return;
        }
        hintStr = "静态包";
        // Points at the NanoHTTPD server that initWebView starts on port 6767. That server reads
        // from the app assets and the ResDownloadTool storage path.
        webView.loadUrl("http://localhost:6767/index.html?env=pro&vconsole=show");
        hideHintLabel();// 隐藏提示信息
    }

    /**
     * 初始化H5
     */
    public void initWebView(){
        // Idempotent: without a container, or if a WebView already exists, it returns without
        // building anything. That leaves the existing WebView, bridge and server untouched.
        FrameLayout webViewContainer = findViewById(R.id.webViewContainer);
        if (webViewContainer == null) {
            Log.e(TAG, "WebView container not found in layout");
            return;
        }

        if (webView != null) {
            Log.w(TAG, "WebView already initialized, skip");
            return;
        }

        // Created in code and added to the layout's container at full size, rather than declared
        // in XML.
        webView = new BridgeWebView(this);
        webViewContainer.addView(webView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        WebSettings settings = webView.getSettings();
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setDomStorageEnabled(true);
        settings.setDefaultTextEncodingName("UTF-8");
        settings.setAllowContentAccess(true);
        settings.setAllowFileAccess(true);
        settings.setAllowFileAccessFromFileURLs(true);
        settings.setAllowUniversalAccessFromFileURLs(true);
        settings.setJavaScriptEnabled(true);
        settings.setSupportZoom(false);// 禁止双指缩放
        settings.setMediaPlaybackRequiresUserGesture(false);
        settings.setMixedContentMode(2); // 兼容模式：https 页面只放行 http 音视频等被动内容，拦截 http 脚本

        // Custom chrome client behavior: media permissions are granted only to app origins; alerts
        // and prompts are confirmed without showing UI, while confirm shows a native dialog.
        // Full-screen video is handled by showCustomView/hideCustomView, and file inputs by album
        // or camera.
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onPermissionRequest(PermissionRequest request) {
                if (request != null) {
                    try {
                        // Grants every requested resource at once, but only when isAppPageOrigin
                        // accepts the page origin; any other origin is denied.
                        if (isAppPageOrigin(request.getOrigin())) {
                            request.grant(request.getResources());
                        } else {
                            Log.w(TAG, "onPermissionRequest denied for origin: " + request.getOrigin());
                            request.deny();
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "onPermissionRequest grant error", e);
                    }
                }
            }

            /**
             * 拦截 web端 alert 弹窗
             */
            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                if (result != null) {
                    // Confirming straight away lets the page's script continue without any dialog
                    // being shown.
                    result.confirm();
                }
                return true;
            }

            /**
             * 拦截 web端 confirm 弹窗
             */
            @Override
            public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
                try {
                    if (view != null && result != null && !isFinishing()) {
                        // The dialog cannot be cancelled, so the page's script stays blocked until
                        // OK or Cancel resolves the JsResult.
                        AlertDialog dialog = new AlertDialog.Builder(view.getContext())
                                .setTitle("Confirm")
                                .setMessage(message)
                                .setPositiveButton("OK", (dialog1, which) -> result.confirm())
                                .setNegativeButton("Cancel", (dialog1, which) -> result.cancel())
                                .setCancelable(false)
                                .create();
                        dialog.show();
                        return true;
                    }
                } catch (Exception e) {
                    Log.e(TAG, "onJsConfirm error", e);
                }
                // 无法弹窗询问用户时按取消处理
                if (result != null) {
                    result.cancel();
                }
                return true;
            }

            /**
             * 拦截 web端 prompt 弹窗
             */
            @Override
            public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
                if (result != null) {
                    // Confirms with no value, so the page receives no user input from the prompt.
                    result.confirm();
                }
                return true;
            }
            @Override
            public void onReceivedTitle(WebView webView, String title) {
                super.onReceivedTitle(webView, title);
            }
            // 视频加载时进程loading
            @Override
            public View getVideoLoadingProgressView() {
                // Returns an empty full-size frame to serve as the loading view while video
                // buffers.
                FrameLayout loadingView = new FrameLayout(BaseActivity.this);
                loadingView.setLayoutParams(new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                return loadingView;
            }
            @Override
            public void onShowCustomView(View view, IX5WebChromeClient.CustomViewCallback callback) {
                showCustomView(view, callback);
            }
            @Override
            public void onHideCustomView() {
                hideCustomView();
            }
            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                // Any earlier pending callback is answered with null first, so only one chooser is
                // ever outstanding. Returning true tells the WebView the app will supply the
                // result later.
                cancelFileChooserCallback();
                mUploadCallbackAboveL = filePathCallback;
                if (fileChooserParams != null && fileChooserParams.isCaptureEnabled()) {
                    requestCameraAndTakePhoto();
                } else {
                    openAlbum();
                }
                return true;
            }
            @Override
            public void openFileChooser(ValueCallback<Uri> filePathCallback, String acceptType, String capture) {
                cancelFileChooserCallback();
                mUploadCallbackBelow = filePathCallback;
                // On this older path, capture arrives as a string. Only a case-insensitive "true"
                // opens the camera; anything else, including null, opens the album.
                if ("true".equalsIgnoreCase(capture)) {
                    requestCameraAndTakePhoto();
                } else {
                    openAlbum();
                }
            }
        });

        webView.setWebViewClient(new BridgeWebViewClient(webView) {
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                Log.e(TAG, "WebView error: " + errorCode + " - " + description);
                super.onReceivedError(view,errorCode, description, failingUrl);
            }
        });

        // The third argument runs when the bridge reports the page ready. That is the only source
        // of onH5Ready, and so the only way the splash can close before the timeout.
        new JavascriptBridgeManger(this, webView,()->{
            // H5 页面就绪，标记就绪即可
            onH5Ready();
        });

        // The server is created only when none exists. A failed start is logged and the WebView
        // setup still completes.
        if (httpService == null) {
            httpService = new NanoHttpService(6767);
            httpService.assetManager = getAssets();// 静态资源包
            httpService.setDownloadRootPath(ResDownloadTool.getInstance(BaseActivity.this).getFileStoragePath());
            try {
                httpService.start();
                Log.i(TAG, "NanoHTTPD started on port 6767");
            } catch (IOException e) {
                Log.e(TAG, "Failed to start NanoHTTPD", e);
            }
        }
    }

    /**
     * 判断权限请求是否来自本应用加载的 H5 页面（本地静态包或链接包）。
     */
    private boolean isAppPageOrigin(Uri origin) {
        // Example results: an http origin on localhost port 6767 passes, but localhost on another
        // port fails. An https origin on the app's static host passes on any port, while plain
        // http to that host fails.
        if (origin == null) {
            return false;
        }
        String scheme = origin.getScheme();
        String host = origin.getHost();
        if ("http".equalsIgnoreCase(scheme) && "localhost".equalsIgnoreCase(host)) {
            return origin.getPort() == 6767;
        }
        return "https".equalsIgnoreCase(scheme) && "static.example".equalsIgnoreCase(host);
    }

    /**
     * 请求相机权限并启动相机拍摄流程。
     */
    private void requestCameraAndTakePhoto() {
        // With permission already granted, the camera opens at once. Otherwise the answer arrives
        // in onRequestPermissionsResult under REQUEST_CODE_CAMERA_PERMISSION.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED) {
            takeCamera();
            return;
        }
        ActivityCompat.requestPermissions(
                this,
                new String[]{Manifest.permission.CAMERA},
                REQUEST_CODE_CAMERA_PERMISSION
        );
    }

    /**
     * 创建相机拍照文件并唤起系统相机。拍照成功后文件 uri 会通过原 WebView 回调返回 H5。
     */
    private void takeCamera() {
        // The captured image is written to a file this method creates, and cameraPhotoUri keeps
        // its content Uri until onActivityResult. Every failure path clears that Uri and answers
        // the pending page callback with null.
        try {
            File imageFile = createCameraImageFile();
            if (imageFile == null) {
                Toast.makeText(this, "创建拍照文件失败", Toast.LENGTH_SHORT).show();
                cancelFileChooserCallback();
                return;
            }
            // The authority must match the app's FileProvider declaration, the package name
            // followed by ".fileProvider". A mismatch throws, which the generic catch below turns
            // into a cancelled chooser.
            cameraPhotoUri = FileProvider.getUriForFile(
                    this,
                    getPackageName() + ".fileProvider",
                    imageFile
            );
            Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // EXTRA_OUTPUT makes the camera write the full image into the file. The intent data
            // therefore carries no image, and the stored Uri is what gets passed back to the page.
            captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraPhotoUri);
            captureIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                    | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            startActivityForResult(captureIntent, REQUEST_CODE_CAMERA_CAPTURE);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, "未找到相机应用", Toast.LENGTH_SHORT).show();
            cameraPhotoUri = null;
            cancelFileChooserCallback();
        } catch (Exception e) {
            Log.e(TAG, "takeCamera error", e);
            cameraPhotoUri = null;
            cancelFileChooserCallback();
        }
    }

    /**
     * 创建相机输出文件。该文件位于应用私有外部图片目录，配合 FileProvider 传给相机应用。
     */
    private File createCameraImageFile() {
        // getExternalFilesDir returns null when external storage is unavailable. In that case the
        // file goes under a Pictures folder inside internal files storage.
        File dir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (dir == null) {
            dir = new File(getFilesDir(), Environment.DIRECTORY_PICTURES);
        }
        if (!dir.exists()) {
            //noinspection ResultOfMethodCallIgnored
            dir.mkdirs();
        }
        try {
            // createTempFile inserts a unique random part between the prefix and the ".jpg"
            // suffix, so repeated captures never overwrite each other.
            return File.createTempFile("h5_camera_", ".jpg", dir);
        } catch (IOException e) {
            Log.e(TAG, "createCameraImageFile error", e);
            return null;
        }
    }

    // 跳转相册
    private void openAlbum() {
        // The wildcard type combined with EXTRA_MIME_TYPES limits the document picker to images
        // and videos. The chooser wrapper lets the user pick which app handles it.
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/*", "video/*"});
        intent.setType("*/*");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        try {
            startActivityForResult(Intent.createChooser(intent, "选择图片"), REQUEST_CODE_FILE_CHOOSER);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, "未找到相册应用", Toast.LENGTH_SHORT).show();
            cancelFileChooserCallback();
        }
    }

    /**
     * 用户放弃选择时必须回传 null，否则 X5/WebView 的文件选择回调会一直等待，导致后续无法再次打开图片选择器。
     */
    private void cancelFileChooserCallback() {
        if (mUploadCallbackBelow != null) {
            mUploadCallbackBelow.onReceiveValue(null);
            mUploadCallbackBelow = null;
        }
        if (mUploadCallbackAboveL != null) {
            mUploadCallbackAboveL.onReceiveValue(null);
            mUploadCallbackAboveL = null;
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // Album results go to whichever callback style is pending, with the single-Uri one checked
        // first. If neither is set, for example after onDestroy cancelled them, the result is
        // dropped.
        if (requestCode == REQUEST_CODE_FILE_CHOOSER) {
            if (mUploadCallbackBelow != null) {
                chooseBelow(resultCode, intent);
            } else if (mUploadCallbackAboveL != null) {
                chooseAbove(resultCode, intent);
            }
        } else if (requestCode == REQUEST_CODE_CAMERA_CAPTURE) {
            // A cancelled capture or a lost cameraPhotoUri counts as a cancelled choice. Either
            // way the stored Uri is cleared afterwards so it cannot be reused by a later capture.
            if (resultCode == RESULT_OK && cameraPhotoUri != null) {
                // 相机在同一个 WebView 回调中回传拍照文件，HTML input capture 和 WebChromeClient.FileChooserParams 两套回调都需要兼容。
                if (mUploadCallbackAboveL != null) {
                    mUploadCallbackAboveL.onReceiveValue(new Uri[]{cameraPhotoUri});
                    mUploadCallbackAboveL = null;
                } else if (mUploadCallbackBelow != null) {
                    mUploadCallbackBelow.onReceiveValue(cameraPhotoUri);
                    mUploadCallbackBelow = null;
                }
            } else {
                cancelFileChooserCallback();
            }
            cameraPhotoUri = null;
        }
    }

    /**
     * Only called while mUploadCallbackAboveL is non-null. parseResult pulls the chosen Uri or
     * Uris out of the result intent, and the callback is cleared after it is answered.
     */
    private void chooseAbove(int resultCode, Intent intent) {
        if (resultCode == RESULT_OK && intent != null) {
            Uri[] results = WebChromeClient.FileChooserParams.parseResult(resultCode, intent);
            mUploadCallbackAboveL.onReceiveValue(results);
        } else {
            mUploadCallbackAboveL.onReceiveValue(null);
        }
        mUploadCallbackAboveL = null;
    }

    /**
     * Single-Uri variant: it passes intent.getData(), which may itself be null, and then clears
     * the callback.
     */
    private void chooseBelow(int resultCode, Intent intent) {
        if (resultCode == RESULT_OK && intent != null) {
            Uri uri = intent.getData();
            mUploadCallbackBelow.onReceiveValue(uri);
        } else {
            mUploadCallbackBelow.onReceiveValue(null);
        }
        mUploadCallbackBelow = null;
    }

    /**
     * 权限申请请求回调
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Camera requests from the page are fully handled here and return early. All other request
        // codes go to PermissionsManger and HeartRateManager.
        if (requestCode == REQUEST_CODE_CAMERA_PERMISSION) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                takeCamera(); // 从 H5 点击拍照触发的权限申请，授权后立即响应用户动作继续唤起系统相机。
            } else if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
                showCameraPermissionSettingDialog(); // 不再询问时，引导用户去设置中授权。
            } else {
                Toast.makeText(this, "未开启相机权限", Toast.LENGTH_SHORT).show();
                cancelFileChooserCallback(); // 用户显式拒绝时通知 H5 当前选择已结束，避免后续无法再次打开相册。
            }
            return;
        }
        PermissionsManger.onRequestPermissionsResult(requestCode, permissions, grantResults);
        HeartRateManager.getInstance(this).onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * 引导用户进入系统设置为 app 开启 CAMERA 权限。
     */
    private void showCameraPermissionSettingDialog() {
        // Showing a dialog on a finishing Activity is skipped, but the pending page callback is
        // still released.
        if (isFinishing() || isDestroyed()) {
            cancelFileChooserCallback();
            return;
        }
        // Every way out of the dialog except "go to settings" (cancel button, back or outside
        // touch) answers the pending chooser with null. The settings path defers that answer to
        // onResume.
        new AlertDialog.Builder(this)
                .setTitle("相机权限")
                .setMessage("需要相机权限才能拍照，请前往设置开启")
                .setPositiveButton("去设置", (dialog, which) -> openAppSettings())
                .setNegativeButton("取消", (dialog, which) -> cancelFileChooserCallback())
                .setOnCancelListener(dialog -> cancelFileChooserCallback())
                .show();
    }

    /**
     * 直接打开当前 app 的系统权限详情页。
     */
    private void openAppSettings() {
        // The flag is set before startActivity, so onResume re-checks the camera permission when
        // the user comes back from settings.
        waitingCameraPermissionFromSettings = true;
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.parse("package:" + getPackageName()));
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            waitingCameraPermissionFromSettings = false;
            cancelFileChooserCallback();
        }
    }

    // 全屏视频
    private View customView;
    private FrameLayout fullscreenContainer;
    private IX5WebChromeClient.CustomViewCallback customViewCallback;

    /**
     * Only one full-screen view is allowed. A second request while one is showing is declined at
     * once through its own callback.
     */
    private void showCustomView(View view, IX5WebChromeClient.CustomViewCallback callback) {
        if (customView != null) {
            callback.onCustomViewHidden();
            return;
        }
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE); // 强制横屏
        FrameLayout decorView = (FrameLayout) getWindow().getDecorView();
        if (decorView == null) {
            return;
        }
        // The video view is wrapped in a black holder added over the whole decor view, with the
        // status bar hidden and landscape forced. The references are kept so hideCustomView and
        // onDestroy can undo all of it.
        fullscreenContainer = new FullscreenHolder(this);
        fullscreenContainer.addView(view, COVER_SCREEN_PARAMS);
        decorView.addView(fullscreenContainer, COVER_SCREEN_PARAMS);
        setStatusBarVisibility(false);
        customView = view;
        customViewCallback = callback;
    }
    /**
     * Reverses showCustomView: shows the status bar, forces portrait, removes the holder and
     * notifies X5. It does nothing when no custom view is showing.
     */
    private void hideCustomView() {
        if (customView == null) {
            return;
        }
        setStatusBarVisibility(true);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); // 强制竖屏
        FrameLayout decorView = (FrameLayout) getWindow().getDecorView();
        if (decorView != null && fullscreenContainer != null) {
            decorView.removeView(fullscreenContainer);
        }
        fullscreenContainer = null;
        if (customViewCallback != null) {
            customViewCallback.onCustomViewHidden();
            customViewCallback = null;
        }
        customView = null;
        // 重新显示 webView
        if (webView != null) {
            webView.setVisibility(View.VISIBLE);
        }
    }
    private void setStatusBarVisibility(boolean visible) {
        // setFlags with FLAG_FULLSCREEN as the mask changes only that bit: 0 clears it, showing
        // the status bar, and FLAG_FULLSCREEN sets it.
        int flag = visible ? 0 : WindowManager.LayoutParams.FLAG_FULLSCREEN;
        this.getWindow().setFlags(flag, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    /**
     * Black full-screen container for video. Returning true from onTouchEvent consumes touches
     * that reach it, so they do not fall through to the WebView underneath.
     */
    public static class FullscreenHolder extends FrameLayout {
        public FullscreenHolder(Context ctx) {
            super(ctx);
            setBackgroundColor(ctx.getResources().getColor(R.color.black));
        }
        @Override
        public boolean onTouchEvent(MotionEvent event) {
            return true;
        }
    }
    /**
     * Shared match-parent parameters, used both for the video inside the holder and for the holder
     * inside the decor view.
     */
    protected static final ViewGroup.LayoutParams COVER_SCREEN_PARAMS = new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
    );



    /**
     * A single-method listener that reports whether an initialization succeeded.
     */
    public interface X5InitListener {
        void finsh(boolean isSuccess);
    }

    // ================= 启动页管理 =================

    /**
     * 初始化启动页相关视图引用
     */
    private void initSplashViews() {
        // Any of these views may be missing from the layout, so every later use checks for null.
        splashContainer = findViewById(R.id.splashContainer);
        logoImage = findViewById(R.id.logoImage);
        loadErrorText = findViewById(R.id.loadErrorText);
        retryButton = findViewById(R.id.retryButton);
        loadingSpinner = findViewById(R.id.loadingSpinner);

        // 重试按钮点击事件
        if (retryButton != null) {
            retryButton.setOnClickListener(v -> onRetry());
        }

        // Stamped in onCreate before the agreement dialog appears, so time spent on the dialog
        // counts toward the 2-second minimum.
        splashStartTime = System.currentTimeMillis();
    }

    /**
     * 启动 H5 加载超时计时
     * SPLASH_TIMEOUT_MS（20秒）内未收到 H5 就绪通知，则显示错误提示
     */
    private void startSplashTimeout() {
        // 先取消已有的计时任务
        cancelSplashTimeout();
        // Checks isH5Ready when it fires rather than being cancelled on ready. cancelSplashTimeout
        // removes it anyway once tryHideSplashScreen runs.
        splashTimeoutRunnable = () -> {
            if (!isH5Ready) {
                Log.e(TAG, "H5 加载超时（20 秒），显示错误提示");
                showLoadError();
            }
        };
        splashHandler.postDelayed(splashTimeoutRunnable, SPLASH_TIMEOUT_MS);
    }

    /**
     * 取消超时计时
     */
    private void cancelSplashTimeout() {
        if (splashTimeoutRunnable != null) {
            splashHandler.removeCallbacks(splashTimeoutRunnable);
            splashTimeoutRunnable = null;
        }
        // Also drops a pending delayed hide, so a restart through startSplashTimeout (as on retry)
        // cannot hide the splash on a stale timer.
        cancelSplashMinDisplay();
    }

    /**
     * 取消最小显示时长的延迟任务
     */
    private void cancelSplashMinDisplay() {
        if (splashMinDisplayRunnable != null) {
            splashHandler.removeCallbacks(splashMinDisplayRunnable);
            splashMinDisplayRunnable = null;
        }
    }

    /**
     * H5 页面加载完成，停止计时并尝试隐藏启动页
     */
    private void onH5Ready() {
        // 防止重复触发
        if (isH5Ready) {
            Log.w(TAG, "onH5Ready 已触发过，忽略重复调用");
            return;
        }
        // The flag is set even while the agreement is still pending. The agree listener checks it
        // later and finishes the hide.
        isH5Ready = true;

        // 仅当协议已同意时才关闭启动页
        if (isAgreementDone) {
            tryHideSplashScreen();
        } else {
            Log.i(TAG, "H5 已就绪，等待用户同意协议");
        }
    }

    /**
     * 尝试隐藏启动页
     * 逻辑：先取消超时计时，算出启动页已显示多久：
     * - 剩余 > 0：用 postDelayed 延迟到 2 秒后隐藏
     * - 剩余 <= 0（已超过 2 秒）：直接隐藏
     */
    private void tryHideSplashScreen() {
        // 双重校验：H5 就绪 + 协议已同意
        if (!isH5Ready || !isAgreementDone) return;
        // 取消超时计时，计算启动页开始显示到现在的经过时间
        cancelSplashTimeout();
        // Example: if the page is ready 500 ms after the splash appeared, delay is 1500 and the
        // hide is posted for then. If it is ready after 2500 ms, delay is -500 and the splash
        // hides at once.
        long elapsed = System.currentTimeMillis() - splashStartTime;
        long delay = SPLASH_MIN_DISPLAY_MS - elapsed;
        if (delay > 0) {
            // 未超过 2 秒，延迟到 2 秒后隐藏
            cancelSplashMinDisplay();
            // 保存 Runnable 引用，便于通过 cancelSplashMinDisplay 取消
            splashMinDisplayRunnable = this::hideSplashScreen;
            splashHandler.postDelayed(splashMinDisplayRunnable, delay);
            Log.i(TAG, "启动页将在 " + delay + "ms 后隐藏（满足最少显示时间）");
        } else {
            // 已超过 2 秒（SPLASH_MIN_DISPLAY_MS），直接隐藏，不多停留
            cancelSplashMinDisplay();
            hideSplashScreen();
        }
    }

    /**
     * 隐藏启动页（仅隐藏，不开始超时计时）
     */
    private void hideSplashScreen() {
        // Only the container is hidden; the error text, retry button and spinner inside it are
        // left unchanged.
        if (splashContainer != null) {
            splashContainer.setVisibility(View.GONE);
            Log.i(TAG, "启动页已隐藏，显示 H5 页面");
        }
    }

    /**
     * 显示加载错误提示
     */
    private void showLoadError() {
        // Runs only from the timeout task. The splash container stays visible, so the error and
        // retry button appear on top of it.
        if (loadingSpinner != null) loadingSpinner.setVisibility(View.GONE);
        if (loadErrorText != null) loadErrorText.setVisibility(View.VISIBLE);
        if (retryButton != null) retryButton.setVisibility(View.VISIBLE);
        Log.e(TAG, "加载失败：H5 页面 20 秒内未加载完成");
    }

    /**
     * 点击重试按钮：重新启动超时计时
     */
    private void onRetry() {
        Log.i(TAG, "用户点击重试，重新加载 H5");
        // 重置就绪标志，允许下次 onH5Ready 回调重新生效
        isH5Ready = false;
        // 重置启动时间，确保重试后仍满足最小显示时长（2 秒）
        splashStartTime = System.currentTimeMillis();
        // 隐藏错误提示，显示加载中
        if (loadErrorText != null) loadErrorText.setVisibility(View.GONE);
        if (retryButton != null) retryButton.setVisibility(View.GONE);
        if (loadingSpinner != null) loadingSpinner.setVisibility(View.VISIBLE);
        // 通知回调重新加载
        if (callback != null) {
            // Always passes true, because X5 has already finished initializing by the time the
            // retry button can be pressed.
            callback.isFinsh(true);
        }
        // 重新启动超时计时
        startSplashTimeout();
    }

    /**
     * 显示首次启动协议确认弹窗
     * 同意后标记协议完成，允许关闭启动页；不同意则退出应用
     */
    private void showAgreementDialog() {
        try {
            PrivacyAlertDialog dialog = new PrivacyAlertDialog(this);
            dialog.setOnAgreeListener(() -> {
                // 用户同意，标记首次启动完成
                markFirstLaunchDone();
                isAgreementDone = true;
                // 若 H5 已就绪，立即尝试隐藏启动页
                if (isH5Ready) {
                    tryHideSplashScreen();
                }
            });
            dialog.setOnRefuseListener(() -> {
                // 用户不同意，退出应用
                finishAffinity();
            });
            dialog.show();
            Log.i(TAG, "首次启动，显示协议确认弹窗");
        } catch (Exception e) {
            Log.e(TAG, "显示协议弹窗失败", e);
            // 异常兜底：直接标记完成，不影响正常使用
            markFirstLaunchDone();
            isAgreementDone = true;
            // 若 H5 已就绪，立即尝试隐藏启动页
            if (isH5Ready) {
                tryHideSplashScreen();
            }
        }
    }

    // ================= SharedPreferences 首次启动标记 =================

    /**
     * 判断是否首次启动（通过 SharedPreferences 持久化标记）
     */
    private boolean isFirstLaunch() {
        SharedPreferences prefs = getSharedPreferences(PREF_NAME, MODE_PRIVATE);
        // A missing key reads as false, so a fresh install counts as a first launch until
        // markFirstLaunchDone runs.
        return !prefs.getBoolean(KEY_FIRST_LAUNCH_DONE, false);
    }

    /**
     * 标记首次启动已完成，后续启动不再弹窗
     */
    private void markFirstLaunchDone() {
        SharedPreferences prefs = getSharedPreferences(PREF_NAME, MODE_PRIVATE);
        // apply() writes to disk asynchronously. The in-memory isAgreementDone flag, not this
        // stored value, is what the current session checks.
        prefs.edit().putBoolean(KEY_FIRST_LAUNCH_DONE, true).apply();
    }
}
