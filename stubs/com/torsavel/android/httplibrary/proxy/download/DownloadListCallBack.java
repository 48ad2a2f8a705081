package com.torsavel.android.httplibrary.proxy.download;

import java.util.List;

/**
 * Stand-in for the download library's batch listener. Every call arrives on the main thread.
 * current and done count files from 1; totalFiles is the size of the batch.
 */
public interface DownloadListCallBack {
    String setTag();

    /** Byte progress of the file being fetched. */
    void onThisFileSuccess(long bytes, long total, int current, int totalFiles, DownloadFileEntity entity);

    /** One file finished and is in place. */
    void onThisFileCompleted(int done, int totalFiles, DownloadFileEntity entity);

    /** One file failed; nothing of it is left behind. */
    void onThisFileError(int done, int totalFiles, DownloadFileEntity entity);

    /** Once, when the batch has ended: every entity, the ones that arrived, the ones that failed. */
    void onCompleted(List all, List succeeded, List failed);
}
