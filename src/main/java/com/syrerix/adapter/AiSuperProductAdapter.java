/*
 * Binds each purchasable package into a selectable card in a list, showing its selection state, an
 * optional label for discounted subscriptions outside China, the price, a per-day price and a
 * duration name. Whether the device is in China is worked out once in the constructor and reused
 * on every bind, switching between a struck-through yuan original price and a hidden one. The
 * duration comes from a "days" field in the item's JSON product info, and a per-day price is
 * derived from it. Any exception while parsing or formatting is printed, and the views not yet set
 * keep their earlier values.
 */
package com.syrerix.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Paint;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.chad.library.adapter4.BaseQuickAdapter;
import com.chad.library.adapter4.viewholder.QuickViewHolder;
import com.google.gson.Gson;
import com.syrerix.bean.CloudPackageBean;
import com.syrerix.common.util.SysLanguageHelper;
import com.syrerix.v720.R;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;

import org.json.JSONObject;

public class AiSuperProductAdapter extends BaseQuickAdapter<CloudPackageBean.DataBean.PackageBean, QuickViewHolder> {
    private Gson gson;
    private boolean inChina = false;
    private final Context context;

    public AiSuperProductAdapter(@NonNull List<? extends CloudPackageBean.DataBean.PackageBean> data, Context context) {
        super(data);
        this.context = context;
        this.gson = gson;
        SysLanguageHelper sysLanguageHelper = new SysLanguageHelper();
        // Evaluated only here, so a region change after construction shows only in a newly created
        // adapter.
        inChina = sysLanguageHelper.inChina(context);
    }
    @SuppressLint("DefaultLocale")
    public String formatCeilToTwoDecimals(double value) {
        // Rounds up to three decimals, not two; going through String.valueOf keeps binary double
        // noise out of the BigDecimal. Example: 0.33333 becomes 0.334. The output uses the default
        // locale's decimal separator.
        return String.format("%.3f",new BigDecimal(String.valueOf(value)).setScale(3,RoundingMode.UP));
    }
    @SuppressLint("SetTextI18n")
    @Override
    protected void onBindViewHolder(@NonNull QuickViewHolder holder, int position, @Nullable CloudPackageBean.DataBean.PackageBean item) {
        LinearLayout ll_item_cloud_pkg;
        TextView tv_item_cloud_pkg_label;
        TextView tv_package_name, tv_package_hint, tv_package_price, tv_package_price_before, tv_package_type;

        ll_item_cloud_pkg = (LinearLayout) holder.findView(R.id.ll_item_cloud_pkg);
        // Both branches are needed because holders are recycled and would otherwise keep another
        // item's background.
        if (item.isSelect()) {
            ll_item_cloud_pkg.setBackgroundResource(R.drawable.bg_item_cloud_pkg_on);
        } else {
            ll_item_cloud_pkg.setBackgroundResource(R.drawable.bg_item_cloud_pkg_off);
        }

        tv_item_cloud_pkg_label = (TextView) holder.getView(R.id.tv_item_cloud_pkg_label);
        // Hidden first on every bind so a recycled holder doesn't keep a visible label; the "*"
        // suffix marks items with a free trial.
        tv_item_cloud_pkg_label.setVisibility(View.GONE);
        tv_item_cloud_pkg_label.setText(context.getString(R.string.NAX_text_261) + (item.hasFreeTrial() ? "*" : ""));

        // Shown only outside China for items whose isSub string is exactly "1" and that are
        // discounted.
        if (!inChina && item.getIsSub().equals("1") && item.isDiscount()) {
            tv_item_cloud_pkg_label.setVisibility(View.VISIBLE);
        }

        tv_package_type = (TextView)holder.getView(R.id.tv_package_type);
        tv_package_price= (TextView)holder.getView(R.id.tv_package_price);
        tv_package_price_before= (TextView)holder.getView(R.id.tv_package_price_before);
        tv_package_name= (TextView)holder.getView(R.id.tv_package_name);
        tv_package_hint= (TextView)holder.getView(R.id.tv_package_hint);
        // Outside China the original-price view keeps its layout space but is not shown; in China
        // it holds "￥" plus the original price, struck through below.
        if (!inChina) {
            tv_package_type.setVisibility(View.INVISIBLE);
        }else{
            tv_package_price_before.setText("￥");
            tv_package_type.setText("￥"+item.getOrigPrice());
        }

        try {
            tv_package_type.setPaintFlags(Paint.STRIKE_THRU_TEXT_FLAG);
            // A product info without "days" leaves days at 0; malformed JSON jumps to the catch
            // block.
            JSONObject jsonObject=new JSONObject(item.getProductInfo());
            int days = 0;
            if (jsonObject.has("days")) {
                days = jsonObject.getInt("days");
            }
            if (days > 0) {
                // The store-formatted price wins when present. Example: 10,000,000 micros over 30
                // days is 0.33333, shown as "0.334/day".
                if(!TextUtils.isEmpty(item.getFormattedPrice())){
                    tv_package_price.setText(""+item.getFormattedPrice());
                    tv_package_hint.setText(formatCeilToTwoDecimals((double) item.getPriceAmountMicros() / 1000000.0 / days) + "/" + context.getString(R.string.day));
                }else{
                    // The fallback parses the raw price as a number; a non-numeric price throws
                    // and is caught below.
                    tv_package_price.setText(""+item.getPrice());
                    tv_package_hint.setText(formatCeilToTwoDecimals( Double.parseDouble(""+item.getPrice()) / days) + "/" + context.getString(R.string.day));
                }
                // Months use integer division by 30. Example: 365 days gives 12 and "1 year", 90
                // gives "3 months", 400 gives "13 months", and 20 stays "20 days".
                int month = days / 30;
                if (month > 0) {
                    if (month % 12 == 0) {
                        tv_package_name.setText(month / 12 + " " + context.getString(R.string.record_year));
                    } else {
                        tv_package_name.setText(month + " " + context.getString(R.string.NAX_text_373));
                    }
                } else {
                    tv_package_name.setText(days + " " + context.getString(R.string.record_day));
                }
            } else {
                // With no positive day count, the price and hint views are not updated.
                tv_package_name.setText("0");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @NonNull
    @Override
    protected QuickViewHolder onCreateViewHolder(@NonNull Context context, @NonNull ViewGroup parent, int viewType) {
        // Not attached to the parent here, because the RecyclerView attaches the holder's view
        // itself.
        View itemView=LayoutInflater.from(context).inflate(R.layout.item_cloud_package,parent,false);
        return new QuickViewHolder(itemView);
    }






}
