/*
 * Checks BFUtils helpers under Robolectric: network type naming, decoding base64 images, saving a
 * bitmap through MediaStore, and reading the version name. Network and MediaStore state are set
 * through Robolectric shadows before each call. The saved image's bytes are captured in memory by
 * registering an output stream for the uri the insert will return.
 */
package tools;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.MediaStore;
import android.util.Base64;

import com.fennovo.huaxiSurgery.patient.AppRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class BFUtilsTest {
    @Rule public final AppRule app = new AppRule();

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * A negative type installs no active network; otherwise a network with subtype 0 that reports
     * itself available.
     */
    private String netType(int type, NetworkInfo.State state) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(type < 0 ? null : ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, state));
        return BFUtils.getCurrentNetType(context);
    }

    @Test
    public void currentNetType() {
        assertEquals("wifi", netType(ConnectivityManager.TYPE_WIFI, NetworkInfo.State.CONNECTED));
        assertEquals("cellular", netType(ConnectivityManager.TYPE_MOBILE, NetworkInfo.State.CONNECTED));
        // Only wifi and mobile are named; ethernet, a disconnected wifi network and no network all
        // give "none".
        assertEquals("none", netType(ConnectivityManager.TYPE_ETHERNET, NetworkInfo.State.CONNECTED));
        assertEquals("none", netType(ConnectivityManager.TYPE_WIFI, NetworkInfo.State.DISCONNECTED));
        assertEquals("none", netType(-1, null));
    }

    @Test
    public void decodesBase64DataUri() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // Uses ImageIO to make a genuine 3×2 PNG, so the decoder gets real image bytes.
        ImageIO.write(new BufferedImage(3, 2, BufferedImage.TYPE_INT_RGB), "png", png);
        String b64 = Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP);
        Bitmap bitmap = BFUtils.getBase64ImageByUrl("data:image/png;base64," + b64);
        assertEquals(Arrays.asList(3, 2), Arrays.asList(bitmap.getWidth(), bitmap.getHeight()));
        // A bare base64 string without the data: prefix decodes as well.
        assertEquals(3, BFUtils.getBase64ImageByUrl(b64).getWidth());
        // Invalid base64 and an empty string both give null.
        assertNull(BFUtils.getBase64ImageByUrl("data:image/png;base64,%%%"));
        assertNull(BFUtils.getBase64ImageByUrl(""));
    }

    @Test
    public void savesBitmapToMediaStore() {
        ShadowContentResolver resolver = shadowOf(context.getContentResolver());
        // With the next id set to 0, the first insert gets the uri ending in 1, which is the uri
        // whose output stream is registered below.
        resolver.setNextDatabaseIdForInserts(0);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        resolver.registerOutputStream(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1), out);
        BFUtils.saveBitmap(context, Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
        ContentValues row = resolver.getInsertStatements().get(0).getContentValues();
        // The display name is "BF_" followed by digits, with a .png extension.
        assertTrue(row.getAsString(MediaStore.Images.Media.DISPLAY_NAME).matches("BF_\\d+\\.png"));
        assertEquals("image/png", row.getAsString(MediaStore.Images.Media.MIME_TYPE));
        assertEquals("Pictures", row.getAsString(MediaStore.Images.Media.RELATIVE_PATH));
        // The first four bytes written are the start of the PNG file signature, so the bitmap was
        // compressed as PNG.
        assertEquals(0x89504e47, java.nio.ByteBuffer.wrap(out.toByteArray()).getInt());
        // The success toast must match this text exactly.
        assertEquals("保存成功！", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void versionNameFromManifest() {
        // The version name comes from the app's package info; it is the same "1.0.1" that
        // HeaderManagerTest expects in X-Ca-App-Version.
        assertEquals("1.0.1", BFUtils.getVersionName(Robolectric.buildActivity(Activity.class).get()));
    }
}
