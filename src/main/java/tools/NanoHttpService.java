package tools;

import android.content.res.AssetManager;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import fi.iki.elonen.NanoHTTPD;

/**
 * 本地静态资源服务：/download_res/&lt;文件名&gt; 返回已下载的资源文件，其它路径返回 assets 下的同名文件（/ 即 index.html）。
 */
public class NanoHttpService extends NanoHTTPD {
    private static final String TAG = "NanoHttpService";
    private static final String DOWNLOAD_PREFIX = "/download_res/";
    private static final Map<String, String> MIME_TYPES = new HashMap<>();

    static {
        MIME_TYPES.put("html", "text/html");
        MIME_TYPES.put("htm", "text/html");
        MIME_TYPES.put("js", "application/javascript");
        MIME_TYPES.put("css", "text/css");
        MIME_TYPES.put("json", "application/json");
        MIME_TYPES.put("png", "image/png");
        MIME_TYPES.put("jpg", "image/jpeg");
        MIME_TYPES.put("jpeg", "image/jpeg");
        MIME_TYPES.put("gif", "image/gif");
        MIME_TYPES.put("svg", "image/svg+xml");
        MIME_TYPES.put("mp3", "audio/mpeg");
        MIME_TYPES.put("mp4", "video/mp4");
    }

    public AssetManager assetManager;
    private String downloadRootPath;

    public NanoHttpService(int port) {
        super("localhost", port);
    }

    public void setDownloadRootPath(String downloadRootPath) {
        this.downloadRootPath = downloadRootPath;
    }

    @Override
    public Response serve(IHTTPSession session) {
        String uri = session.getUri();
        try {
            if (uri.startsWith(DOWNLOAD_PREFIX)) {
                return serveDownloaded(uri.substring(DOWNLOAD_PREFIX.length()));
            }
            String path = "/".equals(uri) ? "index.html" : uri.substring(1);
            if (assetManager == null || path.isEmpty() || path.contains("..")) {
                return notFound();
            }
            InputStream in = assetManager.open(path);
            return newChunkedResponse(Response.Status.OK, mimeType(path), in);
        } catch (IOException e) {
            Log.w(TAG, "not found: " + uri);
            return notFound();
        }
    }

    private Response serveDownloaded(String name) throws IOException {
        if (downloadRootPath == null || name.isEmpty()) {
            return notFound();
        }
        File root = new File(downloadRootPath).getCanonicalFile();
        File file = new File(root, name).getCanonicalFile();
        if (!root.equals(file.getParentFile()) || !file.isFile()) {
            return notFound();
        }
        return newFixedLengthResponse(Response.Status.OK, mimeType(name),
                new FileInputStream(file), file.length());
    }

    private static String mimeType(String path) {
        String ext = path.substring(path.lastIndexOf('.') + 1).toLowerCase();
        String type = MIME_TYPES.get(ext);
        return type != null ? type : "application/octet-stream";
    }

    private static Response notFound() {
        return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "Not Found");
    }
}
