/*
 * Stand-in for the native library libnaxplayer behind com.syrerix.SyrerixJni (see ShadowNaxPlayer):
 * live MJPEG frames handed back and drawn on the bound Surface, live audio handed back as PCM and
 * gated for noise, the screen recording written as MP4, the local recording as AVI, the named FIFO
 * made and the voice pitch moved.
 */
package naxplayer;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.Surface;

import com.syrerix.SyrerixJni;
import com.syrerix.audio.G711Codec;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayDeque;

/**
 * Routes the app's native calls through Robolectric to Java code: pitch shifting, the noise handle
 * and the FIFO go to NativeMedia, while the MP4 and AVI writers live in fields that each open call
 * first closes and then replaces. Every muxer and remuxer method is synchronized on this object,
 * so pushes from other threads always meet one writer. The AVI header takes whatever
 * setAviVideoParams and setAviAudioParams last stored, but only when nativeCloseRemuxer runs, so
 * they may be set at any time before closing. Each testDrawBitmap call stamps drawTimes, which
 * testGetFps trims to the last second. An IOException while writing MP4 drops the muxer, so later
 * frames are ignored until it is reopened.
 */
@Implements(SyrerixJni.class)
public class ShadowSyrerixJni {
    private static final int AUDIO_TYPE_PCM_ALAW = 1;

    @RealObject
    private SyrerixJni real;
    private Mp4Writer muxer;
    private AviWriter aviWriter;
    private int aviWidth;
    private int aviHeight;
    private int aviFps = 15;
    private int aviChannels = 1;
    private int aviSampleRate;
    private int aviBits = 16;
    private Surface surface;
    private final ArrayDeque<Long> drawTimes = new ArrayDeque<>();

    @Implementation
    protected long newSoundTouchInstance(int sampleRate, int channels, float pitch, double rate, double tempo) {
        return NativeMedia.newPitchShifter(sampleRate, channels, pitch);
    }

    @Implementation
    protected void deleteSoundTouchInstance(long instance) {
        NativeMedia.deletePitchShifter(instance);
    }

    @Implementation
    protected void pushSoundTouchData(long instance, byte[] data) {
        NativeMedia.pushPitchShifter(instance, data);
    }

    @Implementation
    protected byte[] pullSoundTouchData(long instance) {
        return NativeMedia.pullPitchShifter(instance);
    }

    @Implementation
    protected long createNoiseSuppressHandle(int maxProbability) {
        return NativeMedia.newHandle();
    }

    @Implementation
    protected void destroyNoiseSuppress(long instance) {
    }

    /** A plain noise gate: 16-bit samples quieter than 1% of full scale become silence. */
    @Implementation
    protected byte[] noiseSuppress(long instance, byte[] pcm) {
        byte[] out = pcm.clone();
        for (int i = 0; i + 1 < out.length; i += 2) {
            int sample = (short) ((out[i] & 0xFF) | out[i + 1] << 8);
            if (Math.abs(sample) < 328) {
                out[i] = 0;
                out[i + 1] = 0;
            }
        }
        return out;
    }

    @Implementation
    protected synchronized int nativeOpenMuxer(String fullFilePath, String fileName, double sampleRate, int bits, int channel,
                                               int frameCount, int width, int height, double fps, boolean noAudio) {
        nativeCloseMuxer();
        try {
            muxer = new Mp4Writer(new File(fullFilePath, fileName).getPath(), width, height, fps,
                    noAudio ? 0 : (int) sampleRate, channel);
            return 0;
        } catch (IOException e) {
            return -1;
        }
    }

    @Implementation
    protected synchronized void nativeCloseMuxer() {
        if (muxer != null) {
            try {
                muxer.close();
            } catch (IOException ignored) {
            }
            muxer = null;
        }
    }

    @Implementation
    protected synchronized void nativePushMjpegFrameToMuxer(byte[] data) {
        try {
            if (muxer != null && data != null) muxer.writeVideo(data);
        } catch (IOException e) {
            muxer = null;
        }
    }

    @Implementation
    protected synchronized void nativePushG711FrameToMuxer(byte[] data) {
        try {
            if (muxer != null && data != null) muxer.writeAudio(G711Codec.G711aDecoder(data, 0, data.length));
        } catch (IOException e) {
            muxer = null;
        }
    }

    @Implementation
    protected synchronized int nativeOpenRemuxer(String fullFilePath) {
        nativeCloseRemuxer();
        aviWriter = new AviWriter(fullFilePath);
        return 0;
    }

    @Implementation
    protected synchronized void nativeCloseRemuxer() {
        if (aviWriter != null) {
            try {
                aviWriter.close(aviWidth, aviHeight, aviFps, aviChannels, aviSampleRate, aviBits);
            } catch (IOException ignored) {
            }
            aviWriter = null;
        }
    }

    @Implementation
    protected synchronized void setAviVideoParams(int width, int height, int fps) {
        aviWidth = width;
        aviHeight = height;
        aviFps = fps;
    }

    @Implementation
    protected synchronized void setAviAudioParams(int channel, int sampleRate, int bits) {
        aviChannels = channel;
        aviSampleRate = sampleRate;
        aviBits = bits;
    }

    @Implementation
    protected synchronized void writeMjpegData(byte[] data) {
        if (aviWriter != null && data != null) aviWriter.add("00dc", data);
    }

    @Implementation
    protected synchronized void writePcmData(byte[] data) {
        if (aviWriter != null && data != null) aviWriter.add("01wb", data);
    }

    @Implementation
    protected void nativeOpenLiveStreamVideoDecoder(int width, int height, int fps) {
    }

    @Implementation
    protected void nativeCloseLiveStreamVideoDecoder() {
    }

    @Implementation
    protected void nativeOpenLiveStreamAudioDecoder(int sampleRate, int bitRate, int channelNum) {
    }

    @Implementation
    protected void nativeCloseLiveStreamAudioDecoder() {
    }

    @Implementation
    protected synchronized void nativeBindRenderer(Surface surface) {
        this.surface = surface;
    }

    @Implementation
    protected synchronized void nativeUnBindRenderer() {
        surface = null;
    }

    /** The frame goes back to the app (with its length, as the callback checks) and onto the Surface. */
    @Implementation
    protected void nativePushLiveVideoData(byte[] videoFrameData) {
        if (videoFrameData == null) return;
        byte[] addition = ByteBuffer.allocate(5).order(ByteOrder.LITTLE_ENDIAN).put((byte) 0)
                .putInt(videoFrameData.length).array();
        real.jniCallbackMJPEGData(videoFrameData, addition);
        Bitmap frame = BitmapFactory.decodeByteArray(videoFrameData, 0, videoFrameData.length);
        if (frame != null) {
            testDrawBitmap(frame);
            frame.recycle();
        }
    }

    @Implementation
    protected void nativePushLiveAudioData(byte[] aacData, int dataNum) {
        if (aacData == null) return;
        real.jniCallbackPcmData(dataNum == AUDIO_TYPE_PCM_ALAW
                ? G711Codec.G711aDecoder(aacData, 0, aacData.length) : aacData);
    }

    @Implementation
    protected boolean nativeOpenFiFo(String fileFullPath) {
        return NativeMedia.openFifo(fileFullPath);
    }

    @Implementation
    protected void nativeCloseFiFo() {
        NativeMedia.closeFifo();
    }

    @Implementation
    protected synchronized void testDrawBitmap(Bitmap bitmap) {
        long now = System.currentTimeMillis();
        drawTimes.addLast(now);
        while (drawTimes.peekFirst() < now - 1000) drawTimes.removeFirst();
        if (surface == null || bitmap == null || !surface.isValid()) return;
        Canvas canvas = surface.lockCanvas(null);
        try {
            canvas.drawBitmap(bitmap, null, new Rect(0, 0, canvas.getWidth(), canvas.getHeight()), null);
        } finally {
            surface.unlockCanvasAndPost(canvas);
        }
        gpu.ShadowEglRenderer.draw(surface, bitmap.copy(Bitmap.Config.ARGB_8888, false)); // what the start commands show of it
    }

    /** Frames drawn in the last second. */
    @Implementation
    protected synchronized int testGetFps() {
        long now = System.currentTimeMillis();
        while (!drawTimes.isEmpty() && drawTimes.peekFirst() < now - 1000) drawTimes.removeFirst();
        return drawTimes.size();
    }

    /** RGB24 to planar YUV 4:2:0 (BT.601). */
    @Implementation
    protected void testConvertRgb24ToYuv420(byte[] rgb24, int width, int height, byte[] yuv420) {
        int frame = width * height;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int i = (y * width + x) * 3;
                if (i + 2 >= rgb24.length) return;
                int r = rgb24[i] & 0xFF, g = rgb24[i + 1] & 0xFF, b = rgb24[i + 2] & 0xFF;
                yuv420[y * width + x] = (byte) (((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
                if ((x & 1) == 0 && (y & 1) == 0) {
                    int c = (y / 2) * (width / 2) + x / 2;
                    yuv420[frame + c] = (byte) (((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
                    yuv420[frame + frame / 4 + c] = (byte) (((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
                }
            }
        }
    }
}
