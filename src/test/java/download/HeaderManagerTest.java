/*
 * Checks the headers that HeaderManager.get().buildHeaders returns, with AppRule applied around
 * each test. The network helper installs a fake active network through the ConnectivityManager
 * shadow, then reads back one header. Each network assertion therefore depends only on the info
 * set just before it. The provider test installs a static DynamicHeaderProvider and checks what it
 * is handed and what it adds.
 */
package download;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.fennovo.huaxiSurgery.patient.AppRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class HeaderManagerTest {
    @Rule public final AppRule app = new AppRule();

    /**
     * Sets the active network, builds headers with a null body, and returns only the network
     * header, so the header is worked out again on every call.
     */
    private static String network(NetworkInfo info) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(info);
        return HeaderManager.get().buildHeaders(null).get(HeaderManager.X_CA_NETWORK);
    }

    /**
     * The arguments are the detailed state, type, subtype, availability and state; both states are
     * CONNECTED, so only type, subtype and availability change the result.
     */
    private static NetworkInfo info(int type, int subtype, boolean available) {
        return ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, subtype, available,
                NetworkInfo.State.CONNECTED);
    }

    @Test
    public void buildsCommonHeaders() {
        // The timestamp must fall between the times read before and after the call, so it is epoch
        // milliseconds taken during buildHeaders.
        long before = System.currentTimeMillis();
        Map<String, String> h = HeaderManager.get().buildHeaders("{}");
        long at = Long.parseLong(h.get("X-Ca-Timestamp"));
        assertTrue(at >= before && at <= System.currentTimeMillis());
        // The nonce is 32 lowercase hex characters, and a second call must give a different one.
        assertTrue(h.get("X-Ca-Nonce").matches("[0-9a-f]{32}"));
        assertNotEquals(h.get("X-Ca-Nonce"), HeaderManager.get().buildHeaders("{}").get("X-Ca-Nonce"));
        assertEquals("1.0.1", h.get("X-Ca-App-Version"));
        assertEquals("unknown", h.get("X-Ca-App-Market"));
        assertEquals("Android 15", h.get("X-Ca-OS"));
        // Without a provider there are exactly six common headers.
        assertEquals(6, h.size());
    }

    @Test
    public void networkHeaderNamesTheActiveNetwork() {
        assertEquals("WiFi", network(info(ConnectivityManager.TYPE_WIFI, 0, true)));
        // Each mobile subtype is paired with the generation label the mapping must give; subtype 0
        // falls back to "Mobile".
        assertEquals("4G", network(info(ConnectivityManager.TYPE_MOBILE, 13, true)));
        assertEquals("5G", network(info(ConnectivityManager.TYPE_MOBILE, 20, true)));
        assertEquals("3G", network(info(ConnectivityManager.TYPE_MOBILE, 3, true)));
        assertEquals("2G", network(info(ConnectivityManager.TYPE_MOBILE, 1, true)));
        assertEquals("Mobile", network(info(ConnectivityManager.TYPE_MOBILE, 0, true)));
        assertEquals("Unknown", network(info(ConnectivityManager.TYPE_ETHERNET, 0, true)));
        // A network that is unavailable reads as "None" even though its state is CONNECTED, and so
        // does having no active network.
        assertEquals("None", network(info(ConnectivityManager.TYPE_WIFI, 0, false)));
        assertEquals("None", network(null));
    }

    @Test
    public void dynamicProviderAddsAuthTokenAndSignature() {
        Map<String, String> seen = new HashMap<>();
        String[] values = {"Bearer t", "dev-1", "sig"};
        // The provider answers from a shared array so the test can blank its values later; an
        // anonymous class can only capture a final reference.
        HeaderManager.setDynamicHeaderProvider(new HeaderManager.DynamicHeaderProvider() {
            public String getAuthorization() { return values[0]; }
            public String getDeviceToken() { return values[1]; }
            public String getSignature(Map<String, String> headers, String body) {
                seen.putAll(headers);
                seen.put("body", body);
                return values[2];
            }
        });
        Map<String, String> h = HeaderManager.get().buildHeaders("{\"a\":1}");
        assertEquals("Bearer t", h.get("Authorization"));
        assertEquals("dev-1", h.get("X-Ca-Device-Token"));
        assertEquals("sig", h.get("X-Ca-Signature"));
        // The body handed to getSignature is the raw body passed to buildHeaders.
        assertEquals("{\"a\":1}", seen.remove("body"));
        h.remove("X-Ca-Signature");
        // With the signature removed, the result equals what the provider saw, so the signature
        // covers every other header, Authorization and the device token included, and is added
        // last.
        assertEquals(h, seen);

        // Empty strings from the provider add no headers, so the count falls back to six.
        values[0] = values[1] = values[2] = "";
        assertEquals(6, HeaderManager.get().buildHeaders(null).size());
    }
}
