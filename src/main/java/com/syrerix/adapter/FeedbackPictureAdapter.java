/*
 * Binds feedback picture items into rows that are either a chosen picture with a delete button or
 * an "add picture" tile, picked by the item's layout type string. Picture rows load the item's
 * file with Glide and report delete taps with the row's current layout position. Upload rows
 * report taps through the choose listener. Both listeners sit in fields and are checked for null
 * at tap time, so they can be set before or after rows are bound.
 */
package com.syrerix.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.chad.library.adapter4.BaseQuickAdapter;
import com.chad.library.adapter4.viewholder.QuickViewHolder;
import com.syrerix.bean.FeedbackPictureBean;
import com.syrerix.v720.R;

import java.util.List;

public class FeedbackPictureAdapter extends BaseQuickAdapter<FeedbackPictureBean, QuickViewHolder> {

    /**
     * Context given by the caller; it is used only as the Glide request scope for picture rows.
     */
    private Context context;
    private OnChoosePicture choosePictureListener;
    private OnDeletePicture deletePictureListener;

    public void setOnChoosePicture(OnChoosePicture choosePictureListener) {
        this.choosePictureListener = choosePictureListener;
    }

    public void setOnDeletePicture(OnDeletePicture deletePictureListener) {
        this.deletePictureListener = deletePictureListener;
    }

    public FeedbackPictureAdapter(@NonNull List<? extends FeedbackPictureBean> list, Context context) {
        super(list);
        this.context = context;

    }

    @Override
    protected void onBindViewHolder(@NonNull QuickViewHolder quickViewHolder, int i, @Nullable FeedbackPictureBean feedbackPictureBean) {

        // Both checks trim the type first, so " picture " still matches. A type that is neither
        // "picture" nor "upload" leaves the recycled row's visibility and listeners as they were
        // last bound.
        if (feedbackPictureBean.getLayoutType().trim().equals("picture")) {
            RelativeLayout rl_choose_picture = quickViewHolder.getView(R.id.rl_choose_picture);
            rl_choose_picture.setVisibility(View.VISIBLE);
            LinearLayout ll_choose_picture = quickViewHolder.getView(R.id.ll_choose_picture);
            ll_choose_picture.setVisibility(View.GONE);
            ImageView iv_picture = quickViewHolder.getView(R.id.iv_picture);
            ImageView iv_del_picture = quickViewHolder.getView(R.id.iv_del_picture);
            // Glide loads whatever getFile() returns into the thumbnail; the delete icon sits over
            // it inside the same layout.
            Glide.with(context).load(feedbackPictureBean.getFile()).into(iv_picture);

            iv_del_picture.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read when the tap happens, not at bind time, so it stays
                    // correct after earlier rows are removed without rebinding this one.
                    if (deletePictureListener != null)
                        deletePictureListener.onDeletePicture(feedbackPictureBean, quickViewHolder.getLayoutPosition());
                }
            });

        }

        // Mirror of the picture branch: the tile is shown and the picture layout hidden, so a
        // recycled picture row turns into an upload tile.
        if (feedbackPictureBean.getLayoutType().trim().equals("upload")) {
            LinearLayout ll_choose_picture = quickViewHolder.getView(R.id.ll_choose_picture);
            ll_choose_picture.setVisibility(View.VISIBLE);
            RelativeLayout rl_choose_picture = quickViewHolder.getView(R.id.rl_choose_picture);
            rl_choose_picture.setVisibility(View.GONE);

            ll_choose_picture.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (choosePictureListener != null)
                        choosePictureListener.onChoosePicture(feedbackPictureBean);
                }
            });

        }
    }

    @NonNull
    @Override
    protected QuickViewHolder onCreateViewHolder(@NonNull Context context, @NonNull ViewGroup viewGroup, int i) {

        // attachToRoot is false because RecyclerView adds the row view to its parent itself.
        View mInflate = LayoutInflater.from(context).inflate(R.layout.item_feedback_picture, viewGroup, false);

        return new QuickViewHolder(mInflate);
    }


    /**
     * Receives the bean and its layout position as read at tap time, which the caller can use to
     * remove the row.
     */
    public interface OnDeletePicture {
        void onDeletePicture(FeedbackPictureBean data, int position);
    }

    public interface OnChoosePicture {
        void onChoosePicture(FeedbackPictureBean project);
    }

}
