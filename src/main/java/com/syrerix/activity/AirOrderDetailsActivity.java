/*
 * Shows the latest order for one device's paid service and how much service time is left. initData
 * takes the device from the "device" extra, builds a one-item order query and sends it through
 * PayPresenter. The answer returns through onHttpSuccess, which fills the order fields and then
 * styles the expiry block from an end timestamp kept in shared preferences. The purchase button
 * opens PurchaseSuperResolutionActivity through an activity-result launcher, and result 358
 * re-runs the same query so the page refreshes after buying.
 */
package com.syrerix.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.syrerix.bean.AnyEventType;
import com.syrerix.bean.CloudOrderBean;
import com.syrerix.bean.DeviceListBean;
import com.syrerix.bean.ReqOrderBean;
import com.syrerix.bean.ReqOrderConditionBean;
import com.syrerix.common.config.Config;
import com.syrerix.common.util.ProductInfoUtil;
import com.syrerix.common.util.SharedPreUtil;
import com.syrerix.common.util.Utils;
import com.syrerix.presenter.PayPresenter;
import com.syrerix.v720.R;

import org.json.JSONObject;

public class AirOrderDetailsActivity extends BaseActivity implements View.OnClickListener {
    private TextView tvOrdPkg;
    private TextView tvOrdDeviceId,tv_air_order_close;
    private TextView tvOrdTime;
    private TextView tv_air_order_date;
    private TextView tvOrdAmount;
    private Button btnOrdOperate;
    private PayPresenter presenter;
    private ReqOrderBean reqOrderBean;
    private ReqOrderConditionBean conditionBean;
    /**
     * First order from the latest search response; it is replaced each time a response with orders
     * is handled.
     */
    private CloudOrderBean.DataBean.ListItemBean myOrderData;
    private TextView tv_air_order,tv_ord_status,tv_ord_type;
    private TextView tv_air_order_time,tv_air_order_days;
    private DeviceListBean.DeviceDataBean deviceBean;
    private ImageView iv_ord_status;
    private LinearLayout ll_order_details;
    private void initViews() {
        findViewById(R.id.iv_air_back).setOnClickListener(this);
        tvOrdPkg = (TextView) findViewById(R.id.tv_ord_pkg);
        tvOrdDeviceId = (TextView) findViewById(R.id.tv_ord_device_id);
        tvOrdTime = (TextView) findViewById(R.id.tv_ord_time);
        tvOrdAmount = (TextView) findViewById(R.id.tv_ord_amount);
        btnOrdOperate = (Button) findViewById(R.id.btn_ord_operate);
        btnOrdOperate.setOnClickListener(this);
        tv_air_order=findView(R.id.tv_air_order);
        tv_air_order.setOnClickListener(this);
        tv_ord_status=findView(R.id.tv_ord_status);
        tv_ord_type=findView(R.id.tv_ord_type);
        tv_air_order_days=findView(R.id.tv_air_order_days);
        tv_air_order_time=findView(R.id.tv_air_order_time);
        tv_air_order_date=findView(R.id.tv_air_order_date);
        iv_ord_status=findView(R.id.iv_ord_status);
        tv_air_order_close =findView(R.id.tv_air_order_close);
        ll_order_details=findView(R.id.ll_order_details);
    }

    @Override
    public void onClick(View v, int id) {
        // The three checks are separate ifs, but each view id matches at most one of them.
        if(v.getId()==R.id.iv_air_back){
            finish();
        }
        // Started through the launcher rather than startActivity so that its result code reaches
        // the callback registered in initListener.
        if (v.getId() == R.id.btn_ord_operate) {
            Intent intent = new Intent();
            intent.putExtra("device",deviceBean);
            intent.setClass(mContext, PurchaseSuperResolutionActivity.class);
            launcher.launch(intent);
        }
        // Opens the order list for the same device without waiting for a result, so coming back
        // from it does not refresh this page.
        if (v.getId() == R.id.tv_air_order) {
            Intent intent = new Intent();
            intent.putExtra("device",deviceBean);
            intent.setClass(mContext, CloudOrderActivity.class);
            startActivity(intent);
        }
    }
    private ActivityResultLauncher launcher;
    @Override
    public void initView() {
        setColorBar(R.color.white);
        initViews();
    }

    @Override
    public int getLayoutRes() {
        return R.layout.activity_air_order_details;
    }
    @Override
    public void initListener() {
        // registerForActivityResult must be called before the activity reaches STARTED, and
        // launcher must exist before the purchase button is clicked.
        launcher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                new ActivityResultCallback<ActivityResult>() {
                    @Override
                    public void onActivityResult(ActivityResult result) {
                        // 358: result code returned after a purchase
                        if(result.getResultCode() == 358) {
                            sysOrderByIdSearch();
                        }
                    }
                });

    }
    @Override
    public void initData() {
        // The device must be present, because sysOrderByIdSearch reads its devices code when it
        // builds the first query.
        deviceBean = (DeviceListBean.DeviceDataBean) getIntent().getSerializableExtra("device");
        // The presenter is created before the search because sysOrderByIdSearch calls it directly.
        presenter = new PayPresenter(this);
        sysOrderByIdSearch();
        buildDialog();
    }
    private void sysOrderByIdSearch() {
        // The request and condition are built only on the first call; later calls, such as the
        // refresh after a purchase result, resend the same objects.
        if (reqOrderBean == null) {
            reqOrderBean = new ReqOrderBean();
            // Page 1 with size 1 asks for a single order, which sysOrderSearchResult reads as
            // element 0.
            reqOrderBean.setPageNum(1);
            reqOrderBean.setPageSize(1);
            conditionBean = new ReqOrderConditionBean();
            conditionBean.setState("2");
            conditionBean.setDevicesCode(deviceBean.getDevicesCode());
        }
        reqOrderBean.setCondition(conditionBean);

        // The loading indicator is hidden in onHttpSuccess or onHttpError, whichever answers.
        showLoading();
        presenter.sysOrderSearch(Config.getToken(), reqOrderBean);
    }
    @SuppressLint("SetTextI18n")
    private void sysOrderSearchResult(CloudOrderBean cloudOrderBean) {
        // A total of 0 hides the order block but still falls through to the expiry section below.
        if (cloudOrderBean.getData().getTotal() == 0) {
            ll_order_details.setVisibility(View.GONE);
        } else {
            try {
                myOrderData = cloudOrderBean.getData().getList().get(0);
                // Orders with no language, or whose language contains the marker substring, are
                // shown; any other order hides the block and returns early, which also skips the
                // expiry section.
                if(myOrderData.getLanguage()==null || myOrderData.getLanguage().contains("超分")){
                    ll_order_details.setVisibility(View.VISIBLE);
                    tvOrdDeviceId.setText(myOrderData.getDevicesId());
                    tvOrdTime.setText(Utils.transformTimestampToDate(myOrderData.getCreateTime(),0));
                    // When formatProductName returns a non-empty string, it is parsed as JSON and
                    // its "name" field is shown; if parsing fails, the package label keeps its
                    // previous text.
                    String product= ProductInfoUtil.Build().formatProductName(myOrderData.getLanguage());
                    if(TextUtils.isEmpty(product)){
                        tvOrdPkg.setText(myOrderData.getProductName());
                    }else {
                        try {
                            JSONObject productObj = new JSONObject(product);
                            tvOrdPkg.setText(productObj.getString("name"));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    // The local amount is preferred; the USD amount is used only when the local
                    // one is null.
                    if (myOrderData.getOrderAmount() != null) {
                        tvOrdAmount.setText("" + myOrderData.getOrderAmount());
                    } else {
                        tvOrdAmount.setText("" + myOrderData.getOrderAmountUsd());
                    }
                    // The raw order type is shown first. It is then replaced by a localized label
                    // when it contains one of three payment substrings, checked in order so the
                    // first match wins.
                    tv_ord_type.setText(myOrderData.getOrderType());
                    if(myOrderData.getOrderType().contains("google")){
                        tv_ord_type.setText(getString(R.string.selectorder_googlePay));
                    }else if(myOrderData.getOrderType().contains("微信")){
                        tv_ord_type.setText(getString(R.string.selectorder_wxpay));
                    }else if(myOrderData.getOrderType().contains("支付宝")){
                        tv_ord_type.setText(getString(R.string.selectorder_alipay));
                    }
                }else {
                    ll_order_details.setVisibility(View.GONE);
                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        try {
            // The end timestamp is stored per device under a key ending in its devices code. An
            // empty value leaves the expiry views untouched, and a non-numeric one is swallowed by
            // the empty catch.
            String aiSuperServerEndTimeStamp=SharedPreUtil.getString(this,"aiSuperServerDevEndTimeSp"+deviceBean.getDevicesCode(),"");
            if(!aiSuperServerEndTimeStamp.isEmpty()){
                String date= Utils.transformTimestampToDate(Long.parseLong(aiSuperServerEndTimeStamp),0);
                tv_air_order_days.setText(date);
                // When DayDff(now, end) is zero or less, the views turn red, the close label is
                // shown and the day count is computed with the arguments swapped. Otherwise the
                // green opened status is shown and the close label is hidden.
                if(Utils.DayDff(System.currentTimeMillis(), Long.parseLong(aiSuperServerEndTimeStamp))<=0){
                    String str1=Utils.DayDff(Long.parseLong(aiSuperServerEndTimeStamp), System.currentTimeMillis())+getResources().getString(R.string.NAX_text_76);
                    tv_air_order_time.setText(str1);
                    tv_air_order_date.setText(getResources().getString(R.string.NAX_text_67)+":");
                    tv_ord_status.setText(getResources().getString(R.string.NAX_text_67));
                    tv_ord_status.setTextColor(getColor(R.color.red));
                    tv_air_order_days.setTextColor(getColor(R.color.red));
                    tv_air_order_time.setTextColor(getColor(R.color.red));
                    tv_air_order_date.setTextColor(getColor(R.color.red));
                    tv_air_order_close.setVisibility(View.VISIBLE);
                    // The selected state of the status icon follows the branch: false here, true
                    // in the opened branch.
                    iv_ord_status.setSelected(false);
                }else {
                    String str1=Utils.DayDff(System.currentTimeMillis(), Long.parseLong(aiSuperServerEndTimeStamp))+getResources().getString(R.string.NAX_text_76);
                    tv_air_order_time.setText(str1);
                    tv_air_order_date.setText(getResources().getString(R.string.NAX_text_251));
                    tv_ord_status.setText(getResources().getString(R.string.deviceInfo_haveOpened));
                    tv_ord_status.setTextColor(getColor(R.color.nax_green));
                    tv_air_order_days.setTextColor(getColor(R.color.black));
                    tv_air_order_time.setTextColor(getColor(R.color.CharcoalGray));
                    tv_air_order_date.setTextColor(getColor(R.color.CharcoalGray));
                    tv_air_order_close.setVisibility(View.GONE);
                    iv_ord_status.setSelected(true);
                }
            }
        }catch (Exception e){}
    }

    @Override
    public void onHttpSuccess(int what, Message msg) {
        super.onHttpSuccess(what, msg);
        hideLoading();
        // Only response code 311 is handled; any other code just hides the loading indicator.
        switch (what) {
            case 311:
                sysOrderSearchResult((CloudOrderBean) msg.obj);
                break;

        }
    }

    @Override
    public void onHttpError(int errorType, String msg, Object load) {
        super.onHttpError(errorType, msg, load);
        hideLoading();
        // A null error message shows no toast, but loading is hidden either way.
        if (msg != null) {
            showToast(msg);
        }
    }

    @Override
    public void EventBus(AnyEventType anyEventType) {
        super.EventBus(anyEventType);
        if (anyEventType.getObj() == null)
            return;
        int code = anyEventType.getCode();
        switch (code) {
            default:

                break;
        }
    }



}
