/*
 * Binds message records to rows showing a label picked from the record's title and type fields, a
 * formatted time, a read-state icon, a selection color and an optional thumbnail taken from the
 * record's JSON content. Thumbnails go through setImageSource, which tags the ImageView with the
 * URL it requested so that Glide callbacks for a row since rebound are ignored. On failure it
 * first tries the content's fallback URL; failing that, a URL on the old host is queued to a
 * main-thread Handler that swaps in the new host and loads again, finding the view through a map.
 * Remaining failures reach an optional error listener, and destroyRes ends the retry path.
 */
package com.syrerix.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.chad.library.adapter4.BaseQuickAdapter;
import com.chad.library.adapter4.viewholder.QuickViewHolder;
import com.google.gson.Gson;
import com.syrerix.bean.MessageContentBean;
import com.syrerix.bean.MessageRecordBean;
import com.syrerix.common.config.Config;
import com.syrerix.common.util.Utils;
import com.syrerix.v720.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MessageAdapter extends BaseQuickAdapter<MessageRecordBean.RecordBean.RecordItemBean, QuickViewHolder> {
    /**
     * The host retry keeps everything after this prefix and puts HOST_IP_NEW in front of it, so
     * only the scheme and host part changes.
     */
    private final String HOST_IP_OLD="https://old-media.example";
    private final String HOST_IP_NEW="https://new-media.example";
    /**
     * The position passed here is looked up in the current item list at click time, not the one
     * the row was bound at.
     */
    public interface OnAdapterItemClickListener {
        void onAdapterItemClick(QuickViewHolder viewHolder, int position, MessageRecordBean.RecordBean.RecordItemBean item, View view);
    }

    /**
     * Receives the URL first requested for the row, even when the failure came from a fallback or
     * retried address, plus a readable message.
     */
    public interface OnImageLoadErrorListener {
        void onImageLoadError(String imageUrl, String message);
    }

    private OnAdapterItemClickListener itemClickListener;
    private OnImageLoadErrorListener imageLoadErrorListener;
    private Context context;
    private Gson gson;

    private Handler handler;
    private final int HANDLER_MSG_LOAD_IMAGE = 104;


    public MessageAdapter(@NonNull List<MessageRecordBean.RecordBean.RecordItemBean> list, Context context) {
        super(list);
        this.context = context;
        if (gson == null) {
            gson = new Gson();
        }
        // Retries an image that failed on the old host against the new host
        handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(@NonNull Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    case HANDLER_MSG_LOAD_IMAGE:
                        // Returns without loading once destroyRes has nulled context or map.
                        if (MessageAdapter.this.context == null || map == null) return;
                        Bundle bundle = msg.getData();
                        String rep1 = bundle.getString("url");
                        int id_d = bundle.getInt("id");
                        // The id is the key setImageSource stored, view id plus layout position; a
                        // missing entry ends the retry.
                        ImageView image = map.get(id_d);
                        if (image != null) {
                            // Only URLs that start with the old host are rewritten; anything else
                            // is dropped here.
                            if(!hasValidMediaUrl(rep1)||!rep1.startsWith(HOST_IP_OLD)){
                                return;
                            }
                            // If the view's tag no longer equals the failed URL, the row was
                            // rebound to another item while the message waited, and the retry is
                            // skipped.
                            if (TextUtils.equals(rep1, (String) image.getTag(R.id.iv_video_pic))) {
                                Log.i("setImageSource rep1", rep1);
                                // For example, HOST_IP_OLD followed by a path such as /a/1.jpg
                                // becomes HOST_IP_NEW followed by /a/1.jpg.
                                String rep2 = HOST_IP_NEW + rep1.substring(HOST_IP_OLD.length());
                                Log.i("setImageSource rep2", rep2);
                                // The tag moves to the new URL before loading so this request's
                                // own callbacks pass their check and any late callback for the old
                                // URL does not.
                                image.setTag(R.id.iv_video_pic, rep2);
                                Glide.with(MessageAdapter.this.context).asDrawable().load(rep2)
                                        .listener(new RequestListener<Drawable>() {
                                            @Override
                                            public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                                if (!TextUtils.equals(rep2, (String) image.getTag(R.id.iv_video_pic))) {
                                                    return false;
                                                }
                                                // The report names the first URL, rep1, with the
                                                // retried address inside the message.
                                                notifyImageLoadError(rep1, "备用图片地址加载失败（" + rep2 + "）：" + describeImageLoadError(e));
                                                // Returning false lets Glide show the error drawable
                                                // set below.
                                                return false;
                                            }

                                            @Override
                                            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                                                return false;
                                            }
                                        }).error(R.mipmap.index_normal).into(image);
                            }
                        }
                        break;
                }
            }
        };
    }

    /**
     * Builds a one-line description: a fixed text when no exception is given, else the exception
     * message followed by at most three root causes that carry a message. For example, causes
     * IOException "timeout", one with no message, and SocketException "reset" give ";
     * cause1=IOException: timeout; cause2=SocketException: reset", since the counter only advances
     * for causes that are written.
     */
    private String describeImageLoadError(@Nullable GlideException exception) {
        if (exception == null) {
            return "Glide 图片加载失败";
        }

        StringBuilder builder = new StringBuilder();
        builder.append("GlideException");
        if (!TextUtils.isEmpty(exception.getMessage())) {
            builder.append(": ").append(exception.getMessage());
        }

        List<Throwable> rootCauses = exception.getRootCauses();
        if (rootCauses != null) {
            int index = 0;
            for (Throwable throwable : rootCauses) {
                if (throwable == null || TextUtils.isEmpty(throwable.getMessage())) {
                    continue;
                }
                builder.append("; cause").append(++index).append("=")
                        .append(throwable.getClass().getSimpleName())
                        .append(": ")
                        .append(throwable.getMessage());
                if (index >= 3) {
                    break;
                }
            }
        }
        return builder.toString();
    }



    /**
     * Filled only on the old-host retry path in setImageSource and read by the handler; entries
     * are replaced under the same key rather than removed after a retry, and destroyRes clears and
     * nulls the map.
     */
    private Map<Integer ,ImageView> map=new HashMap<>();

    /**
     * Rejects null, empty and whitespace-only text and the word null in any case with surrounding
     * spaces, so " NULL " is not treated as a URL.
     */
    private boolean hasValidMediaUrl(String imageUrl) {
        return !TextUtils.isEmpty(imageUrl) && !imageUrl.trim().isEmpty() && !"null".equalsIgnoreCase(imageUrl.trim());
    }

    /**
     * Finds the item's current index, first by reference and then by equals through indexOf, and
     * returns -1 when the list is null or empty, the item is null, or it is no longer in the list.
     */
    private int getSafeItemPosition(MessageRecordBean.RecordBean.RecordItemBean item) {
        List<MessageRecordBean.RecordBean.RecordItemBean> dataList = getItems();
        if (dataList == null || dataList.isEmpty() || item == null) {
            return -1;
        }

        for (int i = 0; i < dataList.size(); i++) {
            if (dataList.get(i) == item) {
                return i;
            }
        }

        int indexByObject = dataList.indexOf(item);
        if (indexByObject >= 0 && indexByObject < dataList.size()) {
            return indexByObject;
        }

        return -1;
    }

    /**
     * Last attempt for a thumbnail: the view is tagged with the fallback URL so the first
     * request's late callbacks no longer match, and a failure here is reported under the original
     * URL with no further retry.
     */
    private void loadFallbackImage(String fallbackUrl, String imageUrl, ImageView imageView) {
        imageView.setTag(R.id.iv_video_pic, fallbackUrl);
        Glide.with(context)
                .asDrawable()
                .load(fallbackUrl)
                .listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        if (!TextUtils.equals(fallbackUrl, (String) imageView.getTag(R.id.iv_video_pic))) {
                            return false;
                        }
                        notifyImageLoadError(imageUrl, "备用视频封面地址加载失败（" + fallbackUrl + "）：" + describeImageLoadError(e));
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        return false;
                    }
                })
                .error(R.mipmap.index_normal)
                .into(imageView);
    }

    private void notifyImageLoadError(String imageUrl, String message) {
        // Nothing is reported without a listener or for an invalid URL; an empty message is
        // replaced by a default text.
        if (imageLoadErrorListener == null || !hasValidMediaUrl(imageUrl)) {
            return;
        }
        imageLoadErrorListener.onImageLoadError(imageUrl, TextUtils.isEmpty(message) ? "图片加载失败" : message);
    }

    /**
     * The trimmed URL becomes the view's tag before loading; each failure callback compares it
     * with the tag so only the view's latest request acts.
     */
    private void setImageSource(String imgurl, String fallbackUrl, ImageView imageView, int position) {
        if (!hasValidMediaUrl(imgurl) || imageView == null || context == null) {
            return;
        }
        final String imageUrl = imgurl.trim();
        // An invalid fallback becomes null, which skips the fallback step on failure.
        final String finalFallbackUrl = hasValidMediaUrl(fallbackUrl) ? fallbackUrl.trim() : null;
        imageView.setTag(R.id.iv_video_pic, imageUrl);
        Glide.with(context)
                .asDrawable()
                .load(imageUrl)
                .listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        if (!TextUtils.equals(imageUrl, (String) imageView.getTag(R.id.iv_video_pic))) {
                            // Returning true for a stale request stops Glide from putting the
                            // error drawable onto a view that now shows another item.
                            return true;
                        }
                        Context currentContext = context;
                        if (currentContext == null) {
                            return true;
                        }
                        // Order on failure: the fallback URL if it differs from the failed one and
                        // the network is up, then the old-host retry, then a report to the
                        // listener.
                        if (finalFallbackUrl != null && !finalFallbackUrl.equals(imageUrl) && Config.isNetConnected(currentContext)) {
                            loadFallbackImage(finalFallbackUrl, imageUrl, imageView);
                            return true;
                        }
                        if (imageUrl.startsWith(HOST_IP_OLD) && Config.isNetConnected(currentContext)
                                && handler != null && map != null) {
                            // The key is view id plus layout position; for example, an id of 1000
                            // at position 3 gives 1003, which the handler uses to find this view.
                            map.remove(imageView.getId() + position);
                            map.put(imageView.getId() + position, imageView);
                            Message message = new Message();
                            Bundle bundle = new Bundle();
                            bundle.putInt("id", imageView.getId() + position);
                            bundle.putString("url", imageUrl);
                            message.setData(bundle);
                            message.what = HANDLER_MSG_LOAD_IMAGE;
                            // Sent to the main-looper handler so the retry runs after this failure
                            // callback has returned.
                            handler.sendMessage(message);
                            // Returning true keeps Glide from applying the error drawable while
                            // the retry is pending.
                            return true;
                        }
                        Log.i("setImageSource rep", "this network is connect :" + Config.isNetConnected(currentContext));
                        notifyImageLoadError(imageUrl, describeImageLoadError(e));
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        return false;
                    }
                })
                .error(R.mipmap.index_normal)
                .into(imageView);
    }

    /**
     * Call when the adapter is no longer used: pending retry messages are removed, and with
     * handler, context and map nulled, setImageSource returns early and no further retry is
     * queued.
     */
    public void destroyRes() {
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
            context = null;
        }

        if (map != null) {
            map.clear();
        }
        map = null;

    }

    public void setOnAdapterItemClickListener(OnAdapterItemClickListener listener) {
        itemClickListener = listener;
    }

    public void setOnImageLoadErrorListener(OnImageLoadErrorListener listener) {
        imageLoadErrorListener = listener;
    }

    @SuppressLint("UseCompatLoadingForDrawables")
    @Override
    protected void onBindViewHolder(@NonNull QuickViewHolder quickViewHolder, int i, @Nullable MessageRecordBean.RecordBean.RecordItemBean bean) {
        if (bean == null) {
            return;
        }

        TextView tvContent = quickViewHolder.getView(R.id.tv_msg_content);
        // The first matching rule picks the label: the first fixed title, then a record type of
        // alert or the second fixed title, then cloudVideo, then either alert type value, else a
        // default string.
        if (bean.getTitle() != null && bean.getTitle().equals("一键呼叫")) {
            tvContent.setText(context.getString(R.string.index_oneTouchCall));
        } else if (bean.getRecordType() != null && bean.getRecordType().equals("alert") || (bean.getTitle() != null && bean.getTitle().equals("移动侦测警报"))) {
            tvContent.setText(context.getString(R.string.NAX_text_182));
        } else if (bean.getRecordType() != null && bean.getRecordType().equals("cloudVideo")) {
            tvContent.setText(context.getString(R.string.NAX_text_85));
        } else if (bean.getAlertType() != null && (bean.getAlertType().equals("设备通知") || bean.getAlertType().equals("remind"))) {
            tvContent.setText(context.getString(R.string.NAX_text_287));
        } else {
            tvContent.setText(context.getString(R.string.NAX_text_288));
        }
        TextView tvTime = quickViewHolder.getView(R.id.tv_msg_time);
        tvTime.setText(Utils.transformTimestampToDate(bean.getCreateTime(), 2));
        ImageView ivPromptIcon = quickViewHolder.getView(R.id.iv_prompt_icon);
        // A value of "1" selects the ready_md icon and any other value the no_ready_md icon.
        if (bean.getIsRead().equals("1")) {
            Drawable drawable = context.getDrawable(R.mipmap.ready_md);
            Glide.with(context).load(drawable).into(ivPromptIcon);
        } else {
            Drawable drawable = context.getDrawable(R.mipmap.no_ready_md);
            Glide.with(context).load(drawable).into(ivPromptIcon);
        }
        if (bean.isSelect()) {
            tvContent.setTextColor(0xFF236EFF);
            tvTime.setTextColor(0xFF236EFF);
        } else {
            tvContent.setTextColor(0xFF333333);
            tvTime.setTextColor(0xFF333333);
        }

        try {
            ImageView ivViedePic = quickViewHolder.getView(R.id.iv_video_pic);
            ImageView ivPlayIcon = quickViewHolder.getView(R.id.iv_play_icon);
            View rlMsgRight = quickViewHolder.getView(R.id.rl_msg_right);

            // Each bind first resets the thumbnail: the old Glide request is cleared, the tag
            // emptied so that request's callbacks no longer match, and the placeholder shown with
            // play icon and right panel hidden, so a recycled row does not keep the previous
            // item's image.
            Glide.with(context).clear(ivViedePic);
            ivViedePic.setTag(R.id.iv_video_pic, null);
            ivViedePic.setImageResource(R.mipmap.index_normal);
            ivPlayIcon.setVisibility(View.GONE);
            rlMsgRight.setVisibility(View.GONE);

            // Null content gives a null bean and leaves the panel hidden; malformed JSON throws
            // and is caught below.
            MessageContentBean messageContentBean = gson.fromJson(bean.getContent(), MessageContentBean.class);
            // A record with a valid mp4 URL shows the play icon and panel with the thumbnail URL,
            // else the first img entry, else the placeholder; records without one show the panel
            // only if one of those images exists.
            if (messageContentBean != null && hasValidMediaUrl(messageContentBean.getMp4FileUrl())) {
                if (hasValidMediaUrl(messageContentBean.getThumbnailFileUrl())) {
                    setImageSource(messageContentBean.getThumbnailFileUrl(), messageContentBean.getThumbnailFileFallbackUrl(), ivViedePic, quickViewHolder.getLayoutPosition());
                } else if (messageContentBean.getImg() != null && messageContentBean.getImg().length > 0 && hasValidMediaUrl(messageContentBean.getImg()[0])) {
                    // An img entry is a file name joined to a fixed base address with a resize
                    // query appended; no fallback is passed.
                    setImageSource("https://files.example/" + messageContentBean.getImg()[0] + "?x-oss-process=image/resize,m_lfit,w_220", null, ivViedePic, quickViewHolder.getLayoutPosition());
                } else {
                    Glide.with(context).clear(ivViedePic);
                    ivViedePic.setImageResource(R.mipmap.index_normal);
                }
                ivPlayIcon.setVisibility(View.VISIBLE);
                rlMsgRight.setVisibility(View.VISIBLE);
            } else if (messageContentBean != null && hasValidMediaUrl(messageContentBean.getThumbnailFileUrl())) {
                setImageSource(messageContentBean.getThumbnailFileUrl(), messageContentBean.getThumbnailFileFallbackUrl(), ivViedePic, quickViewHolder.getLayoutPosition());
                ivPlayIcon.setVisibility(View.GONE);
                rlMsgRight.setVisibility(View.VISIBLE);
            } else if (messageContentBean != null
                    && messageContentBean.getImg() != null
                    && messageContentBean.getImg().length > 0
                    && hasValidMediaUrl(messageContentBean.getImg()[0])) {
                setImageSource("https://files.example/" + messageContentBean.getImg()[0] + "?x-oss-process=image/resize,m_lfit,w_220", null, ivViedePic, quickViewHolder.getLayoutPosition());
                ivPlayIcon.setVisibility(View.GONE);
                rlMsgRight.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            // Any exception from view lookup, parsing or loading hides the right panel; the text,
            // time and icon set above remain.
            Log.e("X_V720_TAG", "msg loading failed", e);
            quickViewHolder.getView(R.id.rl_msg_right).setVisibility(View.GONE);
        }

        quickViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (itemClickListener != null && bean != null) {
                    // Looks up the item's index now rather than using the bind-time index, so
                    // insertions or removals since binding are reflected, and a click on an item
                    // no longer in the list is dropped.
                    int position = getSafeItemPosition(bean);
                    if (position == -1) {
                        return;
                    }
                    itemClickListener.onAdapterItemClick(quickViewHolder, position, bean, v);
                }
            }
        });
    }

    @NonNull
    @Override
    protected QuickViewHolder onCreateViewHolder(@NonNull Context context, @NonNull ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_message, viewGroup, false);
        return new QuickViewHolder(view);
    }
}
