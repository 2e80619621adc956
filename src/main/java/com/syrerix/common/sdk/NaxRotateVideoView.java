/*
 * Renders decoded video frames from the shared NaxPlayer onto a TextureView surface, rotating each
 * frame by the angle reported by a gravity-sensor listener. The view also takes screenshots,
 * starts and stops MP4 recording, and can draw a still JPEG cover. Frames are handed to rendering
 * only after the surface is available, because that callback creates the Surface and the
 * main-thread Handler used by both render methods. The sensor callback writes the field angle.
 * Each rendered frame reads angle, draws with it and then copies it into oldAngle, which the
 * callback compares against on its next reading.
 */
package com.syrerix.common.sdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;
import android.view.Surface;
import android.view.TextureView;

import androidx.annotation.NonNull;

import com.alibaba.fastjson.JSONObject;
import com.syrerix.bean.AlbumBean;
import com.syrerix.common.config.Config;
import com.syrerix.common.db.MyDbHelper;
import com.syrerix.common.util.FileTools;
import com.syrerix.common.util.LogUtil;
import com.syrerix.media.NaxPlayer;
import com.syrerix.rtc.INaxGSensorListener;
import com.syrerix.rtc.SyrerixRtcEngine;
import com.syrerix.video.SmoothRotator;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

/**
 * Registers itself as the TextureView listener in the constructor. It becomes the frame callback
 * for a track only after setDisplay is called.
 */
public class NaxRotateVideoView implements TextureView.SurfaceTextureListener,NaxPlayer.INaxVideoFrameCallback{

    private static final String TAG = "jsLog";                  //自定义打印日志TAG

    private static final String FMT_DATE_TIME = "yyyyMMddHHmmss";   // 时间格式化

    /**
     * Compared with the first two characters of a device ID in openRecordHandle to decide the
     * isEndoscope flag passed to startMux.
     */
    private static final String ENDOSCOPE = "5e";                   // 内窥镜设备前缀

    //思路是通过新角度 - 旧角度 得到图片需要旋转的实际角度，再在实际角度上加上一个偏移量 ROTATE_OFFSET

    private  static  final  int  ROTATE_OFFSET =  90;  // 实际角度偏移量

    /**
     * These defaults are always overwritten by the constructor from deviceInfo.
     */
    private int videoWidth = 480;                                   // 视频宽
    private int videoHeight = 480;                                  // 视频高
    private int videoFps = 15;                                      // 视频帧率

    /**
     * Passed to openVideoDecoder. The canvas rotation in postRGBAToRender does not use it.
     */
    private float rotate = 0f;                                      // 视频旋转角度

    private String devId;               //设备ID
    private Context context;            //上下文
    private Map<String, Object> deviceInfo; //设备信息
    private Handler mainHandler; //Handler
    private Surface surface;    //画布
    private int surfaceWidth;   //画布的宽
    private int surfaceHeight;  //画布的高

    private String videoType;   //视频类型

    private int videoTrackId;   //视频TrackID

    private TextureView renderView;    //画布容器

    private boolean oldEndoscope = false;   // 是否在内窥镜

    private String recordPath;  //录像保存路径
    private String fileName;    //文件名字

    /**
     * Angle of the last rendered frame. It is updated at the end of every RGBA render and read by
     * the sensor callback to measure change.
     */
    private double oldAngle;       //旧角度
    /**
     * Latest accepted sensor angle. The sensor listener writes it and the main-thread render reads
     * it.
     */
    private double angle;          //新角度

    /**
     * Process-wide singleton. Decoder, muxer and screenshot calls from any instance of this class
     * all act on the same player.
     */
    private final NaxPlayer playerRef = NaxPlayer.getInstance(); //视频播放

    //拍照大小初始位0
    private int shotIsBig = 0;

    //角度平滑器
    private SmoothRotator smoothRotator = new SmoothRotator();

    /**
     * 创建一个视频渲染组件 NaxRotateVideoView
     * @param context 上下文
     * @param devId 设备ID
     * @param videoType 视频播放类型
     * @param videoTrackId 视频Track ID
     * @param rotate 视频旋转角度
     * @param deviceInfo 设备信息
     * @param renderView 视频渲染容器
     */

    public NaxRotateVideoView(Context context,String devId,String videoType,int videoTrackId,int rotate,Map<String,Object> deviceInfo,TextureView renderView){
        this.devId = devId;
        this.context = context;
        this.deviceInfo = deviceInfo;
        this.renderView = renderView;
        // deviceInfo must hold Integer values under these three keys. A missing key or another
        // boxed type throws during unboxing, so the view is never created.
        this.videoWidth = (int)deviceInfo.get("video_send_width");
        this.videoHeight = (int)deviceInfo.get("video_send_height");
        this.videoFps = (int)deviceInfo.get("video_send_fps");

        // An empty or null videoType leaves the field null.
        if(!TextUtils.isEmpty(videoType)){
            this.videoType = videoType;
        }

        this.videoTrackId = videoTrackId;
        // This is the same value as casting the int to float, for example 90 becomes 90.0f.
        this.rotate = Float.parseFloat(String.valueOf(rotate));
        // No Surface or Handler exists until the TextureView reports its texture available, so
        // frames that arrive earlier are dropped.
        renderView.setSurfaceTextureListener(this);
    }

    /**
     * 唤醒视频解码器
     */

    public void openVideoDecoder(){
        // The packet listener is registered before the decoder is opened, so packets from devId
        // reach a player that is being configured with these dimensions.
        SyrerixRtcEngine.instance().setVideoPacketListener(devId,playerRef);
        playerRef.openVideoDecoder(this.videoWidth,this.videoHeight,this.videoFps,this.rotate);
    }

    /**
     * 释放视频解码器
     */

    public void closeVideoDecoder(){
        playerRef.closeVideoDecoder();
    }

    //region 对视频帧监听的接口实现
    @Override
    public void onVideoFrame(int width, int height,byte[] rgb) {
        // The RGB buffer is only queued here. Drawing happens later on the main thread.
        postRGBAToRender(width,height,rgb);
        long timestamp = System.currentTimeMillis();

        JSONObject jsObjHost = new JSONObject();
        jsObjHost.put("devId", devId);
        jsObjHost.put("timestamp", timestamp);


    }
    //endregion

    //region SurfaceTextureListener
    @Override
    public void onSurfaceTextureAvailable(@NonNull SurfaceTexture surfaceTexture, int width, int height) {
        LogUtil.i("Syrerix", String.format(Locale.getDefault(), "Surface width=%d, height=%d", width, height));
        // The Surface wraps the texture for lockCanvas drawing. It is released again in
        // onSurfaceTextureDestroyed.
        surface = new Surface(surfaceTexture);
        surfaceWidth = width;
        surfaceHeight = height;
        // Its existence gates both post methods. While it is null, every frame and cover is
        // discarded before any work is done.
        mainHandler = new Handler(Looper.getMainLooper());
        LogUtil.e("Syrerix", "创建视频解码器");
    }

    @Override
    public boolean onSurfaceTextureDestroyed(@NonNull SurfaceTexture surfaceTexture) {
        LogUtil.e("Syrerix", "释放视频解码器");
        try {
            if (mainHandler != null) {
                // Drops render runnables that are still queued, so none of them runs against a
                // released Surface.
                mainHandler.removeCallbacksAndMessages(null);
            }

            if (surface != null) {
                surface.release();
            }
        } catch (Exception e) {

        }

        mainHandler = null;
        surface = null;
        // Returning false tells TextureView not to release the SurfaceTexture itself.
        return false;
    }

    @Override
    public void onSurfaceTextureSizeChanged(@NonNull SurfaceTexture surfaceTexture, int width, int height) {
        // Later frames are scaled to the new size. A frame already queued reads these fields when
        // it runs, not when it was posted.
        surfaceWidth = width;
        surfaceHeight = height;
    }

    @Override
    public void onSurfaceTextureUpdated(@NonNull SurfaceTexture surfaceTexture) {

    }
    //endregion

    // 截取视频的画面，传入保存目录，返回保存的文件路径
    public String takeVideoScreenShot(String path){

        Bitmap bitmap;
        LogUtil.d(TAG, "native-直播视频截图");
        // Returns an empty string both for a bad path and for any failure below, so callers cannot
        // tell the two apart.
        if(TextUtils.isEmpty(path)){
            LogUtil.d(TAG, "非法参数");
            return  "";
        }

        // The frame bytes are treated as an encoded image and decoded with BitmapFactory. If
        // decoding gives null, compress throws, the catch handles it, and the method returns "".
        byte[] data = playerRef.takeVideoFrameShot();

        if(data == null) return  "";

        String cover = Base64.encodeToString(data, Base64.DEFAULT);

        File file;
        try {
            byte[] decodedBytes = data;
            // 创建Bitmap对象
            bitmap = BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.length);

            // The name has one-second resolution, so two shots in the same second write to the
            // same file, for example 20240101120000.jpg.
            String cur = new SimpleDateFormat(FMT_DATE_TIME, Locale.getDefault()).format(new Date(System.currentTimeMillis()));

            File folder = new File(path);
            if (!folder.exists()) {
                folder.mkdirs();
            }
            file = new File(folder, cur + ".jpg");
            // 将Bitmap保存为.jpg文件
            FileOutputStream fos = new FileOutputStream(file);
            try {
                // Compresses as JPEG at quality 90. The stream is closed in finally even if
                // compression throws.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
            } finally {
                fos.close();
            }

            // 释放Bitmap资源
            bitmap.recycle();
        } catch (Exception e) {
            // 截屏失败
            return "";
        }

        return file.getAbsolutePath();

    }

    // 保存视频的画面，传入文件绝对路径+文件名
    public void takeLastScreenShotFrame(String devId,String path) {
        // The path is a full file path, not a folder, and any existing file there is deleted
        // before writing.
        if(TextUtils.isEmpty(devId) || TextUtils.isEmpty(path)){
            LogUtil.d(TAG, "非法参数");
            return;
        }

        byte[] data = playerRef.takeVideoFrameShot();

        if(data == null) return;

        try {
            // The file receives Base64 text with no line breaks rather than raw image bytes. The
            // album record stores a second encoding with line breaks as its cover.
            byte[] encoded = Base64.encode(data,Base64.NO_WRAP);
            File file = new File(path);
            if (file.exists()) file.delete();
            RandomAccessFile randomAccessFile = new RandomAccessFile(file, "rw");
            try {
                randomAccessFile.seek(0);
                randomAccessFile.write(encoded);
            } finally {
                randomAccessFile.close();
            }

            String cur = new SimpleDateFormat(FMT_DATE_TIME, Locale.getDefault()).format(new Date(System.currentTimeMillis()));

            // The timestamp string serves as file name, insert time and update time, with the
            // extension kept separately.
            AlbumBean ab = new AlbumBean();
            ab.setActivation(1);
            ab.setDev_id(devId);
            ab.setId(Config.getUserid());
            ab.setFile_type(1);
            ab.setType(5);
            ab.setDuration(0);
            ab.setCoverPath(Base64.encodeToString(data, Base64.DEFAULT));
            ab.setPath(path);
            ab.setFile_name(cur);
            ab.setExtension(".jpg");
            ab.setInsert_timestamp(cur);
            ab.setUpdate_timestamp(cur);

            //写入相册表
            MyDbHelper.insertOrUpdateAlbum(ab, 5);

        } catch (IOException e) {
            LogUtil.d(TAG, "take last screenshot fail:" + e.getLocalizedMessage());
        }

    }

    //录制视频入口
    public void openRecordHandle(String devId, String path, @NonNull Map<String,Object> deviceInfo){
        // devId must also have at least two characters, because substring(0, 2) below throws for
        // shorter IDs.
        if(TextUtils.isEmpty(devId) || TextUtils.isEmpty(path)){
            LogUtil.d(TAG, "非法参数");
            return;
        }
        File storeFolder = new File(path);
        if (!storeFolder.exists()) {
            // mkdirs also creates missing parent directories; if it fails, a warning is logged and
            // muxing is still started.
            boolean mk = storeFolder.mkdirs();
            if (!mk) LogUtil.w(TAG, "create record path fail");
        }

        // Each key must map to an Integer. These local values shadow the fields of the same names
        // and are used only for this recording.
        int ch = (int) deviceInfo.get("audio_send_channel");
        int rate = (int) deviceInfo.get("audio_send_sample_rate");
        int sample = (int) deviceInfo.get("audio_send_bits");
        int videoWidth = (int) deviceInfo.get("video_send_width");
        int videoHeight = (int) deviceInfo.get("video_send_height");
        int videoFps = (int) deviceInfo.get("video_send_fps");

        String cur = new SimpleDateFormat(FMT_DATE_TIME, Locale.getDefault()).format(new Date(System.currentTimeMillis()));
        // fileName and recordPath are kept for closeRecordHandle, which uses them to save the
        // cover and to transcode.
        this.fileName = cur;
        this.recordPath = path;
        // For example, an ID beginning with "5e" sets isEndoscope to true. Any other two-character
        // prefix sets it to false.
        String devID2 = devId.substring(0, 2);
        boolean isEndoscope = devID2.equals(ENDOSCOPE);

        // The output file is path/yyyyMMddHHmmss.mp4 and uses the same timestamp stored in
        // fileName.
        playerRef.startMux(path, cur+".mp4", 0,
                rate, sample, ch,
                1024,
                videoWidth, videoHeight, videoFps,isEndoscope
        );

    }
    //关闭录制视频入口
    public void closeRecordHandle(){
        NaxPlayer player = NaxPlayer.getInstance();
        // The muxer is stopped before the frame is taken, and the frame becomes the recording's
        // cover.
        player.stopMux();
        byte[] data = player.takeVideoFrameShot();

        String cover = "";
        if(data != null) cover= Base64.encodeToString(data, Base64.DEFAULT);

        // fileName is set only by openRecordHandle. Without a prior start, no cover is saved and
        // no transcode runs. With no frame available, the cover is an empty string.
        if(!TextUtils.isEmpty(fileName)){
            FileTools.savePicV(context,cover,fileName);
            NaxMediaTranscodeHelper.transcodeRecordTo1440IfNeed(recordPath, fileName,shotIsBig);
        }
    }

    //设置视频的封面
    public void setCover(String cid, String cover){
        LogUtil.d(TAG, "native-setCover");
        // The cover must be Base64 of an encoded image. If it cannot be decoded into a bitmap,
        // postJpegToRender draws nothing.
        byte[] data = Base64.decode(cover, Base64.DEFAULT);
        this.postJpegToRender(data);
    }
    //设置视频展示
    public void setDisplay(String cid) {
        LogUtil.d(TAG, "native-setDisplay");
        // After this call, decoded frames for videoTrackId arrive in onVideoFrame and are drawn
        // with rotation.
        playerRef.addMjpegFrameCallback(this.videoTrackId, this);
    }

    //设置重力监听器
    public int setGSensorListen(String cid){
        LogUtil.d(TAG, "native-setGSensorListen -------");
        // Returns -1 for an empty cid, -2 when no render view exists, and 0 after the listener is
        // registered.
        if(TextUtils.isEmpty(cid)) return  -1;
        if(this.renderView  == null) return  -2;
        SyrerixRtcEngine.instance().setGSensorListener(cid, new INaxGSensorListener() {
            // angle changes only when the reading is not both smoothed-OK and within 1 degree of
            // oldAngle, and processVX also returns false. In every other case the previous angle
            // is kept.
            @Override
            public void onDataCallback(int vX, int vY, int vZ, double acc) {

                //新角度和旧角度之间差值
                double absf = Math.abs(acc - oldAngle);
                //平滑处理后的角度值是否需要处理
                boolean angleOk = smoothRotator.process(acc);
                //边缘方式ok,新旧角度差值小于1,不需要处理
                if(angleOk &&  absf < 1){

                }else if(!smoothRotator.processVX(vX)) { //边缘方式false只有纠正的时候才处理，静止状态不处理
                    angle = acc;
                }
            }
        });

        return  0;
    }

    //设置拍照是否大图
    public void setShotIsBig(int shotIsBig){
        LogUtil.d(TAG, "native-setShotIsBig");
        // The value is stored for the transcode after recording and is also forwarded to the
        // player.
        this.shotIsBig = shotIsBig;
        playerRef.setShotIsBig(shotIsBig);
    }

    /*私有方法******************************************************************************************************************************************************/

    /**
     * 添加渲染，并根据加速度的值确定渲染的角度
     * @param width 图片的宽
     * @param height 图片的高
     * @param rgba4444 RGBA 像素数据
     */
    private void postRGBAToRender(int width, int height, byte[] rgba4444) {
        // Frames arriving before the surface exists, or after it is destroyed, are dropped without
        // being queued.
        if (mainHandler == null) return;

        mainHandler.post(new Runnable() {
            @Override
            public void run() {

                // The surface is checked again on the main thread, because it may have been
                // destroyed between posting and running.
                if (surface == null) return;
                if (surfaceWidth == 0 || surfaceHeight == 0) {
                    LogUtil.d(TAG, String.format(Locale.getDefault(), "surfaceWidth == %d, surfaceHeight == %d", surfaceWidth, surfaceHeight));
                    return;
                }

                Bitmap bitmap = null;
                try {
                    // The buffer must hold at least width*height*4 bytes. For example, 480x480
                    // needs 921600 bytes, otherwise copyPixelsFromBuffer throws.
                    bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                    bitmap.copyPixelsFromBuffer(ByteBuffer.wrap(rgba4444));

                    // The frame is stretched to exactly the surface size, so its aspect ratio
                    // follows the surface.
                    Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap,surfaceWidth, surfaceHeight,true);

                    // 尺寸相同时返回的是原 Bitmap，此时不能回收
                    if (scaledBitmap != bitmap && !bitmap.isRecycled()) { // 如果原 Bitmap 未被回收，则释放它
                        bitmap.recycle();
                    }

                    // From here on, bitmap refers to the scaled copy, so the outer finally
                    // recycles whichever bitmap is current.
                    bitmap = scaledBitmap; // 使用缩放后的 Bitmap 继续后续操作

                    Canvas canvas = null;
                    try {
                        // Passing null locks the whole surface, so the CLEAR fill below wipes the
                        // previous frame entirely.
                        canvas = surface.lockCanvas(null);

                        // The rotation is oldAngle plus the wrapped difference. With oldAngle 0
                        // and angle 200, (200+180)%360-180 gives -160, so the canvas rotates by
                        // -160+90 = -70 degrees. With oldAngle 10 and angle 30, the difference is
                        // 20, so it rotates by 30+90 = 120 degrees.
                        if (canvas != null) {
                            // 清除Canvas上的像素数据
                            canvas.drawColor(0, PorterDuff.Mode.CLEAR);

                            // 计算需要旋转的角度：(angle - oldAngle + 180) % 360 - 180 为新旧角度差，再加上旧角度
                            double interpolatedAngle = oldAngle + ((angle - oldAngle + 180) % 360 - 180);

                            // 保存Canvas当前的状态
                            canvas.save();

                            // 使用精确的大小将图像平移到Canvas的中心点
                            canvas.translate(canvas.getWidth() / 2f, canvas.getHeight() / 2f);
                            // 旋转Canvas，使用 ROTATE_OFFSET 调整图像旋转角度
                            canvas.rotate((float) (interpolatedAngle+ROTATE_OFFSET));
                            // 绘制图像，然后将图像平移到中心位置
                            canvas.translate(-bitmap.getWidth() / 2f, -bitmap.getHeight() / 2f);
                            canvas.drawBitmap(bitmap, 0, 0, null);

                            // 恢复Canvas的状态
                            canvas.restore();
                        }
                    } finally {
                        // 确保解锁Canvas并提交内容
                        if (canvas != null && surface != null) {
                            // The canvas is posted even if drawing threw, so the surface is never
                            // left locked.
                            surface.unlockCanvasAndPost(canvas);
                        }
                        // 记录当前旋转角度，以便在后续调用中使用
                        oldAngle = angle;
                    }

                } finally {
                    // 确保Bitmap资源被释放
                    if (bitmap != null && !bitmap.isRecycled()) {
                        // Recycling the scaled bitmap here is required, because a new bitmap is
                        // allocated for every frame.
                        bitmap.recycle();
                    }
                }
            }
        });
    }

    //region 向 Surface 渲染 JPEG 图像，包括解码、缩放和资源释放。
    private void postJpegToRender(byte[] jpeg) {
        // Unlike RGBA frames, the cover is drawn without any rotation and fills the whole surface.
        if (mainHandler == null) return;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (surface == null) return;
                if (surfaceWidth == 0 || surfaceHeight == 0) {
                    LogUtil.d(TAG, String.format(Locale.getDefault(), "surfaceWidth == %d, surfaceHeight == %d", surfaceWidth, surfaceHeight));
                    return;
                }

                // A byte array that does not decode to an image gives null, and then nothing is
                // drawn.
                Bitmap bitmap = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
                if (bitmap == null) return;
                // The canvas is locked and posted without a try block, so any exception in between
                // leaves the surface locked.
                Canvas canvas = surface.lockCanvas(null);
                canvas.drawBitmap(Bitmap.createScaledBitmap(bitmap, surfaceWidth, surfaceHeight, true), 0, 0, null);
                surface.unlockCanvasAndPost(canvas);
                bitmap.recycle();
            }
        });
    }
    //endregion
}
