/*
 * Supplies images to the nine-grid view: it sets each cell's message from the media bean, then
 * loads an in-memory bitmap if there is one, otherwise a file chosen by the bean's type. Type "1"
 * loads from getSrc() with a listener that logs failures. Type "2" loads a File built from
 * getBase64IMG() when that value is non-empty. Any other type loads nothing into the cell.
 */
package com.syrerix.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.syrerix.bean.DeviceMediaBean;

import java.io.File;

public class GlideImageLoader implements AssNineGridView.ImageLoader {

    @Override
    public void onDisplayImage(final Context context, final AssNineGridViewWrapper imageView, DeviceMediaBean bean) {
        imageView.setMsg(bean.getTimes());
        // A bitmap on the bean takes priority over the type, so no file is read when one is
        // present.
        if (bean.getBitmap() != null) {
            Glide.with(context).load(bean.getBitmap()).into(imageView);
        } else {
            if (bean.getType().equals("1")) {
                Glide.with(context).load(new File(bean.getSrc())).listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        Log.i("onLoadFailed", e.getMessage());
                        // Returning false in both callbacks lets Glide carry on normally, placing
                        // the image or its error drawable in the target.
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        return false;
                    }
                }).into(imageView);
            } else if (bean.getType().equals("2")) {
                if(!TextUtils.isEmpty(bean.getBase64IMG())) {
                    Glide.with(context).load(new File(bean.getBase64IMG())).into(imageView);
                }
            }
        }
    }


    /**
     * No cache is kept here: null is returned for every url.
     */
    @Override
    public Bitmap getCacheImage(String url) {
        return null;
    }

}
