/*
 * Describes one audio or video resource and derives the download entity's URL, directory and file
 * name from it. getStoragePath returns a path only after applyConfig has run.
 * DownloadRecord.fromItem then copies the fields and that path into a saved record. Builder fills
 * the public fields and can force resType.
 */
package download;

import com.torsavel.android.httplibrary.proxy.download.DownloadFileEntity;

import java.util.List;

/**
 * 下载项：一个音频或视频资源。
 * <p>
 * 只含普通字段，可经 Gson 完整序列化和反序列化（存入 {@link DownloadRecord#json}）。
 */
public class DownloadItem extends DownloadFileEntity {
    public String id;
    public String url;
    public long lastModifiedTime;
    public String businessType;
    /** "audio" 或 "video" */
    public String resType;
    public String localPath;
    public String name;
    public String coverUrl;
    public long duration;
    public int priority;
    public List<Introduction> introduction;

    /**
     * 视频简介
     */
    public static class Introduction {
        public String title;
        public String content;
    }

    public DownloadItem() {
    }

    /**
     * 应用存储配置：设置下载地址、存储目录和文件名。
     * <p>
     * With useIdInFileName the file is named by id plus the URL's extension, e.g. id "12" and
     * "http://a/b/v.mp4?t=1" give "12.mp4"; otherwise it is the URL path's last segment, "v.mp4".
     */
    public void applyConfig(String storagePath, boolean useIdInFileName) {
        setDownloadUrl(url);
        String dir = storagePath == null ? "" : storagePath;
        // Ensures a trailing slash so getStoragePath can simply concatenate; a null storagePath
        // becomes "/".
        setFilePath(dir.endsWith("/") ? dir : dir + "/");
        String segment = lastPathSegment(url);
        if (useIdInFileName) {
            int dot = segment.lastIndexOf('.');
            // The extension is kept only when a dot exists and is not the last character: "v." or
            // "v" with id "12" give just "12".
            setFileName(id + (dot >= 0 && dot < segment.length() - 1 ? segment.substring(dot) : ""));
        } else {
            // A URL without a path segment falls back to the id, so the name is never empty.
            setFileName(segment.isEmpty() ? id : segment);
        }
    }

    /**
     * 本地文件完整路径（目录 + 文件名），未应用配置时为 null
     */
    public String getStoragePath() {
        // Stays null until applyConfig has set both parts.
        if (getFilePath() == null || getFileName() == null) return null;
        return getFilePath() + getFileName();
    }

    public String getLocalPath() {
        return localPath;
    }

    public void setLocalPath(String localPath) {
        this.localPath = localPath;
    }

    /**
     * URL 路径的最后一段，忽略 query 和 fragment；无路径时返回 ""
     */
    private static String lastPathSegment(String url) {
        if (url == null) return "";
        String path = url;
        int cut = path.indexOf('#');
        if (cut >= 0) path = path.substring(0, cut);
        cut = path.indexOf('?');
        if (cut >= 0) path = path.substring(0, cut);
        // Drops "scheme://host" so a bare host is not taken as the segment.
        int scheme = path.indexOf("://");
        if (scheme >= 0) {
            int slash = path.indexOf('/', scheme + 3);
            path = slash >= 0 ? path.substring(slash) : "";
        }
        // A trailing slash yields "", and a string with no slash at all is returned whole, since
        // lastIndexOf gives -1.
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /**
     * 下载项构建器
     */
    public static class Builder {
        /**
         * Every setter mutates this one item, and build returns it rather than a copy, so further
         * Builder calls change the item already returned.
         */
        private final DownloadItem item = new DownloadItem();

        public Builder id(String id) {
            item.id = id;
            return this;
        }

        public Builder url(String url) {
            item.url = url;
            return this;
        }

        public Builder lastModifiedTime(long lastModifiedTime) {
            item.lastModifiedTime = lastModifiedTime;
            return this;
        }

        public Builder businessType(String businessType) {
            item.businessType = businessType;
            return this;
        }

        public Builder resType(String resType) {
            item.resType = resType;
            return this;
        }

        public Builder priority(int priority) {
            item.priority = priority;
            return this;
        }

        public Builder duration(long duration) {
            item.duration = duration;
            return this;
        }

        public Builder name(String name) {
            item.name = name;
            return this;
        }

        public Builder coverUrl(String coverUrl) {
            item.coverUrl = coverUrl;
            return this;
        }

        public Builder introduction(List<Introduction> introduction) {
            item.introduction = introduction;
            return this;
        }

        public DownloadItem build() {
            return item;
        }

        public DownloadItem buildAudio() {
            // Overrides any value set earlier through resType.
            item.resType = "audio";
            return item;
        }

        public DownloadItem buildVideo() {
            item.resType = "video";
            return item;
        }
    }
}
