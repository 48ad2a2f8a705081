/*
 * Serves files over HTTP on localhost: paths under /download_res/ map to files in
 * downloadRootPath, and all other paths map to app assets. Until assetManager or the download root
 * is set, those requests get 404. An IOException while opening a resource also becomes 404.
 */
package tools;

import android.content.res.AssetManager;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import fi.iki.elonen.NanoHTTPD;

/**
 * 本地静态资源服务：/download_res/&lt;文件名&gt; 返回已下载的资源文件，其它路径返回 assets 下的同名文件（/ 即 index.html）。
 */
public class NanoHttpService extends NanoHTTPD {
    private static final String TAG = "NanoHttpService";
    private static final String DOWNLOAD_PREFIX = "/download_res/";

    public AssetManager assetManager;
    private String downloadRootPath;

    public NanoHttpService(int port) {
        // Binds to the loopback host name, so clients on the device itself reach it.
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
            // "/" maps to index.html, and "/css/a.css" becomes the asset path "css/a.css".
            String path = "/".equals(uri) ? "index.html" : uri.substring(1);
            // Paths containing ".." are refused before the asset manager is asked.
            if (assetManager == null || path.isEmpty() || path.contains("..")) {
                return notFound();
            }
            InputStream in = assetManager.open(path);
            return newChunkedResponse(Response.Status.OK, getMimeTypeForFile(path), in);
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
        // After canonicalizing, the file must sit directly in the root: "a.mp4" is served, but
        // "sub/a.mp4" or "../x" get 404.
        if (!root.equals(file.getParentFile()) || !file.isFile()) {
            return notFound();
        }
        // Sent with a fixed length taken from the file size.
        return newFixedLengthResponse(Response.Status.OK, getMimeTypeForFile(name),
                new FileInputStream(file), file.length());
    }

    private static Response notFound() {
        return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "Not Found");
    }
}
