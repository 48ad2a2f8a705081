/*
 * Exercises the camera permission calls of the page bridge. page.call returns an immediate answer,
 * while page.send returns an id whose answer stays null until the native side resolves it.
 * MainActivityTest's helpers answer the permission prompts and dialogs, and grants are changed on
 * the application shadow between calls.
 */
package com.fennovo.huaxiSurgery.patient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class BridgePermissionTest {
    private static final String CAMERA = Manifest.permission.CAMERA;

    @Rule public final AppRule app = new AppRule();

    @Test
    public void getAuthorizationsReportsCameraGrant() {
        MainActivity activity = Page.launch(true).get();
        Page page = new Page(activity.webView);
        // The grant is read at each call, so granting on the application shadow changes the next
        // answer without a relaunch.
        assertEquals("{\"camera\":false}", page.call("js.native.getAuthorizations", null));
        shadowOf(activity.getApplication()).grantPermissions(CAMERA);
        assertEquals("{\"camera\":true}", page.call("js.native.getAuthorizations", null));
    }

    @Test
    public void requestAuthorizationGoesToSettingsAndAnswersOnReturn() {
        ActivityController<MainActivity> controller = Page.launch(true);
        MainActivity activity = controller.get();
        Page page = new Page(activity.webView);
        // A kind other than camera is answered false at once.
        assertEquals("false", page.call("js.native.requestAuthorization", "location"));

        String id = page.send("js.native.requestAuthorization", "camera");
        // Idling lets the request reach the system prompt before it is answered.
        shadowOf(Looper.getMainLooper()).idle();
        MainActivityTest.answerCameraRequest(activity, false);
        assertEquals("false", page.answer(id));
        id = page.send("js.native.requestAuthorization", "camera");
        shadowOf(Looper.getMainLooper()).idle();
        // On the second request a dialog appears; its negative button opens the app's details
        // settings page and leaves the answer pending while the user is away.
        MainActivityTest.click(DialogInterface.BUTTON_NEGATIVE);
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals(Uri.parse("package:com.fennovo.huaxiSurgery.patient"), settings.getData());
        assertNull(page.answer(id));
        // The pending answer, still null above, turns true once the activity goes through stop and
        // back to resume with the grant in place.
        controller.pause().stop();
        shadowOf(activity.getApplication()).grantPermissions(CAMERA);
        controller.restart().start().resume();
        assertEquals("true", page.answer(id));

        assertEquals("true", page.call("js.native.requestAuthorization", "camera"));
    }

    @Test
    public void requestAuthorizationAsksFirstThenAnswersHintRefusalAndSystemPrompt() {
        MainActivity activity = Page.launch(true).get();
        Page page = new Page(activity.webView);
        String id = page.send("js.native.requestAuthorization", "camera");
        shadowOf(Looper.getMainLooper()).idle();
        // The first request goes straight to the system prompt, with no alert dialog shown.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        MainActivityTest.answerCameraRequest(activity, false);
        assertEquals("false", page.answer(id));
        id = page.send("js.native.requestAuthorization", "camera");
        shadowOf(Looper.getMainLooper()).idle();
        // On the second request, the positive dialog button also ends it with false.
        MainActivityTest.click(DialogInterface.BUTTON_POSITIVE);
        assertEquals("false", page.answer(id));

        // With the rationale flag set, the request reaches the system prompt without any dialog
        // click, and granting there answers true.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(CAMERA, true);
        id = page.send("js.native.requestAuthorization", "camera");
        shadowOf(Looper.getMainLooper()).idle();
        MainActivityTest.answerCameraRequest(activity, true);
        assertEquals("true", page.answer(id));
    }
}
