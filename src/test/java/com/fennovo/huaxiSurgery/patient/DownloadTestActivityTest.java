/*
 * Drives DownloadTestActivity through its views by id, against a FileServer started for each test,
 * and checks the log, progress and result texts. singleDownloadLookupsAndCancel seeds one audio
 * record through ResDownloadTool before the screen opens. Both tests build the screen with start
 * and destroy it themselves at the end.
 */
package com.fennovo.huaxiSurgery.patient;

import static org.junit.Assert.*;

import android.app.Activity;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

import download.DownloadItem;
import download.ResDownloadTool;
import download.test.DownloadTestActivity;

@RunWith(RobolectricTestRunner.class)
public class DownloadTestActivityTest {
    @Rule public final AppRule app = new AppRule();

    private FileServer server;
    private ActivityController<DownloadTestActivity> controller;
    private Activity screen;

    @Before
    public void open() throws Exception {
        server = new FileServer();
        // The served bodies are zero-filled arrays; only their sizes matter, such as the 5000
        // bytes reported for v.mp4 below.
        server.files.put("a.mp3", new byte[3000]);
        server.files.put("v.mp4", new byte[5000]);
        server.files.put("big.mp4", new byte[200_000]);
    }

    @After
    public void close() {
        server.close();
    }

    @Test
    public void singleDownloadLookupsAndCancel() throws Exception {
        ResDownloadTool tool = ResDownloadTool.getInstance(RuntimeEnvironment.getApplication());
        // Downloads an audio with id p1 and business type exercisePause directly, then waits until
        // the tool is idle, so the record exists when the screen looks it up.
        tool.prepareDownload(Collections.singletonList(new DownloadItem.Builder().id("p1")
                .url(server.url("a.mp3")).businessType("exercisePause").buildAudio()), null, false);
        Page.idleUntil(() -> !tool.isDownloading());
        start();

        click(R.id.btnDownloadSingle);
        // Clicking with an empty URL field only shows a toast and starts nothing.
        assertEquals("请输入下载 URL", ShadowToast.getTextOfLatestToast());
        String url = server.url("v.mp4");
        type(R.id.etUrl, url);
        click(R.id.btnDownloadSingle);
        Page.idleUntil(() -> text(R.id.tvProgressDetail).equals("下载完成: 成功 1 / 失败 0"));
        assertTrue(text(R.id.tvDownloadLog).endsWith("开始下载: " + url + "\n[完成] " + url
                + "\n===== 全部结束 =====\n总数: 1, 成功: 1, 失败: 0\n"));
        assertEquals("100%", text(R.id.tvProgressPercent));

        // A video downloaded from a bare URL is found under the URL's String.hashCode as its id.
        type(R.id.etVideoId, String.valueOf(url.hashCode()));
        click(R.id.btnGetVideo);
        assertTrue(text(R.id.tvResult), text(R.id.tvResult).startsWith("=== 视频信息 ===\nID: " + url.hashCode()));
        assertTrue(text(R.id.tvResult).contains("文件存在: true\n文件大小: 5000 bytes"));
        type(R.id.etVideoId, "v404");
        click(R.id.btnGetVideo);
        assertEquals("未找到视频: v404", text(R.id.tvResult));

        Spinner types = screen.findViewById(R.id.spinnerAudioType);
        // Spinner position 1 selects exercisePause, the type seeded above; position 0 is common,
        // which has no record.
        types.setSelection(1);
        click(R.id.btnGetAudio);
        assertTrue(text(R.id.tvResult), text(R.id.tvResult).startsWith("=== 音频信息 ===\nID: p1\n类型: exercisePause"));
        assertTrue(text(R.id.tvResult).contains("文件存在: true"));
        types.setSelection(0);
        click(R.id.btnGetAudio);
        assertEquals("未找到音频类型: common", text(R.id.tvResult));

        // At 50 ms per 1024-byte chunk, the 200,000-byte file takes 196 chunks, about 9.8 s, so
        // the download is still running when cancel is clicked.
        server.delayMs = 50;
        type(R.id.etUrl, server.url("big.mp4"));
        click(R.id.btnDownloadSingle);
        // Waiting for the server to see the request makes the cancel hit a download in progress
        // rather than one not yet started.
        Page.idleUntil(() -> server.hits("big.mp4") == 1);
        click(R.id.btnCancel);
        // The real-time sleep gives the download thread time to stop before the main looper runs
        // the resulting UI updates.
        Thread.sleep(300);
        Page.idleUntil(() -> true);
        assertEquals("已取消", text(R.id.tvProgressDetail));
        assertTrue(text(R.id.tvDownloadLog).endsWith("下载已取消\n"));
        controller.pause().stop().destroy();
    }

    @Test
    public void batchFromAssetFailsPerFileAndCheckShowsIt() {
        start();
        click(R.id.btnCheckExist);
        assertTrue(text(R.id.tvResult).startsWith("数据库记录数: 0\n"));

        click(R.id.btnDownloadBatch);
        assertTrue(text(R.id.tvDownloadLog).contains("解析成功: 音频 3 个, 视频 2 个\n"));
        // All five entries parsed from the asset, 3 audio plus 2 video, end as failures here.
        Page.idleUntil(() -> text(R.id.tvProgressDetail).equals("下载完成: 成功 0 / 失败 5"));
        assertTrue(text(R.id.tvDownloadLog).endsWith("===== 全部结束 =====\n总数: 5, 成功: 0, 失败: 5\n"));

        click(R.id.btnCheckExist);
        // The check lists each missing video with its id and name, and counts the downloaded audio
        // as 0 of 3.
        assertEquals("=== 文件检查 ===\n全部已下载: 否 ✗\n\n--- 视频 ---\n✗ v2001 热身运动\n✗ v2002 康复训练\n"
                + "\n--- 音频 ---\n已下载: 0/3\n", text(R.id.tvResult));
        controller.pause().stop().destroy();
    }

    private void start() {
        controller = Robolectric.buildActivity(DownloadTestActivity.class).setup();
        screen = controller.get();
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
    }

    private void type(int id, String text) {
        ((TextView) screen.findViewById(id)).setText(text);
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}
