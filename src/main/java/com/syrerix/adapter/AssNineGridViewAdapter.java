package com.syrerix.adapter;

import android.content.Context;

import com.syrerix.bean.DeviceMediaBean;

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
        return new AssNineGridViewWrapper(context, null, bean);
    }
}
