package com.syrerix.rtc;

import static com.syrerix.rtc.CameraRig.DEV;
import static com.syrerix.rtc.CameraRig.await;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ApSettingsTest {
    @Test
    public void eachSettingReachesTheCameraWithItsCodeAndValue() throws Exception {
        CameraRig rig = new CameraRig().connected();
        SyrerixRtcEngine e = rig.engine;
        e.setDeviceVideoHD(2, DEV);
        e.setDeviceIrLed(1, DEV);
        e.setDeviceSdcardRecordMode(1, DEV);
        e.setDeviceWifiBindUser("home", "secret1", "user7", DEV);
        e.setDeviceSdcardActionDetectStatus(1, DEV);
        e.setDeviceSdcardActionDetectGrade(3, DEV);
        e.setDeviceApMode(DEV);
        e.setDeviceInstLed(0, DEV);
        e.setDevicePtzStatus(SyrerixRtcEngine.PTZ_STATUS_VERTICAL_UP, DEV);
        e.setDeviceVideoFlipUpDown(1, DEV);
        e.setDeviceRf433MStatus(SyrerixRtcEngine.RF_433M_STATUS_PAIR, DEV);
        e.setDeviceLedEI(1, DEV);
        e.setDeviceApPwd("appass99", DEV);
        e.setDeviceSwitchCamera(1, DEV);
        e.setDeviceReboot(DEV);
        e.setDeviceWifiScan(DEV);
        // The wait ends once a code-211 request has arrived. The checks below rely on the earlier
        // requests being recorded by then.
        await(() -> rig.lastSetting(211) != null);

        assertEquals(2, rig.lastSetting(201).getInt("speedGrade"));
        assertEquals(1, rig.lastSetting(202).getInt("IrLed"));
        assertEquals(1, rig.lastSetting(203).getInt("sdMoveMode"));
        assertEquals("home", rig.lastSetting(204).getString("s"));
        assertEquals("secret1", rig.lastSetting(204).getString("p"));
        assertEquals("user7", rig.lastSetting(204).getString("u"));
        assertEquals(1, rig.lastSetting(205).getInt("moveAlert"));
        assertEquals(3, rig.lastSetting(206).getInt("moveGrade"));
        // For codes 208 and 299 only the device target is asserted, since no value field is
        // checked for them.
        assertEquals(DEV, rig.lastSetting(208).getString("devTarget"));
        assertEquals(0, rig.lastSetting(210).getInt("instLed"));
        // PTZ_STATUS_VERTICAL_UP arrives as motorState 3, and RF_433M_STATUS_PAIR below arrives as
        // setRf433Dev 3.
        assertEquals(3, rig.lastSetting(212).getInt("motorState"));
        assertEquals(1, rig.lastSetting(216).getInt("mirrorFlip"));
        assertEquals(3, rig.lastSetting(219).getInt("setRf433Dev"));
        assertEquals(1, rig.lastSetting(220).getInt("ledEI"));
        assertEquals("appass99", rig.lastSetting(221).getString("setApPwd"));
        assertEquals(1, rig.lastSetting(222).getInt("camId"));
        assertEquals(DEV, rig.lastSetting(299).getString("devTarget"));

        // Wi-Fi without a user sends only the network and its password.
        e.setDeviceWifiNotBindUser("office", "pw2", DEV);
        // lastSetting scans from the newest request, so code 204 now finds this second Wi-Fi
        // request rather than the earlier one that carried a user.
        await(() -> "office".equals(rig.lastSetting(204).optString("s")));
        assertEquals(false, rig.lastSetting(204).has("u"));
        rig.close();
    }

    @Test
    public void statusQueriesComeBackAsDeviceMessages() throws Exception {
        CameraRig rig = new CameraRig().connected();
        rig.engine.getDeviceBattery(DEV);
        rig.engine.getDeviceSdcardStatus(DEV);
        // the camera's state, its answer to the time sync of the handshake, comes first
        await(() -> rig.messages.size() >= 3);
        // The replies follow in the order of the queries: battery at index 1, SD card status at
        // index 2.
        assertEquals(87, rig.messages.get(1).get("battery"));
        assertEquals(1, rig.messages.get(2).get("sdDevStatus"));

        rig.engine.setDeviceSdcardFormat(DEV);
        // Formatting is confirmed by the camera's recordings map becoming empty, not by a reply
        // message.
        await(() -> rig.camera.recordings.isEmpty());
        rig.engine.setDevicePowerOff(DEV);
        // Power-off is confirmed only by a code-224 request arriving at the camera.
        await(() -> rig.lastSetting(224) != null);

        // A raw message goes to the camera as the JSON text it is.
        rig.engine.sendDeviceMessage(DEV, "{\"code\":230,\"devTarget\":\"" + DEV + "\"}");
        await(() -> rig.camera.requests.stream().anyMatch(r -> r.optInt("code") == 230));
        rig.close();
    }
}
