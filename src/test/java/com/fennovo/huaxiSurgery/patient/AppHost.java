/*
 * Renders a launched activity as it would appear on screen. show prints every visible text of the
 * decor view tree depth-first and draws the tree into an ARGB bitmap. When the latest dialog is
 * still showing, it dims the picture and draws the dialog centered over it, then saves the PNG.
 * printTexts recurses through ViewGroups and skips whole hidden subtrees.
 */
package com.fennovo.huaxiSurgery.patient;

import org.robolectric.shadow.api.Shadow;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

import download.test.DownloadTestActivity;

/**
 * Starts each screen as the app does and shows it: prints its texts and writes a PNG under
 * target/. Not part of the test run; start it with mvn -q test -Dtest=AppHost#mainScreen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppHost {

    @Test
    public void mainScreen() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The activity's webView field has to be set before show and the URL print below can use
        // it, so the main looper is idled until it is.
        Page.idleUntil(() -> activity.webView != null);
        show(activity, "main-screen");
        System.out.println("WebView loaded: " + ((RecordingWebViewShadow) Shadow.extract(activity.webView.getView())).getLastLoadedUrl());
    }

    @Test
    public void downloadScreen() throws Exception {
        show(Robolectric.buildActivity(DownloadTestActivity.class).setup().get(), "download-screen");
    }

    private static void show(Activity activity, String name) throws Exception {
        View decor = activity.getWindow().getDecorView();
        System.out.println("== " + activity.getClass().getSimpleName() + " ==");
        printTexts(decor);
        // The bitmap takes the decor view's laid-out size, which setup() provides; a zero width or
        // height would make createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        decor.draw(canvas);
        // This is the newest dialog the shadows saw anywhere, so the isShowing check keeps a
        // dismissed or older one out of the picture.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("== dialog ==");
            View dialogDecor = dialog.getWindow().getDecorView();
            printTexts(dialogDecor);
            // Black at alpha 150 of 255 dims the screen behind the dialog.
            canvas.drawARGB(150, 0, 0, 0);
            canvas.save();
            // Centers the dialog: a 1080-pixel decor and a 900-pixel dialog give an offset of 90,
            // and the float divisor keeps half pixels.
            canvas.translate((decor.getWidth() - dialogDecor.getWidth()) / 2f,
                    (decor.getHeight() - dialogDecor.getHeight()) / 2f);
            dialogDecor.draw(canvas);
            canvas.restore();
        }
        // The path is relative to the working directory, and FileOutputStream fails if target/
        // does not exist.
        File png = new File("target/" + name + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: " + png.getAbsolutePath());
    }

    private static void printTexts(View view) {
        // A hidden view ends the walk for its whole subtree, so texts inside GONE or INVISIBLE
        // parents are not printed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
