/*
 * Binds cloud-plan order rows from a list of order items into the item_cloud_order layout, which
 * onCreateViewHolder inflates. For each row, onBindViewHolder turns the order's state code into a
 * status label through formatOrdState. A second switch on the same code then picks the text
 * colours, the status image, the action button text and whether the payment countdown shows. The
 * pay-type text comes from substring matches on the order type, and the amount falls back to the
 * USD figure when the plain amount is null. Two optional listeners, each set through its setter,
 * receive taps on the action button and on the whole row, and row taps report the position found
 * by getSafeItemPosition.
 */
package com.syrerix.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.chad.library.adapter4.BaseQuickAdapter;
import com.chad.library.adapter4.viewholder.QuickViewHolder;
import com.google.gson.Gson;
import com.syrerix.bean.CloudOrderBean;
import com.syrerix.bean.ProductNameBean;
import com.syrerix.common.util.ProductInfoUtil;
import com.syrerix.common.util.Utils;
import com.syrerix.v720.R;

import java.util.List;

/**
 * 云套餐 - 订单列表适配器
 */
public class CloudOrderAdapter extends BaseQuickAdapter<CloudOrderBean.DataBean.ListItemBean, QuickViewHolder> {

    /**
     * Used for every string lookup in formatOrdState and onBindViewHolder.
     */
    private final Context context;
    private final Gson gson;
    private List<CloudOrderBean.DataBean.ListItemBean> list;

    /**
     * The list goes to the base adapter as its item source, which getItems later reads; the same
     * reference is also kept in list.
     */
    public CloudOrderAdapter(@NonNull List<CloudOrderBean.DataBean.ListItemBean> list, Context context, Gson gson) {
        super(list);
        this.list = list;
        this.context = context;
        this.gson = gson;
    }

    // 订单支付状态描述显示
    private String formatOrdState(String payState) {
        // Codes 3 and 4 share one label, as do 5, 6 and 7; any other code, such as "8", falls
        // through to the empty string. A null payState throws NullPointerException, since a string
        // switch calls hashCode on it.
        switch (payState) {
            case "0":
                return context.getString(R.string.NAX_text_143);//未支付
            case "1":
                return context.getString(R.string.NAX_text_267); //支付回调成功
            case "2":
                return context.getString(R.string.NAX_text_140);//已支付
            case "3":
                return context.getString(R.string.NAX_text_268); //套餐已激活
            case "4":
                return context.getString(R.string.NAX_text_268);//套餐已激活
            case "5":
                return context.getString(R.string.historyOrder_refunded);//已退款
            case "6":
                return context.getString(R.string.historyOrder_refunded);//已退款
            case "7":
                return context.getString(R.string.historyOrder_refunded);//已退款

        }
        return "";
    }

    @Override
    @SuppressLint("SetTextI18n")
    protected void onBindViewHolder(@NonNull QuickViewHolder holder,
                                    @SuppressLint("RecyclerView") int position,
                                    @Nullable CloudOrderBean.DataBean.ListItemBean item) {

        // Views are looked up by id from the holder on every bind instead of being cached.
        TextView tv_ord_status = holder.getView(R.id.tv_ord_status);
        TextView tv_ord_pay_time = holder.getView(R.id.tv_ord_pay_time);
        TextView tv_ord_amount = holder.getView(R.id.tv_ord_amount);
        TextView tv_ord_amount_title = holder.getView(R.id.tv_ord_amount_title);
        // The amount title gets a full-width colon appended to the localized word.
        tv_ord_amount_title.setText(context.getString(R.string.NAX_text_92)+"：");
        Button btn_ord_operate = holder.getView(R.id.btn_ord_operate);
        ImageView iv_ord_status = holder.getView(R.id.iv_ord_status);
        TextView tv_ord_device_id= holder.getView(R.id.tv_ord_device_id);
        TextView tv_ord_pkg= holder.getView(R.id.tv_ord_pkg);
        TextView tv_ord_number= holder.getView(R.id.tv_ord_number);
        TextView tv_ord_time= holder.getView(R.id.tv_ord_time);
        TextView tv_ord_type= holder.getView(R.id.tv_ord_type);
        // The state code drives both this label and the styling switch below, so a new code has to
        // be added in both places to get a label and a look.
        tv_ord_status.setText(formatOrdState(item.getState()));
        tv_ord_device_id.setText(item.getDevicesCode());
        tv_ord_number.setText(item.getId());
        tv_ord_time.setText(Utils.transformTimestampToDate(item.getCreateTime(),0));
        // The checks run in order and stop at the first match, so a type containing "google" wins
        // over the later ones; a type that matches none leaves tv_ord_type's text as it was.
        if(item.getOrderType().contains("google")){
            tv_ord_type.setText(context.getString(R.string.selectorder_googlePay));
        }else if(item.getOrderType().contains("微信")){
            tv_ord_type.setText(context.getString(R.string.selectorder_wxpay));
        }else if(item.getOrderType().contains("支付宝")){
            tv_ord_type.setText(context.getString(R.string.selectorder_alipay));
        }

        // 隐藏支付倒计时
        tv_ord_pay_time.setVisibility(View.GONE);
        // The countdown and the button are reset to their defaults before the switch, because only
        // state "0" changes them and a recycled row may still show an unpaid order's values.
        btn_ord_operate.setVisibility(View.VISIBLE);
        // Same codes as formatOrdState: 0 unpaid, 1 and 2 paid, 3 and 4 activated, 5 to 7
        // refunded; any other code keeps whatever colours, texts and image the holder already had.
        switch (item.getState()) {
            case "0":
                //未支付
                tv_ord_status.setTextColor(Color.RED);
                tv_ord_pay_time.setText(item.getCountdown());
                tv_ord_pay_time.setVisibility(View.VISIBLE);
                tv_ord_amount.setTextColor(Color.rgb(35, 110, 255));
                btn_ord_operate.setText(R.string.NAX_text_137);
                iv_ord_status.setImageResource(R.mipmap.ord_cloud_status1);
                // Only unpaid orders whose type contains "googlePlay" keep the action button. The
                // match is case-sensitive and narrower than the "google" check above, so a type of
                // plain "google" shows the Google Pay label but hides the button.
                if(item.getOrderType().indexOf("googlePlay")!=-1){
                    btn_ord_operate.setVisibility(View.VISIBLE);//未支付
                }else{
                    btn_ord_operate.setVisibility(View.GONE);
                }
                break;
            case "1": // 支付回调成功
            case "2":
                //已支付
                tv_ord_status.setTextColor(Color.rgb(35, 110, 255));
                tv_ord_pay_time.setText("");
                tv_ord_amount.setTextColor(Color.rgb(35, 110, 255));
                btn_ord_operate.setText(context.getString(R.string.NAX_text_93));
                iv_ord_status.setImageResource(R.mipmap.ord_cloud_status2);
                break;
            // Unlike the paid branch, this one leaves the countdown text untouched; it stays
            // hidden because of the reset before the switch.
            case "3": //已激活
            case "4":
                tv_ord_status.setTextColor(Color.rgb(35, 110, 255));
                tv_ord_amount.setTextColor(Color.rgb(35, 110, 255));
                btn_ord_operate.setText(context.getString(R.string.NAX_text_93));
                iv_ord_status.setImageResource(R.mipmap.ord_cloud_status2);
                break;
            case "5":
            case "6":    //已退款
            case "7":
                tv_ord_status.setTextColor(0xFFFDCC54);
                tv_ord_pay_time.setText("");
                tv_ord_amount.setTextColor(0xFFFDCC54);
                btn_ord_operate.setText(context.getString(R.string.NAX_text_93));
                iv_ord_status.setImageResource(R.mipmap.ord_cloud_status3);
                break;
        }
        // Amount and package name are set inside a try, so a failure here is logged and the click
        // listeners below are still attached.
        try {
            //设置金额
            if(item.getOrderAmount()!=null){
                // Concatenating with "" turns the amount object into text; when getOrderAmount is
                // null the USD amount is shown instead, which prints "null" if that is null too.
                tv_ord_amount.setText(item.getOrderAmount() + "");
            }else{
                tv_ord_amount.setText(item.getOrderAmountUsd()+"");
            }
            if (!TextUtils.isEmpty(item.getLanguage())){
                // The language field is passed to ProductInfoUtil.formatProduct to get the package
                // name; a null result leaves tv_ord_pkg with its old text.
                ProductNameBean pnb = ProductInfoUtil.Build().formatProduct(item.getLanguage());
                if (pnb != null){
                    tv_ord_pkg.setText(pnb.getName());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The child listener receives the position passed to this bind, captured by the anonymous
        // class; the row listener below instead looks up the item's index at tap time.
        holder.getView(R.id.btn_ord_operate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (childListener != null) {
                    childListener.onAdapterViewChildClick(holder, position, item, v);
                }
            }
        });
        // A row tap is dropped without notice when no listener is set, the item is null, or the
        // item is no longer found in the adapter's list.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (itemClickListener != null) {
                    if (item != null) {
                        int safePosition = getSafeItemPosition(item);
                        if (safePosition == -1) {
                            return;
                        }
                        itemClickListener.onAdapterItemClick(holder, safePosition, item, v);
                    }
                }
            }
        });
    }

    /**
     * Finds the item's current index, first by identity so the exact bound object matches even if
     * equals is overridden, then through indexOf and equals for a replaced but equal item. It
     * returns -1 for a null item, a null or empty list, or no match. With items [a, b, c] and item
     * b, the loop returns 1.
     */
    private int getSafeItemPosition(CloudOrderBean.DataBean.ListItemBean item) {
        List<CloudOrderBean.DataBean.ListItemBean> items = getItems();
        if (items == null || items.isEmpty() || item == null) {
            return -1;
        }

        for (int index = 0; index < items.size(); index++) {
            if (items.get(index) == item) {
                return index;
            }
        }

        int position = items.indexOf(item);
        // indexOf already gives -1 or a valid index, so the range check only restates that
        // contract.
        return (position >= 0 && position < items.size()) ? position : -1;
    }

    @Override
    @NonNull
    protected QuickViewHolder onCreateViewHolder(@NonNull Context context, @NonNull ViewGroup parent, int viewType) {
        View inflate = LayoutInflater.from(context).inflate(R.layout.item_cloud_order, parent, false);
        return new QuickViewHolder(inflate);
    }

    /**
     * Null until set; the button handler checks for null before each call.
     */
    private OnAdapterViewChildClickListener childListener;

    public void setOnAdapterViewChildClickListener(OnAdapterViewChildClickListener childListener) {
        this.childListener = childListener;
    }

    /**
     * Called for taps on btn_ord_operate with the holder, the bind-time position, the item and the
     * tapped view.
     */
    public interface OnAdapterViewChildClickListener {
        void onAdapterViewChildClick(QuickViewHolder helper, int position, CloudOrderBean.DataBean.ListItemBean item, View v);
    }

    /**
     * Null until set; row taps are ignored while it is null.
     */
    private OnAdapterItemClickListener itemClickListener;

    public void setOnAdapterItemClickListener(OnAdapterItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    /**
     * Called for row taps with the index resolved by getSafeItemPosition at the moment of the tap.
     */
    public interface OnAdapterItemClickListener {
        void onAdapterItemClick(QuickViewHolder helper, int position, CloudOrderBean.DataBean.ListItemBean item,
                                View v);
    }
}
