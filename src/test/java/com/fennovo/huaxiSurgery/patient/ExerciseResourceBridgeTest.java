/*
 * Tests the exercise resource bridge. prepareExerciseResources takes a JSON payload with one audio
 * and one video, answers with its status at once, and reports progress, errors and completion as
 * page events. resolveLocalResourceUrl maps the remote URL of a downloaded file to its copy on the
 * app's local server. Each test serves the files from its own FileServer.
 */
package com.fennovo.huaxiSurgery.patient;

import static org.junit.Assert.*;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ExerciseResourceBridgeTest {
    @Rule public final AppRule app = new AppRule();

    private final byte[] audio = "AUDIO-BYTES".getBytes();

    /**
     * Builds the nested startExerciseData.exerciseDetail payload with audio a1 and video v1; the
     * URLs are pasted in without escaping, which the localhost URLs used here do not need.
     */
    private static String data(String audioUrl, String videoUrl) {
        return "{\"startExerciseData\":{\"exerciseDetail\":{"
                + "\"audioMetas\":{\"audios\":[{\"id\":\"a1\",\"audioUrl\":\"" + audioUrl
                + "\",\"audioType\":\"startReady\",\"lastModifiedTime\":5}]},"
                + "\"videoMetas\":{\"videos\":[{\"id\":\"v1\",\"videoUrl\":\"" + videoUrl
                + "\",\"name\":\"v\",\"lastModifiedTime\":6}]}}}}";
    }

    private Page prepare(String data) {
        Page page = new Page(Page.launch(true).get().webView);
        // A new payload is answered with status downloading; the helper then waits for the
        // completion event before the test inspects events.
        assertEquals("{\"received\":true,\"status\":\"downloading\"}", page.call("prepareExerciseResources", data));
        Page.idleUntil(() -> !page.events("onExerciseResourceComplete").isEmpty());
        return page;
    }

    @Test
    public void prepareDownloadsNewFilesThenReportsReady() throws Exception {
        try (FileServer server = new FileServer()) {
            server.files.put("s.mp3", audio);
            server.files.put("v.mp4", new byte[100_000]);
            String data = data(server.url("s.mp3"), server.url("v.mp4"));
            Page page = prepare(data);
            // With two files, each finished file adds 50: 0 at the start, 50 after one, 100 after
            // both.
            assertEquals(Arrays.asList("{\"progress\":0}", "{\"progress\":50}", "{\"progress\":100}"),
                    page.events("onExerciseResourceProgress"));
            assertEquals(Arrays.asList("{\"success\":true}"), page.events("onExerciseResourceComplete"));
            assertTrue(page.events("onExerciseResourceError").isEmpty());

            assertEquals("{\"received\":true,\"status\":\"ready\"}", page.call("prepareExerciseResources", data));
            // The same payload again is answered ready, and the video hit count stays 1, so
            // downloaded files are not fetched again.
            assertEquals(1, server.hits("v.mp4"));
            // An empty string, malformed JSON and a detail without audio or video metas are all
            // refused with received false.
            assertTrue(page.call("prepareExerciseResources", "").startsWith("{\"received\":false,"));
            assertTrue(page.call("prepareExerciseResources", "{oops").startsWith("{\"received\":false,"));
            assertTrue(page.call("prepareExerciseResources", "{\"startExerciseData\":{\"exerciseDetail\":{}}}")
                    .startsWith("{\"received\":false,"));
        }
    }

    @Test
    public void failedFileIsReportedAndCompletesUnsuccessfully() throws Exception {
        try (FileServer server = new FileServer()) {
            server.files.put("s.mp3", audio);
            Page page = prepare(data(server.url("s.mp3"), server.url("gone.mp4")));
            // gone.mp4 is not served, so the server answers 404; the error names the file by video
            // id plus extension, not by its remote name.
            assertEquals(Arrays.asList("{\"error\":\"下载失败:  v1.mp4\",\"retryable\":false}"),
                    page.events("onExerciseResourceError"));
            assertEquals(Arrays.asList("{\"success\":false,\"error\":\"部分文件下载失败\"}"),
                    page.events("onExerciseResourceComplete"));
        }
    }

    @Test
    public void resolvesDownloadedFileToLocalServer() throws Exception {
        try (FileServer server = new FileServer()) {
            server.files.put("s.mp3", audio);
            String videoUrl = server.url("v.mp4");
            Page page = prepare(data(server.url("s.mp3"), videoUrl));
            // Downloaded files are served on port 6767 under download_res and named by resource
            // id, so s.mp3 becomes a1.mp3.
            String local = "http://localhost:6767/download_res/a1.mp3";
            assertEquals("{\"localUrl\":\"" + local + "\"}", page.call("resolveLocalResourceUrl",
                    "{\"kind\":\"audio\",\"remoteUrl\":\"" + server.url("s.mp3") + "\"}"));
            // A real HTTP request to the local server checks the content type and that the bytes
            // match what FileServer sent.
            HttpURLConnection c = (HttpURLConnection) new URL(local).openConnection();
            assertEquals("audio/mpeg", c.getContentType());
            try (InputStream in = c.getInputStream()) {
                assertArrayEquals(audio, in.readAllBytes());
            }
            // v.mp4 is not served in this test, so its download failed and its remote URL comes
            // back unchanged. A remote URL not recorded for the requested kind also comes back
            // unchanged, and a malformed request yields null.
            List<String> answers = Arrays.asList(
                    page.call("resolveLocalResourceUrl", "{\"kind\":\"video\",\"remoteUrl\":\"" + videoUrl + "\"}"),
                    page.call("resolveLocalResourceUrl", "{\"kind\":\"video\",\"remoteUrl\":\"" + server.url("s.mp3") + "\"}"),
                    page.call("resolveLocalResourceUrl", "{\"kind\":"));
            assertEquals(Arrays.asList("{\"localUrl\":\"" + videoUrl + "\"}",
                    "{\"localUrl\":\"" + server.url("s.mp3") + "\"}", "{\"localUrl\":null}"), answers);
        }
    }
}
