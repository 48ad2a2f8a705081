/*
 * Turns an exercise-data JSON response into download items. parse deserializes the string into the
 * private DTO tree, walks to startExerciseData.exerciseDetail, and hands the audio and video
 * sections to parseAudios and parseVideos, which turn each usable entry into a DownloadItem
 * through its builder. The two lists are wrapped in DownloadLists. Empty input, a missing detail
 * node or any exception yields null, while a missing audio or video section only yields an empty
 * list.
 */
package download;

import android.text.TextUtils;

import com.torsavel.android.utilslibrary.GsonUtils;
import com.torsavel.android.utilslibrary.LogUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 练功数据 JSON 解析和下载项构建器
 * <p>
 * 从 HTTP 响应 JSON 中解析音频和视频元数据，转换为统一的 {@link DownloadItem}。
 */
public class ExerciseDataParser {
    private static final String TAG = "ExerciseDataParser";

    // ==================== JSON DTO 定义 ====================

    /**
     * 根响应对象
     */
    private static class ResponseWrapper {
        /**
         * exerciseId is used only in the completion log in parse; the item lists come solely from
         * startExerciseData.
         */
        long exerciseId;
        StartExerciseData startExerciseData;
    }

    /**
     * When this node or its exerciseDetail is absent, parse returns null rather than empty lists.
     */
    private static class StartExerciseData {
        ExerciseDetail exerciseDetail;
    }

    private static class ExerciseDetail {
        AudioMetas audioMetas;
        VideoMetas videoMetas;
    }

    // 音频数据结构
    private static class AudioMetas {
        String name;
        List<AudioItem> audios;
    }

    /**
     * Only id and audioUrl are required; the other fields keep Java defaults (null or 0) when
     * absent and are passed to the builder as they are.
     */
    private static class AudioItem {
        String id;
        String audioUrl;
        String audioType;
        int priority;
        long duration;
        long lastModifiedTime;
    }

    // 视频数据结构
    private static class VideoMetas {
        String name;
        List<VideoItem> videos;
    }

    private static class VideoItem {
        String id;
        String name;
        String videoUrl;
        String coverUrl;
        long duration;
        long lastModifiedTime;
        /**
         * A null list here stays null on the built item, whereas an empty list stays an empty
         * list.
         */
        List<IntroductionItem> introduction;
    }

    private static class IntroductionItem {
        String title;
        String content;
    }

    // ==================== 解析结果 ====================

    /**
     * 解析后的下载列表结果
     */
    public static class DownloadLists {
        /**
         * parse always supplies non-null lists, but the public constructor accepts null, which
         * getAll and getTotalCount treat as empty.
         */
        public final List<DownloadItem> audios;
        public final List<DownloadItem> videos;

        public DownloadLists(List<DownloadItem> audios, List<DownloadItem> videos) {
            this.audios = audios;
            this.videos = videos;
        }

        /**
         * 获取所有下载项（音频 + 视频）
         */
        public List<DownloadItem> getAll() {
            // Audios come first, then videos, each in parsed order; e.g. 2 audios and 3 videos
            // give a new 5-element list whose first two entries are the audios. The list is new on
            // each call, so adding or removing entries leaves the audios and videos lists
            // unchanged.
            List<DownloadItem> all = new ArrayList<>();
            if (audios != null) {
                all.addAll(audios);
            }
            if (videos != null) {
                all.addAll(videos);
            }
            return all;
        }

        /**
         * 获取总数
         */
        public int getTotalCount() {
            // Counts without building the combined list, so the result equals getAll().size().
            int count = 0;
            if (audios != null) count += audios.size();
            if (videos != null) count += videos.size();
            return count;
        }
    }

    // ==================== 公开 API ====================

    /**
     * 解析练功数据 JSON 并构建下载项
     *
     * @param jsonData HTTP 响应的 JSON 数据
     * @return 包含音频和视频下载项的结果，解析失败返回 null
     */
    public DownloadLists parse(String jsonData) {
        // TextUtils.isEmpty treats null and "" alike, so both return null before any parsing.
        if (TextUtils.isEmpty(jsonData)) {
            LogUtils.e(TAG, "JSON 为空");
            return null;
        }

        try {
            // 1. 解析 JSON
            ResponseWrapper response = GsonUtils.toDomain(jsonData, ResponseWrapper.class);

            // A response that parses but lacks exerciseDetail returns null, the same result as a
            // parse failure, so callers cannot tell the two apart by return value.
            if (response == null || response.startExerciseData == null
                    || response.startExerciseData.exerciseDetail == null) {
                LogUtils.e(TAG, "JSON 结构不匹配：缺少 startExerciseData.exerciseDetail");
                return null;
            }

            ExerciseDetail exerciseDetail = response.startExerciseData.exerciseDetail;

            // 2. 构建下载项
            List<DownloadItem> audios = parseAudios(exerciseDetail.audioMetas);
            // Each helper returns an empty list for a missing section, so a response with only
            // audios still succeeds with an empty videos list.
            List<DownloadItem> videos = parseVideos(exerciseDetail.videoMetas);

            LogUtils.d(TAG, "解析完成: exerciseId=" + response.exerciseId
                    + ", audios=" + (audios != null ? audios.size() : 0)
                    + ", videos=" + (videos != null ? videos.size() : 0));

            return new DownloadLists(audios, videos);

        } catch (Exception e) {
            // Any exception, including one thrown while building items, becomes null; only the
            // message is logged.
            LogUtils.e(TAG, "解析 JSON 失败: " + e.getMessage());
            return null;
        }
    }

    // ==================== 内部方法 ====================

    /**
     * 解析音频列表，跳过缺少 id 或地址的项
     */
    private List<DownloadItem> parseAudios(AudioMetas audioMetas) {
        List<DownloadItem> audios = new ArrayList<>();

        if (audioMetas == null || audioMetas.audios == null) {
            return audios;
        }

        for (AudioItem audioItem : audioMetas.audios) {
            // A null entry or one with an empty id or audioUrl is dropped; e.g. three entries
            // where the second has no audioUrl produce two items, in their original order.
            if (audioItem == null || TextUtils.isEmpty(audioItem.id)
                    || TextUtils.isEmpty(audioItem.audioUrl)) {
                continue;
            }

            // audioType becomes the business type and resType is fixed to "audio"; no name or
            // cover is set for audio items.
            DownloadItem item = new DownloadItem.Builder()
                    .id(audioItem.id)
                    .url(audioItem.audioUrl)
                    .lastModifiedTime(audioItem.lastModifiedTime)
                    .businessType(audioItem.audioType)
                    .resType("audio")
                    .priority(audioItem.priority)
                    .duration(audioItem.duration)
                    .buildAudio();

            audios.add(item);
        }

        return audios;
    }

    /**
     * 解析视频列表，跳过缺少 id 或地址的项
     */
    private List<DownloadItem> parseVideos(VideoMetas videoMetas) {
        List<DownloadItem> videos = new ArrayList<>();

        if (videoMetas == null || videoMetas.videos == null) {
            return videos;
        }

        for (VideoItem videoItem : videoMetas.videos) {
            if (videoItem == null || TextUtils.isEmpty(videoItem.id)
                    || TextUtils.isEmpty(videoItem.videoUrl)) {
                continue;
            }

            // 转换简介列表
            List<DownloadItem.Introduction> introductions = null;
            // Null introduction entries are dropped, so an input of [a, null, b] becomes a
            // two-element list of new DownloadItem.Introduction objects.
            if (videoItem.introduction != null) {
                introductions = new ArrayList<>();
                for (IntroductionItem introItem : videoItem.introduction) {
                    if (introItem != null) {
                        DownloadItem.Introduction intro = new DownloadItem.Introduction();
                        intro.title = introItem.title;
                        intro.content = introItem.content;
                        introductions.add(intro);
                    }
                }
            }

            // Video items set name, cover and introduction but no priority, business type or
            // resType, and finish with buildVideo.
            DownloadItem item = new DownloadItem.Builder()
                    .id(videoItem.id)
                    .url(videoItem.videoUrl)
                    .lastModifiedTime(videoItem.lastModifiedTime)
                    .name(videoItem.name)
                    .coverUrl(videoItem.coverUrl)
                    .duration(videoItem.duration)
                    .introduction(introductions)
                    .buildVideo();

            videos.add(item);
        }

        return videos;
    }
}
