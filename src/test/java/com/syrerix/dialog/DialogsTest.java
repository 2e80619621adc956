package com.syrerix.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.net.wifi.ScanResult;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.syrerix.bean.AnyEventType;
import com.syrerix.bean.CloudPackageBean;
import com.syrerix.bean.CommmEvent;
import com.syrerix.bean.WifiInfoBean;

import com.syrerix.bean.DeviceListBean;
import com.syrerix.v720.R;
import com.syrerix.widget.aviplayer.widget.ActionSheetDialog;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Each dialog as its screen opens it: it shows its layout and hands the choice back. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class DialogsTest {
    private AppCompatActivity activity;
    private final List<Object> got = new ArrayList<>();

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    }

    private static void click(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
    }

    @Test
    public void agreementDialogsLinkTermsAndPrivacyAndReportTheAnswer() {
        AgreementDialog dialog = new AgreementDialog(activity);
        dialog.setOnItemClickListener(new AgreementDialog.OnItemClickListener() {
            @Override public void cancel() { got.add("cancel"); }
            @Override public void insure() { got.add("insure"); }
        });
        dialog.show();
        Spanned text = (Spanned) ((TextView) dialog.findViewById(R.id.tvMessage)).getText();
        assertEquals(4, text.getSpans(0, text.length(), ClickableSpan.class).length);
        click(dialog, R.id.tv_insure);
        assertEquals(Arrays.asList("insure"), got);
        assertFalse(dialog.isShowing());

        AgreementDialog2 again = new AgreementDialog2(activity);
        again.setOnItemClickListener(new AgreementDialog2.OnItemClickListener() {
            @Override public void cancel() { got.add("cancel"); }
            @Override public void insure() { got.add("insure"); }
        });
        again.show();
        click(again, R.id.tv_cancel);
        assertEquals(Arrays.asList("insure", "cancel"), got);
    }

    @Test
    public void deviceTipReportsEachButton() {
        TipHomeDeviceDialog dialog = new TipHomeDeviceDialog(activity, "A9");
        dialog.setListener(new TipHomeDeviceDialog.ITipDialogListener() {
            @Override public void clickCancel() { got.add("cancel"); }
            @Override public void clickLeft() { got.add("left"); }
            @Override public void clickRight() { got.add("right"); }
            @Override public void clickMin() { got.add("min"); }
        });
        dialog.show();
        click(dialog, R.id.tv_home_device_show_left);
        assertEquals(Arrays.asList("left"), got);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void apDialogsShowTheDeviceAndHandBackThePassword() {
        DeviceListBean.DeviceDataBean device = new DeviceListBean.DeviceDataBean();
        device.setDevicesType("A9");
        TipApCommonDialog info = new TipApCommonDialog(activity, device);
        info.setOnConfirmListener(() -> got.add("ok"));
        info.show();
        assertEquals(activity.getString(R.string.index_deviceType) + "A9",
                ((TextView) info.findViewById(R.id.tv_ap_common_context_1)).getText().toString());
        click(info, R.id.btn_confirm);

        TipApPassInputDialog input = new TipApPassInputDialog(activity);
        input.setOnConfirmListener(got::add);
        input.show();
        ((EditText) input.findViewById(R.id.tv_wifi_name)).setText("12345678");
        click(input, R.id.btn_confirm);
        assertEquals(Arrays.asList("ok", "12345678"), got);
        assertFalse(input.isShowing());
    }

    @Test
    public void downloadPictureDialogReportsTheTickedPicturesAndNeedsOne() {
        DownloadPictureDialog dialog = new DownloadPictureDialog(activity, "t", "1", "up", "low", "2", 2, true);
        dialog.setListener((download, downloadLow) -> got.add(download + "/" + downloadLow));
        dialog.show();
        TextView start = (TextView) dialog.findViewById(R.id.tv_download_picture_start);
        assertTrue(start.getText().toString().endsWith("(2)"));
        click(dialog, R.id.ll_picture_upper);
        click(dialog, R.id.ll_picture_lower);
        click(dialog, R.id.tv_download_picture_start);
        assertTrue(got.isEmpty());
        assertTrue(dialog.isShowing());
        click(dialog, R.id.ll_picture_lower);
        click(dialog, R.id.tv_download_picture_start);
        assertEquals(Arrays.asList("false/true"), got);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void pickersHandBackTheChosenItemAndRange() {
        CustomPickerDialog picker = new CustomPickerDialog(activity,
                Arrays.asList(new CustomPickerDialog.Item("a", "First"), new CustomPickerDialog.Item("b", "Second")),
                (id, value) -> got.add(id + "=" + value));
        picker.show();
        picker.setWheelPickerCurrentItem(1);
        click(picker, R.id.btn_confirm);

        TimeRangePickerDialog range = new TimeRangePickerDialog(activity, "08:00-18:00",
                new TimeRangePickerDialog.OnTimeRangeSelectedListener() {
                    @Override public void onTimeRangeSelected(String startTime, String endTime) { got.add(startTime + "-" + endTime); }
                    @Override public void close() { got.add("close"); }
                });
        range.show();
        click(range, R.id.btn_confirm);
        assertEquals(Arrays.asList("b=Second", "08:00-18:00"), got);
        assertFalse(range.isShowing());
    }

    @Test
    public void calendarDialogReportsTheRecordedDayAndIgnoresOthers() {
        CalendarDialog dialog = new CalendarDialog(activity, Arrays.asList("20240105", "20240120"), "20240105");
        dialog.setOnDateSelectedListener((year, month, day) -> got.add(year + "-" + month + "-" + day));
        dialog.show();
        assertEquals("2024 / 01", ((TextView) dialog.findViewById(R.id.tv_year_month)).getText().toString());
        View calendar = dialog.findViewById(R.id.calendarView);
        calendar.measure(View.MeasureSpec.makeMeasureSpec(700, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
        calendar.layout(0, 0, 700, 600);
        // January 2024 starts on a Monday: the 20th is row 2, column 6; the 2nd (not recorded) row 0, column 2
        tap(calendar, 2 * 100 + 50, 50);
        tap(calendar, 6 * 100 + 50, 2 * 100 + 50);
        tap(calendar, 2 * 100 + 50, 50);
        click(dialog, R.id.tv_confirm);
        assertEquals(Arrays.asList("2024-1-20"), got);
        dialog.findViewById(R.id.iv_left).performClick();
        assertEquals("2023 / 12", ((TextView) dialog.findViewById(R.id.tv_year_month)).getText().toString());
    }

    private static void tap(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void actionSheetReportsTheChoiceCountedFromOne() {
        ActionSheetDialog sheet = new ActionSheetDialog(activity);
        sheet.builder();
        sheet.addSheetItem("VGA", ActionSheetDialog.SheetItemColor.Blue, got::add);
        sheet.addSheetItem("HD", ActionSheetDialog.SheetItemColor.Blue, got::add);
        sheet.show();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ArrayList<View> rows = new ArrayList<>();
        dialog.getWindow().getDecorView().findViewsWithText(rows, "HD", View.FIND_VIEWS_WITH_TEXT);
        rows.get(0).performClick();
        assertEquals(Arrays.asList(2), got);
        assertFalse(dialog.isShowing());
    }

    /** What the screens' EventBus subscribers would receive. */
    public static class Events {
        final List<Object> got;

        Events(List<Object> got) {
            this.got = got;
        }

        @Subscribe
        public void onEvent(AnyEventType event) {
            got.add(event.getCmd() + ":" + ((WifiInfoBean) event.getObj()).getWifiName());
        }

        @Subscribe
        public void onEvent(CommmEvent event) {
            got.add("event " + event.getType());
        }
    }

    private static ScanResult scan(String ssid, int frequency) {
        ScanResult result = new ScanResult();
        result.SSID = ssid;
        result.frequency = frequency;
        return result;
    }

    private static TextView row(Dialog dialog, String text) {
        ArrayList<View> rows = new ArrayList<>();
        dialog.getWindow().getDecorView().findViewsWithText(rows, text, View.FIND_VIEWS_WITH_TEXT);
        return (TextView) rows.get(0);
    }

    @Test
    public void wifiListsGroupNetworksAndHandBackTheTappedOne() {
        Events choice = new Events(got);
        EventBus.getDefault().register(choice);
        try {
            WifiListDialog dialog = new WifiListDialog(activity, Arrays.asList(
                    scan("home", 2412), scan("office", 5180), scan("Nax_cam", 2437)));
            dialog.show();
            RecyclerView list = (RecyclerView) dialog.findViewById(R.id.recyclerView);
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 1080, 2000);
            assertEquals(activity.getString(R.string.wifi_24g), ((TextView) list.getChildAt(0).findViewById(R.id.tv_wifi_title)).getText().toString());
            // a 5 GHz network is listed last, grey, and can't be chosen
            row(dialog, "office").performClick();
            assertTrue(got.isEmpty());
            ArrayList<View> hotspots = new ArrayList<>();
            dialog.getWindow().getDecorView().findViewsWithText(hotspots, "Nax_cam", View.FIND_VIEWS_WITH_TEXT);
            assertTrue(hotspots.isEmpty());
            row(dialog, "home").performClick();

            WifiNaxDialog nax = new WifiNaxDialog(activity, Arrays.asList(scan("home", 2412), scan("Nax_cam", 2437)));
            nax.show();
            RecyclerView naxList = (RecyclerView) nax.findViewById(R.id.recyclerView);
            naxList.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
            naxList.layout(0, 0, 1080, 2000);
            row(nax, "Nax_cam").performClick();
            assertEquals(Arrays.asList("event_wifi_check:home", "event_wifi_check:Nax_cam"), got);
        } finally {
            EventBus.getDefault().unregister(choice);
        }
    }

    private static String toastText() {
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.tv_toast_text)).getText().toString();
    }

    @Test
    public void apPasswordMustBe8To16CharactersAndMatch() {
        TipApPasswordDialog dialog = new TipApPasswordDialog(activity);
        dialog.setOnConfirmListener(got::add);
        dialog.show();
        EditText first = (EditText) dialog.findViewById(R.id.tv_wifi_pwd);
        EditText second = (EditText) dialog.findViewById(R.id.tv_wifi_name);
        first.setText("short");
        second.setText("short");
        click(dialog, R.id.btn_confirm);
        assertEquals(activity.getString(R.string.NAX_text_214), toastText());
        first.setText("password1");
        second.setText("password2");
        click(dialog, R.id.btn_confirm);
        assertEquals(activity.getString(R.string.NAX_text_217), toastText());
        assertTrue(dialog.isShowing());
        second.setText("password1");
        click(dialog, R.id.btn_confirm);
        assertEquals(Arrays.asList("password1"), got);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void productPaymentShowsTheDeviceAndReportsThePayment() {
        CloudPackageBean.DataBean.PackageBean product = new CloudPackageBean.DataBean.PackageBean();
        product.setApp("dev1");
        CloudProductPaymentDialog confirm = new CloudProductPaymentDialog(activity, product, (view, value) -> got.add(value));
        confirm.show();
        assertEquals("dev1", ((TextView) confirm.findViewById(R.id.tvDeviceId)).getText().toString());
        click(confirm, R.id.tvPayment);
        assertEquals(Arrays.asList("payment"), got);
    }

    @Test
    public void claimCloudDialogOffersTheDaysAndReportsTheClaim() {
        ClaimCloudDialog dialog = new ClaimCloudDialog(activity);
        dialog.setOnClickListener((view, value) -> got.add(value));
        dialog.display(2, 7);
        assertEquals("7 days cloud storage", ((TextView) dialog.findViewById(R.id.tvHint)).getText().toString());
        click(dialog, R.id.btnClickToClaim);
        assertEquals(Arrays.asList(7), got);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void pointsAndExchangeDialogsReportTheirButtons() {
        PointsDialog points = new PointsDialog(activity);
        Events signIn = new Events(got);
        EventBus.getDefault().register(signIn);
        try {
            points.show();
            click(points, R.id.ll_immediate_sign_in);
        } finally {
            EventBus.getDefault().unregister(signIn);
        }
        AISuperResolutionDialog ai = new AISuperResolutionDialog(activity, (view, value) -> got.add(value));
        ai.show();
        click(ai, R.id.btnLearnMore);
        assertEquals(Arrays.asList("event 3", "ok"), got);
    }

}
