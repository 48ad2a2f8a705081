/*
 * Flattens a DownloadItem into the columns DownloadRecordStore saves, plus the whole item as Gson
 * JSON. storagePath is whatever getStoragePath returns, so it is null when applyConfig has not run
 * on the item.
 */
package download;

import com.google.gson.Gson;

/**
 * 下载记录：一个已下载完成的资源，由 {@link DownloadRecordStore} 持久化。
 */
public class DownloadRecord {
    public String id;
    public String url;
    public long lastModifiedTime;
    public String businessType;
    public String resType;
    /** 本地文件完整路径 */
    public String storagePath;
    /** 完整 DownloadItem 的 Gson JSON */
    public String json;

    public static DownloadRecord fromItem(DownloadItem item) {
        DownloadRecord record = new DownloadRecord();
        record.id = item.id;
        record.url = item.url;
        record.lastModifiedTime = item.lastModifiedTime;
        record.businessType = item.businessType;
        record.resType = item.resType;
        record.storagePath = item.getStoragePath();
        record.json = new Gson().toJson(item);
        return record;
    }
}
