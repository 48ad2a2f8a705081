/*
 * Tests ResDownloadTool, a singleton, downloading against a local FileServer whose files are
 * zero-filled byte arrays of fixed sizes. Rec turns each download callback into a line of text,
 * and run() waits until onCompleted has stored its failed list, so the assertions see a finished
 * batch. Each file is saved as its item's id plus the extension of its URL, for example id "a1"
 * with URL a.mp3 becomes a1.mp3. Records persist across a reset of the singleton. Lookups pick
 * items by id, URL, resource type and business type.
 */
package com.fennovo.huaxiSurgery.patient;

import static org.junit.Assert.*;

import com.torsavel.android.httplibrary.proxy.download.DownloadFileEntity;
import com.torsavel.android.httplibrary.proxy.download.DownloadListCallBack;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import download.DownloadItem;
import download.DownloadRecordStore;
import download.ResDownloadTool;

@RunWith(RobolectricTestRunner.class)
public class ResDownloadToolTest {
    @Rule public final AppRule app = new AppRule();

    private final Rec rec = new Rec();
    private FileServer server;
    private ResDownloadTool tool;

    /**
     * The sizes show up in the log as bytes/total, for example "3000/3000" for a.mp3.
     */
    @Before
    public void open() throws Exception {
        server = new FileServer();
        server.files.put("a.mp3", new byte[3000]);
        server.files.put("b.mp3", new byte[2000]);
        server.files.put("v.mp4", new byte[5000]);
        server.files.put("big.mp4", new byte[200_000]);
        tool = tool();
    }

    @After
    public void close() {
        server.close();
    }

    @Test
    public void batchDownloadsOnlyWhatIsMissingOrChanged() throws Exception {
        DownloadItem a = item("a1", "a.mp3", 1, "common", "audio");
        DownloadItem v = item("v1", "v.mp4", 1, null, "video");
        run(list(a), list(v));
        assertEquals(Arrays.asList("a1.mp3 3000/3000 1/2", "ok a1.mp3 1/2",
                "v1.mp4 5000/5000 2/2", "ok v1.mp4 2/2", "end 2 2 0"), rec.log);
        assertArrayEquals(server.files.get("a.mp3"), Files.readAllBytes(new File(tool.getFileStoragePath() + "a1.mp3").toPath()));
        assertTrue(new File(tool.getFileStoragePath() + "v1.mp4").exists());

        rec.log.clear();
        // Nothing is missing or changed, so onCompleted runs before prepareDownload returns: the
        // log is checked with no waiting, and the server gets no new hits.
        tool.prepareDownload(list(item("a1", "a.mp3", 1, "common", "audio")), list(v), false);
        assertEquals(Collections.singletonList("end 0 0 0"), rec.log);
        assertEquals(1, server.hits("a.mp3"));
        assertEquals(1, server.hits("v.mp4"));

        rec.log.clear();
        DownloadItem missing = item("m1", "missing.mp3", 1, null, "audio");
        // Only a1's changed lastModifiedTime (1 to 2) and the missing item are fetched, while v is
        // skipped. The per-file counters read 2/3 and 3/3, the end line counts 2 items, the record
        // takes the new time, and no file is left for the failed item.
        run(list(item("a1", "a.mp3", 2, "common", "audio"), missing), list(v));
        assertEquals(Arrays.asList("a1.mp3 3000/3000 2/3", "ok a1.mp3 2/3", "error m1.mp3 3/3", "end 2 1 1"), rec.log);
        assertEquals(Collections.singletonList(missing), rec.failed);
        assertEquals(2, server.hits("a.mp3"));
        assertEquals(1, server.hits("v.mp4"));
        assertEquals(2, tool.getAudioRes("a1").lastModifiedTime);
        assertFalse(new File(tool.getFileStoragePath() + "m1.mp3").exists());
    }

    @Test
    public void recordsSurviveRestartAndLocalAudioTypeKeepsNewest() throws Exception {
        DownloadItem v = item("v1", "v.mp4", 1, null, "video");
        v.name = "warm up";
        List<DownloadItem> audios = list(item("c1", "a.mp3", 1, "common", "audio"),
                item("c2", "b.mp3", 1, "common", "audio"), item("p1", "a.mp3", 1, "exercisePause", "audio"));
        run(audios, list(v));
        // Clearing the private static instance makes the next getInstance build a new tool, which
        // must read its records back from DownloadRecordStore.
        Field instance = ResDownloadTool.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        tool = tool();

        // Three audio records and one video record.
        assertEquals(4, new DownloadRecordStore(RuntimeEnvironment.getApplication()).getAllRecords().size());
        assertTrue(tool.checkFilesExist(audios, list(v)));
        DownloadItem video = tool.getVideoRes("v1");
        assertEquals("warm up", video.name);
        assertEquals(tool.getFileStoragePath() + "v1.mp4", video.getLocalPath());
        // Lookups by id and by URL are split by resource type: a video is not found as audio. The
        // video keeps its name and local path.
        assertNull(tool.getAudioRes("v1"));
        assertEquals("v1", tool.getVideoResByUrl(server.url("v.mp4")).id);
        assertNull(tool.getAudioResByUrl(server.url("v.mp4")));
        assertEquals("audio", tool.getAudioRes("p1").resType);
        // For "common", the later-downloaded c2 wins over c1.
        assertEquals("c2", tool.getAudio("common").id);
        assertEquals("p1", tool.getAudio("exercisePause").id);

        // A new exercisePause item replaces p1: p1's record and file are removed, while c1 of
        // another type stays.
        run(list(item("p2", "b.mp3", 1, "exercisePause", "audio")), null);
        assertEquals("p2", tool.getAudio("exercisePause").id);
        assertNull(tool.getAudioRes("p1"));
        assertFalse(new File(tool.getFileStoragePath() + "p1.mp3").exists());
        assertTrue(new File(tool.getFileStoragePath() + "c1.mp3").exists());

        // A failed download does not replace the current item of that type, and its file stays.
        run(list(item("p3", "missing.mp3", 1, "exercisePause", "audio")), null);
        assertEquals("p2", tool.getAudio("exercisePause").id);
        assertTrue(new File(tool.getFileStoragePath() + "p2.mp3").exists());
    }

    @Test
    public void checkFilesExistNeedsRecordFileAndSameTime() throws Exception {
        DownloadItem a = item("a1", "a.mp3", 1, null, "audio");
        // checkFilesExist is false before any download. It is also false for a null audio list
        // with an empty video list.
        assertFalse(tool.checkFilesExist(list(a)));
        assertFalse(tool.isFileDownloaded(a));
        assertFalse(tool.checkFilesExist(null, new ArrayList<>()));
        run(list(a), null);
        assertTrue(tool.checkFilesExist(null, list(a)));
        assertTrue(tool.isFileDownloaded(a));
        // With a changed time checkFilesExist is false, while isFileDownloaded only looks for the
        // file and stays true.
        DownloadItem changed = item("a1", "a.mp3", 2, null, "audio");
        assertFalse(tool.checkFilesExist(list(changed)));
        assertTrue(tool.isFileDownloaded(changed));

        DownloadItem unrecorded = item("b1", "b.mp3", 1, null, "audio");
        // A file with no record counts as downloaded for isFileDownloaded but makes
        // checkFilesExist false, and so does deleting a recorded file.
        assertTrue(new File(tool.getFileStoragePath() + "b1.mp3").createNewFile());
        assertTrue(tool.isFileDownloaded(unrecorded));
        assertFalse(tool.checkFilesExist(list(a, unrecorded)));
        assertTrue(new File(tool.getFileStoragePath() + "a1.mp3").delete());
        assertFalse(tool.checkFilesExist(list(a)));
    }

    @Test
    public void singleDownloadAlwaysFetchesAndCloseDownloadStopsBatch() throws Exception {
        DownloadItem a = item("a1", "a.mp3", 1, null, "audio");
        // singleDownload fetches again even when the file is already present, so the server sees
        // two hits.
        tool.singleDownload(a, false);
        Page.idleUntil(() -> rec.log.contains("end 1 1 0"));
        rec.log.clear();
        tool.singleDownload(a, false);
        Page.idleUntil(() -> rec.log.contains("end 1 1 0"));
        assertEquals(Arrays.asList("a1.mp3 3000/3000 1/1", "ok a1.mp3 1/1", "end 1 1 0"), rec.log);
        assertEquals(2, server.hits("a.mp3"));

        rec.log.clear();
        // The 50 ms server delay keeps the batch running long enough to call closeDownload
        // mid-transfer.
        server.delayMs = 50;
        tool.prepareDownload(list(item("v1", "big.mp4", 1, null, "video"), item("b1", "b.mp3", 1, null, "audio")), null, false);
        assertTrue(tool.isDownloading());
        // A second prepareDownload during the batch never reaches b.mp3 either.
        tool.prepareDownload(list(item("b1", "b.mp3", 1, null, "audio")), false);
        Page.idleUntil(() -> server.hits("big.mp4") == 1);
        tool.closeDownload();
        assertFalse(tool.isDownloading());
        // After closeDownload no callback arrives and the partial big file is removed, leaving
        // only a1.mp3.
        Thread.sleep(300);
        File dir = new File(tool.getFileStoragePath());
        Page.idleUntil(() -> dir.list().length == 1);
        assertEquals(Collections.emptyList(), rec.log);
        assertEquals(0, server.hits("b.mp3"));
        assertArrayEquals(new String[]{"a1.mp3"}, dir.list());
    }

    /**
     * The callback is set on each call because a reset singleton would not have it.
     */
    private ResDownloadTool tool() {
        ResDownloadTool t = ResDownloadTool.getInstance(RuntimeEnvironment.getApplication());
        t.setDownloadListCallBack(rec);
        return t;
    }

    private DownloadItem item(String id, String path, long time, String type, String resType) {
        return new DownloadItem.Builder().id(id).url(server.url(path)).lastModifiedTime(time)
                .businessType(type).resType(resType).build();
    }

    private static List<DownloadItem> list(DownloadItem... items) {
        return new ArrayList<>(Arrays.asList(items));
    }

    /**
     * Clearing failed first makes the wait end only on this batch's onCompleted, which always
     * passes a non-null failed list. The wait lasts at most 10 s.
     */
    private void run(List<DownloadItem> audios, List<DownloadItem> videos) {
        rec.failed = null;
        tool.prepareDownload(audios, videos, false);
        Page.idleUntil(() -> rec.failed != null);
    }

    /**
     * Records progress as "name bytes/total current/files", completion as "ok", errors as "error",
     * and the batch end as counts. It keeps the failed list so run() can tell when the batch is
     * done.
     */
    static class Rec implements DownloadListCallBack {
        final List<String> log = new ArrayList<>();
        List<?> failed;

        public String setTag() {
            return "test";
        }

        public void onThisFileSuccess(long bytes, long total, int current, int files, DownloadFileEntity e) {
            log.add(e.getFileName() + " " + bytes + "/" + total + " " + current + "/" + files);
        }

        public void onThisFileCompleted(int done, int files, DownloadFileEntity e) {
            log.add("ok " + e.getFileName() + " " + done + "/" + files);
        }

        public void onThisFileError(int done, int files, DownloadFileEntity e) {
            log.add("error " + e.getFileName() + " " + done + "/" + files);
        }

        public void onCompleted(List all, List succeeded, List failed) {
            log.add("end " + all.size() + " " + succeeded.size() + " " + failed.size());
            this.failed = failed;
        }
    }
}
