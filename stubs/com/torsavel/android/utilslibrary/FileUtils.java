package com.torsavel.android.utilslibrary;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/** Stand-in for the utils library's file helpers. */
public final class FileUtils {
    private FileUtils() {}

    /** The whole text of an asset (UTF-8, line breaks kept), or "" when it can't be read. */
    public static String getAssetJson(Context context, String fileName) {
        if (context == null || fileName == null) return "";
        try (InputStream in = context.getAssets().open(fileName)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) != -1; ) out.write(buf, 0, n);
            return out.toString(StandardCharsets.UTF_8.name());
        } catch (IOException | RuntimeException e) {
            return "";
        }
    }
}
