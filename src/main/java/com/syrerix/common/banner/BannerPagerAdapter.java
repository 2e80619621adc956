/*
 * Builds one ViewPager page per device entry, filling it with the name, code, battery level, power
 * state, connection state, unread-alert badge and stored cover image, and sends every tap to one
 * registered OnClickListener as a numeric type code. instantiateItem reads extra per-device flags
 * from the remark JSON through parseRemark, loads the cover through LoadImage, and gets the
 * AP-style online state from onLine, which checks the connected Wi-Fi SSID. The click handlers
 * read the list entry when tapped, not when the page is built. The listener must be set with
 * setOnClickImagesListener before any page is tapped, because every handler calls it directly.
 */
package com.syrerix.common.banner;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.syrerix.bean.AlbumBean;
import com.syrerix.bean.DeviceListBean;
import com.syrerix.bean.DeviceRemarkBean;
import com.syrerix.common.config.Config;
import com.syrerix.common.db.MyDbHelper;
import com.syrerix.common.util.SharedPreUtil;
import com.syrerix.spinkit.SpinKitView;
import com.syrerix.v720.R;

import java.util.List;
import java.util.Objects;

public class BannerPagerAdapter extends PagerAdapter {

    /**
     * Held by reference from the constructor, so later changes by the caller to this list affect
     * getCount and which entry a tap delivers.
     */
    private List<DeviceListBean.DeviceDataBean> mList;
    private Activity mContext;
    /**
     * One Gson instance, reused by parseRemark for every page.
     */
    private final Gson gson = new Gson();
    private int defaultImg = R.mipmap.icon_indicator;
    private int mRoundCorners = -1;
    private int showPlay = 0;
    private OnClickListener onClickListener;

    /**
     * Type 4 is sent by two controls: the bottom-bar delete (index_del_device_2) and the delete
     * icon on the item (index_del_device).
     */
    public interface OnClickListener {
        /**
         * 设备服务
         * type=1 设备列表item点击
         * type=2 设备列表item点击设置
         * type=3 设备列表item底部栏点击
         * type=4 设备列表item删除设备
         * type=5 设备列表item消息触发
         * type=6 设备列表item开关机
         * type=7 设备列表item AP设备文字点击
         * type=8 设备列表item编辑（AP）
         * type=9 设备列表item删除分享
         * type=10 设备列表item云存储
         *
         * @param type 点击类型
         */
        void onClick(DeviceListBean.DeviceDataBean item, int type);
    }


    public BannerPagerAdapter(List<DeviceListBean.DeviceDataBean> list, Activity context) {
        mList = list;
        mContext = context;
    }

    @Override
    public int getCount() {
        // When the list is empty the count is 0, so the pager never calls instantiateItem and its
        // modulo by the list size never runs.
        return mList.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // The key object returned by instantiateItem is the page view itself, so identity
        // comparison is enough.
        return view == object;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object)
    {
        // Any exception from removing the page is ignored, so destroying a page never passes a
        // failure on to the pager.
        try {
            container.removeView((View) object);
        }catch (Exception ignored)
        {
        }
    }

    @SuppressLint("SetTextI18n")
    @Override
    public Object instantiateItem(final ViewGroup container, final int realPosition) {
        // Positions below the list size map to themselves, and larger ones wrap around: with 3
        // devices, position 4 gives index 1.
        final int index =realPosition % mList.size();
        // Inflated without attaching to the container, because the page is added to it explicitly
        // just before returning.
        View mView=LayoutInflater.from(mContext).inflate(R.layout.banner_img_layout, container, false);

        LinearLayout networkAP = mView.findViewById(R.id.ll_device_ap);
        LinearLayout networkLayout = mView.findViewById(R.id.index_bottom_tab);
        LinearLayout llNetwork = mView.findViewById(R.id.ll_network);

        ImageView iv_ap_edit = mView.findViewById(R.id.iv_ap_edit);
        ImageView ap_onLine = mView.findViewById(R.id.ap_device_online);
        TextView tv_ap_tittle = mView.findViewById(R.id.tv_ap_tittle);
        TextView tv_ap_name = mView.findViewById(R.id.tv_ap_name);
        TextView apDeviceOnlineText = mView.findViewById(R.id.ap_device_online_text);
        TextView apDeviceText = mView.findViewById(R.id.ap_device_text);
        SpinKitView skLoading = mView.findViewById(R.id.sk_loading);
        // The AP name line combines both fields as "Name(Code)", for example "Cam(ABC123)".
        tv_ap_name.setText(mList.get(index).getDevicesName()+"("+mList.get(index).getDevicesCode()+")");
        networkLayout.setVisibility(View.GONE);

        // Only device types starting with KH04, KH_04 or A7 get the AP row and its type 7 and 8
        // handlers. A null type falls to the else branch, which shows the regular network row
        // instead.
        if (mList.get(index).getDevicesType() != null &&
                (mList.get(index).getDevicesType().startsWith("KH04") || mList.get(index).getDevicesType().startsWith("KH_04") || mList.get(index).getDevicesType().startsWith("A7"))) {
            networkAP.setVisibility(View.VISIBLE);
            llNetwork.setVisibility(View.GONE);

            tv_ap_tittle.setText(mList.get(index).getDevicesType());
            // onLine is evaluated separately for the label and the indicator, and both calls read
            // the current SSID.
            apDeviceOnlineText.setText(onLine(mList.get(index).getDevicesCode()) ? mContext.getString(R.string.index_LAN) : mContext.getString(R.string.index_devOffline));
            ap_onLine.setSelected(onLine(mList.get(index).getDevicesCode()));
            apDeviceText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onClickListener.onClick(mList.get(index),7);
                }
            });

            iv_ap_edit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onClickListener.onClick(mList.get(index),8);
                }
            });
        }else {
            networkAP.setVisibility(View.GONE);
            llNetwork.setVisibility(View.VISIBLE);
        }
        TextView batteryPercent = (TextView) mView.findViewById(R.id.batteryPercent);
        ImageView battery = (ImageView) mView.findViewById(R.id.battery);
        // The percent text is set for any value, including negative ones. The icon chain below
        // hides both views only for a negative value that is not charging.
        batteryPercent.setText(mList.get(index).getBattery()+"%");
        int batteryNum = mList.get(index).getBattery();
        DeviceRemarkBean remarkBean = parseRemark(mList.get(index).getRemark());
        // The charging flag must be exactly the string "1". A missing, blank or unparsable remark
        // makes remarkBean null, which counts as not charging.
        if("1".equals(remarkBean == null ? null : remarkBean.getBatteryCharing())){
            //充电中
            battery.setImageResource(R.mipmap.battery);
        }else{
            // The thresholds pick the highest band reached: 85 shows the 80 icon, 19 shows
            // battery_0, and -1 hides the battery views.
            if (batteryNum >= 100) {
                battery.setImageResource(R.mipmap.battery_new_100);
            }else if (batteryNum >= 80) {
                battery.setImageResource(R.mipmap.battery_new_80);
            }else if (batteryNum >= 60) {
                battery.setImageResource(R.mipmap.battery_new_60);
            }else if (batteryNum >= 40) {
                battery.setImageResource(R.mipmap.battery_new_40);
            }else if (batteryNum >= 20) {
                battery.setImageResource(R.mipmap.battery_new_20);
            }else if (batteryNum >= 0) {
                battery.setImageResource(R.mipmap.battery_0);
            }else{
                battery.setVisibility(View.GONE);
                batteryPercent.setVisibility(View.GONE);
            }
        }

        ImageView deviceListitemCenterImg = (ImageView) mView.findViewById(R.id.deviceListitemCenterImg);
        // When no stored cover exists, the image view keeps whatever the layout sets.
        LoadImage(mList.get(index).getDevicesCode(),deviceListitemCenterImg);

        TextView index_device_name = (TextView) mView.findViewById(R.id.deviceName);
        index_device_name.setText(mList.get(index).getDevicesName());

        TextView index_device_code = (TextView) mView.findViewById(R.id.deviceCode);
        index_device_code.setText(mList.get(index).getDevicesCode());

        LinearLayout deviceListitemCenter = (LinearLayout) mView.findViewById(R.id.deviceListitemCenter);
        deviceListitemCenter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onClickListener.onClick(mList.get(index),1);
            }
        });

        //设备列表item中的设置
        LinearLayout index_setting_device = (LinearLayout) mView.findViewById(R.id.index_setting_device);
        index_setting_device.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onClickListener.onClick(mList.get(index),2);
            }
        });

        //获取用户id，设备管理者则显示删除分享按钮，否则显示删除设备按钮
        String userid = SharedPreUtil.getString(mContext, "userid", "");

        //底部删除按钮2
        LinearLayout index_del_device_2 = (LinearLayout) mView.findViewById(R.id.index_del_device_2);
        index_del_device_2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onClickListener.onClick(mList.get(index),4);
            }
        });

        LinearLayout mCloseLl = (LinearLayout) mView.findViewById(R.id.close_device);
        TextView tv_close_device = (TextView) mView.findViewById(R.id.tv_close_device);
        //根据remark中的开关机状态显示
        if (remarkBean == null || remarkBean.getSysPowerRun() == null) {
            mCloseLl.setVisibility(View.GONE);
        }else{
            mCloseLl.setVisibility(View.VISIBLE);
            if ("1".equals(remarkBean.getSysPowerRun())) {
                tv_close_device.setText(R.string.NAX_text_18);
                index_setting_device.setVisibility(View.VISIBLE);
                index_del_device_2.setVisibility(View.GONE);
            }else{
                tv_close_device.setText(R.string.NAX_text_17);
                index_setting_device.setVisibility(View.GONE);
                if (Objects.equals(mList.get(index).getDevicesManageId(), userid)) {
                    index_del_device_2.setVisibility(View.VISIBLE);
                }
            }
        }

        mCloseLl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onClickListener.onClick(mList.get(index),6);
            }
        });

        networkLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onClickListener.onClick(mList.get(index),3);
            }
        });

        LinearLayout cloudDevice = (LinearLayout) mView.findViewById(R.id.cloud_device);
        cloudDevice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onClickListener.onClick(mList.get(index),10);
            }
        });

        // The code is lower-cased first, so codes starting with "5b" or "5B" (for example "5B01")
        // hide the cloud-storage entry.
        if (mList.get(index).getDevicesCode().toLowerCase().startsWith("5b")) {

            cloudDevice.setVisibility(View.GONE);
        } else {

            cloudDevice.setVisibility(View.VISIBLE);
        }

        //消息界面跳转
        RelativeLayout relativeLayout = (RelativeLayout) mView.findViewById(R.id.index_message_device);
        relativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onClickListener.onClick(mList.get(index),5);
            }
        });

        //未读消息角标
        TextView msgNum = mView.findViewById(R.id.tv_msg_num);
        // The badge is hidden first, so it appears only for a positive alert count. Counts above
        // 99 show "99+": 150 shows "99+", and 7 shows "7".
        msgNum.setVisibility(View.GONE);
        if (mList.get(index).getUnReadNum() != null) {
            DeviceListBean.DeviceDataBean.ReadNumBean readNum = mList.get(index).getUnReadNum();
            if (readNum.getAlert() > 0) {
                msgNum.setVisibility(View.VISIBLE);
                if (readNum.getAlert() > 99) {
                    msgNum.setText("99+");
                }else {
                    msgNum.setText(readNum.getAlert()+"");
                }
            }
        }

        //item上的删除分享
        ImageView ivDelShare = (ImageView) mView.findViewById(R.id.index_del_share);
        ivDelShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onClickListener.onClick(mList.get(index),9);
            }
        });

        //item上的删除设备
        ImageView ivDelDevice = (ImageView) mView.findViewById(R.id.index_del_device);
        ivDelDevice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onClickListener.onClick(mList.get(index),4);
            }
        });

        //显示删除设备还是删除分享
        if (!Objects.equals(mList.get(index).getDevicesManageId(), userid)) {
            ivDelShare.setVisibility(View.GONE);
            ivDelDevice.setVisibility(View.VISIBLE);
        }else{
            ivDelDevice.setVisibility(View.GONE);
            ivDelShare.setVisibility(View.VISIBLE);
        }

        ImageView onLine = (ImageView) mView.findViewById(R.id.lan_device_online);
        TextView onLineText = (TextView) mView.findViewById(R.id.lan_device_online_text);
        // Selected is preset to true, and only the offline branch clears it.
        onLine.setSelected(true);

        // A null state shows the connecting text with the spinner. Because "0" is tested before
        // "2", a state such as "02" shows offline. A state containing "2" shows the LAN text, and
        // any other non-null state, such as "1", shows internet-online.
        if (mList.get(index).getDevicesStates() == null) {
            onLineText.setText(mContext.getString(R.string.index_connecting));
            onLine.setVisibility(View.GONE);
            skLoading.setVisibility(View.VISIBLE);
        }else if (mList.get(index).getDevicesStates().contains("0")) {
            onLineText.setText(mContext.getString(R.string.index_devOffline));
            onLine.setSelected(false);
            onLine.setVisibility(View.VISIBLE);
            skLoading.setVisibility(View.GONE);
        }else if (mList.get(index).getDevicesStates() != null) {
            if (mList.get(index).getDevicesStates().contains("2")) {
                onLineText.setText(mContext.getString(R.string.index_LAN));
                onLine.setVisibility(View.VISIBLE);
                skLoading.setVisibility(View.GONE);
            }else {
                onLineText.setText(mContext.getString(R.string.index_InternetOnline));
                onLine.setVisibility(View.VISIBLE);
                skLoading.setVisibility(View.GONE);
            }
        }

        // The same view is added to the container and returned, which matches the identity check
        // in isViewFromObject.
        container.addView(mView);
        return mView;
    }

    /**
     * A null or blank remark gives null, and JSON that Gson rejects (JsonParseException or
     * IllegalStateException) also gives null. Callers therefore only need a null check on the
     * result.
     */
    private DeviceRemarkBean parseRemark(String remark) {
        if (remark == null || remark.trim().isEmpty()) {
            return null;
        }
        try {
            return gson.fromJson(remark, DeviceRemarkBean.class);
        } catch (JsonParseException | IllegalStateException e) {
            return null;
        }
    }

    /**
     * Looks up the stored album record for the device with the argument 5 and treats its cover
     * path string as Base64 image data. The string is decoded to bytes and then to a bitmap. If
     * there is no record or the cover string is empty, the image view is left unchanged.
     */
    public void LoadImage(String devicesId, ImageView iv) {
        AlbumBean albumBean = MyDbHelper.getAlbumPath(devicesId, 5);
        if (albumBean != null && !albumBean.getCoverPath().isEmpty() ) {
            byte[] imgbyte = Base64.decode(albumBean.getCoverPath(), Base64.DEFAULT);
            iv.setImageBitmap(BitmapFactory.decodeByteArray(imgbyte, 0, imgbyte.length));
        }
    }

    /**
     * Stores a single listener and replaces any earlier one. Every click handler created in
     * instantiateItem calls whichever listener is current at tap time.
     */
    public void setOnClickImagesListener(OnClickListener listener) {
        onClickListener = listener;
    }

    public void setmRoundCorners(int mRoundCorners) {
        this.mRoundCorners = mRoundCorners;
    }

    public void setShowPlay(int showPlay) {
        this.showPlay = showPlay;
    }

    public void setDefaultImg(int defaultImg)
    {
        this.defaultImg = defaultImg;
    }

    /**
     * Returns true only when the current SSID is non-null and contains both "Nax_" and the device
     * code, case-sensitively. For example, SSID "Nax_ABC123" with code "ABC123" gives true, and
     * code "abc123" gives false.
     */
    public boolean onLine(String devicesCode) {
        String connectWifiSsid = Config.getConnectWifiSsid(this.mContext);
        return connectWifiSsid != null && connectWifiSsid.contains("Nax_") && connectWifiSsid.contains(devicesCode);
    }
}
