/*
 * Holds where downloaded resources are stored and the record store that tracks them, created
 * through Builder. build() makes the folder under the app's files directory if needed. It passes
 * on the absolute path with a trailing slash, so a file name can be appended directly.
 */
package download;

import android.content.Context;
import android.text.TextUtils;

import java.io.File;

/**
 * 下载配置：存储目录、标签和记录存储。
 */
public class DownloadConfig {
    private final String fileStoragePath;
    private final DownloadRecordStore recordStore;

    private DownloadConfig(String fileStoragePath, DownloadRecordStore recordStore) {
        this.fileStoragePath = fileStoragePath;
        this.recordStore = recordStore;
    }

    /**
     * 应用私有目录下的存储目录，绝对路径，以 "/" 结尾
     */
    public String getFileStoragePath() {
        return fileStoragePath;
    }

    public String getTag() {
        return "ResDownloadTool";
    }

    public DownloadRecordStore getRecordStore() {
        return recordStore;
    }

    /**
     * Files are always named by id, so two resources whose URLs end in the same name never
     * collide.
     */
    public boolean isUseIdInFileName() {
        return true;
    }

    public static class Builder {
        private final Context context;
        private String storageDirName = "Resources";

        public Builder(Context context) {
            Context app = context.getApplicationContext();
            // The application context is kept, so the config outlives any Activity passed in.
            this.context = app != null ? app : context;
        }

        public Builder storageDirName(String storageDirName) {
            // A null or empty name leaves the default "Resources" folder.
            if (!TextUtils.isEmpty(storageDirName)) {
                this.storageDirName = storageDirName;
            }
            return this;
        }

        /**
         * 创建存储目录（如不存在）并生成配置
         */
        public DownloadConfig build() {
            File dir = new File(context.getFilesDir(), storageDirName);
            if (!dir.exists()) {
                dir.mkdirs();
            }
            // Each build opens a new DownloadRecordStore over the same database file.
            return new DownloadConfig(dir.getAbsolutePath() + "/", new DownloadRecordStore(context));
        }
    }
}
