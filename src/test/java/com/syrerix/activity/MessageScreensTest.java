/*
 * Exercises the message screens for device 5b0005 through ScreenRig. Alerts are posted to
 * rig.backend and opened from MessageActivity into MessageDetailActivity. Cloud recordings placed
 * in rig.backend.cloudVideos are played by MessageWebrtcActivity. openAlert is the shared path: it
 * posts an alert, opens the list, clicks the first row, waits until the backend marks that alert
 * read, then follows to the detail screen. Assertions read either screen state or the request log
 * rig.backend.requests, for example which files were fetched.
 */
package com.syrerix.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter4.viewholder.QuickViewHolder;
import com.google.gson.Gson;
import com.syrerix.bean.DeviceListBean;
import com.syrerix.common.config.Config;
import com.syrerix.v720.R;
import com.syrerix.webrtc.MessageWebrtcActivity;

import java.io.File;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

// a phone's screen: on Robolectric's default 470dp the calendar and bars above the list leave it no height
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(qualifiers = "w360dp-h640dp")
public class MessageScreensTest {
    private ScreenRig rig;
    @Rule
    public final TemporaryFolder album = new TemporaryFolder();

    @Before
    public void start() throws Exception {
        rig = new ScreenRig("5b0005", "{\"instLed\":\"0\"}");
    }

    @After
    public void stop() throws Exception {
        rig.stop();
    }

    /** Posts a camera alert with that content and opens it as a user does: the device card's message button, then the alert. */
    private MessageDetailActivity openAlert(String content) throws Exception {
        // The content is URL-encoded because it carries JSON with quotes, braces and a URL.
        rig.post("dev/alert?devicesCode=5b0005&alertType=1&title=Motion&content=" + URLEncoder.encode(content, StandardCharsets.UTF_8));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MessageActivity.class);
        // MessageActivity reads the device card's data, rig.device(), from the "device" extra.
        intent.putExtra("device", rig.device());
        MessageActivity messages = Robolectric.buildActivity(MessageActivity.class, intent).setup().windowFocusChanged(true).get();
        RecyclerView list = messages.findViewById(R.id.recyclerView);
        // Rows bind asynchronously, so this polls until position 0 has a QuickViewHolder and then
        // returns that holder for the click.
        RecyclerView.ViewHolder first = rig.await(() -> {
            RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(0);
            return holder instanceof QuickViewHolder ? holder : null;
        });
        first.itemView.performClick();
        // Waiting for the first alert's isRead to become "1" on the backend confirms the click
        // took effect before the next screen is looked for.
        rig.await(() -> "1".equals(rig.backend.alerts.get(0).get("isRead")) ? true : null);
        return rig.follow(messages, MessageDetailActivity.class);
    }

    @Test
    public void theCamerasAlertsListAndOneOpensAndDownloads() throws Exception {
        byte[] picture = {(byte) 0xFF, (byte) 0xD8, 1, 2, 3, (byte) 0xFF, (byte) 0xD9};
        rig.backend.files.put("alert.jpg", picture);
        MessageDetailActivity detail = openAlert("{\"thumbnailFileUrl\":\"" + rig.backend.url() + "/files/alert.jpg\"}");
        // The detail screen receives the alert's device code as dev_id.
        assertEquals("5b0005", detail.getIntent().getStringExtra("dev_id"));

        // the download button saves the picture where the album keeps pictures
        Config.CACHE_IMG_PATH = album.getRoot().getPath() + "/";
        // Config.CACHE_IMG_PATH was pointed at the temporary folder just before this tap, so the
        // single file there is the download.
        rig.tap(detail, R.id.iv_download);
        File[] saved = rig.await(() -> {
            File[] found = album.getRoot().listFiles();
            // Waits for exactly one file of the full picture length, so a partly written file is
            // never compared.
            return found != null && found.length == 1 && found[0].length() == picture.length ? found : null;
        });
        assertArrayEquals(picture, Files.readAllBytes(saved[0].toPath()));
    }

    @Test
    public void theCamerasCloudRecordingsPlayNewestOfTheNewestDay() throws Exception {
        // Three uploads follow: one two days back and two yesterday, a minute apart. When
        // yesterday's time is at least a minute past midnight, yesterday is the newest day and its
        // newest upload is the one at yesterday exactly.
        long dayMs = 24L * 3600 * 1000, yesterday = System.currentTimeMillis() - dayMs;
        for (long t : new long[]{yesterday - dayMs, yesterday - 60000, yesterday}) {
            // Each recording's file name carries its upload time, so a fetch in
            // rig.backend.requests tells which recording played.
            rig.backend.files.put("cloud" + t + ".mp4", new byte[]{0, 0, 0, 8, 'f', 't', 'y', 'p'});
            rig.backend.cloudVideos.add(Map.of("devicesCode", "5b0005", "uuid", "v" + t, "uploadTime", t, "videoLong", 60000,
                    "mp4FileName", "cloud" + t + ".mp4", "mp4FileUrl", rig.backend.url() + "/files/cloud" + t + ".mp4"));
        }
        // the device card's cloud button, as the home screen starts it for a device with cloud service
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MessageWebrtcActivity.class).putExtra("device", rig.device());
        Robolectric.buildActivity(MessageWebrtcActivity.class, intent).setup().windowFocusChanged(true);
        rig.await(() -> rig.backend.requests.contains("GET files/cloud" + yesterday + ".mp4") ? true : null);
        // No other file may have been fetched, so neither older recording was downloaded.
        assertFalse(rig.backend.requests.stream().anyMatch(r -> r.startsWith("GET files/") && !r.endsWith(yesterday + ".mp4")));
    }

    @Test
    public void aNewIntentForACameraWithoutRecordingsStopsThePlayingRecording() throws Exception {
        long yesterday = System.currentTimeMillis() - 24L * 3600 * 1000;
        rig.backend.files.put("cloud.mp4", new byte[]{0, 0, 0, 8, 'f', 't', 'y', 'p'});
        rig.backend.cloudVideos.add(Map.of("devicesCode", "5b0005", "uuid", "v1", "uploadTime", yesterday, "videoLong", 60000,
                "mp4FileName", "cloud.mp4", "mp4FileUrl", rig.backend.url() + "/files/cloud.mp4"));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MessageWebrtcActivity.class).putExtra("device", rig.device());
        // The controller is kept because newIntent is delivered to this same activity later.
        ActivityController<MessageWebrtcActivity> cloud = Robolectric.buildActivity(MessageWebrtcActivity.class, intent).setup().windowFocusChanged(true);
        androidx.media3.ui.PlayerView player = cloud.get().findViewById(R.id.playerView);
        // One media item in the player means the first device's recording is queued.
        rig.await(() -> player.getPlayer() != null && player.getPlayer().getMediaItemCount() == 1 ? true : null);
        // a notification of another camera, which has no cloud recordings, opens the same screen
        DeviceListBean.DeviceDataBean other = new Gson().fromJson(new Gson().toJson(rig.device()), DeviceListBean.DeviceDataBean.class);
        other.setDevicesCode("5b0006");
        // newIntent reaches the running activity instead of creating a new one, and that activity
        // must drop the playing item.
        cloud.newIntent(new Intent(RuntimeEnvironment.getApplication(), MessageWebrtcActivity.class).putExtra("device", other));
        String none = cloud.get().getString(R.string.native_dateNoneFile);
        rig.await(() -> ScreenRig.shows(cloud.get().findViewById(R.id.ll_no_data), none) ? true : null);
        // The same player object is checked again, now with no media items.
        assertEquals(0, player.getPlayer().getMediaItemCount());
    }

    @Test
    public void aCloudScreenWithoutRecordingsSaysTheDayHasNone() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MessageWebrtcActivity.class).putExtra("device", rig.device());
        // With no cloudVideos entries at all, ll_no_data must show the native_dateNoneFile text.
        MessageWebrtcActivity cloud = Robolectric.buildActivity(MessageWebrtcActivity.class, intent).setup().windowFocusChanged(true).get();
        String none = cloud.getString(R.string.native_dateNoneFile);
        rig.await(() -> ScreenRig.shows(cloud.findViewById(R.id.ll_no_data), none) ? true : null);
    }

    @Test
    public void aVideoAlertOpensInTheFullScreenPreview() throws Exception {
        String video = rig.backend.url() + "/files/alert.mp4";
        rig.backend.files.put("alert.mp4", new byte[]{0, 0, 0, 8, 'f', 't', 'y', 'p'});
        MessageDetailActivity detail = openAlert("{\"mp4FileUrl\":\"" + video + "\"}");
        // The landscape button on an alert that has an mp4FileUrl opens
        // MessageVideoPreviewActivity.
        rig.tap(detail, R.id.iv_landscape);
        MessageVideoPreviewActivity preview = rig.follow(detail, MessageVideoPreviewActivity.class);
        // The preview receives the alert's mp4FileUrl as its fileUrl extra and stays open.
        assertEquals(video, preview.getIntent().getStringExtra("fileUrl"));
        assertFalse(preview.isFinishing());
    }
}
