/*
 * Downloads the entities one at a time on a single daemon thread started by download(). Each file
 * goes to a temporary .part file and is renamed onto the target only after the byte count checks
 * out. closeDownload() sets a volatile flag and disconnects the current connection, and each
 * posted callback checks that flag again on the main thread.
 */
package com.torsavel.android.httplibrary.proxy.download;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the download library's batch downloader: one background thread fetches the
 * entities in order over HTTP(S) into getFilePath() + getFileName(), through a temporary file
 * that is renamed into place only when complete. Callbacks are posted to the main thread; none
 * arrive after {@link #closeDownload()}.
 */
public class DownloadFileList {
    private static final String TAG = "DownloadFileList";
    private static final int PROGRESS_STEP = 64 * 1024;

    private final List<DownloadFileEntity> files;
    private final DownloadListCallBack callBack;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile boolean closed;
    private volatile HttpURLConnection connection;
    private Thread worker;

    private DownloadFileList(List<? extends DownloadFileEntity> files, DownloadListCallBack callBack) {
        this.files = files == null ? new ArrayList<>() : new ArrayList<>(files);
        this.callBack = callBack;
    }

    public static DownloadFileList build(List<? extends DownloadFileEntity> files, DownloadListCallBack callBack) {
        return new DownloadFileList(files, callBack);
    }

    /** Starts the batch (once). */
    public synchronized DownloadFileList download() {
        if (worker == null && !closed) {
            worker = new Thread(this::runBatch, TAG);
            worker.setDaemon(true);
            worker.start();
        }
        return this;
    }

    /** Stops the batch: the current transfer is abandoned and no further callbacks arrive. */
    public void closeDownload() {
        closed = true;
        HttpURLConnection c = connection;
        if (c != null) {
            try {
                c.disconnect();
            } catch (RuntimeException ignored) {
            }
        }
    }

    private void runBatch() {
        int total = files.size();
        List<DownloadFileEntity> succeeded = new ArrayList<>();
        List<DownloadFileEntity> failed = new ArrayList<>();
        for (int i = 0; i < total && !closed; i++) {
            DownloadFileEntity entity = files.get(i);
            int index = i + 1;
            boolean ok = entity != null && fetch(entity, index, total);
            if (closed) return;
            if (ok) {
                succeeded.add(entity);
                post(() -> callBack.onThisFileCompleted(index, total, entity));
            } else {
                failed.add(entity);
                post(() -> callBack.onThisFileError(index, total, entity));
            }
        }
        if (!closed) post(() -> callBack.onCompleted(new ArrayList<>(files), succeeded, failed));
    }

    private boolean fetch(DownloadFileEntity entity, int index, int totalFiles) {
        HttpURLConnection conn = null;
        File tmp = null;
        try {
            File target = new File(entity.getFilePath() + entity.getFileName()).getAbsoluteFile();
            File dir = target.getParentFile();
            if (dir != null && !dir.isDirectory() && !dir.mkdirs()) throw new IOException("cannot create " + dir);
            conn = (HttpURLConnection) new URL(entity.getDownloadUrl()).openConnection();
            connection = conn;
            if (closed) return false;
            conn.setConnectTimeout(15_000);
            conn.setReadTimeout(30_000);
            int code = conn.getResponseCode();
            if (code < 200 || code > 299) throw new IOException("HTTP " + code);
            long length = conn.getContentLengthLong();
            tmp = File.createTempFile("dl_", ".part", dir);
            long done = 0, reported = 0;
            try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(tmp)) {
                byte[] buf = new byte[8192];
                for (int n; (n = in.read(buf)) != -1; ) {
                    if (closed) return false;
                    out.write(buf, 0, n);
                    done += n;
                    if (done - reported >= PROGRESS_STEP) {
                        reported = done;
                        progress(done, length, index, totalFiles, entity);
                    }
                }
            }
            if (closed) return false;
            if (length >= 0 && done != length) throw new IOException("incomplete: " + done + "/" + length);
            if (done != reported || done == 0) progress(done, length, index, totalFiles, entity);
            if (!tmp.renameTo(target) && !(target.delete() && tmp.renameTo(target))) {
                throw new IOException("cannot move into " + target);
            }
            tmp = null;
            return true;
        } catch (IOException | RuntimeException e) {
            if (!closed) Log.w(TAG, "download failed: " + entity.getDownloadUrl() + ": " + e);
            return false;
        } finally {
            if (conn != null) conn.disconnect();
            connection = null;
            if (tmp != null) tmp.delete();
        }
    }

    private void progress(long bytes, long length, int index, int totalFiles, DownloadFileEntity entity) {
        post(() -> callBack.onThisFileSuccess(bytes, length, index, totalFiles, entity));
    }

    private void post(Runnable callback) {
        if (callBack == null) return;
        mainHandler.post(() -> {
            if (!closed) callback.run();
        });
    }
}
