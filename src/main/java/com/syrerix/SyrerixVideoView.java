package com.syrerix;

import android.content.Context;
import android.util.AttributeSet;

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
}
