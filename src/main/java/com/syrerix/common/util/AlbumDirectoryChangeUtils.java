/*
 * Moves media files out of older folders into the folders Config names, deleting each source once
 * it is moved. startAllFileCopied runs one pass on a background thread shared by every instance:
 * it checks exists(), then handles videos, covers, downloaded videos and images in that order,
 * each through a listing method, a per-file loop and copyFile. Each category has a flag that is
 * false while its loop runs, and the listener gets onCopied(true) after each category that had
 * files. copiedDbCover is separate and works on a single file name and its database record.
 */
package com.syrerix.common.util;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import androidx.annotation.Nullable;

import com.syrerix.base.MyApp;
import com.syrerix.bean.AlbumBean;
import com.syrerix.common.config.Config;
import com.syrerix.common.db.MyDbHelper;
import com.syrerix.common.db.UniDbHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

public class AlbumDirectoryChangeUtils {
    private final String TAG = "AlbumDirectoryChangeUtils";
    /**
     * Each can* flag is true when idle; the matching *Child loop sets it false for each file and
     * back to true after its last one. startAllFileCopied skips the whole pass while any of them
     * is false.
     */
    private boolean canCopiedVideo = true;
    private boolean canCopiedDownloadVideo = true;
    private boolean canCopiedImage = true;
    private boolean canCopiedCover = true;
    private final Context context;

    /**
     * Legacy root under external storage; videos and downloaded videos are always read from here,
     * whatever the API level.
     */
    private final String mRootPath = Environment.getExternalStorageDirectory().getPath() + "/v720";
    private UniDbHelper.UniDbListener listener;

    /**
     * On Android 11 and later images are read from Pictures/v720/images/ instead of the legacy
     * root; CACHE_IMG_PATH_V_11 does the same for covers.
     */
    public final String CACHE_IMG_PATH_11 = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath()
            + "/v720/images/";

    public final String CACHE_IMG_PATH_V_11 = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath()
            + "/v720/VideoThumbnailPath/";

    /**
     * Static, so copy passes from all instances run one after another on a single thread.
     */
    private static final ExecutorService copyExecutor = Executors.newSingleThreadExecutor();
    /**
     * Per instance: blocks a second pass from this object while one is queued or running.
     */
    private final AtomicBoolean isRunning = new AtomicBoolean(false);

    public AlbumDirectoryChangeUtils(@Nullable Context context) {
        this.context = context;
    }

    /**
     * Picks the source folder by API level: R (Android 11) and later use the public Pictures path,
     * earlier levels mRootPath + "/images/".
     */
    private String getImagesDir() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return CACHE_IMG_PATH_11;
        } else {
            return mRootPath + "/images/";
        }
    }

    private String getVideoDir() {
        return mRootPath + "/video/";
    }

    private String getDownloadDir() {
        return mRootPath + "/downloadVideo/";
    }

    /**
     * Same API-level split as getImagesDir, for video thumbnails.
     */
    private String getCoverDir() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return CACHE_IMG_PATH_V_11;
        } else {
            return mRootPath + "/VideoThumbnailPath/";
        }
    }

    /**
     * True when any of the four source folders has entries. As a side effect, a folder that exists
     * but lists nothing is deleted (File.delete removes only empty folders); listFiles returns
     * null when the path is not a directory or cannot be read, and that counts as empty.
     */
    private boolean exists() {
        boolean videos = false;
        boolean downloadVideos = false;
        boolean images = false;
        try {
            File videoFile = new File(getVideoDir());
            if (videoFile.exists()) {
                File[] files = videoFile.listFiles();
                if (files == null || files.length == 0) {
                    videoFile.delete();
                } else {
                    videos = true;
                }
            }
            File downloadVideoFile = new File(getDownloadDir());
            if (downloadVideoFile.exists()) {
                File[] files = downloadVideoFile.listFiles();
                if (files == null || files.length == 0) {
                    downloadVideoFile.delete();
                } else {
                    downloadVideos = true;
                }
            }
            File imagesFile = new File(getImagesDir());
            if (imagesFile.exists()) {
                File[] files = imagesFile.listFiles();
                if (files == null || files.length == 0) {
                    imagesFile.delete();
                } else {
                    images = true;
                }
            }
            boolean covers = false;
            File coverFile = new File(getCoverDir());
            if (coverFile.exists()) {
                File[] files = coverFile.listFiles();
                if (files == null || files.length == 0) {
                    coverFile.delete();
                } else {
                    covers = true;
                }
            }

            return videos || downloadVideos || images || covers;

        } catch (Exception e) {
            Log.i(TAG, e.getMessage());
        }
        // Reached only after an exception; it falls back to the flags set so far, without covers.
        return videos || downloadVideos || images;
    }

    /**
     * Loops over the files from index, calling copyVideoFiles once per file. The flag stays false
     * while a pass is under way and goes back to true at the end.
     * The listener then gets onCopied(true) whatever happened to each file. The other three *Child
     * methods follow the same pattern.
     */
    private void copiedVideoChild(File[] childFiles, int index) {
        for (; index < childFiles.length; index++) {
            setCanCopiedVideo(false);
            copyVideoFiles(childFiles, index);
        }
        setCanCopiedVideo(true);
        if (childFiles.length > 0) {
            if (listener != null) {
                listener.onCopied(true);
            }
        }
    }

    /**
     * Keeps the file name and joins it to Config.VideoSavePath by plain concatenation, so that
     * path must end with a separator: "a.mp4" becomes Config.VideoSavePath + "a.mp4".
     */
    private void copyVideoFiles(File[] childFiles, int index) {
        File file = childFiles[index];
        String fileName = file.getName();
        String path = Config.VideoSavePath + fileName;
        copyFile(file, new File(path));
    }

    /**
     * Does nothing when the folder is missing, not a directory, or empty, so onCopied is not
     * called for this category.
     */
    private void copiedVideos() {
        File file = new File(getVideoDir());
        if (file.exists() && file.isDirectory()) {
            File[] files = file.listFiles();
            if (files != null && files.length > 0) {
                copiedVideoChild(files, 0);
            }
        }
    }

    /**
     * Same loop as copiedVideoChild, for downloaded videos written under
     * Config.DOWNLOAD_VIDEO_PATH.
     */
    private void copiedDownloadVideoChild(File[] childFiles, int index) {
        for (; index < childFiles.length; index++) {
            setCanCopiedDownloadVideo(false);
            copyDownloadVideoFiles(childFiles, index);
        }
        setCanCopiedDownloadVideo(true);
        if (childFiles.length > 0) {
            if (listener != null) {
                listener.onCopied(true);
            }
        }
    }

    private void copyDownloadVideoFiles(File[] childFiles, int index) {
        File file = childFiles[index];
        String fileName = file.getName();
        String path = Config.DOWNLOAD_VIDEO_PATH + fileName;
        copyFile(file, new File(path));
    }

    private void copiedDownloadVideos() {
        File file = new File(getDownloadDir());
        if (file.exists() && file.isDirectory()) {
            File[] files = file.listFiles();
            if (files != null && files.length > 0) {
                copiedDownloadVideoChild(files, 0);
            }
        }
    }

    /**
     * Same loop, for images written under Config.CACHE_IMG_PATH.
     */
    private void copiedImageChild(File[] childFiles, int index) {
        for (; index < childFiles.length; index++) {
            setCanCopiedImage(false);
            copyImageFiles(childFiles, index);
        }
        setCanCopiedImage(true);
        if (childFiles.length > 0) {
            if (listener != null) {
                listener.onCopied(true);
            }
        }
    }

    private void copyImageFiles(File[] childFiles, int index) {
        File file = childFiles[index];
        String fileName = file.getName();
        String path = Config.CACHE_IMG_PATH + fileName;
        copyFile(file, new File(path));
    }

    private void copiedImages() {
        File imagesFile = new File(getImagesDir());
        if (imagesFile.exists() && imagesFile.isDirectory()) {
            File[] files = imagesFile.listFiles();
            if (files != null && files.length > 0) {
                copiedImageChild(files, 0);
            }
        }
    }

    /**
     * Same loop, for covers written under Config.VideoThumbnailPath.
     */
    private void copiedCoverChild(File[] childFiles, int index) {
        for (; index < childFiles.length; index++) {
            setCanCopiedCover(false);
            copyCoverFiles(childFiles, index);
        }
        setCanCopiedCover(true);
        if (childFiles.length > 0) {
            if (listener != null) {
                listener.onCopied(true);
            }
        }
    }

    private void copyCoverFiles(File[] childFiles, int index) {
        File file = childFiles[index];
        String fileName = file.getName();
        String path = Config.VideoThumbnailPath + fileName;
        copyFile(file, new File(path));
    }

    private void copiedCovers() {
        File file = new File(getCoverDir());
        if (file.exists() && file.isDirectory()) {
            File[] files = file.listFiles();
            if (files != null && files.length > 0) {
                copiedCoverChild(files, 0);
            }
        }
    }

    /**
     * Moves one file: creates the destination's parent folders, copies in 1 KB chunks and deletes
     * the source only after the whole copy ends without an exception; on failure the source stays
     * and the error is logged.
     */
    private void copyFile(File source, File dest) {
        File parent = dest.getParentFile();
        if (!parent.exists()) {
            parent.mkdirs();
        }
        // A missing, empty or non-file source is not copied; if it exists it is deleted, so an
        // empty leftover is removed rather than moved.
        if (!source.exists() || source.length() <= 0 || !source.isFile()) {
            if (source.exists()) {
                deleteFile(source);
            }
            return;
        }

        // A non-empty file already at the destination wins: the source is deleted and the
        // destination is not overwritten.
        if (dest.exists() && dest.length() > 0) {
            deleteFile(source);
            return;
        }

        FileInputStream fi = null;
        FileOutputStream fo = null;
        try {
            fi = new FileInputStream(source);
            fo = new FileOutputStream(dest);
            byte[] buffer = new byte[1024];
            int length = 0;
            while ((length = fi.read(buffer)) > 0) {
                fo.write(buffer, 0, length);
            }
            deleteFile(source);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, e.getMessage());
        } finally {
            try {
                if (fi != null) fi.close();
                if (fo != null) fo.close();
            } catch (Exception e) {
                e.printStackTrace();
                Log.i(TAG, e.getMessage());
            }
        }
    }

    private void deleteFile(File file) {
        if (file.exists()) {
            file.delete();
        }
    }

    private void setCanCopiedVideo(boolean canCopiedVideo) {
        this.canCopiedVideo = canCopiedVideo;
    }

    /**
     * Public so callers can tell whether a video pass is under way; the other three getters do the
     * same for their categories.
     */
    public boolean getCanCopiedVideo() {
        return this.canCopiedVideo;
    }

    private void setCanCopiedDownloadVideo(boolean canCopiedDownloadVideo) {
        this.canCopiedDownloadVideo = canCopiedDownloadVideo;
    }

    public boolean getCanCopiedDownloadVideo() {
        return this.canCopiedDownloadVideo;
    }

    private void setCanCopiedImage(boolean canCopiedImage) {
        this.canCopiedImage = canCopiedImage;
    }

    public boolean getCanCopiedImage() {
        return this.canCopiedImage;
    }

    private void setCanCopiedCover(boolean canCopiedCover) {
        this.canCopiedCover = canCopiedCover;
    }

    public boolean getCanCopiedCover() {
        return this.canCopiedCover;
    }

    /**
     * The listener is called on the copy thread, not the caller's thread.
     */
    public void setListener(UniDbHelper.UniDbListener listener) {
        this.listener = listener;
    }

    /**
     * Takes the part of fileName before its first dot, so "abc.mp4" and "abc.x.mp4" both give
     * "abc"; a name with no dot does nothing. Looks up album records with
     * MyDbHelper.getAlbumImg("", "2", name). If any exist and Config.VideoThumbnailPath has no
     * name + ".jpg", the first record's cover path goes to FileTools.savePicV. Rows in
     * album_message for this user id and file name are then deleted, whether or not a jpg was
     * saved. Exceptions are logged.
     */
    public void copiedDbCover(String fileName) {
        try {
            String[] fs = fileName.split("\\.");
            if (fs.length > 1) {
                String fName = fs[0];
                List<AlbumBean> photos = MyDbHelper.getAlbumImg("", "2", fName);
                if (photos != null && !photos.isEmpty()) {
                    Log.i(TAG, photos.get(0).getFile_name());

                    File file = new File(Config.VideoThumbnailPath, fName + ".jpg");
                    if (!file.exists()) {
                        FileTools.savePicV(context, photos.get(0).getCoverPath(), fName);
                    }
                    MyApp.getDbs().delete("album_message", "devid=? and file_name=?", new String[]{Config.getUserid(), fName});
                }
            }
        } catch (Exception e) {
            Log.i(TAG, e.getMessage());
        }
    }

    /**
     * compareAndSet lets only the first call through until its pass ends; later calls return at
     * once without queueing. The finally block clears the flag even after an exception, so the
     * next call can start a new pass.
     */
    public void startAllFileCopied() {
        if (!isRunning.compareAndSet(false, true)) return;

        copyExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Skips the whole pass when nothing is waiting to be moved or any category
                    // loop is still running.
                    if (!exists() || !getCanCopiedVideo() || !getCanCopiedCover() || !getCanCopiedDownloadVideo() || !getCanCopiedImage()) {
                        return;
                    }
                    if (getCanCopiedVideo()) {
                        copiedVideos();
                    }
                    if (getCanCopiedCover()) {
                        copiedCovers();
                    }
                    if (getCanCopiedDownloadVideo()) {
                        copiedDownloadVideos();
                    }

                    if (getCanCopiedImage()) {
                        copiedImages();
                    }
                } catch (Exception e) {
                    Log.i(TAG, e.getMessage());
                } finally {
                    isRunning.set(false);
                }
            }
        });
    }

}
