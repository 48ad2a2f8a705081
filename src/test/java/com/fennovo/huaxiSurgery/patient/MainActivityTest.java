/*
 * Robolectric tests that launch MainActivity through Page.launch and check what the user and the
 * H5 page see: the splash screen and privacy dialog, the load timeout and retry, the back key,
 * lifecycle events sent over the bridge, fullscreen video, file choosing and the camera, page
 * permissions, confirm dialogs, and the local HTTP server on localhost:6767. The helpers share a
 * pattern: shadow() reads what the WebView loaded and evaluated, idle() moves the main looper's
 * clock so timers fire to the millisecond, and answerCameraRequest() and click() complete the
 * permission and dialog steps a user would take. get() reads the local server the same way the
 * page would.
 */
package com.fennovo.huaxiSurgery.patient;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.PermissionRequest;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import androidx.core.content.FileProvider;

import com.tencent.smtt.export.external.interfaces.JsResult;
import com.tencent.smtt.sdk.WebChromeClient;

import download.ResDownloadTool;
import tools.PrivacyAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The URL the activity is expected to load on start and again on each retry.
     */
    private static final String PAGE = "https://static.example/patient-web-app/h5/prod/h5/index.html";

    @Rule public final AppRule app = new AppRule();

    /**
     * FileProvider's cache is private, so reflection is needed to reach it. Clearing it makes
     * FileProvider parse its roots again against the current test's directories before the camera
     * tests build photo URIs.
     */
    @Before
    public void forgetFileProviderRoots() throws Exception {
        // FileProvider keeps the roots it parsed in a static map; every test has new data dirs.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        // The field is static, so get(null) reads it once it has been made accessible.
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    @Test
    public void startShowsSplashAndLoadsPageAndServesAssets() throws Exception {
        // Passing true stores the privacy agreement beforehand, so no dialog opens. The splash
        // stays up because the page never sends onH5Ready.
        MainActivity activity = Page.launch(true).get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.splashContainer).getVisibility());
        assertSame(activity.findViewById(R.id.webViewContainer), activity.webView.getParent());
        assertEquals(PAGE, shadow(activity).getLastLoadedUrl());
        // The WebView must allow mixed content in compatibility mode.
        assertEquals(android.webkit.WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE,
                activity.webView.getSettings().getMixedContentMode());
        assertEquals(View.GONE, activity.findViewById(R.id.hintLabel).getVisibility());
        // The server answers both the explicit index path and the root path with the exact bytes
        // of the bundled asset.
        assertEquals(asset(), get("/index.html"));
        assertEquals(asset(), get("/"));
    }

    @Test
    public void firstLaunchAgreeIsRememberedAndRefuseFinishes() {
        // Passing false clears the stored agreement, so this launch behaves as a first launch.
        MainActivity activity = Page.launch(false).get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof PrivacyAlertDialog && dialog.isShowing());
        // The page reports ready before the user agrees, yet the splash is still shown 3000 ms
        // later, so hiding the splash also waits for agreement.
        new Page(activity.webView).call("onH5Ready", "{}");
        idle(3000);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.splashContainer).getVisibility());
        // Clicking the agree button closes the dialog, and the splash goes 2000 ms after that.
        click(dialog, "同意");
        assertFalse(dialog.isShowing());
        idle(2000);
        assertEquals(View.GONE, activity.findViewById(R.id.splashContainer).getVisibility());

        // This activity is built without Page.launch so the preference written by the agree click
        // stays in place. It is added to LAUNCHED like the others.
        ActivityController<MainActivity> next = Robolectric.buildActivity(MainActivity.class).setup();
        AppRule.LAUNCHED.add(next);
        // The latest dialog is still the first one, which proves the second activity opened no
        // privacy dialog.
        assertSame(dialog, ShadowDialog.getLatestDialog());

        MainActivity refused = Page.launch(false).get();
        // The refuse button finishes the activity.
        click(ShadowDialog.getLatestDialog(), "拒绝");
        assertTrue(refused.isFinishing());
    }

    @Test
    public void splashWaitsTwoSecondsForH5ReadyElseTimesOutAndRetries() {
        MainActivity activity = Page.launch(true).get();
        View splash = activity.findViewById(R.id.splashContainer);
        View error = activity.findViewById(R.id.loadErrorText);
        View retry = activity.findViewById(R.id.retryButton);
        // The load timeout is 20 000 ms: at 19 900 ms nothing shows, and 100 ms later both the
        // error text and the retry button appear.
        idle(19900);
        assertEquals(View.GONE, error.getVisibility());
        idle(100);
        assertEquals(View.VISIBLE, error.getVisibility());
        assertEquals(View.VISIBLE, retry.getVisibility());

        // Loading a blank page first means the next URL check can only pass if retry reloaded
        // PAGE.
        activity.webView.loadUrl("about:blank");
        retry.performClick();
        assertEquals(View.GONE, error.getVisibility());
        assertEquals(View.GONE, retry.getVisibility());
        assertEquals(PAGE, shadow(activity).getLastLoadedUrl());
        // Retry restarts the full 20 000 ms timer from the click: 19 999 ms is not enough, one
        // more ms is.
        idle(19999);
        assertEquals(View.GONE, error.getVisibility());
        idle(1);
        assertEquals(View.VISIBLE, error.getVisibility());

        retry.performClick();
        // When the page reports ready right after a retry, the splash hides 2000 ms later (still
        // shown at 1500 ms, gone at 2000 ms). The 30 000 ms wait then proves the ready signal also
        // cancelled the timeout.
        new Page(activity.webView).call("onH5Ready", "{}");
        idle(1500);
        assertEquals(View.VISIBLE, splash.getVisibility());
        idle(500);
        assertEquals(View.GONE, splash.getVisibility());
        idle(30000);
        assertEquals(View.GONE, error.getVisibility());
    }

    @Test
    public void backKeyGoesBackElseNeedsSecondPress() {
        MainActivity activity = Page.launch(true).get();
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        shadow(activity).setCanGoBack(true);
        // When the WebView can go back, the key is consumed by a single goBack and no toast is
        // shown.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertEquals(1, shadow(activity).getGoBackInvocations());
        assertEquals(0, ShadowToast.shownToastCount());

        shadow(activity).setCanGoBack(false);
        // When the WebView cannot go back, the first press only shows the hint toast. A second
        // press finishes the activity.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertEquals("再按一次退出", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void stopAndResumeTellThePage() {
        ActivityController<MainActivity> controller = Page.launch(true);
        Page page = new Page(controller.get().webView);
        // Stopping sends onAppEnterBackground with "{}" to the page and nothing for the
        // foreground. Page.events reads these calls from the scripts the WebView evaluated.
        controller.pause().stop();
        assertEquals(List.of("{}"), page.events("onAppEnterBackground"));
        assertEquals(List.of(), page.events("onAppEnterForeground"));
        controller.restart().start().resume();
        assertEquals(List.of("{}"), page.events("onAppEnterForeground"));
    }

    @Test
    public void fullscreenVideoTurnsToLandscapeInPlaceAndBack() {
        ActivityController<MainActivity> controller = Page.launch(true);
        MainActivity activity = controller.get();
        // The page must be ready and the splash gone before the video goes fullscreen.
        new Page(activity.webView).call("onH5Ready", "{}");
        idle(2000);
        View video = new View(activity);
        // A one-element array lets the lambda count how many times the page's hide callback runs.
        int[] hidden = {0};
        activity.webView.getWebChromeClient().onShowCustomView(video, () -> hidden[0]++);
        // Showing a custom view asks for landscape.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());

        Configuration landscape = new Configuration(activity.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // The width and height are swapped, as a real rotation would do.
        landscape.screenWidthDp = landscape.screenHeightDp;
        landscape.screenHeightDp = activity.getResources().getConfiguration().screenWidthDp;
        controller.configurationChange(landscape);
        // The same, undestroyed activity after the configuration change shows it is not recreated.
        // The video stays attached and the page is not told to leave fullscreen.
        assertSame(activity, controller.get());
        assertFalse(activity.isDestroyed());
        assertTrue(video.isAttachedToWindow());
        assertEquals(0, hidden[0]);

        // Hiding the custom view asks for portrait, calls the page's callback exactly once and
        // detaches the video view.
        activity.webView.getWebChromeClient().onHideCustomView();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        assertEquals(1, hidden[0]);
        assertFalse(video.isAttachedToWindow());
    }

    @Test
    public void fileChooserAnswersAlbumPickCancelAndCameraShot() {
        MainActivity activity = Page.launch(true).get();
        ShadowActivity shadowActivity = shadowOf(activity);
        WebChromeClient client = activity.webView.getWebChromeClient();
        List<Object> answers = new ArrayList<>();
        Uri picked = Uri.parse("content://media/external/images/1");

        // With an empty capture argument the old-style chooser starts a chooser intent. The picked
        // URI comes back as a single Uri, not an array.
        client.openFileChooser(answers::add, "image/*", "");
        Intent chooser = shadowActivity.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        shadowActivity.receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
        assertEquals(List.of(picked), answers);

        // A cancelled chooser still answers the callback, with null, so the page is not left
        // waiting.
        client.onShowFileChooser(activity.webView, answers::add, params(false));
        chooser = shadowActivity.getNextStartedActivityForResult().intent;
        shadowActivity.receiveResult(chooser, Activity.RESULT_CANCELED, null);
        assertEquals(2, answers.size());
        assertNull(answers.get(1));

        // With capture enabled the activity first asks only for CAMERA. Once that is granted it
        // starts ACTION_IMAGE_CAPTURE with an output URI from the app's FileProvider authority. An
        // OK result with no data answers with an array holding that URI.
        client.onShowFileChooser(activity.webView, answers::add, params(true));
        ShadowActivity.PermissionsRequest request = shadowActivity.getLastRequestedPermission();
        assertEquals(List.of(Manifest.permission.CAMERA), List.of(request.requestedPermissions));
        answerCameraRequest(activity, true);
        Intent camera = shadowActivity.getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri photo = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("com.fennovo.huaxiSurgery.patient.fileProvider", photo.getAuthority());
        shadowActivity.receiveResult(camera, Activity.RESULT_OK, null);
        assertEquals(3, answers.size());
        assertArrayEquals(new Uri[]{photo}, (Uri[]) answers.get(2));
    }

    @Test
    public void deniedCameraGoesToSettingsAndShootsOnReturnOnceGranted() {
        ActivityController<MainActivity> controller = Page.launch(true);
        MainActivity activity = controller.get();
        ShadowActivity shadowActivity = shadowOf(activity);
        WebChromeClient client = activity.webView.getWebChromeClient();
        List<Object> answers = new ArrayList<>();
        // A denied camera request opens an alert dialog. Its negative button answers the page with
        // null.
        client.openFileChooser(answers::add, "image/*", "true");
        answerCameraRequest(activity, false);
        click(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(Collections.singletonList(null), answers);

        client.openFileChooser(answers::add, "image/*", "true");
        answerCameraRequest(activity, false);
        // The positive button opens the app's details settings.
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowActivity.getNextStartedActivity().getAction());
        controller.pause().stop();
        // The permission is granted while the activity is stopped. On resume the activity starts
        // the camera by itself.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        controller.restart().start().resume();
        Intent camera = shadowActivity.getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        shadowActivity.receiveResult(camera, Activity.RESULT_OK, null);
        // The old-style callback gets the photo URI itself, not an array.
        assertEquals(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT), answers.get(1));
    }

    @Test
    public void pagePermissionGrantedOnlyForTheAppsOrigins() {
        MainActivity activity = Page.launch(true).get();
        // Only the exact scheme, host and port of the local server and of PAGE's origin are
        // granted. Another port, http instead of https, another host and the asset origin are all
        // denied.
        String[] origins = {"http://localhost:6767", "https://static.example", "http://localhost:8080",
                "http://static.example", "https://evil.example", "file:///android_asset"};
        List<String> granted = new ArrayList<>();
        for (String origin : origins) {
            // The permission request goes to the shadow's platform chrome client, and a grant
            // passes back the resource that was requested.
            shadow(activity).getWebChromeClient().onPermissionRequest(new PermissionRequest() {
                @Override public Uri getOrigin() { return Uri.parse(origin); }
                @Override public String[] getResources() { return new String[]{RESOURCE_VIDEO_CAPTURE}; }
                @Override public void grant(String[] resources) { granted.add(origin + resources[0]); }
                @Override public void deny() { granted.add("denied"); }
            });
        }
        assertEquals(List.of("http://localhost:6767" + PermissionRequest.RESOURCE_VIDEO_CAPTURE,
                "https://static.example" + PermissionRequest.RESOURCE_VIDEO_CAPTURE,
                "denied", "denied", "denied", "denied"), granted);
    }

    @Test
    public void pageConfirmAnswersWhatTheUserPicks() {
        MainActivity activity = Page.launch(true).get();
        List<String> answers = new ArrayList<>();
        JsResult result = new JsResult() {
            @Override public void confirm() { answers.add("ok"); }
            @Override public void cancel() { answers.add("cancel"); }
        };
        WebChromeClient client = activity.webView.getWebChromeClient();
        // onJsConfirm returns true at once and answers nothing until a button is clicked. The
        // negative button cancels and the positive button confirms.
        assertTrue(client.onJsConfirm(activity.webView, PAGE, "Delete?", result));
        assertEquals(Collections.emptyList(), answers);
        click(DialogInterface.BUTTON_NEGATIVE);
        client.onJsConfirm(activity.webView, PAGE, "Delete?", result);
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals(List.of("cancel", "ok"), answers);
    }

    @Test
    public void localStaticHtmlIsServedAndPathsStayInTheirRoots() throws Exception {
        MainActivity activity = Page.launch(true).get();
        activity.loadLocalStaticHtml();
        String url = shadow(activity).getLastLoadedUrl();
        // The local page is loaded from the server with env and vconsole query parameters. The
        // server ignores the query and serves the same index asset.
        assertEquals("http://localhost:6767/index.html?env=pro&vconsole=show", url);
        assertEquals(asset(), get(url.substring("http://localhost:6767".length())));
        // get() turns any non-200 status into its code as text, so "404" is the expected body
        // here.
        assertEquals("404", get("/missing.html"));
        // Paths under /download_res/ are served from ResDownloadTool's storage directory. A "../"
        // that climbs out of it gets 404 even though the file exists.
        File root = new File(ResDownloadTool.getInstance(activity).getFileStoragePath());
        root.mkdirs();
        Files.writeString(new File(root, "a.mp3").toPath(), "in root");
        Files.writeString(new File(root.getParentFile(), "secret.txt").toPath(), "outside");
        assertEquals("in root", get("/download_res/a.mp3"));
        assertEquals("404", get("/download_res/../secret.txt"));
    }

    /**
     * Only the capture flag differs between the tests' chooser parameters.
     */
    private static WebChromeClient.FileChooserParams params(boolean capture) {
        return new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return MODE_OPEN; }
            @Override public String[] getAcceptTypes() { return new String[]{"image/*"}; }
            @Override public boolean isCaptureEnabled() { return capture; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() { return null; }
        };
    }

    /**
     * Returns the recording shadow of the platform view behind the bridge WebView. It holds the
     * last loaded URL, goBack counts, canGoBack, the chrome client and every evaluated script.
     */
    static RecordingWebViewShadow shadow(MainActivity activity) {
        return Shadow.extract(activity.webView.getView());
    }

    /**
     * Advances the paused main looper's clock by ms and runs each task that falls due, so timeouts
     * can be tested to the exact millisecond.
     */
    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Needs a pending permission request: Robolectric runs requestPermissions as an activity
     * started for result, which is answered here with a single grant or denial. When granting, the
     * application permission is set first so later permission checks agree with the result.
     */
    static void answerCameraRequest(Activity activity, boolean granted) {
        if (granted) {
            shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        }
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent(request).putExtra(
                PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS,
                new int[]{granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED}));
    }

    /**
     * Clicks a button of the latest alert dialog, then runs the main looper so work posted by the
     * click handler is done before the test's next assert.
     */
    static void click(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Clicks the first view in the dialog that shows the given text. It fails if no view matches,
     * and it does not run the looper.
     */
    static void click(Dialog dialog, String text) {
        ArrayList<View> found = new ArrayList<>();
        dialog.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
    }

    /**
     * Reads the bundled page from the module's source tree, relative to the test's working
     * directory.
     */
    private static String asset() throws Exception {
        return Files.readString(Path.of("src/main/assets/index.html"));
    }

    /**
     * Requests a path from the local server. It returns the body as UTF-8 on 200, or the status
     * code as text otherwise, for example "404".
     */
    private static String get(String path) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:6767" + path).openConnection();
        if (connection.getResponseCode() != 200) {
            return String.valueOf(connection.getResponseCode());
        }
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
