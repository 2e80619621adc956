/*
 * Stand-in for the native library libnaxplayer behind com.syrerix.media.NaxPlayer, which isn't in
 * the tree. A Robolectric shadow (registered in robolectric.properties) takes the place of each
 * native method the app calls and does the plain work: MJPEG frames decoded to RGBA and handed
 * back, PCM handed back, MP4 written while muxing, AVI transcoded to MP4, the named FIFO made, the
 * voice pitch moved. AI super-resolution answers as a phone that can run it; with no model here, its
 * enhanced frame is the frame enlarged three times (each pixel a 3x3 block), the size the app takes it to be.
 */
package naxplayer;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.syrerix.media.NaxPlayer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.File;
import java.io.IOException;

@Implements(NaxPlayer.class)
public class ShadowNaxPlayer {
    private static final int MEDIA_TYPE_VIDEO = 0;
    private static final int LEGACY_PADDING = 5;

    @RealObject
    private NaxPlayer real;
    private int audioChannels = 1;
    private Mp4Writer muxer;
    private boolean muxAudio;
    private int muxTrackId;

    @Implementation
    protected long nativeInitialize() {
        return NativeMedia.newHandle();
    }

    @Implementation
    protected void nativeRelease(long handle) {
    }

    @Implementation
    protected void nativeOpenAudioDecoder(long handle, int audioType, int audioSampleRate, int bits, int channel) {
        audioChannels = channel;
    }

    @Implementation
    protected void nativeCloseAudioDecoder(long handle) {
    }

    @Implementation
    protected void nativeOpenVideoDecoder(long handle, int width, int height, int fps, double angle) {
    }

    @Implementation
    protected void nativeCloseVideoDecoder(long handle) {
    }

    /** Video: a JPEG (maybe followed by 0x00 and its length) is decoded; audio is PCM already. */
    @Implementation
    protected void nativePushPacketData(long handle, byte[] data, int mediaType, int videoTrackId) {
        if (mediaType == MEDIA_TYPE_VIDEO) {
            byte[] jpeg = stripLegacyPadding(data);
            Bitmap frame = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
            if (frame != null) {
                real.jniCallbackVideoFrameData(frame.getWidth(), frame.getHeight(), NativeMedia.rgba(frame));
                frame.recycle();
            }
            mux(jpeg, true, videoTrackId);
        } else {
            real.jniCallbackAudioFrameData(data);
            mux(data, false, videoTrackId);
        }
    }

    private synchronized void mux(byte[] data, boolean video, int trackId) {
        try {
            if (muxer != null && video && trackId == muxTrackId) {
                muxer.writeVideo(data);
            } else if (muxer != null && !video && muxAudio) {
                muxer.writeAudio(data);
            }
        } catch (IOException e) {
            muxer = null;
        }
    }

    private static byte[] stripLegacyPadding(byte[] data) {
        int n = data.length - LEGACY_PADDING;
        if (n > 0 && data[n] == 0 && ((data[n + 1] & 0xFF) | (data[n + 2] & 0xFF) << 8
                | (data[n + 3] & 0xFF) << 16 | (data[n + 4] & 0xFF) << 24) == n) {
            byte[] jpeg = new byte[n];
            System.arraycopy(data, 0, jpeg, 0, n);
            return jpeg;
        }
        return data;
    }

    @Implementation
    protected synchronized void nativeStartMux(long handle, String path, String fileName, long startTimestamp, double duration,
                                               int width, int height, int frameRate, int maxVideoRate, int sampleRate,
                                               double volume, boolean audioEnable, int videoTrackId) {
        nativeStopMux(handle);
        try {
            muxer = new Mp4Writer(new File(path, fileName).getPath(), width, height, frameRate,
                    audioEnable ? sampleRate : 0, audioChannels);
            muxAudio = audioEnable;
            muxTrackId = videoTrackId;
        } catch (IOException e) {
            muxer = null;
        }
    }

    @Implementation
    protected synchronized void nativeStopMux(long handle) {
        if (muxer != null) {
            try {
                muxer.close();
            } catch (IOException ignored) {
            }
            muxer = null;
        }
    }

    @Implementation
    protected int nativeStartTranscoding(String path, String output) {
        return NativeMedia.transcode(path, output);
    }

    @Implementation
    protected int nativeStartTranscodingGl(String path, String output, int audioFormat) {
        return NativeMedia.transcode(path, output);
    }

    @Implementation
    protected boolean nativeOpenFiFo(String path) {
        return NativeMedia.openFifo(path);
    }

    @Implementation
    protected void nativeCloseFiFo() {
        NativeMedia.closeFifo();
    }

    @Implementation
    protected long newSoundTouchInstance(int samplingRate, int channels, float pitch, double rate, double tempo) {
        return NativeMedia.newPitchShifter(samplingRate, channels, pitch);
    }

    @Implementation
    protected void deleteSoundTouchInstance(long handle) {
        NativeMedia.deletePitchShifter(handle);
    }

    @Implementation
    protected void pushSoundTouchData(long handle, byte[] data) {
        NativeMedia.pushPitchShifter(handle, data);
    }

    @Implementation
    protected byte[] pullSoundTouchData(long handle) {
        return NativeMedia.pullPitchShifter(handle);
    }

    @Implementation
    protected boolean nativeAiSr(int width, int height, int type, int streamType, String modelPath, String btPath) {
        return true;
    }

    @Implementation
    protected byte[] nativeAiSrData(int width, int height, byte[] data, int modelType, int streamType, String modelPath,
                                    String libPath, boolean reload) {
        byte[] enlarged = new byte[width * height * 36];
        for (int y = 0; y < height * 3; y++) {
            for (int x = 0; x < width * 3; x++) {
                System.arraycopy(data, ((y / 3) * width + x / 3) * 4, enlarged, (y * width * 3 + x) * 4, 4);
            }
        }
        return enlarged;
    }
}
