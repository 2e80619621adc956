package com.syrerix.adapter;

import android.app.Activity;
import android.content.Context;

import com.syrerix.bean.DeviceMediaBean;
import com.syrerix.presenter.GetVideoThumbnailTask;

import java.util.List;

/**
 * The media of one AssNineGridView, one cell each.
 */
public class AssNineGridViewAdapter {
    private final Context context;
    private final List<DeviceMediaBean> mediaList;

    public AssNineGridViewAdapter(Context context, List<DeviceMediaBean> mediaList) {
        this.context = context;
        this.mediaList = mediaList;
    }

    public List<DeviceMediaBean> getMediaList() {
        return mediaList;
    }

    /** A cell for one item, which the grid's image loader then fills. */
    protected AssNineGridViewWrapper generateImageView(DeviceMediaBean bean) {
        AssNineGridViewWrapper cell = new AssNineGridViewWrapper(context, null, bean);
        // a video's cell shows its cover, else its first picture
        if ("2".equals(bean.getType()) && bean.getBitmap() == null && context instanceof Activity) {
            new GetVideoThumbnailTask(bean, bean.getSrc(), cell, null, (Activity) context).execute();
        }
        return cell;
    }
}
