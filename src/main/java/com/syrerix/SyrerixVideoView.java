/*
 * Maps the names the plugin and native pages call onto RtspVideoView's own state: "playing" means
 * playback was requested, the snapshot is decoded from the last JPEG frame, the stats table is
 * hidden, and stopping background play releases the stream.
 */
package com.syrerix;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TableLayout;

import com.syrerix.common.sdk.RtspVideoView;

/**
 * 插件与原生页面的回放视图, 播放由 RtspVideoView 完成
 */
public class SyrerixVideoView extends RtspVideoView {
    /** 当前是否在看直播 (直播页设为 true, 回放页设为 false) */
    public static boolean isLiving;

    public SyrerixVideoView(Context context) {
        super(context);
    }

    public SyrerixVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public boolean isPlaying() {
        return isPlaybackRequested();
    }

    /** 当前画面 (最后显示的一帧), 还没有画面时为 null */
    public Bitmap getShortcut() {
        // The field is read once into a local, so the null check and the decode use the same
        // array.
        byte[] jpeg = lastJpeg;
        // BitmapFactory also returns null when the bytes can't be decoded as an image.
        return jpeg == null ? null : BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
    }

    /** 此视图没有播放统计可显示, 统计表保持隐藏 */
    public void setHudView(TableLayout hudView) {
        hudView.setVisibility(View.GONE);
    }

    /** 没有后台播放: 停止读流并释放声音 */
    public void stopBackgroundPlay() {
        release(true);
    }
}
