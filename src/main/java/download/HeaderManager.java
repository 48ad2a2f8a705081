/*
 * Builds the common HTTP header map for download requests from one process-wide instance that init
 * creates from the application context. Version and channel are read from the package manager once
 * in the constructor and cached, while network type, timestamp and nonce are computed afresh on
 * every buildHeaders call. When a DynamicHeaderProvider is set, buildHeaders then asks it for
 * authorization and a device token, and finally for a signature over the headers built so far plus
 * the request body. get and setDynamicHeaderProvider throw IllegalStateException until init has
 * run.
 */
package download;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.torsavel.android.utilslibrary.LogUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * 下载请求统一头部管理器
 * <p>
 * 管理所有通用请求头，供下载请求使用。
 * <p>
 * 支持业务层通过 {@link #setDynamicHeaderProvider(DynamicHeaderProvider)}
 * 注入需要动态计算的头部（如签名计算、Device-Token 获取等）。
 * <p>
 * 使用示例（需先调用 init）：
 * <pre>
 * // 1. 在 Application.onCreate() 中初始化（必须）
 * HeaderManager.init(this);
 *
 * // 2. 通用头部自动添加，无需配置
 *
 * // 3. 业务层注入动态头部提供者（可选）
 * HeaderManager.setDynamicHeaderProvider(new DynamicHeaderProvider() {
 *     public String getSignature(Map&lt;String, String&gt; context, String requestBody) {
 *         return SignatureUtil.generate(context, requestBody);
 *     }
 *     // ...
 * });
 * </pre>
 */
public class HeaderManager {
    private static final String TAG = "HeaderManager";

    // 头部名称常量
    public static final String X_CA_NETWORK = "X-Ca-Network";
    public static final String X_CA_APP_MARKET = "X-Ca-App-Market";
    public static final String X_CA_OS = "X-Ca-OS";
    public static final String X_CA_TIMESTAMP = "X-Ca-Timestamp";
    public static final String X_CA_NONCE = "X-Ca-Nonce";
    public static final String X_CA_APP_VERSION = "X-Ca-App-Version";
    /**
     * The three names from here on are filled only from the DynamicHeaderProvider and are left out
     * whenever it returns null or an empty string; the six above are present in every map.
     */
    public static final String AUTHORIZATION = "Authorization";
    public static final String X_CA_DEVICE_TOKEN = "X-Ca-Device-Token";
    public static final String X_CA_SIGNATURE = "X-Ca-Signature";

    // 单例（必须通过 init 方法初始化后使用）
    private static volatile HeaderManager instance;

    /**
     * Holds the application context rather than the one passed to init, so an Activity given to
     * init is not kept alive by this process-wide instance.
     */
    private final Context appContext;

    // 缓存的静态数据（这些值在应用生命周期内不变，可以缓存）
    private String cachedAppVersion;
    /**
     * Both cached values are set once in the constructor and never refreshed; cachedAppVersion can
     * still be null when the package reports no versionName.
     */
    private String cachedAppMarket;

    // 动态头部提供者（由业务层注入，可为 null）
    private volatile DynamicHeaderProvider dynamicProvider;

    /**
     * 动态头部提供者接口
     * <p>
     * 业务层实现此接口，提供需要动态计算的头部值。
     * 每次构建请求头时都会调用这些方法获取最新值。
     */
    public interface DynamicHeaderProvider {
        /**
         * 获取认证令牌（Authorization 头）
         * <p>
         * 每次构建请求时调用，可返回过期检查、刷新等逻辑。
         *
         * @return Authorization 值（如 "Bearer xxx"），为 null 则不添加此头
         */
        String getAuthorization();

        /**
         * 获取设备令牌（X-Ca-Device-Token 头）
         * <p>
         * 每次构建请求时调用，可返回动态获取的设备标识。
         *
         * @return 设备令牌值，为 null 则不添加此头
         */
        String getDeviceToken();

        /**
         * 生成请求签名（X-Ca-Signature 头）
         * <p>
         * 每次构建请求时调用，接收当前请求的所有头部和请求体，
         * 用于计算签名。
         *
         * @param headers     当前已构建的所有请求头（包括通用头和其他动态头）
         * @param requestBody 请求体字符串（GET 请求可能为 null）
         * @return 计算出的签名值，为 null 则不添加此头
         */
        String getSignature(Map<String, String> headers, String requestBody);
    }

    /**
     * 初始化 HeaderManager（必须在应用启动时调用）
     * <p>
     * 建议在 Application.onCreate() 中初始化
     *
     * @param context Application Context
     */
    public static void init(Context context) {
        // Double-checked locking on the volatile instance: only the first call constructs it, and
        // later calls, even with another context, change nothing.
        if (instance == null) {
            synchronized (HeaderManager.class) {
                if (instance == null) {
                    instance = new HeaderManager(context);
                }
            }
        }
    }

    /**
     * 获取 HeaderManager 实例
     *
     * @return HeaderManager 实例
     * @throws IllegalStateException 如果未调用 init 方法
     */
    public static HeaderManager get() {
        // Fails fast instead of creating lazily, because construction needs a Context that only
        // init supplies.
        if (instance == null) {
            throw new IllegalStateException(
                    "HeaderManager not initialized, call init(context) first");
        }
        return instance;
    }

    private HeaderManager(Context context) {
        this.appContext = context.getApplicationContext();

        // 缓存静态数据
        this.cachedAppVersion = getAppVersionInternal();
        this.cachedAppMarket = getAppMarketInternal();

        LogUtils.d(TAG, "初始化完成: version=" + cachedAppVersion + ", market=" + cachedAppMarket);
    }

    /**
     * 构建请求头
     * <p>
     * 构建流程：
     * 1. 添加所有通用头（缓存数据 + 实时数据）
     * 2. 如果设置了动态头提供者，调用提供者获取动态头（如认证、签名）
     * 3. 返回完整的头部 Map，供调用方直接添加到 HTTP 请求中
     *
     * @param requestBody 请求体字符串（用于签名计算，GET 请求可传 null）
     * @return 头部 Map（调用方负责添加到请求中）
     */
    public Map<String, String> buildHeaders(String requestBody) {
        // A new HashMap per call, so callers may modify it freely; the map keeps no header order.
        Map<String, String> headers = new HashMap<>();

        // === 1. 添加所有通用头 ===
        headers.put(X_CA_NETWORK, getNetworkType());
        headers.put(X_CA_APP_MARKET, cachedAppMarket != null ? cachedAppMarket : "unknown");
        headers.put(X_CA_OS, "Android " + Build.VERSION.RELEASE);
        // Timestamp and nonce change on every call, so two maps built for the same body still
        // differ in these entries.
        headers.put(X_CA_TIMESTAMP, String.valueOf(System.currentTimeMillis()));
        // A random UUID with its four dashes removed, leaving 32 hexadecimal characters.
        headers.put(X_CA_NONCE, UUID.randomUUID().toString().replace("-", ""));
        // "1.0.0" is sent only when versionName was null; the market value already falls back to
        // "unknown" when read.
        headers.put(X_CA_APP_VERSION, cachedAppVersion != null ? cachedAppVersion : "1.0.0");

        // === 2. 如果有动态头提供者，添加动态头 ===
        if (dynamicProvider != null) {
            // 添加认证令牌（如果存在）
            String auth = dynamicProvider.getAuthorization();
            // Empty strings count as null, so the provider cannot produce an empty Authorization
            // or device-token header.
            if (!TextUtils.isEmpty(auth)) {
                headers.put(AUTHORIZATION, auth);
            }

            // 添加设备令牌（如果存在）
            String deviceToken = dynamicProvider.getDeviceToken();
            if (!TextUtils.isEmpty(deviceToken)) {
                headers.put(X_CA_DEVICE_TOKEN, deviceToken);
            }

            // 最后添加签名（基于已构建的所有头 + 请求体）
            String signature = dynamicProvider.getSignature(headers, requestBody);
            // The signature is requested last so the provider sees the common headers and any auth
            // and device-token entries already added, but not X-Ca-Signature itself; it receives
            // this same map instance, not a copy.
            if (!TextUtils.isEmpty(signature)) {
                headers.put(X_CA_SIGNATURE, signature);
            }
        }

        return headers;
    }

    /**
     * 设置动态头部提供者
     * <p>
     * 设置后，buildHeaders() 时会调用提供者获取动态头部值。
     * 可多次调用以更新提供者。
     *
     * @param provider 动态头部提供者，传入 null 可清除
     */
    public static void setDynamicHeaderProvider(DynamicHeaderProvider provider) {
        get().dynamicProvider = provider;
    }

    // ==================== 工具方法 ====================

    /**
     * 获取网络类型
     */
    private String getNetworkType() {
        // Any exception while querying connectivity is swallowed and ends in the "Unknown" return
        // at the bottom.
        try {
            ConnectivityManager cm = (ConnectivityManager) appContext
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null)
                return "Unknown";

            NetworkInfo info = cm.getActiveNetworkInfo();
            // No active network, or one reported unavailable, gives "None", distinct from
            // "Unknown", which means the service or type could not be determined.
            if (info == null || !info.isAvailable()) {
                return "None";
            }

            // Network types other than Wi-Fi and mobile fall past both branches and return
            // "Unknown".
            int type = info.getType();
            if (type == ConnectivityManager.TYPE_WIFI) {
                return "WiFi";
            } else if (type == ConnectivityManager.TYPE_MOBILE) {
                // Mobile subtypes are grouped by generation; e.g. NETWORK_TYPE_HSPAP gives "3G"
                // and NETWORK_TYPE_LTE gives "4G", while any subtype not listed gives "Mobile".
                int subtype = info.getSubtype();
                switch (subtype) {
                    case TelephonyManager.NETWORK_TYPE_GPRS:
                    case TelephonyManager.NETWORK_TYPE_EDGE:
                    case TelephonyManager.NETWORK_TYPE_CDMA:
                    case TelephonyManager.NETWORK_TYPE_EVDO_0:
                    case TelephonyManager.NETWORK_TYPE_EVDO_A:
                    case TelephonyManager.NETWORK_TYPE_1xRTT:
                    case TelephonyManager.NETWORK_TYPE_IDEN:
                    case TelephonyManager.NETWORK_TYPE_EVDO_B:
                    case TelephonyManager.NETWORK_TYPE_EHRPD:
                        // CDMA, EVDO and eHRPD subtypes are grouped with GPRS and EDGE under "2G"
                        // here.
                        return "2G";
                    case TelephonyManager.NETWORK_TYPE_UMTS:
                    case TelephonyManager.NETWORK_TYPE_HSDPA:
                    case TelephonyManager.NETWORK_TYPE_HSUPA:
                    case TelephonyManager.NETWORK_TYPE_HSPA:
                    case TelephonyManager.NETWORK_TYPE_HSPAP:
                        return "3G";
                    case TelephonyManager.NETWORK_TYPE_LTE:
                        return "4G";
                    case TelephonyManager.NETWORK_TYPE_NR:
                        return "5G";
                    default:
                        return "Mobile";
                }
            }
        } catch (Exception e) {
            // ignore
        }
        return "Unknown";
    }

    /**
     * 获取 App 版本名称（内部方法，用于缓存）
     */
    private String getAppVersionInternal() {
        try {
            PackageInfo packageInfo = appContext.getPackageManager()
                    .getPackageInfo(appContext.getPackageName(), 0);
            // versionName may be null, and then it reaches cachedAppVersion unchanged.
            return packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // Only NameNotFoundException is caught; the lookup uses the app's own package name.
            return "1.0.0";
        }
    }

    /**
     * 获取 App 渠道（内部方法，用于缓存）
     */
    private String getAppMarketInternal() {
        try {
            ApplicationInfo appInfo = appContext.getPackageManager()
                    .getApplicationInfo(appContext.getPackageName(),
                            PackageManager.GET_META_DATA);
            // Without meta-data the method goes straight to the "unknown" return.
            if (appInfo.metaData != null) {
                String channel = appInfo.metaData.getString("channel");
                // Keys are tried in a fixed order and the first non-empty value wins; e.g. if
                // "channel" is missing and "CHANNEL" holds a value, that value is returned and the
                // third key is never read.
                if (TextUtils.isEmpty(channel)) {
                    channel = appInfo.metaData.getString("CHANNEL");
                }
                if (TextUtils.isEmpty(channel)) {
                    channel = appInfo.metaData.getString("UMENG_CHANNEL");
                }
                if (!TextUtils.isEmpty(channel)) {
                    return channel;
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            LogUtils.e(TAG, "获取渠道失败: " + e.getMessage());
        }
        // Every path that finds no channel ends here, so the method never returns null.
        return "unknown";
    }

    /**
     * 获取缓存的 App 版本名称
     */
    public String getAppVersion() {
        // Returns the cached raw value, which can be null, without the "1.0.0" fallback
        // buildHeaders applies.
        return cachedAppVersion;
    }

    /**
     * 获取缓存的 App 渠道
     */
    public String getAppMarket() {
        // Never null, since getAppMarketInternal always returns a channel or "unknown".
        return cachedAppMarket;
    }
}
