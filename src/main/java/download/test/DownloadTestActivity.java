/*
 * Test screen for a resource download tool, driven by buttons: download one typed URL,
 * batch-download lists parsed from a bundled asset JSON, cancel, look up a video by ID or an audio
 * clip by type, and check whether the last parsed lists are on disk. Each download start registers
 * a freshly built DownloadListCallBack, whose events are posted through a main-looper Handler to
 * update the progress bar and the log. A successful batch parse is kept in lastDownloadLists, and
 * the existence check reads it. Log lines accumulate in one StringBuilder that is rewritten into a
 * scrolling TextView on each append.
 */
package download.test;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.torsavel.android.httplibrary.proxy.download.DownloadFileEntity;
import com.torsavel.android.httplibrary.proxy.download.DownloadListCallBack;
import com.torsavel.android.utilslibrary.FileUtils;
import com.fennovo.huaxiSurgery.patient.R;

import download.DownloadItem;
import download.ExerciseDataParser;
import download.ResDownloadTool;

import java.io.File;
import java.util.List;
import java.util.Map;

/**
 * 下载功能测试 Demo
 * <p>
 * 覆盖 {@link ResDownloadTool} 的以下接口：
 * <ul>
 *   <li>回调与单文件下载（setDownloadListCallBack / singleDownload）</li>
 *   <li>取消下载（closeDownload）</li>
 *   <li>批量下载与检查（prepareDownload / checkFilesExist）</li>
 *   <li>资源查询（getVideoRes / getAudio / getRecordMap）</li>
 *   <li>文件状态检查（isFileDownloaded）</li>
 * </ul>
 */
public class DownloadTestActivity extends Activity {
    /**
     * Returned from the callback's setTag, so every callback built here reports the same tag.
     */
    private static final String TAG = "DownloadTest";

    // ==================== UI 控件 ====================
    private EditText etUrl;
    private EditText etJson;
    private ProgressBar progressBar;
    private TextView tvProgressPercent;
    private TextView tvProgressDetail;
    private TextView tvDownloadLog;
    private EditText etVideoId;
    private Spinner spinnerAudioType;
    private TextView tvResult;

    /**
     * Callback methods post their view updates through this handler so the views are touched on
     * the main looper whatever thread the callback is invoked from.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Holds the whole log; appendLog appends to it and then replaces the TextView's text with its
     * full contents.
     */
    private final StringBuilder logBuilder = new StringBuilder("日志：\n");
    /**
     * Set only after a batch parse that yields at least one item; until then onCheckExist falls
     * back to showing the record count.
     */
    private ExerciseDataParser.DownloadLists lastDownloadLists;

    /**
     * Spinner entries; the selected string is passed unchanged to getAudio as the lookup key.
     */
    private static final String[] AUDIO_TYPES = {
            "common", "exercisePause", "exerciseResume", "achieveHeartRate",
            "lowerHeartRate", "upperHeartRate", "dangerousHeartRate",
            "achieveExerciseGoal", "finishExercise", "disconnected"
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.download_test_activity);
        initViews();
        initListeners();
    }

    /** 初始化所有控件 */
    private void initViews() {
        etUrl = findViewById(R.id.etUrl);
        etJson = findViewById(R.id.etJson);
        progressBar = findViewById(R.id.progressBar);
        tvProgressPercent = findViewById(R.id.tvProgressPercent);
        tvProgressDetail = findViewById(R.id.tvProgressDetail);
        tvDownloadLog = findViewById(R.id.tvDownloadLog);
        // Scrolling movement lets appendLog's scrollTo move the content inside the fixed-height
        // view.
        tvDownloadLog.setMovementMethod(ScrollingMovementMethod.getInstance());

        etVideoId = findViewById(R.id.etVideoId);
        spinnerAudioType = findViewById(R.id.spinnerAudioType);
        tvResult = findViewById(R.id.tvResult);
        tvResult.setMovementMethod(ScrollingMovementMethod.getInstance());

        ArrayAdapter<String> adapter = new ArrayAdapter<>(
                this, android.R.layout.simple_spinner_dropdown_item, AUDIO_TYPES);
        spinnerAudioType.setAdapter(adapter);
    }

    /** 注册所有按钮事件 */
    private void initListeners() {
        findViewById(R.id.btnDownloadSingle).setOnClickListener(v -> onDownloadSingle());
        findViewById(R.id.btnCancel).setOnClickListener(v -> onCancelDownload());
        findViewById(R.id.btnDownloadBatch).setOnClickListener(v -> onDownloadBatch());
        findViewById(R.id.btnGetVideo).setOnClickListener(v -> onGetVideo());
        findViewById(R.id.btnGetAudio).setOnClickListener(v -> onGetAudio());
        findViewById(R.id.btnCheckExist).setOnClickListener(v -> onCheckExist());
    }

    // ========== 测试方法（每个方法覆盖对应 Tool 接口） ==========

    /** 测试 singleDownload */
    private void onDownloadSingle() {
        String url = etUrl.getText().toString().trim();
        if (TextUtils.isEmpty(url)) {
            toast("请输入下载 URL");
            return;
        }
        // The ID is the URL's hashCode as text, so the same URL always yields the same ID; any URL
        // containing ".mp4" anywhere is typed as video and every other URL as audio.
        DownloadItem item = new DownloadItem.Builder()
                .id(String.valueOf(url.hashCode()))
                .url(url)
                .lastModifiedTime(System.currentTimeMillis())
                .resType(url.contains(".mp4") ? "video" : "audio")
                .build();

        // The callback is set before the download starts so events of this download reach the new
        // callback.
        ResDownloadTool.getInstance(this).setDownloadListCallBack(buildCallback());
        ResDownloadTool.getInstance(this).singleDownload(item, false);
        appendLog("开始下载: " + url);
        // A max of 1 with current 0 resets the bar to 0% while the first file runs.
        updateProgress(0, 0, 1, "下载中...");
    }

    /** 测试 prepareDownload（数据取自 assets 中的本地测试文件） */
    private void onDownloadBatch() {
        // The batch input comes from the asset file, not from the etJson field.
        String assetJson = FileUtils.getAssetJson(this, "testEvalution.json");
        String json = assetJson.trim();
        if (TextUtils.isEmpty(json)) {
            toast("请粘贴接口 JSON");
            return;
        }
        ExerciseDataParser.DownloadLists lists = new ExerciseDataParser().parse(json);
        // Stops on a null result or on lists with no items, so lastDownloadLists never holds an
        // empty parse.
        if (lists == null || lists.getTotalCount() == 0) {
            toast("JSON 解析失败或无下载项");
            return;
        }
        lastDownloadLists = lists;
        // Each list may be null, so its count is shown as 0 instead of calling size on null.
        appendLog("解析成功: 音频 " + (lists.audios != null ? lists.audios.size() : 0)
                + " 个, 视频 " + (lists.videos != null ? lists.videos.size() : 0) + " 个");

        // 设置回调后执行批量下载
        ResDownloadTool.getInstance(this).setDownloadListCallBack(buildCallback());
        ResDownloadTool.getInstance(this).prepareDownload(lists.audios, lists.videos, false);
        // Uses the total of audio and video items as max; with current 0 the bar starts at 0%.
        updateProgress(0, 0, lists.getTotalCount(), "开始批量下载...");
    }

    /** 测试 closeDownload */
    private void onCancelDownload() {
        // Same call onDestroy makes; a max of 0 below skips the bar update, so only the detail
        // text changes to show cancellation.
        ResDownloadTool.getInstance(this).closeDownload();
        appendLog("下载已取消");
        updateProgress(0, 0, 0, "已取消");
    }

    /** 构建下载回调（供 setDownloadListCallBack 使用） */
    private DownloadListCallBack buildCallback() {
        return new DownloadListCallBack() {
            @Override
            public String setTag() {
                return TAG;
            }

            @Override
            public void onThisFileSuccess(long current, long total, int index, int totalFiles, DownloadFileEntity entity) {
                // Guards the division when the size is unknown; e.g. current 512 of total 2048
                // gives 51200 / 2048 = 25, computed in long before the int cast.
                if (total > 0) {
                    int percent = (int) (current * 100 / total);
                    // Only the detail line changes here; the bar moves per finished file, not per
                    // byte.
                    mainHandler.post(() -> tvProgressDetail.setText("当前文件: " + percent + "%  (" + index + "/" + totalFiles + ")"));
                }
            }

            @Override
            public void onThisFileCompleted(int index, int totalFiles, DownloadFileEntity entity) {
                mainHandler.post(() -> {
                    appendLog("[完成] " + entity.getDownloadUrl());
                    // Bar shows finished files over total files; e.g. index 3 of 4 gives 300 / 4 =
                    // 75%.
                    updateProgress(index, totalFiles, totalFiles, "已完成 " + index + "/" + totalFiles);
                });
            }

            @Override
            public void onThisFileError(int index, int totalFiles, DownloadFileEntity entity) {
                mainHandler.post(() -> {
                    appendLog("[失败] " + entity.getDownloadUrl());
                    // A failed file advances the bar the same way as a finished one, so the bar
                    // reaches the end even when files fail.
                    updateProgress(index, totalFiles, totalFiles, "文件下载失败: " + index + "/" + totalFiles);
                });
            }

            @Override
            public void onCompleted(List all, List success, List failed) {
                mainHandler.post(() -> {
                    appendLog("===== 全部结束 =====");
                    appendLog("总数: " + all.size() + ", 成功: " + success.size() + ", 失败: " + failed.size());
                    // Set to 100% directly, whatever the failure count, since the summary text
                    // carries the split.
                    progressBar.setProgress(100);
                    tvProgressPercent.setText("100%");
                    tvProgressDetail.setText("下载完成: 成功 " + success.size() + " / 失败 " + failed.size());
                });
            }
        };
    }

    /** 更新进度条 UI */
    private void updateProgress(int current, int total, int max, String detail) {
        // A max of zero or below would divide by zero, so the bar is left as is; integer division
        // truncates, e.g. 1 of 3 shows 33%.
        if (max > 0) {
            int percent = current * 100 / max;
            progressBar.setProgress(percent);
            tvProgressPercent.setText(percent + "%");
        }
        // A null or empty detail keeps the previous detail text.
        if (!TextUtils.isEmpty(detail)) {
            tvProgressDetail.setText(detail);
        }
    }

    /** 测试 getVideoRes */
    private void onGetVideo() {
        String videoId = etVideoId.getText().toString().trim();
        if (TextUtils.isEmpty(videoId)) {
            toast("请输入视频 ID");
            return;
        }
        // Null means the tool holds no video for this ID.
        DownloadItem video = ResDownloadTool.getInstance(this).getVideoRes(videoId);
        if (video == null) {
            tvResult.setText("未找到视频: " + videoId);
            return;
        }
        StringBuilder sb = new StringBuilder();
        sb.append("=== 视频信息 ===\n");
        sb.append("ID: ").append(video.id).append("\n");
        sb.append("名称: ").append(video.name).append("\n");
        sb.append("URL: ").append(video.url).append("\n");
        sb.append("本地路径: ").append(video.getLocalPath()).append("\n");
        sb.append("时长: ").append(video.duration).append("ms\n");
        sb.append("封面: ").append(video.coverUrl).append("\n");
        sb.append("修改时间: ").append(video.lastModifiedTime).append("\n");
        // Existence is checked on the path returned by getLocalPath, not on the stored URL.
        sb.append("文件存在: ").append(new File(video.getLocalPath()).exists()).append("\n");

        // 显示文件大小
        File file = new File(video.getLocalPath());
        if (file.exists()) {
            // Shows the raw byte count next to the readable form from formatSize.
            sb.append("文件大小: ").append(file.length()).append(" bytes (").append(formatSize(file.length())).append(")\n");
        }
        tvResult.setText(sb.toString());
        appendLog("查询视频: " + videoId + " → " + (file.exists() ? "存在" : "不存在"));
    }

    /** 测试 getAudio */
    private void onGetAudio() {
        // Items come from AUDIO_TYPES, so the cast to String holds.
        String audioType = (String) spinnerAudioType.getSelectedItem();
        if (TextUtils.isEmpty(audioType)) {
            toast("请选择音频类型");
            return;
        }
        DownloadItem audio = ResDownloadTool.getInstance(this).getAudio(audioType);
        if (audio == null) {
            tvResult.setText("未找到音频类型: " + audioType);
            return;
        }
        StringBuilder sb = new StringBuilder();
        sb.append("=== 音频信息 ===\n");
        sb.append("ID: ").append(audio.id).append("\n");
        sb.append("类型: ").append(audio.businessType).append("\n");
        sb.append("URL: ").append(audio.url).append("\n");
        sb.append("本地路径: ").append(audio.getLocalPath()).append("\n");
        sb.append("时长: ").append(audio.duration).append("ms\n");
        sb.append("优先级: ").append(audio.priority).append("\n");
        sb.append("修改时间: ").append(audio.lastModifiedTime).append("\n");
        sb.append("文件存在: ").append(new File(audio.getLocalPath()).exists()).append("\n");

        File file = new File(audio.getLocalPath());
        if (file.exists()) {
            sb.append("文件大小: ").append(file.length()).append(" bytes (").append(formatSize(file.length())).append(")\n");
        }
        tvResult.setText(sb.toString());
        appendLog("查询音频: " + audioType + " → " + (file.exists() ? "存在" : "不存在"));
    }

    /** 测试 checkFilesExist */
    private void onCheckExist() {
        // Without a parsed batch there are no lists to check, so only the stored record count is
        // shown.
        if (lastDownloadLists == null) {
            // 如果没有上次解析结果，显示数据库记录数
            Map records = ResDownloadTool.getInstance(this).getRecordMap();
            tvResult.setText("数据库记录数: " + records.size() + "\n（需要先解析 JSON 才能检查音视频是否齐全）");
            return;
        }
        // Overall answer for both lists; the loops below query each file again to show which ones
        // are present.
        boolean allExist = ResDownloadTool.getInstance(this).checkFilesExist(
                lastDownloadLists.audios, lastDownloadLists.videos
        );
        StringBuilder sb = new StringBuilder();
        sb.append("=== 文件检查 ===\n");
        sb.append("全部已下载: ").append(allExist ? "是 ✓" : "否 ✗").append("\n\n");

        // 逐个列出状态
        if (lastDownloadLists.videos != null) {
            sb.append("--- 视频 ---\n");
            for (DownloadItem v : lastDownloadLists.videos) {
                boolean exists = ResDownloadTool.getInstance(this).isFileDownloaded(v);
                // A null name prints as an empty string instead of "null".
                sb.append(exists ? "✓ " : "✗ ").append(v.id).append(" ").append(v.name != null ? v.name : "").append("\n");
            }
        }
        if (lastDownloadLists.audios != null) {
            // Audio is summarised as a count of downloaded over total instead of listed one by
            // one.
            int audioOk = 0;
            for (DownloadItem a : lastDownloadLists.audios) {
                if (ResDownloadTool.getInstance(this).isFileDownloaded(a)) {
                    audioOk++;
                }
            }
            sb.append("\n--- 音频 ---\n");
            sb.append("已下载: ").append(audioOk).append("/").append(lastDownloadLists.audios.size()).append("\n");
        }

        tvResult.setText(sb.toString());
        appendLog("文件检查: " + (allExist ? "全部存在" : "有缺失"));
    }

    // ========== 工具方法 ==========

    /** 追加日志 */
    private void appendLog(String msg) {
        logBuilder.append(msg).append("\n");
        tvDownloadLog.setText(logBuilder.toString());
        // Posted so it runs after the new text is laid out; it scrolls so the last line is
        // visible. The offset is the last line's bottom minus the view height plus one line
        // height, and the view scrolls only when that is positive, that is, when the text is
        // taller than the view.
        tvDownloadLog.post(() -> {
            if (tvDownloadLog.getLayout() != null) {
                int scrollAmount = tvDownloadLog.getLayout().getLineBottom(
                        tvDownloadLog.getLineCount() - 1) - tvDownloadLog.getHeight() + tvDownloadLog.getLineHeight();
                if (scrollAmount > 0) {
                    tvDownloadLog.scrollTo(0, scrollAmount);
                }
            }
        });
    }

    private void toast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * Thresholds are 1024 bytes and 1024*1024 bytes; e.g. 1536 gives "1.5 KB" and 3145728 gives
     * "3.0 MB". The decimal separator follows the default locale.
     */
    private String formatSize(long bytes) {
        if (bytes < 1024) {
            return bytes + " B";
        } else if (bytes < 1024 * 1024) {
            return String.format("%.1f KB", bytes / 1024.0);
        } else {
            return String.format("%.1f MB", bytes / (1024.0 * 1024));
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Calls the same closeDownload as the cancel button when the screen is destroyed.
        ResDownloadTool.getInstance(this).closeDownload();
    }
}
