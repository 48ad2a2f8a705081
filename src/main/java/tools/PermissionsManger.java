/*
 * Requests the camera runtime permission for an Activity and reports the result through one static
 * callback. requestCameraPermission stores the callback and answers at once if the permission is
 * already granted. Otherwise it shows the system prompt or, once the prompt has been asked for
 * before and no rationale is due, a custom dialog. The Activity must forward
 * onRequestPermissionsResult and onResume; onResume reports the current state only while the
 * public flag isStopActivity is true.
 */
package tools;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class PermissionsManger {
    private static final String TAG = "PermissionsManger";

    /**
     * Differs from HeartRateManager's code 100, so both managers can share one Activity's result
     * forwarding.
     */
    public static final int CAMERA_REQUEST_CODE = 5;
    private static final String[] PERMISSIONS = {Manifest.permission.CAMERA};

    /**
     * One-shot flag: onResume acts on it once, then sets it back to false.
     */
    public static volatile boolean isStopActivity = false;
    /**
     * Each request replaces it; only onResume clears it, so onRequestPermissionsResult can report
     * to the same callback more than once.
     */
    public static volatile PermissionsCallBack cameraCallBack;

    public interface PermissionsCallBack {
        void getResult(boolean isAllowed);
    }

    /**
     * 申请摄像头权限
     *
     * @param activity     当前Activity
     * @param isHintPopUp  是否在用户拒绝后弹出引导弹窗
     * @param callBack     权限结果回调
     */
    public static void requestCameraPermission(Activity activity, boolean isHintPopUp, PermissionsCallBack callBack) {
        // 防御：Activity已销毁时提前返回，避免对已 finish() 的 Activity 调用 requestPermissions()
        if (activity.isFinishing() || activity.isDestroyed()) {
            Log.w(TAG, "Activity\u5df2\u9500\u6bc1\uff0c\u65e0\u6cd5\u8bf7\u6c42\u6743\u9650");
            // The callback gets false without being stored, so no later result reaches it.
            if (callBack != null) callBack.getResult(false);
            return;
        }
        PermissionsManger.cameraCallBack = callBack;

        if (ContextCompat.checkSelfPermission(activity, PERMISSIONS[0]) != PackageManager.PERMISSION_GRANTED) {
            // shouldShowRequestPermissionRationale is false both before the first request and
            // after the user blocked further prompts, so the hint dialog is shown only once the
            // system prompt has been asked for before (remembered across restarts).
            SharedPreferences prefs = activity.getSharedPreferences(TAG, Context.MODE_PRIVATE);
            // The flag is stored under the permission name in a private preferences file named
            // after TAG. With isHintPopUp false, the system prompt is always used.
            if (isHintPopUp && prefs.getBoolean(PERMISSIONS[0], false)
                    && !ActivityCompat.shouldShowRequestPermissionRationale(activity, PERMISSIONS[0])) {
                showHintView(activity);
                Log.i(TAG, "\u7528\u6237\u66fe\u62d2\u7edd\u4e14\u9009\u62e9\u4e86\u4e0d\u518d\u63d0\u9192\uff0c\u5f39\u51fa\u81ea\u5b9a\u4e49\u5f15\u5bfc\u5f39\u7a97");
            } else {
                // Written before the request, so the next call after a denial can reach the custom
                // dialog.
                prefs.edit().putBoolean(PERMISSIONS[0], true).apply();
                ActivityCompat.requestPermissions(activity, PERMISSIONS, CAMERA_REQUEST_CODE);
            }
        } else {
            // Granted: the callback is told at once but stays stored as cameraCallBack.
            if (callBack != null) callBack.getResult(true);
        }
    }

    public static boolean getCameraPermissions(Activity activity) {
        try {
            return ContextCompat.checkSelfPermission(activity, PERMISSIONS[0]) == PackageManager.PERMISSION_GRANTED;
        } catch (Exception e) {
            Log.e(TAG, "getCameraPermissions error", e);
            return false;
        }
    }

    /**
     * 供Activity的onRequestPermissionsResult调用
     */
    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != CAMERA_REQUEST_CODE) return;
        // With no stored callback, the result is dropped.
        if (cameraCallBack == null) return;

        // permissions 和 grantResults 索引严格对应，只取 CAMERA 对应的结果
        for (int i = 0; i < Math.min(permissions.length, grantResults.length); i++) {
            if (Manifest.permission.CAMERA.equals(permissions[i])) {
                // Only the first CAMERA entry is reported; if there is none, the callback is never
                // called.
                cameraCallBack.getResult(grantResults[i] == PackageManager.PERMISSION_GRANTED);
                return;
            }
        }
    }

    /**
     * 供Activity的onResume调用，处理从设置页返回后的权限结果通知
     */
    public static void onResume(Activity activity) {
        if (isStopActivity) {
            isStopActivity = false;
            if (cameraCallBack != null) {
                boolean isAllowed = ContextCompat.checkSelfPermission(activity, PERMISSIONS[0]) == PackageManager.PERMISSION_GRANTED;
                // Reads the live permission state, which covers a change made in system settings
                // while the Activity was stopped.
                cameraCallBack.getResult(isAllowed);
                cameraCallBack = null;
            }
        }
    }

    private static void showHintView(Activity activity) {
        if (activity.isFinishing() || activity.isDestroyed()) {
            Log.w(TAG, "Activity\u5df2\u9500\u6bc1\uff0c\u65e0\u6cd5\u663e\u793a\u5f39\u7a97");
            return;
        }
        try {
            // The dialog cannot be cancelled, so it closes only through its buttons. The positive
            // button reports false; the negative one opens settings and reports nothing itself.
            new AlertDialog.Builder(activity)
                    .setTitle("\u662f\u5426\u5f00\u542f\u6444\u50cf\u5934\u6743\u9650\uff1f")
                    .setMessage("AR\u8bad\u7ec3\u9700\u8981\u4f7f\u7528\u60a8\u7684\u6444\u50cf\u5934\u3002")
                    .setPositiveButton("\u53d6\u6d88", (dialog, which) -> {
                        if (cameraCallBack != null) cameraCallBack.getResult(false);
                    })
                    .setNegativeButton("\u786e\u5b9a", (dialog, which) -> {
                        JumpPermissionsPage.goToSetting(activity);
                    })
                    .setCancelable(false)
                    .create()
                    .show();
        } catch (Exception e) {
            // If the dialog fails to show, the error is only logged and the callback gets no
            // result.
            Log.e(TAG, "showHintView error", e);
        }
    }
}
