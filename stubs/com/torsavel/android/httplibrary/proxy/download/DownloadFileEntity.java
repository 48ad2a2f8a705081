package com.torsavel.android.httplibrary.proxy.download;

/**
 * Stand-in for the download library's file entity: one file to fetch, from getDownloadUrl()
 * into getFilePath() + getFileName().
 */
public class DownloadFileEntity {
    private String downloadUrl;
    private String filePath;
    private String fileName;

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    /** The destination folder, ending in "/". */
    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }
}
