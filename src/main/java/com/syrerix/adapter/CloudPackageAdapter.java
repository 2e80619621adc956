/*
 * Binds cloud-plan packages into item_cloud_package rows, giving the selected package a different
 * background and showing its price, name, type and a per-day price hint. Whether the device is in
 * China is read once in the constructor, and together with the package's subscription flag it
 * decides whether the subscription type text and the discount label appear. The per-day hint
 * divides a price by the days field parsed from the package's productInfo JSON. parseStringToFloat
 * pulls a number out of formatted price text, and formatCeilToTwoDecimals rounds the result up to
 * three places.
 */
package com.syrerix.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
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
import com.syrerix.bean.ProductNameBean;
import com.syrerix.common.util.ProductInfoUtil;
import com.syrerix.common.util.SysLanguageHelper;
import com.syrerix.v720.R;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * 云套餐 - 套餐列表适配器
 */
public class CloudPackageAdapter extends BaseQuickAdapter<CloudPackageBean.DataBean.PackageBean, QuickViewHolder> {

    private final Context context;
    private final Gson gson;
    /**
     * Read once at construction, so this adapter never picks up a later change in that result.
     */
    private final boolean inChina;

    public CloudPackageAdapter(@NonNull List<? extends CloudPackageBean.DataBean.PackageBean> list, Context context, Gson gson) {
        super(list);
        this.context = context;
        this.gson = gson;
        this.inChina = new SysLanguageHelper().inChina(context);
    }

    /**
     * Returns the first signed decimal number found anywhere in str, or 0 when there is none or
     * parsing fails. "$12.99" gives 12.99, while "1,299.00" gives 1 because the comma ends the
     * match; a null str throws.
     */
    private float parseStringToFloat(String str) {

        Pattern pattern = Pattern.compile("-?\\d+(\\.\\d+)?");
        Matcher matcher = pattern.matcher(str);
        if (matcher.find()) {
            try {
                return Float.parseFloat(matcher.group());
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        return 0f;
    }

    // 保留三个小数向上取整
    @SuppressLint("DefaultLocale")
    public String formatCeilToTwoDecimals(double value) {
        // 将double转换为BigDecimal，以确保精度不丢失
        BigDecimal bigDecimal = new BigDecimal(String.valueOf(value));

        // 设置舍入模式为向上取整，并设置小数位数为3
        bigDecimal = bigDecimal.setScale(3, RoundingMode.UP);

        // 返回保留三位小数的字符串（不足三位补零）
        return String.format("%.3f", bigDecimal);
    }

    @Override
    @SuppressLint("SetTextI18n")
    protected void onBindViewHolder(@NonNull QuickViewHolder holder, int position, @Nullable CloudPackageBean.DataBean.PackageBean item) {
        LinearLayout ll_item_cloud_pkg = (LinearLayout) holder.findView(R.id.ll_item_cloud_pkg);
        if (item.isSelect()) {
            ll_item_cloud_pkg.setBackgroundResource(R.drawable.bg_item_cloud_pkg_on);
        } else {
            ll_item_cloud_pkg.setBackgroundResource(R.drawable.bg_item_cloud_pkg_off);
        }
        TextView tv_item_cloud_pkg_label = holder.getView(R.id.tv_item_cloud_pkg_label);
        // The label is hidden first and only shown again when the conditions below hold, so a
        // recycled row does not keep an earlier package's label.
        tv_item_cloud_pkg_label.setVisibility(View.GONE);
        // 免费试用
        tv_item_cloud_pkg_label.setText(context.getString(R.string.NAX_text_261) + ((item.hasFreeTrial()) ? "*" : ""));
        // 在中国用户不显示
        if (!inChina && item.getIsSub().equals("1") && item.isDiscount()) {
            // Shown only outside China, for a subscription package ("1") that is marked as a
            // discount; the text gains an asterisk when the package has a free trial.
            tv_item_cloud_pkg_label.setVisibility(View.VISIBLE);
        }
        TextView tv_package_type = holder.getView(R.id.tv_package_type);
        TextView tv_package_price = holder.getView(R.id.tv_package_price);
        TextView tv_package_price_before = holder.getView(R.id.tv_package_price_before);
        TextView tv_package_name = holder.getView(R.id.tv_package_name);
        TextView tv_package_hint = holder.getView(R.id.tv_package_hint);
        // Everything from here on is inside a try, so a failure such as unparseable productInfo
        // JSON is logged and leaves the row as set so far.
        try {
            //设置金额
            tv_package_price.setText(item.getPrice() + "");
            tv_package_price_before.setText(item.getMoneySymbol());
            // formatProduct supplies the title and, for non-subscription packages or rows in
            // China, the type text.
            ProductNameBean pnb = ProductInfoUtil.Build().formatProduct(item);
            tv_package_name.setText(pnb.getTitleText());
            // Outside China a subscription package shows the fixed subscription string instead of
            // the product description.
            if (item.getIsSub().equals("1") && !inChina) {
                tv_package_type.setText(context.getString(R.string.NAX_text_262));
            } else {
                tv_package_type.setText(pnb.getDesc());
            }
            // 计算每天的价格
            JSONObject piJSON = new JSONObject(item.getProductInfo());
            // days stays 0 when productInfo has no days key, and then no per-day hint is set at
            // all.
            int days = 0;
            if (piJSON.has("days")) {
                days = piJSON.getInt("days");
            }
            if (days > 0) {
                // A formatted price, when present, replaces the raw price shown above and becomes
                // the base for the per-day figure.
                if (!TextUtils.isEmpty(item.getFormattedPrice())) {
                    tv_package_price.setText(item.getFormattedPrice());
                    // 保留三个小数向上取整
                    double dayPrice = (double) parseStringToFloat(item.getMoneySymbol() + item.getFormattedPrice()) / days;
                    // The symbol is prepended before parsing, so the regex reads the same text the
                    // screen shows. A price with no digits parses to 0, and the hint then quotes
                    // the whole period: symbol, "0", "/", the day count and the day string.
                    if (dayPrice <= 0) {
                        tv_package_hint.setText(item.getMoneySymbol() + "0" + "/" + (days) + context.getString(R.string.day));
                    } else {
                        // With a formatted price of "30.00" over 7 days, 30 / 7 = 4.2857… rounds
                        // up to 4.286, and the hint reads symbol + "4.286/" + the day string.
                        String dayPrice_format = formatCeilToTwoDecimals(dayPrice);
                        tv_package_hint.setText(item.getMoneySymbol() + dayPrice_format + "/" + (context.getString(R.string.day)));
                    }
                } else {
                    // 保留三个小数向上取整
                    double dayPrice = Double.parseDouble(item.getPrice() + "") / days;
                    // Without a formatted price the raw price is used through its string form. A
                    // price of 9.9 over 30 days gives about 0.33 and shows "0.330", and a price of
                    // 0 shows "0.000", unlike the zero branch above.
                    String dayPrice_format = formatCeilToTwoDecimals(dayPrice);
                    tv_package_hint.setText(item.getMoneySymbol() + dayPrice_format + "/" + (context.getString(R.string.day)));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    @NonNull
    protected QuickViewHolder onCreateViewHolder(@NonNull Context context, @NonNull ViewGroup parent, int viewType) {
        View inflate = LayoutInflater.from(context).inflate(R.layout.item_cloud_package, parent, false);
        return new QuickViewHolder(inflate);
    }

}
