/*
 * Fills a grid cell with a video's thumbnail and records the video's formatted length on its
 * DeviceMediaBean. execute runs one background job that reads the duration and, when no cached
 * .jpg cover exists, grabs an early frame. It then posts to the main thread to load either the
 * cached file or that frame into imageView with Glide. The coverFile and defaultThumbnail fields
 * carry results from the background job to the main-thread post.
 */
package com.syrerix.presenter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.syrerix.adapter.AssNineGridViewWrapper;
import com.syrerix.bean.DeviceMediaBean;
import com.syrerix.common.config.Config;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class GetVideoThumbnailTask {
    private DeviceMediaBean deviceMediaBean;
    private String videoPath;
    private AssNineGridViewWrapper imageView;
    /**
     * Fallback image supplied by the caller; replaced by the extracted frame when no cover file is
     * found and extraction succeeds.
     */
    private Bitmap defaultThumbnail;
    private Activity activity;
    /**
     * Set on the background thread by execute and read later inside the main-thread post.
     */
    private File coverFile;

    public GetVideoThumbnailTask(DeviceMediaBean deviceMediaBean, String videoPath, AssNineGridViewWrapper imageView, Bitmap defaultThumbnail, Activity activity) {
        this.deviceMediaBean = deviceMediaBean;
        this.videoPath = videoPath;
        this.imageView = imageView;
        this.defaultThumbnail = defaultThumbnail;
        this.activity = activity;
    }

    @SuppressLint("DefaultLocale")
    private String formatDuration(long duration) {
        long totalSeconds = duration / 1000;
        if (duration % 1000 > 500) {
            totalSeconds += 1;
        }

        long hours = totalSeconds / 3600;
        long minutes = (totalSeconds % 3600) / 60;
        long seconds = totalSeconds % 60;

        // Above 99 hours the hours field is not padded, e.g. 100:00:05; from 1 to 99 hours it is
        // padded to two digits, e.g. 01:02:03.
        if (hours > 99) {
            return String.format("%d:%02d:%02d", hours, minutes, seconds);
        } else if (hours > 0) {
            return String.format("%02d:%02d:%02d", hours, minutes, seconds);
        } else {
            // Check for special case where minutes is 1 and seconds is 0
            if (minutes == 1 && seconds == 0) {
                // Exactly 60 seconds in total shows as 00:60 rather than 01:00, while 61 seconds
                // still shows as 01:01.
                return "00:60";
            } else {
                return String.format("%02d:%02d", minutes, seconds);
            }
        }
    }

    private Bitmap getVideoCover(DeviceMediaBean deviceMediaBean) {
        // Returns the bean's bitmap, or null when the getter throws.
        Bitmap b=null;
        try {
            b = deviceMediaBean.getBitmap();
        }catch (Exception e){

        }
        return b;
    }

    private File getVideoCoverFile(DeviceMediaBean deviceMediaBean) {
        // The cover name is the id up to its first dot, so an id of clip.mp4 maps to clip.jpg
        // under Config.VideoThumbnailPath; an id with no dot gives an empty name and thus a file
        // named .jpg. Returns null when that file does not exist.
        String[] fileSplit = deviceMediaBean.getId().split("\\.");
        String nam = fileSplit.length > 1 ? fileSplit[0] : "";
        File file = new File(Config.VideoThumbnailPath, nam + ".jpg");
        if (file.exists()) return file;
        else return null;
    }

    public void execute() {
        // A new single-thread executor is made per call; shutdown at the end only blocks new
        // submissions, so the submitted job still runs and the thread then exits.
        ExecutorService executorService = Executors.newSingleThreadExecutor();
        executorService.submit(() -> {
            Log.e("V720TAG", "开始获取视频地址和封面 " + videoPath);
            long duration = 0L;
            MediaMetadataRetriever mediaMetadataRetriever=null;
            try {
                // Looked up first so that frame extraction below is skipped when a cover is
                // already cached.
                coverFile = getVideoCoverFile(deviceMediaBean);

                mediaMetadataRetriever = new MediaMetadataRetriever();
                mediaMetadataRetriever.setDataSource(videoPath);

                if (coverFile == null || !coverFile.exists()) {
                    // Grabs the sync frame nearest the start; if this throws, defaultThumbnail
                    // keeps the caller's bitmap.
                    defaultThumbnail = mediaMetadataRetriever.getFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
                }
                String time = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                // A missing duration key leaves duration at 0, which formats as 00:00.
                if (time!=null){
                duration = Long.parseLong(time);}
                Log.e("V720TAG", "开始获取视频地址和封面  时长" + duration);
                mediaMetadataRetriever.release();

            } catch (Exception e) {
                e.printStackTrace();
                Log.e("V720TAG", e.getMessage());
                Log.e("V720TAG", "开始获取视频地址和封面  获取失败" + videoPath);
            } finally {
                try {
                    // Released again in finally so the retriever is also freed on the failure
                    // path; any exception raised here is swallowed.
                    mediaMetadataRetriever.release();
                }catch (Exception e){

                }
            }
            // Runs after the try block even when reading failed, so every task sets a duration
            // string on the bean.
            deviceMediaBean.setTimes(formatDuration(duration));

            // Capture the activity before the field is cleared below
            Activity activity = this.activity;
            if (activity != null) {
                new Handler(Looper.getMainLooper()).post(() -> {
                    // Skips all UI work if the activity is finishing or destroyed by the time the
                    // post runs.
                    if (activity.isFinishing() || activity.isDestroyed()) {
                        return;
                    }
                    // A cached cover file takes priority: it is loaded, its absolute path is
                    // stored through setBase64IMG, and the extracted frame is ignored.
                    if (coverFile != null && coverFile.exists()) {
                        Glide.with(activity)
                                .load(coverFile)
                                .apply(new RequestOptions().override(360, 270).diskCacheStrategy(DiskCacheStrategy.ALL))
                                .into(imageView);
                        deviceMediaBean.setBase64IMG(coverFile.getAbsolutePath());
                        return;
                    }
                    // Otherwise loads the extracted frame or the caller's fallback, requesting a
                    // 360x270 decode, and stores that bitmap on the bean.
                    Glide.with(activity)
                            .load(defaultThumbnail)
                            .apply(new RequestOptions().override(360, 270).diskCacheStrategy(DiskCacheStrategy.ALL))
                            .into(imageView);
                    deviceMediaBean.setBitmap(defaultThumbnail);
                });
                // Once cleared, the task object itself no longer references the activity; only the
                // pending post does.
                this.activity = null;
            }
        });
        executorService.shutdown();
    }
}
