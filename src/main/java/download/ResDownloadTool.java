/*
 * Runs one shared download manager per process that skips items already on disk with a matching
 * record, passes the rest to DownloadFileList, and records each finished file in memory and, when
 * a record store is configured, in persistent storage. Records are loaded from the store once at
 * construction. The wrapped callback updates records as files finish and forwards progress with
 * counts shifted by the items that were skipped. Items whose businessType is in a fixed set are
 * kept to one item per type through staticAudioMap, and a newer item deletes the older record and
 * file. A busy flag blocks new batches until the current one completes or is closed.
 */
package download;

import android.content.Context;
import android.text.TextUtils;

import com.torsavel.android.httplibrary.proxy.download.DownloadFileEntity;
import com.torsavel.android.httplibrary.proxy.download.DownloadFileList;
import com.torsavel.android.httplibrary.proxy.download.DownloadListCallBack;
import com.torsavel.android.utilslibrary.GsonUtils;
import com.torsavel.android.utilslibrary.ListUtils;
import com.torsavel.android.utilslibrary.LogUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 资源下载管理工具，单例。
 * 封装了 DownloadFileList 的批量下载，增加了业务类型(businessType)管理和本地持久化。
 */
public class ResDownloadTool {

    private static final String TAG = "ResDownloadTool";
    /**
     * Volatile so the double-checked locking in getInstance never hands another thread a partly
     * built instance.
     */
    private static volatile ResDownloadTool instance;

    private final DownloadConfig config;
    /**
     * Keyed by record id; filled from the store at startup, updated as each file completes, and
     * trimmed when a unique-type item replaces an older one.
     */
    private final Map<String, DownloadRecord> recordMap;
    /**
     * Maps a businessType to the id of its current item; it is only a memory cache, refilled from
     * the store by getAudio or set by handleLocalAudioType.
     */
    private final Map<String, String> staticAudioMap;
    private final String fileStoragePath;
    private final String tag;
    private final DownloadRecordStore recordStore;

    /**
     * Set when a batch starts and cleared by reset, which runs on onCompleted, on closeDownload,
     * or when prepareDownload finds nothing to fetch.
     */
    private boolean isDownloading = false;
    /**
     * Counts items skipped as already present in the current prepareDownload call; callbacks add
     * it to the library's indices, so 3 skipped and library "1 of 2" reach the listener as "4 of
     * 5".
     */
    private int downloadCurrent;
    private DownloadListCallBack downloadListCallBack;
    private DownloadFileList downloadFileList;

    /**
     * Business types allowed only one stored item each; a new item of the same type replaces the
     * old record and deletes its file.
     */
    private static final Set<String> LOCAL_AUDIO_TYPE = new HashSet<>(Arrays.asList(
            "achieveHeartRate", "lowerHeartRate", "upperHeartRate", "dangerousHeartRate",
            "exercisePause", "exerciseResume", "weakChicken", "achieveExerciseGoal",
            "finishExercise", "exerciseFeeling"
    ));

    /**
     * A failing or null-returning store is logged and skipped, so construction always completes,
     * possibly with an empty recordMap.
     */
    private ResDownloadTool(DownloadConfig config) {
        this.config = config;
        this.fileStoragePath = config.getFileStoragePath();
        this.tag = config.getTag();
        this.recordStore = config.getRecordStore();
        this.recordMap = new ConcurrentHashMap<>();
        this.staticAudioMap = new ConcurrentHashMap<>();

        // 初始化时从持久化存储加载记录
        if (recordStore != null) {
            // Records from the store are copied into memory once; later reads use recordMap unless
            // a method queries the store directly.
            try {
                Map<String, DownloadRecord> allRecords = recordStore.getAllRecords();
                if (allRecords != null) {
                    recordMap.putAll(allRecords);
                }
            } catch (Exception e) {
                LogUtils.e(TAG, "加载下载记录失败: " + e.getMessage());
            }
        }
        LogUtils.d(TAG, "初始化完成, storagePath=" + fileStoragePath + ", recordCount=" + recordMap.size());
    }

    /**
     * 获取单例（必须首次调用时传入 Context）
     */
    public static ResDownloadTool getInstance(Context context) {
        // Only the first call's Context builds the config with the "Resources" directory; contexts
        // passed later are ignored.
        if (instance == null) {
            synchronized (ResDownloadTool.class) {
                if (instance == null) {
                    DownloadConfig config = new DownloadConfig.Builder(context)
                            .storageDirName("Resources")
                            .build();
                    instance = new ResDownloadTool(config);
                }
            }
        }
        return instance;
    }

    /**
     * 获取已初始化的实例（不传 Context）
     */
    public static ResDownloadTool get() {
        if (instance == null) {
            throw new IllegalStateException("ResDownloadTool not initialized, call getInstance() first");
        }
        return instance;
    }

    // ========== 下载相关公开 API ==========

    public void prepareDownload(List<DownloadItem> list, List<DownloadItem> prioritylist, boolean isResetCurrent) {
        // A call made during a running batch is dropped without any callback.
        if (isDownloading) return;

        // Regular items are added first and priority items after them, all into one batch.
        List<DownloadItem> downList = new ArrayList<>();

        if (ListUtils.isNotEmpty(list)) {
            for (DownloadItem item : list) {
                if (item == null || TextUtils.isEmpty(item.url)) continue;
                // applyConfig receives the storage path and file-name mode before needDownloadItem
                // builds the file path from getFilePath and getFileName.
                item.applyConfig(fileStoragePath, config.isUseIdInFileName());
                // 处理 businessType 唯一性（如本地音频类型）：需要下载的新项在下载完成后才替换旧项
                if (needDownloadItem(item, isResetCurrent)) {
                    downList.add(item);
                } else if (!TextUtils.isEmpty(item.businessType) && LOCAL_AUDIO_TYPE.contains(item.businessType)) {
                    handleLocalAudioType(item);
                }
            }
        }

        if (ListUtils.isNotEmpty(prioritylist)) {
            for (DownloadItem item : prioritylist) {
                if (item == null || TextUtils.isEmpty(item.url)) continue;
                item.applyConfig(fileStoragePath, config.isUseIdInFileName());
                if (needDownloadItem(item, isResetCurrent)) {
                    downList.add(item);
                }
            }
        }

        // With nothing to fetch, the flag and skip counter are cleared and the listener gets
        // onCompleted with three empty lists, so skipped items are never reported one by one.
        if (ListUtils.isNotEmpty(downList)) {
            isDownloading = true;
            // Kept so closeDownload can stop this batch.
            downloadFileList = DownloadFileList.build(downList, buildDownloadCallback()).download();
        } else {
            reset();
            if (downloadListCallBack != null) {
                downloadListCallBack.onCompleted(
                        ListUtils.newArrayList(),
                        ListUtils.newArrayList(),
                        ListUtils.newArrayList());
            }
        }
    }

    public void prepareDownload(List<DownloadItem> list, boolean isResetCurrent) {
        prepareDownload(list, null, isResetCurrent);
    }

    public void singleDownload(DownloadItem item, boolean isResetCurrent) {
        // Unlike prepareDownload, this skips needDownloadItem, so the item is fetched even when a
        // matching file and record exist.
        if (isDownloading) return;
        if (item == null || TextUtils.isEmpty(item.url)) return;

        item.applyConfig(fileStoragePath, config.isUseIdInFileName());
        List<DownloadItem> downList = new ArrayList<>();
        downList.add(item);

        isDownloading = true;
        downloadFileList = DownloadFileList.build(downList, buildDownloadCallback()).download();
    }

    // ========== 资源查询 API ==========

    public DownloadItem getVideoRes(String videoId) {
        return getResByIdAndType(videoId, "video");
    }

    public DownloadItem getAudioRes(String audioId) {
        return getResByIdAndType(audioId, "audio");
    }

    /**
     * 按业务类型查询最新音频
     */
    public DownloadItem getAudio(String businessType) {
        // Checks the cache first; if the cached id no longer resolves to an audio record, the
        // entry is dropped and the store is asked by businessType.
        if (TextUtils.isEmpty(businessType)) return null;

        // 优先从 staticAudioMap 缓存查询
        if (staticAudioMap.containsKey(businessType)) {
            String cachedId = staticAudioMap.get(businessType);
            // getAudioRes checks resType "audio", so a cached id whose record has another type
            // counts as stale.
            DownloadItem cached = getAudioRes(cachedId);
            if (cached != null) return cached;
            // 缓存已失效，清除
            staticAudioMap.remove(businessType);
        }

        // 从 recordStore 按 businessType 查询
        if (recordStore != null) {
            try {
                // There is no in-memory fallback by businessType here; without a store, an
                // uncached type returns null.
                DownloadRecord record = recordStore.getRecordByBusinessType(businessType);
                if (record != null) {
                    // Refills the cache so the next call for this type resolves by id.
                    staticAudioMap.put(businessType, record.id);
                    return deserializeItem(record);
                }
            } catch (Exception e) {
                LogUtils.e(TAG, "按业务类型查询音频失败: " + e.getMessage());
            }
        }
        return null;
    }

    public DownloadItem getVideoResByUrl(String url) {
        return getResByUrlAndType(url, "video");
    }

    public DownloadItem getAudioResByUrl(String url) {
        return getResByUrlAndType(url, "audio");
    }

    public boolean checkFilesExist(List<DownloadItem> fileList, List<DownloadItem> prioritylist) {
        // Two empty or null lists give false; otherwise the result is true only if every non-null
        // item is ready, and null items are ignored.
        if (ListUtils.isEmpty(fileList) && ListUtils.isEmpty(prioritylist)) return false;

        if (ListUtils.isNotEmpty(prioritylist)) {
            for (DownloadItem item : prioritylist) {
                if (item == null) continue;
                // Each checked item is updated in place by applyConfig, so callers' objects carry
                // the configured path afterwards.
                item.applyConfig(fileStoragePath, config.isUseIdInFileName());
                if (!isItemReady(item)) return false;
            }
        }

        if (ListUtils.isNotEmpty(fileList)) {
            for (DownloadItem item : fileList) {
                if (item == null) continue;
                item.applyConfig(fileStoragePath, config.isUseIdInFileName());
                if (!isItemReady(item)) return false;
            }
        }
        return true;
    }

    public boolean checkFilesExist(List<DownloadItem> fileList) {
        return checkFilesExist(fileList, null);
    }

    public boolean isFileDownloaded(DownloadItem item) {
        if (item == null) return false;
        item.applyConfig(fileStoragePath, config.isUseIdInFileName());
        // Only the file's existence is checked; the record and lastModifiedTime are not compared,
        // unlike isItemReady.
        File file = new File(item.getFilePath() + item.getFileName());
        return file.exists();
    }

    // ========== 工具方法 ==========

    public void setDownloadListCallBack(DownloadListCallBack callBack) {
        this.downloadListCallBack = callBack;
    }

    public String getFileStoragePath() {
        return fileStoragePath;
    }

    public String getTag() {
        return tag;
    }

    public boolean isDownloading() {
        return isDownloading;
    }

    public Map<String, DownloadRecord> getRecordMap() {
        // Returns the live internal map, so changes made through it affect later skip and lookup
        // decisions.
        return recordMap;
    }

    public void closeDownload() {
        // The flags are reset even when no batch was ever started.
        if (downloadFileList != null) {
            downloadFileList.closeDownload();
        }
        reset();
    }

    // ========== 私有方法 ==========

    private void reset() {
        isDownloading = false;
        downloadCurrent = 0;
    }

    private DownloadListCallBack buildDownloadCallback() {
        // Forwards each event to the listener with indices shifted by downloadCurrent, and saves a
        // record for each completed DownloadItem.
        return new DownloadListCallBack() {

            @Override
            public String setTag() {
                // Uses the listener's tag when a listener is set, otherwise the configured tag.
                return downloadListCallBack != null ? downloadListCallBack.setTag() : tag;
            }

            @Override
            public void onThisFileError(int unDownloadCurrent, int unDownloadTotal, DownloadFileEntity entity) {
                // A failed file leaves recordMap and the store untouched, so the next
                // prepareDownload tries it again.
                LogUtils.d(TAG, "下载失败：" + entity.getDownloadUrl());
                if (downloadListCallBack != null) {
                    downloadListCallBack.onThisFileError(
                            downloadCurrent + unDownloadCurrent,
                            downloadCurrent + unDownloadTotal, entity);
                }
            }

            @Override
            public void onThisFileSuccess(long bytesWritten, long totalSize,
                                          int unDownloadCurrent, int unDownloadTotal, DownloadFileEntity entity) {
                if (downloadListCallBack != null) {
                    downloadListCallBack.onThisFileSuccess(bytesWritten, totalSize,
                            downloadCurrent + unDownloadCurrent,
                            downloadCurrent + unDownloadTotal, entity);
                }
            }

            @Override
            public void onThisFileCompleted(int unDownloadCurrent, int unDownloadTotal, DownloadFileEntity entity) {
                LogUtils.d(TAG, "下载完成：" + entity.getDownloadUrl());

                // 更新记录
                if (entity instanceof DownloadItem) {
                    DownloadItem item = (DownloadItem) entity;
                    // The local path is set before the record is built so the saved record carries
                    // it.
                    item.setLocalPath(item.getStoragePath());
                    // Runs before the new record is saved, so the old record and file of the same
                    // type are removed first; a null businessType is not in the set and skips
                    // this.
                    if (LOCAL_AUDIO_TYPE.contains(item.businessType)) {
                        handleLocalAudioType(item);
                    }

                    DownloadRecord record = DownloadRecord.fromItem(item);
                    // A record with the same id is overwritten, so re-downloads keep one entry.
                    recordMap.put(record.id, record);

                    // 持久化
                    if (recordStore != null) {
                        try {
                            recordStore.saveRecord(record);
                        } catch (Exception e) {
                            LogUtils.e(TAG, "保存下载记录失败: " + e.getMessage());
                        }
                    }
                }

                if (downloadListCallBack != null) {
                    downloadListCallBack.onThisFileCompleted(
                            downloadCurrent + unDownloadCurrent,
                            downloadCurrent + unDownloadTotal, entity);
                }
            }

            @Override
            public void onCompleted(List all, List succeeded, List failed) {
                // Cleared before forwarding so the listener can start a new batch from inside
                // onCompleted.
                reset();
                if (downloadListCallBack != null) {
                    downloadListCallBack.onCompleted(all, succeeded, failed);
                }
            }
        };
    }

    /**
     * 处理本地音频类型的唯一性（同一 businessType 只保留最新下载项）
     */
    private void handleLocalAudioType(DownloadItem item) {
        DownloadRecord existed = null;

        // A cached id with no record in memory leaves existed null, so the store is asked next.
        if (staticAudioMap.containsKey(item.businessType)) {
            String existedId = staticAudioMap.get(item.businessType);
            existed = recordMap.get(existedId);
        }

        if (existed == null && recordStore != null) {
            try {
                existed = recordStore.getRecordByBusinessType(item.businessType);
            } catch (Exception e) {
                LogUtils.e(TAG, "查询旧音频记录失败: " + e.getMessage());
            }
        }

        // When the found record has the same id as the item, nothing is deleted and only the cache
        // is updated.
        if (existed != null && !item.id.equals(existed.id)) {
            // 删除旧记录和旧文件
            recordMap.remove(existed.id);
            if (recordStore != null) {
                try {
                    recordStore.deleteRecord(existed.id);
                } catch (Exception e) {
                    LogUtils.e(TAG, "删除旧音频记录失败: " + e.getMessage());
                }
            }
            if (!TextUtils.isEmpty(existed.storagePath)) {
                File oldFile = new File(existed.storagePath);
                if (oldFile.exists()) {
                    // The boolean result of delete is ignored; a file that cannot be deleted stays
                    // on disk without its record.
                    oldFile.delete();
                }
            }
        }

        staticAudioMap.put(item.businessType, item.id);
    }

    private boolean needDownloadItem(DownloadItem item, boolean isResetCurrent) {
        // Returns false only when a record exists, the file exists and the times match. A time
        // mismatch deletes the stale file and re-downloads; a missing record or file means
        // download.
        if (recordMap.containsKey(item.id)) {
            DownloadRecord record = recordMap.get(item.id);
            File file = new File(item.getFilePath() + item.getFileName());
            if (file.exists()) {
                if (record.lastModifiedTime == item.lastModifiedTime) {
                    // With isResetCurrent true, skipped items are not counted, so listener indices
                    // cover only the files actually fetched.
                    if (!isResetCurrent) {
                        downloadCurrent++;
                    }
                    return false;
                } else {
                    file.delete();
                    return true;
                }
            }
        }
        return true;
    }

    private boolean isItemReady(DownloadItem item) {
        // Same test as needDownloadItem but with no side effects: no counting and no file
        // deletion.
        if (recordMap.containsKey(item.id)) {
            DownloadRecord record = recordMap.get(item.id);
            File file = new File(item.getFilePath() + item.getFileName());
            if (!file.exists()) return false;
            return record.lastModifiedTime == item.lastModifiedTime;
        }
        return false;
    }

    private DownloadItem getResByIdAndType(String id, String resType) {
        if (TextUtils.isEmpty(id) || TextUtils.isEmpty(resType)) return null;

        // 1. 先从 recordStore 按 (id, resType) 精确查询
        DownloadRecord record = null;
        // The store is asked first by id and type together; memory is used only when this yields
        // nothing or fails.
        if (recordStore != null) {
            try {
                record = recordStore.getRecordByIdAndType(id, resType);
            } catch (Exception e) {
                LogUtils.e(TAG, "查询资源失败: id=" + id + ", type=" + resType + ", " + e.getMessage());
            }
        }

        // 2. 兜底：从内存 recordMap 按 id 查询，并校验 resType
        if (record == null) {
            DownloadRecord memRecord = recordMap.get(id);
            // The fallback returns a memory record only when its resType matches, so an id stored
            // as "video" is not returned for an "audio" query.
            if (memRecord != null && resType.equals(memRecord.resType)) {
                record = memRecord;
            }
        }

        if (record == null) return null;
        return deserializeItem(record);
    }

    /**
     * 按 url + resType 查询资源，返回首个匹配项
     */
    private DownloadItem getResByUrlAndType(String url, String resType) {
        if (TextUtils.isEmpty(url) || TextUtils.isEmpty(resType)) return null;

        // 从内存 recordMap 遍历匹配
        for (DownloadRecord record : recordMap.values()) {
            if (url.equals(record.url) && resType.equals(record.resType)) {
                return deserializeItem(record);
            }
        }

        // 从持久化存储查询
        if (recordStore != null) {
            try {
                // Loads every stored record on each call that misses memory, so its cost grows
                // with the store size.
                Map<String, DownloadRecord> allRecords = recordStore.getAllRecords();
                if (allRecords != null) {
                    for (DownloadRecord record : allRecords.values()) {
                        if (url.equals(record.url) && resType.equals(record.resType)) {
                            return deserializeItem(record);
                        }
                    }
                }
            } catch (Exception e) {
                LogUtils.e(TAG, "按URL查询资源失败: url=" + url + ", " + e.getMessage());
            }
        }
        return null;
    }

    /**
     * 从 DownloadRecord 的 json 字段反序列化为 DownloadItem
     */
    private DownloadItem deserializeItem(DownloadRecord record) {
        if (record == null) return null;

        // The saved JSON is tried first; an empty string, a parse failure or a null result falls
        // through to building the item from the record fields.
        if (!TextUtils.isEmpty(record.json)) {
            try {
                DownloadItem item = GsonUtils.toDomain(record.json, DownloadItem.class);
                if (item != null) {
                    // Both paths run applyConfig so returned items carry this tool's storage path
                    // and file-name mode.
                    item.applyConfig(fileStoragePath, config.isUseIdInFileName());
                    return item;
                }
            } catch (Exception e) {
                LogUtils.e(TAG, "反序列化 DownloadItem 失败: " + e.getMessage());
            }
        }

        // fallback：从 record 字段手动构建
        DownloadItem item = new DownloadItem();
        item.id = record.id;
        item.url = record.url;
        item.lastModifiedTime = record.lastModifiedTime;
        item.businessType = record.businessType;
        item.resType = record.resType;
        item.localPath = record.storagePath;
        item.applyConfig(fileStoragePath, config.isUseIdInFileName());
        return item;
    }
}
