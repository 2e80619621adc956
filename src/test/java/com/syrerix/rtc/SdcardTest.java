package com.syrerix.rtc;

import static com.syrerix.rtc.CameraRig.DEV;
import static com.syrerix.rtc.CameraRig.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Arrays;
import java.util.Map;

import org.junit.Test;

public class SdcardTest {
    /**
     * Waits for a playback message with this code, then returns the latest one. A repeated code
     * therefore yields the newest reply.
     */
    private static Map<String, Object> reply(CameraRig rig, int code) throws InterruptedException {
        await(() -> rig.playback.stream().anyMatch(m -> Integer.valueOf(code).equals(m.get("code"))));
        return rig.playback.stream().filter(m -> Integer.valueOf(code).equals(m.get("code"))).reduce((a, b) -> b).get();
    }

    @Test
    public void recordingsListInfoStreamStopAndDelete() throws Exception {
        CameraRig rig = new CameraRig().connected();
        SyrerixRtcEngine e = rig.engine;
        e.getDeviceSdcardMediaDateList(DEV);
        assertEquals("[20240501]", reply(rig, 401).get("dates").toString());

        e.getDeviceSdcardMediaFileNameList(DEV, "20240501");
        await(() -> rig.fileNames != null);
        assertEquals(Arrays.asList("202405011405", "202405010930"), rig.fileNames);

        e.getDeviceSdcardMediaFileInfo(DEV, "202405010930");
        assertEquals(200, reply(rig, 405).get("status"));
        // The file size from the info reply is the byte count the stream must deliver in full
        // before the wait below ends.
        int size = (Integer) reply(rig, 405).get("fileSize");

        e.startDeviceSdcardMediaStream(DEV, "202405010930", null, null);
        reply(rig, 411);
        await(() -> rig.streamBytes() == size);
        e.stopDeviceSdcardMediaStream(DEV, "202405010930");
        reply(rig, 409);

        e.delDeviceSdcardMediaFile(DEV, "202405010930");
        assertEquals(200, reply(rig, 413).get("status"));
        // The camera keys recordings by date number and then by hhmm, so deleting 202405010930
        // removes entry 0930 under 20240501.
        assertFalse(rig.camera.recordings.get(20240501).containsKey("0930"));

        // A name that is not YYYYMMDDhhmm never reaches the camera.
        int before = rig.camera.requests.size();
        e.getDeviceSdcardMediaFileInfo(DEV, "2024-05-01");
        e.delDeviceSdcardMediaFile(DEV, "bad");
        e.getDeviceSdcardMediaDateList(DEV);
        // Only the valid date-list request should add one to the count. Had either bad name been
        // sent, the count would pass before + 1 and the wait would time out.
        await(() -> rig.camera.requests.size() == before + 1);
        rig.close();
    }
}
