/*
 * Implements PictureSelector's ImageEngine by forwarding each request to Glide bound to the given
 * context, so each load follows that context's lifecycle. createGlideEngine lazily creates one
 * instance and hands it back on every later call; the engine keeps no other state.
 */
package com.syrerix.common.util;

import android.content.Context;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.luck.picture.lib.engine.ImageEngine;

/**
 * PictureSelector's image loading through Glide.
 */
public class GlideImageEngine implements ImageEngine {

    private static GlideImageEngine instance;

    public static GlideImageEngine createGlideEngine() {
        if (instance == null) {
            instance = new GlideImageEngine();
        }
        return instance;
    }

    @Override
    public void loadImage(Context context, String url, ImageView imageView) {
        Glide.with(context).load(url).into(imageView);
    }

    @Override
    public void loadImage(Context context, ImageView imageView, String url, int maxWidth, int maxHeight) {
        // override caps the decoded size at maxWidth by maxHeight pixels.
        Glide.with(context).load(url).override(maxWidth, maxHeight).into(imageView);
    }

    @Override
    public void loadAlbumCover(Context context, String url, ImageView imageView) {
        // Album covers are decoded as a Bitmap and center-cropped to fill the view.
        Glide.with(context).asBitmap().load(url).centerCrop().into(imageView);
    }

    @Override
    public void loadGridImage(Context context, String url, ImageView imageView) {
        Glide.with(context).load(url).centerCrop().into(imageView);
    }

    @Override
    public void pauseRequests(Context context) {
        // Pausing and resuming apply to all Glide requests tied to that context, not to one view.
        Glide.with(context).pauseRequests();
    }

    @Override
    public void resumeRequests(Context context) {
        Glide.with(context).resumeRequests();
    }
}
