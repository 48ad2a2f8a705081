/*
 * Android helpers that report the connected network type, save a bitmap as a PNG into the shared
 * pictures collection, decode a base64 image string, and read the app's version name. Each one
 * catches exceptions, logs them under TAG, and answers with a neutral value ("none", null or "")
 * or a toast instead of throwing. saveBitmap reports its outcome through showToast, which can be
 * called from any thread.
 */
package tools;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import java.io.OutputStream;

public class BFUtils {

    private static final String TAG = "BFUtils";

    /**
     * 获取当前网络类型
     *
     * @return none   没有可用网络
     * wifi   wifi
     * cellular 蜂窝网络
     */
    public static String getCurrentNetType(Context context) {
        if (context == null) {
            return "none";
        }
        String netType = "none";
        try {
            ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (manager == null) {
                return netType;
            }
            NetworkInfo info = manager.getActiveNetworkInfo();
            if (info == null || !info.isConnected()) {
                return netType;
            }
            int type = info.getType();
            // Only Wi-Fi and mobile types get a name; any other connected type, and every failure
            // path, leaves "none".
            if (type == ConnectivityManager.TYPE_WIFI) {
                netType = "wifi";
            } else if (type == ConnectivityManager.TYPE_MOBILE) {
                netType = "cellular";
            }
        } catch (Exception e) {
            Log.e(TAG, "getCurrentNetType error", e);
        }
        return netType;
    }

    public static void saveBitmap(Context context, Bitmap bitmap) {
        if (context == null || bitmap == null || bitmap.isRecycled()) {
            return;
        }

        OutputStream outputStream = null;
        Uri uri = null;
        boolean compress = false;
        try {
            ContentValues values = new ContentValues();
            // The file name embeds the current millisecond time, and the file goes into the
            // Pictures directory of shared storage.
            values.put(MediaStore.Images.Media.DISPLAY_NAME, "BF_" + System.currentTimeMillis() + ".png");
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
            values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES);

            uri = context.getContentResolver().insert(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    values
            );

            // A null uri means no row was created, so this early return leaves nothing for the
            // finally block to delete.
            if (uri == null) {
                showToast(context, "保存失败，无法创建文件！");
                return;
            }

            outputStream = context.getContentResolver().openOutputStream(uri);
            // Here the row exists but compress is still false, so the finally block deletes it.
            if (outputStream == null) {
                showToast(context, "保存失败，无法写入文件！");
                return;
            }

            // PNG is lossless, so the quality argument has no effect; the result also tells the
            // finally block whether to keep the row.
            compress = bitmap.compress(
                    Bitmap.CompressFormat.PNG,
                    100,
                    outputStream
            );

            if (compress) {
                showToast(context, "保存成功！");
            } else {
                showToast(context, "保存失败！");
            }
        } catch (Exception e) {
            Log.e(TAG, "saveBitmap error", e);
            showToast(context, "保存失败！");
        } finally {
            // A failing close is only logged; the toast for the save result has already been shown
            // by then.
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (Exception e) {
                    Log.e(TAG, "close outputStream error", e);
                }
            }
            // A row whose image was not written is removed, so no broken entry stays in the gallery.
            if (uri != null && !compress) {
                context.getContentResolver().delete(uri, null, null);
            }
        }
    }

    public static Bitmap getBase64ImageByUrl(String base64Val) {
        if (TextUtils.isEmpty(base64Val)) {
            return null;
        }
        try {
            String realBase64 = base64Val;
            // Strips a data-URI header such as data:image/png;base64, by keeping only the text
            // after the first comma; a trailing comma leaves an empty string, which decodes to no
            // bytes and returns null.
            if (base64Val.contains(",")) {
                String[] parts = base64Val.split(",", 2);
                if (parts.length > 1) {
                    realBase64 = parts[1];
                } else {
                    realBase64 = parts[0];
                }
            }
            // Malformed base64 throws IllegalArgumentException, which is caught below and returns
            // null; bytes that are not an image make decodeByteArray return null too.
            byte[] imageBytes = Base64.decode(realBase64, Base64.DEFAULT);
            if (imageBytes == null || imageBytes.length == 0) {
                return null;
            }
            return BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
        } catch (Exception e) {
            Log.e(TAG, "getBase64ImageByUrl error", e);
            return null;
        }
    }

    /**
     * 获取 App 版本名称
     */
    public static String getVersionName(Activity activity) {
        // "" whenever the version name is unavailable.
        if (activity == null) {
            return "";
        }

        String versionName = "";

        try {
            PackageManager pm = activity.getPackageManager();
            if (pm == null) {
                return "";
            }

            // Flags 0 asks for the basic package record of this app's own package.
            PackageInfo packageInfo = pm.getPackageInfo(activity.getPackageName(), 0);
            if (packageInfo != null && packageInfo.versionName != null) {
                versionName = packageInfo.versionName;
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "getVersionName: package not found", e);
        } catch (Exception e) {
            Log.e(TAG, "getVersionName error", e);
        }

        return versionName;
    }

    private static void showToast(Context context, String msg) {
        if (context == null) {
            return;
        }
        // A call from the main thread shows the toast at once; a call from any other thread,
        // including one with no looper, posts the toast to the main looper to show later.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Toast.makeText(
                    context.getApplicationContext(),
                    msg,
                    Toast.LENGTH_SHORT
            ).show();
        } else {
            new Handler(Looper.getMainLooper()).post(() -> {
                Toast.makeText(
                        context.getApplicationContext(),
                        msg,
                        Toast.LENGTH_SHORT
                ).show();
            });
        }
    }
}
