/*
 * Walks the camera's settings screens through ScreenRig. Each test opens SettingsActivity or the
 * screen behind one of its rows, changes a control, and waits until the value has reached the
 * camera's settings map or the backend and comes back on screen. The rig binds device 5b0003 with
 * a remark holding its starting state, so the values these tests flip start at 0. open and choose
 * carry the steps most tests share: reaching a row's screen with tap and follow, and clicking an
 * entry of the list dialog a row opened once its view holder exists. Tests that need another
 * starting state stop the rig and build a new one, or edit the backend's device record before a
 * screen reads it.
 */
package com.syrerix.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.syrerix.bean.DeviceListBean;
import com.syrerix.bean.DeviceSettingBean;
import com.syrerix.common.view.MySwitch;
import com.syrerix.dialog.TipHomeCommonDialog;
import com.syrerix.webrtc.HumanOsdSettingsActivity;
import com.syrerix.v720.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.Map;

import standin.PlayStoreStandIn;

@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {
    /**
     * Replaced in start before every test, so the backend's records and the camera's settings
     * never carry over between tests.
     */
    private ScreenRig rig;

    @Before
    public void start() throws Exception {
        // The remark is the state the backend keeps for 5b0003; every value the tests change
        // starts at 0 here, and sdCapacity is 100.
        rig = new ScreenRig("5b0003", "{\"instLed\":\"0\",\"ledEI\":\"0\",\"pirSysMode\":\"0\",\"pirAlert\":\"0\",\"IrLed\":\"0\","
                + "\"sdMoveMode\":\"0\",\"sdCapacity\":\"100\"}");
    }

    @After
    public void stop() throws Exception {
        rig.stop();
    }

    @Test
    public void aSettingReachesTheCameraAndComesBackOnScreen() throws Exception {
        // openSettings returns only once the screen has asked the backend for the device, so the
        // switch already reflects the remark.
        SettingsActivity settings = rig.openSettings();
        MySwitch indicator = settings.findViewById(R.id.switch_lighting_net);
        assertFalse(indicator.isChecked());

        rig.tap(settings, R.id.switch_lighting_net);
        // The switch turns checked only after the change has gone through, which is why this
        // polls; the camera holding 1 shows that the value went out.
        rig.await(() -> indicator.isChecked() ? true : null);
        assertEquals(1, rig.camera.settings.get("instLed"));
    }

    @Test
    public void eachSettingsScreenOpensFromItsRow() throws Exception {
        // Every row is tapped on the same screen; follow takes the next started intent and fails
        // unless it names the expected screen, so a row that starts nothing, or the wrong screen,
        // fails at that step.
        SettingsActivity settings = rig.openSettings();
        rig.tap(settings, R.id.rl_device_manage);
        rig.follow(settings, DeviceInfoActivity.class);
        rig.tap(settings, R.id.rl_recording_settings);
        rig.follow(settings, RecordingSettingsActivity.class);
        rig.tap(settings, R.id.rl_police_settings);
        rig.follow(settings, AlarmSettingsActivity.class);
        rig.tap(settings, R.id.rl_infrared_fill_light);
        rig.follow(settings, InfraredLightActivity.class);
        rig.tap(settings, R.id.rl_push_setting);
        rig.follow(settings, NotificationSettingsActivity.class);
        rig.tap(settings, R.id.rl_share_device);
        rig.follow(settings, ShareDeviceActivity.class);
        rig.tap(settings, R.id.ll_network_switch);
        rig.follow(settings, NetworkChangeActivity.class);
        // no cloud service is paid for, so the cloud row offers the purchase
        rig.tap(settings, R.id.rl_cloud_storage);
        rig.follow(settings, PurchaseCloudActivity.class);
    }

    @Test
    public void aRenameFromTheInfoScreenReachesTheBackend() throws Exception {
        SettingsActivity settings = rig.openSettings();
        rig.tap(settings, R.id.rl_device_manage);
        DeviceInfoActivity info = rig.follow(settings, DeviceInfoActivity.class);
        rig.tap(info, R.id.ll_device_name);
        // The rename dialog is the latest one shown after the tap.
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        ((android.widget.EditText) dialog.findViewById(R.id.device_name_input)).setText("Hall");
        dialog.findViewById(R.id.confirm_button).performClick();
        // The new name lands in the backend's record for 5b0003 under devicesName.
        rig.await(() -> "Hall".equals(rig.backend.devices.get("5b0003").get("devicesName")) ? true : null);
    }

    /** Opens the screen of a settings row, as a tap on it does. */
    private <T extends android.app.Activity> T open(int row, Class<T> screen) throws Exception {
        // Each call opens a new SettingsActivity, so a second call gets screens that read the
        // device state again.
        SettingsActivity settings = rig.openSettings();
        rig.tap(settings, row);
        return rig.follow(settings, screen);
    }

    /** Picks an entry of the selection dialog that a row opened. */
    private void choose(int index) throws Exception {
        // A holder exists only once the dialog's list has bound its items, hence the await rather
        // than a direct lookup.
        RecyclerView options = ShadowDialog.getLatestDialog().findViewById(R.id.recyclerView);
        rig.await(() -> options.findViewHolderForAdapterPosition(index)).itemView.performClick();
    }

    @Test
    public void theAlarmSwitchReachesTheCameraAndComesBackOnScreen() throws Exception {
        AlarmSettingsActivity alarm = open(R.id.rl_police_settings, AlarmSettingsActivity.class);
        MySwitch alarmSwitch = alarm.findViewById(R.id.switch_lighting);
        assertFalse(alarmSwitch.isChecked());
        rig.tap(alarm, R.id.switch_lighting);
        rig.await(() -> alarmSwitch.isChecked() ? true : null);
        assertEquals(1, rig.camera.settings.get("pirAlert"));
    }

    @Test
    public void aCameraThatBoundItselfShowsItsStateAndAChangedSettingAfterReopening() throws Exception {
        // a camera binds itself with no remark: the backend keeps the state the camera answers with, and each setting it takes
        rig.stop();
        // A new rig replaces the stopped one: device 5b0011 binds with an empty remark, and its
        // camera holds pirAlert 0.
        rig = new ScreenRig("5b0011", "", "pirAlert", 0);
        AlarmSettingsActivity alarm = open(R.id.rl_police_settings, AlarmSettingsActivity.class);
        rig.tap(alarm, R.id.switch_lighting);
        rig.await(() -> ((MySwitch) alarm.findViewById(R.id.switch_lighting)).isChecked() ? true : null);
        // A new settings screen and alarm screen read the state again, so the switch is checked
        // only if the backend kept the changed pirAlert.
        AlarmSettingsActivity reopened = open(R.id.rl_police_settings, AlarmSettingsActivity.class);
        assertTrue(((MySwitch) reopened.findViewById(R.id.switch_lighting)).isChecked());
    }

    @Test
    public void theInfraredLightReachesTheCameraAndComesBackOnScreen() throws Exception {
        InfraredLightActivity light = open(R.id.rl_infrared_fill_light, InfraredLightActivity.class);
        TextView state = light.findViewById(R.id.tv_infrared);
        // The screen starts by showing the close text because IrLed is 0 in the remark.
        assertEquals(light.getString(R.string.close), state.getText().toString());
        rig.tap(light, R.id.rl_infrared);
        // Entry 0 is the option that turns the light on, sending IrLed 1 and showing the open
        // text.
        choose(0);
        rig.await(() -> light.getString(R.string.open).contentEquals(state.getText()) ? true : null);
        assertEquals(1, rig.camera.settings.get("IrLed"));
    }

    @Test
    public void theRecordingModeReachesTheCameraAndComesBackOnScreen() throws Exception {
        RecordingSettingsActivity recording = open(R.id.rl_recording_settings, RecordingSettingsActivity.class);
        View detection = recording.findViewById(R.id.detection_recording);
        // With sdMoveMode 0, the detection mark is hidden.
        assertEquals(View.GONE, detection.getVisibility());
        rig.tap(recording, R.id.detection_recording_layout);
        rig.await(() -> detection.getVisibility() == View.VISIBLE ? true : null);
        assertEquals(1, rig.camera.settings.get("sdMoveMode"));
    }

    @Test
    public void theMotionDetectionOfTheHumanScreenReachesTheCameraAndComesBackOnScreen() throws Exception {
        // This screen's motion switch writes pirAlert, the same key the alarm screen's switch
        // writes.
        HumanOsdSettingsActivity human = open(R.id.rl_humanOsd, HumanOsdSettingsActivity.class);
        MySwitch motion = human.findViewById(R.id.switch_motion_detection);
        assertFalse(motion.isChecked());
        rig.tap(human, R.id.switch_motion_detection);
        rig.await(() -> motion.isChecked() ? true : null);
        assertEquals(1, rig.camera.settings.get("pirAlert"));
    }

    @Test
    public void theAppPushSwitchIsKeptByTheServiceAndComesBackOnScreen() throws Exception {
        NotificationSettingsActivity push = open(R.id.rl_push_setting, NotificationSettingsActivity.class);
        MySwitch appPush = push.findViewById(R.id.apppush_switch);
        assertFalse(appPush.isChecked());
        rig.tap(push, R.id.apppush_switch);
        rig.await(() -> appPush.isChecked() ? true : null);
        // App push is not a camera setting: the backend keeps it as the first entry of the
        // device's alertSettings, with alert true.
        Map<?, ?> kept = ((List<Map<?, ?>>) rig.backend.devices.get("5b0003").get("alertSettings")).get(0);
        assertEquals(true, kept.get("alert"));
    }

    @Test
    public void aClosedQuietPeriodShowsClosedOnceTheSettingsComeBack() throws Exception {
        NotificationSettingsActivity push = open(R.id.rl_push_setting, NotificationSettingsActivity.class);
        rig.tap(push, R.id.apppush_switch);
        // The quiet-period row appears only once push is on.
        rig.await(() -> push.findViewById(R.id.rl_do_not_disturb_period).getVisibility() == View.VISIBLE ? true : null);
        rig.tap(push, R.id.rl_do_not_disturb_period);
        // Cancelling the picker is what closes the quiet period here.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnCancel).performClick();
        // the reloaded entry holds only the quiet flag, with no start or end time
        rig.await(() -> {
            // The screen puts the reloaded settings in its result intent under deviceSetting; the
            // wait ends once the first entry's settingParam mentions isNoDisturb.
            android.content.Intent result = org.robolectric.Shadows.shadowOf(push).getResultIntent();
            DeviceSettingBean kept = result == null ? null : (DeviceSettingBean) result.getSerializableExtra("deviceSetting");
            return kept != null && String.valueOf(kept.getData().get(0).getSettingParam()).contains("isNoDisturb") ? true : null;
        });
        // With no start or end time, the row shows the close text.
        assertEquals(push.getString(R.string.close), ((TextView) push.findViewById(R.id.tv_do_not_disturb_period)).getText().toString());
    }

    @Test
    public void aNewerFirmwareIsOfferedAndTheUpdateScreenShowsItDone() throws Exception {
        // A newer firmware on the backend makes the info screen offer the update.
        rig.backend.latestFirmware = "2.0.1";
        DeviceInfoActivity info = open(R.id.rl_device_manage, DeviceInfoActivity.class);
        rig.tap(info, R.id.tv_device_update);
        // The tap opens a tip dialog first, and its right button accepts the update.
        rig.await(() -> ShadowDialog.getLatestDialog() instanceof TipHomeCommonDialog ? true : null);
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_home_common_right).performClick();
        DeviceUpdateMdfActivity update = rig.follow(info, DeviceUpdateMdfActivity.class);
        TextView state = update.findViewById(R.id.app_version_5);
        // The update screen's version row shows view_video_ap_62 once it is done, and the
        // backend's record then holds 2.0.1.
        rig.await(() -> update.getString(R.string.view_video_ap_62).contentEquals(state.getText()) ? true : null);
        assertEquals("2.0.1", rig.backend.devices.get("5b0003").get("version"));
        // the camera's state now holds the new firmware, which the info screen shows
        DeviceInfoActivity reopened = open(R.id.rl_device_manage, DeviceInfoActivity.class);
        assertEquals("2.0.1", ((TextView) reopened.findViewById(R.id.tv_device_update)).getText().toString());
    }

    @Test
    public void theCameraJoinsAnotherWifiAndTheScreenClosesOnItsReport() throws Exception {
        NetworkChangeActivity change = open(R.id.ll_network_switch, NetworkChangeActivity.class);
        ((android.widget.EditText) change.findViewById(R.id.et_num2)).setText("OfficeNet");
        ((android.widget.EditText) change.findViewById(R.id.passwordEditText)).setText("office99");
        rig.tap(change, R.id.next);
        // Confirming the dialog sends the network name and password to the camera.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm).performClick();
        rig.await(() -> change.isFinishing() ? true : null);
        // The screen closes on the success toast, and the camera holds the new network name under
        // wifiName.
        assertEquals(change.getString(R.string.setTing_setSuccess), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        assertEquals("OfficeNet", rig.camera.settings.get("wifiName"));
    }

    @Test
    public void aDeletedDeviceLeavesTheUsersListAndTheAppGoesHome() throws Exception {
        DeviceInfoActivity info = open(R.id.rl_device_manage, DeviceInfoActivity.class);
        rig.tap(info, R.id.delete_device);
        // In this dialog the negative button is the one that deletes.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // The backend empties the owners of 5b0003, and the camera's settings record unbinding as
        // 0.
        rig.await(() -> ((List<?>) rig.backend.devices.get("5b0003").get("owners")).isEmpty() ? true : null);
        assertEquals(0, rig.camera.settings.get("unbinding"));
        // After the delete, the info screen starts MainActivity.
        rig.follow(info, MainActivity.class);
    }

    @Test
    public void theShareScreenShowsTheDevicesShareCode() throws Exception {
        ShareDeviceActivity share = open(R.id.rl_share_device, ShareDeviceActivity.class);
        ImageView code = share.findViewById(R.id.iv_share_qrcode);
        // The share QR image is drawn only after getShareCode has answered.
        rig.await(() -> code.getDrawable() != null ? true : null);
        assertTrue(rig.backend.requests.stream().anyMatch(r -> r.endsWith("getShareCode")));
    }

    @Test
    public void theSystemModeReachesTheCameraAndComesBackOnScreen() throws Exception {
        SettingsActivity settings = rig.openSettings();
        TextView mode = settings.findViewById(R.id.tv_sys_mode_status);
        // pirSysMode 0 in the remark shows as deviceInfo_powerSupply; mode 2 shows as
        // deviceInfo_lowPowerLongConnect.
        assertEquals(settings.getString(R.string.deviceInfo_powerSupply), mode.getText().toString());
        rig.tap(settings, R.id.rl_sys_mode);
        ShadowDialog.getLatestDialog().findViewById(R.id.rl_sys_mode_2).performClick();
        rig.await(() -> settings.getString(R.string.deviceInfo_lowPowerLongConnect).contentEquals(mode.getText()) ? true : null);
        assertEquals(2, rig.camera.settings.get("pirSysMode"));
    }

    @Test
    public void theAiResolutionRowOffersThePurchaseAndAPaidServiceShowsItsOrder() throws Exception {
        // a 640x360 camera on a 64-bit Arm phone, where the player's super-resolution check passes
        Map<String, Object> device = rig.backend.devices.get("5b0003");
        // Adds the camera's 640x360 size to the remark by replacing its opening brace, so the
        // remark stays a single JSON object.
        device.put("remark", ((String) device.get("remark")).replace("{", "{\"camPixelX\":640,\"camPixelY\":360,"));
        ShadowBuild.setSupportedAbis(new String[] {"arm64-v8a"});
        // the phone's Play Store prices the backend's AI packages, as the developer entered them
        PlayStoreStandIn playStore = new PlayStoreStandIn();
        for (String id : new String[] {"aihd7", "aihd30"}) {
            // Two in-app products, aihd7 and aihd30, each priced at 1990000 micros, which is 1.99
            // USD.
            playStore.add("{\"productId\":\"" + id + "\",\"type\":\"inapp\",\"title\":\"AI\",\"skuDetailsToken\":\"t\","
                    + "\"oneTimePurchaseOfferDetails\":{\"priceAmountMicros\":1990000,\"priceCurrencyCode\":\"USD\",\"formattedPrice\":\"$1.99\"}}");
        }
        // Installed before openSettings, so the screens opened below see these products.
        StandIns.installPlayStore(playStore);
        SettingsActivity settings = rig.openSettings();
        TextView status = settings.findViewById(R.id.tv_AiSuperServer_status);
        // With no order yet, the row shows the not-opened text.
        rig.await(() -> settings.getString(R.string.deviceInfo_notOpened).contentEquals(status.getText()) ? true : null);
        rig.tap(settings, R.id.rl_AiSuperServer);
        PurchaseSuperResolutionActivity purchase = rig.follow(settings, PurchaseSuperResolutionActivity.class);
        // The purchase screen receives the device under the device extra.
        assertEquals("5b0003", ((DeviceListBean.DeviceDataBean) purchase.getIntent().getSerializableExtra("device")).getDevicesCode());
        RecyclerView packages = purchase.findViewById(R.id.recyclerView);
        // Two packages are listed, one for each store product.
        rig.await(() -> packages.getAdapter().getItemCount() == 2 ? true : null);
        rig.tap(purchase, R.id.llAiSuperPay);
        // Confirming the package and then picking the pay option creates an order on the backend
        // before any payment.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.ll_google_pay).performClick();
        Map<String, Object> order = rig.await(() -> rig.backend.orders.isEmpty() ? null : rig.backend.orders.get(0));
        // The backend order's productId is aihd_google7, not the store id aihd7.
        assertEquals("aihd_google7", order.get("productId"));
        // the Play Store takes no payment: the payment fails and the order stays unpaid
        rig.await(() -> purchase.getString(R.string.NAX_text_147).equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()) ? true : null);
        // State 0 means unpaid; paidOrder adds an order with state 2.
        assertEquals("0", order.get("state"));

        Map<String, Object> paid = rig.paidOrder("5b0003");
        paid.put("productName", "AI super resolution");
        paid.put("orderType", "googlePay");
        // endTime is 30 days ahead in ms: 30*24*3600*1000 = 2,592,000,000, computed as a long
        // because of 30L, since it would overflow an int.
        paid.put("endTime", System.currentTimeMillis() + 30L * 24 * 3600 * 1000);
        SettingsActivity again = rig.openSettings();
        TextView opened = again.findViewById(R.id.tv_AiSuperServer_status);
        // A new SettingsActivity reads the paid order and shows the service as opened.
        rig.await(() -> again.getString(R.string.deviceInfo_haveOpened).contentEquals(opened.getText()) ? true : null);
        rig.tap(again, R.id.rl_AiSuperServer);
        AirOrderDetailsActivity details = rig.follow(again, AirOrderDetailsActivity.class);
        // shows searches the decor view tree for a visible TextView holding the product name.
        rig.await(() -> ScreenRig.shows(details.getWindow().getDecorView(), "AI super resolution") ? true : null);
        assertEquals(details.getString(R.string.deviceInfo_haveOpened), ((TextView) details.findViewById(R.id.tv_ord_status)).getText().toString());
    }
}
