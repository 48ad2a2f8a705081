/*
 * Opens the system details page for this app so the user can grant permissions there, using a
 * "package:" URI built from the activity's package name. If no activity handles the intent, the
 * error is only logged.
 */
package tools;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.util.Log;

/**
 * 跳转到本应用的系统设置页，由用户手动开启权限。
 */
public class JumpPermissionsPage {
    private static final String TAG = "JumpPermissionsPage";

    public static void goToSetting(Activity activity) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.parse("package:" + activity.getPackageName()));
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, "settings page not found", e);
        }
    }
}
