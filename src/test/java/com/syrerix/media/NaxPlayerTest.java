/*
 * Tests the NaxPlayer singleton. MJPEG packets are decoded to RGBA for per-track frame callbacks
 * and screenshots, and the live stream is muxed to MP4 with or without a sound track. G.711 audio
 * becomes audible only after NaxAudioUtil.startPlay, and NaxAudioUtil switches output between
 * earpiece and speaker. Because the player is shared, tearDown removes both track callbacks and
 * resets track state, so one test's dual-track mode does not leak into the next.
 */
package com.syrerix.media;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioManager;

import com.syrerix.MediaTestData;
import com.syrerix.common.sdk.NaxAudioUtil;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioTrack;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class NaxPlayerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * The same instance in every test, hence the cleanup in tearDown.
     */
    private final NaxPlayer player = NaxPlayer.getInstance();

    @After
    public void tearDown() {
        player.removeMjpegFrameCallback(0);
        player.removeMjpegFrameCallback(1);
        player.resetVideoTrackState();
    }

    @Test
    public void liveFramesAreDecodedForTheViewAndTheScreenshot() throws Exception {
        AtomicReference<byte[]> shown = new AtomicReference<>();
        AtomicInteger width = new AtomicInteger();
        player.addMjpegFrameCallback(0, (w, h, data) -> {
            width.set(w);
            shown.set(data);
        });
        // A packet sent without a track goes to the track-0 callback.
        player.onMjpegPacket("dev1", MediaTestData.jpeg(32, 24, Color.RED));

        assertTrue(MediaTestData.waitFor(() -> shown.get() != null, 30000));
        assertEquals(32, width.get());
        // Four bytes per pixel for 32x24, so 3072 bytes.
        assertEquals(32 * 24 * 4, shown.get().length);
        // The first pixel has a high red byte and a low green byte for the red source; JPEG loss
        // rules out exact values.
        assertTrue((shown.get()[0] & 0xFF) > 200 && (shown.get()[1] & 0xFF) < 60);
        byte[] shot = player.takeVideoFrameShot();
        Bitmap bitmap = BitmapFactory.decodeByteArray(shot, 0, shot.length);
        assertEquals(24, bitmap.getHeight());
        // Frames sent only as packets leave the player out of dual-track mode.
        assertFalse(player.isDualTrackMode());
    }

    @Test
    public void aTrackedFrameReachesOnlyItsTracksView() throws Exception {
        AtomicInteger main = new AtomicInteger();
        AtomicInteger second = new AtomicInteger();
        player.addMjpegFrameCallback(0, (w, h, data) -> main.incrementAndGet());
        player.addMjpegFrameCallback(1, (w, h, data) -> second.incrementAndGet());
        // A frame for track 1 reaches only callback 1 and turns dual-track mode on.
        player.onMjpegFrame("dev1", 1, MediaTestData.jpeg(16, 16, Color.BLUE));

        assertTrue(MediaTestData.waitFor(() -> second.get() == 1, 30000));
        assertEquals(0, main.get());
        assertTrue(player.isDualTrackMode());
        // A screenshot can then be taken from track 1.
        assertNotNull(player.takeVideoFrameShot(1));
    }

    private byte[] recordMux(boolean endoscope) throws Exception {
        // Records 48x32 video at 10 fps with 8000 Hz 16-bit mono audio; the endoscope flag decides
        // whether a sound track is written.
        player.startMux(tmp.getRoot().getPath(), "live.mp4", 0, 8000, 16, 1, 1024, 48, 32, 10, endoscope);
        byte[] frame = MediaTestData.jpeg(48, 32, Color.GREEN);
        player.onMjpegPacket("dev1", frame);
        player.onAudioPcm("dev1", new byte[320]);
        player.onMjpegPacket("dev1", frame);
        File mp4 = new File(tmp.getRoot(), "live.mp4");
        // Lower bound on the file size: 32 bytes plus two frames, plus the 320-byte PCM block
        // unless endoscope; with a 1,000-byte frame that is 2,352 bytes with sound or 2,032
        // without.
        long expected = 32 + 2L * frame.length + (endoscope ? 0 : 320);
        assertTrue(MediaTestData.waitFor(() -> mp4.length() >= expected, 30000));
        player.stopMux();
        return Files.readAllBytes(mp4.toPath());
    }

    @Test
    public void recordsTheLiveStreamToMp4WithSound() throws Exception {
        byte[] mp4 = recordMux(false);
        String text = new String(mp4, StandardCharsets.US_ASCII);
        // Bytes 4 to 7 of the file hold the ftyp box type.
        assertEquals("ftyp", text.substring(4, 8));
        int entry = text.indexOf("jpeg");
        // Width and height are big-endian 16-bit fields 28 and 30 bytes after the jpeg format
        // code, which is their place in an ISO visual sample entry (4+6+2+2+2+12).
        assertEquals(48, (mp4[entry + 28] & 0xFF) << 8 | (mp4[entry + 29] & 0xFF));
        assertEquals(32, (mp4[entry + 30] & 0xFF) << 8 | (mp4[entry + 31] & 0xFF));
        // A soun handler type shows an audio track is present.
        assertTrue(text.contains("soun"));
    }

    @Test
    public void anEndoscopeRecordingHasNoSoundTrack() throws Exception {
        assertFalse(new String(recordMux(true), StandardCharsets.US_ASCII).contains("soun"));
    }

    @Test
    public void deviceAudioIsHeardOnlyAfterPlayStarts() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // RECORD_AUDIO is granted before the audio path is opened.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        AtomicInteger loud = new AtomicInteger();
        AtomicInteger written = new AtomicInteger();
        // Counts every AudioTrack write, and counts a write as loud if any byte in it is nonzero,
        // since silence arrives as all zeros.
        ShadowAudioTrack.OnAudioDataWrittenListener listener = (track, data, format) -> {
            written.incrementAndGet();
            for (byte b : data) {
                if (b != 0) {
                    loud.incrementAndGet();
                    return;
                }
            }
        };
        ShadowAudioTrack.addAudioDataListener(listener);
        NaxAudioUtil audio = new NaxAudioUtil();
        Map<String, Object> args = MediaTestData.audioArgs(true, true);
        audio.open(args, "dev1", app);
        byte[] voice = new byte[160];
        java.util.Arrays.fill(voice, (byte) 0x13);
        // Keeps pushing G.711 data until a write happens, proving the track runs before startPlay.
        assertTrue(MediaTestData.waitFor(() -> {
            player.onAudioG711("dev1", voice);
            return written.get() > 0;
        }, 30000));
        // Every write made before startPlay was silent.
        assertEquals(0, loud.get());
        audio.startPlay(args);
        // After startPlay the same data must produce a nonzero write.
        assertTrue(MediaTestData.waitFor(() -> {
            player.onAudioG711("dev1", voice);
            return loud.get() > 0;
        }, 30000));
        audio.close();
        ShadowAudioTrack.removeAudioDataListener(listener);
    }

    @Test
    public void audioRoutesToTheEarpieceOrTheSpeaker() {
        Context app = RuntimeEnvironment.getApplication();
        AudioManager manager = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        NaxAudioUtil audio = new NaxAudioUtil();
        // The earpiece setting means speakerphone off and communication mode.
        audio.setAudioSystemEarPhone(app);
        assertFalse(manager.isSpeakerphoneOn());
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, manager.getMode());
        audio.setAudioSystemSpeakerPhone(app);
        assertTrue(manager.isSpeakerphoneOn());
    }
}
