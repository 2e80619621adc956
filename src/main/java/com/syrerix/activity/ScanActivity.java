/*
 * Decodes barcodes either from live frames of the back camera or from one image picked from the
 * gallery, and returns the first non-empty raw value to the calling activity. Each resume calls
 * initScan, which creates the ML Kit scanner and, once the camera permission is held, starts
 * CameraX through initCamera and bindCameraUseCases; onPause and onDestroy unbind it again through
 * closeCamera. Camera frames pass through BarcodeAnalyzer on a single-thread executor into
 * mlkitProcess, the same method the gallery path uses, so barcodeScanner must exist before either
 * source can produce a result. The shared camera field drives tap-to-focus and the torch button,
 * and both do nothing while it is null.
 */
package com.syrerix.activity;

import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.camera2.CameraCharacteristics;
import android.media.Image;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.Size;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.OptIn;
import androidx.camera.camera2.interop.Camera2CameraInfo;
import androidx.camera.camera2.interop.ExperimentalCamera2Interop;
import androidx.camera.core.Camera;
import androidx.camera.core.CameraControl;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ExperimentalGetImage;
import androidx.camera.core.FocusMeteringAction;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.MeteringPoint;
import androidx.camera.core.Preview;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.content.ContextCompat;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.mlkit.common.MlKit;
import com.google.mlkit.common.sdkinternal.MlKitContext;
import com.google.mlkit.vision.barcode.BarcodeScanner;
import com.google.mlkit.vision.barcode.BarcodeScannerOptions;
import com.google.mlkit.vision.barcode.BarcodeScanning;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.common.InputImage;
import com.syrerix.common.util.SharedPreUtil;
import com.syrerix.common.util.ToaskUtil;
import com.syrerix.v720.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Handles clicks for the album, back and flashlight views in onClick(View); touches on the lens
 * area are routed to focusing in initListener.
 */
public class ScanActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = "V720_TAG";
    /**
     * Request code that onRequestPermissionsResult matches, so that only the camera request it
     * issued here is acted on.
     */
    private static final int REQUEST_CAMERA_PERMISSION = 1001;

    private ImageView ivChangeFlashlight;
    private PreviewView previewView;
    private View vScanIndicate;

    private RelativeLayout rlScanLens;
    /**
     * Registered in the constructor because an activity must register result launchers before it
     * reaches the started state; openGallery launches it later.
     */
    ActivityResultLauncher<PickVisualMediaRequest> pickMedia;

    private Camera camera;
    private ProcessCameraProvider cameraProvider;
    private ExecutorService cameraExecutor;
    private BarcodeScanner barcodeScanner;
    /**
     * Set to true after the first successful bind and checked together with camera before any
     * torch change.
     */
    private boolean isCameraInitialized = false;
    private LinearLayout llFlashlight;
    /**
     * Written on the main thread and read in analyze on the camera executor; while false, every
     * frame is closed unread.
     */
    private boolean isScanning = true; // 控制是否进行扫描

    /**
     * Counts calls to initScan; once it is above zero, later resumes skip the permission request
     * and the indicator animation.
     */
    private int requestPermissionCount = 0;


    /**
     * The picker callback runs after the user picks an image or dismisses the picker, and it only
     * acts when a Uri came back.
     */
    public ScanActivity() {
        // REGISTER ACTIVITY RESULT
        pickMedia = registerForActivityResult(new ActivityResultContracts.PickVisualMedia(), uri -> {
            // Callback is invoked after the user selects a media item or closes the
            // photo picker.

            if (uri == null) {
                Log.d("PhotoPicker", "No media selected");
                return;
            }

            Log.d("PhotoPicker", "Selected URI: " + uri);
            // A null bitmap, from a failed stream or undecodable data, makes the timer task below
            // do nothing but cancel itself.
            Bitmap loadedBitmap = getBitmapFromUri(uri);
            // The Timer sits in a one-element array so that the anonymous task can cancel it and
            // clear the slot; each pick creates its own Timer.
            Timer timer[] = {new Timer()};
            // The task runs on the Timer thread after 500 ms, then cancels its Timer so that the
            // thread ends after this single run.
            timer[0].schedule(new TimerTask() {
                @Override
                public void run() {
                    if (loadedBitmap != null) {
                        // Process the Bitmap as needed
                        InputImage loadedImage = InputImage.fromBitmap(loadedBitmap, 0);
                        // Passing a null proxy marks the gallery source: mlkitProcess then has no
                        // frame to close and shows a toast when nothing is found.
                        mlkitProcess(loadedImage, null);
                    }
                    timer[0].cancel();
                    timer[0] = null;
                }
            }, 500);

        });
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void initListener() {
        // Returning true on ACTION_DOWN claims the whole gesture for this listener; x and y are in
        // rlScanLens coordinates and go straight to the preview's metering factory.
        rlScanLens.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                // 获取触摸点坐标
                float x = event.getX();
                float y = event.getY();

                // 执行对焦逻辑
                triggerFocus(x, y);
                return true; // 消耗事件
            }
            return false;
        });
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // An exception from getInstance is treated as ML Kit not being set up, so initialize is
        // tried with the application context; a failure there is ignored.
        try
        {
            MlKitContext.getInstance();
        }
        catch (Exception e)
        {
            try
            {
                MlKit.initialize(getApplicationContext());
            }
            catch (Exception err)
            {
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unbinding comes before the executor shutdown so no analyzer is still attached; the
        // scanner is closed and set to null, and the null check in mlkitProcess then stops any
        // late gallery task from using it.
        closeCamera();
        if (cameraExecutor != null) {
            cameraExecutor.shutdown();
        }
        if (barcodeScanner != null) {
            barcodeScanner.close();
            barcodeScanner = null;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // closeCamera sets cameraProvider to null, and that null is what makes initScan bind the
        // camera again on the next resume.
        closeCamera();
    }

    @Override
    public void initData() {
        // One thread keeps analyze calls strictly one after another; initCamera makes a new
        // executor if this one is missing.
        cameraExecutor = Executors.newSingleThreadExecutor();
    }

    @Override
    public void initView() {
        previewView = findViewById(R.id.previewView);
        findViewById(R.id.tvAlbum).setOnClickListener(this);
        findViewById(R.id.llBack).setOnClickListener(this);
        rlScanLens = findViewById(R.id.rlScanLens);
        rlScanLens.setOnClickListener(this);

        vScanIndicate = findViewById(R.id.vScanIndicate);

        ivChangeFlashlight = findViewById(R.id.ivChangeFlashlight);
        llFlashlight = findViewById(R.id.llFlashlight);

        TextView tvFlashlightStatus = findViewById(R.id.tvFlashlightStatus);
        ivChangeFlashlight.setOnClickListener(this);
        // The selected state mirrors the torch state, and toggleFlash reads it to decide which way
        // to switch.
        ivChangeFlashlight.setSelected(false);


    }

    @Override
    public void onClick(View v, int pos) {
    }

    @Override
    public void onClick(View view) {
        // The three views have distinct ids, so at most one of these independent checks matches.
        if (view.getId() == R.id.tvAlbum)
        {
            // 打开系统相册
            openGallery();
        }
        if (view.getId() == R.id.ivChangeFlashlight) {
            // 切换闪光灯状态
            toggleFlash();
        }
        if (view.getId() == R.id.llBack)
        {
            finish();
        }
    }

    /**
     * Focuses at the middle of the preview in view pixels; a 1080×1920 preview gives the point
     * (540, 960). The action stays until the next focus request replaces it.
     */
    private void autoFocusToCenter() {
        // 获取预览视图的中心点坐标
        float centerX = previewView.getWidth() / 2f;
        float centerY = previewView.getHeight() / 2f;

        // 创建对焦点
        MeteringPoint point = previewView.getMeteringPointFactory().createPoint(centerX, centerY);
        FocusMeteringAction action = new FocusMeteringAction.Builder(point)
                .disableAutoCancel() // 保持对焦直到下一次调用
                .build();

        // 执行对焦
        if (camera != null) {
            camera.getCameraControl().startFocusAndMetering(action);
        }
    }

    /**
     * With STRATEGY_KEEP_ONLY_LATEST, CameraX delivers no further frame until the current proxy is
     * closed, so each path closes it or hands it to mlkitProcess, whose listeners close it when
     * nothing usable is found or processing fails.
     */
    private class BarcodeAnalyzer implements ImageAnalysis.Analyzer {
        @OptIn(markerClass = ExperimentalGetImage.class)
        @Override
        public void analyze(@NonNull ImageProxy imageProxy) {
            if (!isScanning) {
                // 如果不在扫描状态，关闭imageProxy并返回
                imageProxy.close();
                return;
            }

            // 将ImageProxy转换为InputImage
            Image mediaImage = imageProxy.getImage();
            if (mediaImage == null) {
                imageProxy.close();
                return;
            }

            // The rotation from the frame's image info is passed on so that ML Kit decodes the
            // image upright.
            InputImage image = InputImage.fromMediaImage(mediaImage, imageProxy.getImageInfo().getRotationDegrees());
            // 执行扫描
            mlkitProcess(image, imageProxy);
        }
    }
    /**
     * Shared by camera frames (proxy given) and gallery images (proxy null). A non-empty raw value
     * ends the scan; otherwise a frame is closed, or for a gallery image a toast is shown.
     */
    private void mlkitProcess(InputImage image, @Nullable ImageProxy imageProxy) {
        // 添加对barcodeScanner的空值检查
        if (barcodeScanner == null) {
            Log.e(TAG, "barcodeScanner is empty");
            return;
        }
        // These Play Services task listeners, added without an executor, run on the main thread,
        // so they may show toasts and finish the activity.
        barcodeScanner.process(image).addOnSuccessListener(new OnSuccessListener<List<Barcode>>() {
            @Override
            public void onSuccess(List<Barcode> barcodes) {
                // Holds the raw value of the last barcode checked; if every barcode has a null or
                // empty raw value it stays empty, and a gallery image then gets the toast.
                String resultText = null; // 保存扫描成功后的String
                // 遍历所有识别到的条形码
                if (!barcodes.isEmpty()) {
                    for (Barcode barcode : barcodes) {
                        resultText = barcode.getRawValue();
                        if (resultText != null && !resultText.isEmpty()) {
                            // Returning here skips the close below; the activity finishes with
                            // this value as its result.
                            handleAnalyzeSuccess(resultText);
                            return;
                        }
                    }
                }
                // Example: a gallery image with one barcode whose raw value is null finishes the
                // loop with resultText null and has no proxy, so the toast is shown.
                if (imageProxy != null) {
                    imageProxy.close(); // 确保成功时也关闭
                } else if (TextUtils.isEmpty(resultText)) {
                    ToaskUtil.show(ScanActivity.this, getString(R.string.no_qr_code_detected));
                }
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                // 失败处理
                Log.e(TAG, "Barcode scanning failed: " + e.getMessage());
                // A failure on a gallery image is only logged; no toast is shown.
                if (imageProxy != null) {
                    imageProxy.close(); // 确保失败时也关闭
                }
            }
        });
    }

    /**
     * Puts result_type 1 and the raw value under result_data, sets RESULT_OK and finishes, so the
     * caller receives exactly one value.
     */
    protected void handleAnalyzeSuccess(String rawValue) {
        // 返回扫描结果给调用Activity
        Intent resultIntent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putInt("result_type", 1);
        bundle.putString("result_data", rawValue);
        resultIntent.putExtras(bundle);
        setResult(RESULT_OK, resultIntent);
        finish();
    }
    /**
     * Stops frame analysis at once, then after 1500 ms refocuses at the preview centre and starts
     * analysis again; the delay is posted on previewView, so it runs on the main thread.
     */
    private void handleScanResult(String rawValue) {
        // 在主线程中显示扫描结果
        runOnUiThread(() -> {
            isScanning = false;
            Log.i(TAG, "扫描结果: " + rawValue);
            previewView.postDelayed(() -> {
                autoFocusToCenter();
                isScanning = true;
            }, 1500);

        });


    }
    /**
     * Hides the flashlight row and clears its selected state, then after 1000 ms unbinds and
     * rebinds; bindCameraUseCases shows the row again if the camera has a flash, and does nothing
     * if cameraProvider is null.
     */
    private void reinitializeCamera() {
        // 隐藏闪光灯容器
        llFlashlight.setVisibility(View.GONE);
        // 重置闪光灯状态
        ivChangeFlashlight.setSelected(false);
        // 重新初始化相机
        previewView.postDelayed(() -> {
            try {

                if (cameraProvider != null) {
                    cameraProvider.unbindAll();
                }
                bindCameraUseCases();
            } catch (Exception e) {
                Log.e(TAG, "重新初始化相机失败: " + e.getMessage());
            }
        }, 1000);
    }
    /**
     * Creates the scanner once with every barcode format enabled; it stays in use until onDestroy
     * closes it.
     */
    private void initScan() {
        if (barcodeScanner == null) {
            BarcodeScannerOptions options = new BarcodeScannerOptions.Builder()
                    .setBarcodeFormats(Barcode.FORMAT_ALL_FORMATS)
                    .build();
            barcodeScanner = BarcodeScanning.getClient(options);
        }
        // The permission check runs only once per activity instance; later resumes restart the
        // camera that onPause closed. The scanner is created above this guard, so it exists on
        // every resume.
        if (requestPermissionCount > 0) {
            if (cameraProvider == null && ContextCompat.checkSelfPermission(this,
                    android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                initCamera();
            }
            return;
        }
        requestPermissionCount++;
        // The indicator stays hidden until permission is known; it is shown and animated here or
        // in onRequestPermissionsResult once the camera is allowed.
        vScanIndicate.setVisibility(View.GONE);
        // 检查相机权限
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED) {
            // 已有权限，开启相机
            vScanIndicate.setVisibility(View.VISIBLE);
            startVerticalTranslation(vScanIndicate, 1000);
            initCamera();
        } else {
            // 请求权限
            if (SharedPreUtil.getBoolean(this, "permissionsTime", true)) {
                requestPermissions(
                        new String[]{android.Manifest.permission.CAMERA},
                        REQUEST_CAMERA_PERMISSION
                );
            } else {
                // 提示用去设置页面开启相机权限
                showToast(getString(R.string.NAX_text_321));
            }
        }
    }

    /**
     * Moves the view up and down inside its direct parent without end. The work is posted so that
     * both heights are measured; a parent 600 px tall and a view 4 px tall give a range of 0 to
     * 596, crossed in duration ms each way.
     */
    private void startVerticalTranslation(final View view, long duration) {
        // 在直接父容器内上下往返移动
        view.post(() -> {
            // 创建从顶部到底部的动画
            ValueAnimator animator = ValueAnimator.ofFloat(
                    0,  // 起点（相对于直接父容器顶部）
                    ((View) view.getParent()).getHeight() - view.getHeight()   // 终点（相对于直接父容器底部）
            );

            animator.setDuration(duration);
            animator.setInterpolator(new LinearInterpolator());
            animator.setRepeatCount(ValueAnimator.INFINITE);
            animator.setRepeatMode(ValueAnimator.REVERSE);

            animator.addUpdateListener(animation -> {
                float value = (float) animation.getAnimatedValue();
                // 更新视图的相对位置
                view.setTranslationY(value);
            });

            animator.start();
            // The animator is stored as a view tag under the vScanIndicate id key, so other code
            // can find it on the view.
            view.setTag(R.id.vScanIndicate, animator);
        });
    }

    /**
     * The provider listener runs on the main executor, so binding and the flashlight view updates
     * happen on the UI thread.
     */
    private void initCamera() {
        if (cameraExecutor == null) {
            cameraExecutor = Executors.newSingleThreadExecutor();
        }
        ListenableFuture<ProcessCameraProvider> cameraProviderFuture =
                ProcessCameraProvider.getInstance(this);
        cameraProviderFuture.addListener(() -> {
            try {
                // get() does not block here because the listener only runs once the future has
                // completed.
                cameraProvider = cameraProviderFuture.get();
                bindCameraUseCases();
            } catch (Exception e) {
                Log.e(TAG, "相机初始化失败: " + e.getMessage());
                Toast.makeText(this, "相机初始化失败", Toast.LENGTH_SHORT).show();
            }
        }, ContextCompat.getMainExecutor(this));
    }

    @OptIn(markerClass = ExperimentalCamera2Interop.class)
    private void bindCameraUseCases() {
        if (cameraProvider == null) return;
        cameraProvider.unbindAll();

        // 1. 绑定扫码功能（后置摄像头）
        CameraSelector cameraSelector = new CameraSelector.Builder()
                .requireLensFacing(CameraSelector.LENS_FACING_BACK)
                .build();

        // 2. 创建预览用例
        Preview preview = new Preview.Builder().build();
        preview.setSurfaceProvider(previewView.getSurfaceProvider());


        // 3. 绑定图像分析用例
        ImageAnalysis imageAnalysis = new ImageAnalysis.Builder()
                .setTargetResolution(new Size(1280, 720))
                .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                .build();
        // Frames are analysed on cameraExecutor, away from the main thread.
        imageAnalysis.setAnalyzer(cameraExecutor, new BarcodeAnalyzer());
        try {

            // Binding to this activity's lifecycle lets CameraX start and stop the camera with it;
            // preview and analysis share the back camera.
            camera = cameraProvider.bindToLifecycle(
                    this,
                    cameraSelector,
                    preview,
                    imageAnalysis
            );
            isCameraInitialized = true;

            // 检查是否有闪光灯
            Camera2CameraInfo cameraInfo = Camera2CameraInfo.from(camera.getCameraInfo());
            // FLASH_INFO_AVAILABLE can come back null, and null is treated the same as no flash.
            Boolean flashAvailable = cameraInfo.getCameraCharacteristic(CameraCharacteristics.FLASH_INFO_AVAILABLE);
            if (flashAvailable != null && flashAvailable) {
                llFlashlight.setVisibility(View.VISIBLE);
            } else {
                llFlashlight.setVisibility(View.GONE);
            }


        } catch (Exception e) {
            Log.e(TAG, "绑定用例失败: " + e.getMessage());
        }
    }

    /**
     * Setting cameraProvider and camera to null turns focusing and the torch into no-ops and makes
     * initScan start the camera again on the next resume; exceptions are swallowed.
     */
    private void closeCamera() {
        try {
            if (cameraProvider != null) {
                cameraProvider.unbindAll();
            }
            cameraProvider = null;
            camera = null;
            Log.e(TAG, "closeCamera");
        } catch (Exception e) {

        }
    }

    /**
     * The button's selected state is the torch state; if the camera throws, a toast is shown and
     * the camera is rebound after a delay.
     */
    private void toggleFlash() {
        if (camera == null || !isCameraInitialized) return;
        try {
            CameraControl cameraControl = camera.getCameraControl();
            if (ivChangeFlashlight.isSelected()) {
                cameraControl.enableTorch(false);
                ivChangeFlashlight.setImageResource(R.mipmap.flashlight_off);
                ivChangeFlashlight.setSelected(false);
            } else {
                cameraControl.enableTorch(true);
                ivChangeFlashlight.setImageResource(R.mipmap.flashlight_on);
                ivChangeFlashlight.setSelected(true);
            }
        } catch (Exception e) {
            Log.e(TAG, "切换闪光灯失败: " + e.getMessage());
            Toast.makeText(this, "闪光灯控制失败，可能被其他应用占用", Toast.LENGTH_SHORT).show();
            // 尝试重新初始化相机
            reinitializeCamera();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_CAMERA_PERMISSION) {
            // An empty grantResults, which can come from a cancelled request, counts as a denial.
            if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                vScanIndicate.setVisibility(View.VISIBLE);
                startVerticalTranslation(vScanIndicate, 1000);
                initCamera();
            } else {
                // Stores the denial so that initScan skips the system dialog from now on.
                SharedPreUtil.saveBoolean(this, "permissionsTime", false);
                showToast(getString(R.string.NAX_text_321));
            }
        }
    }

    /**
     * Focuses and meters at a touch point; the action holds until the next touch replaces it, and
     * nothing happens while camera is null.
     */
    private void triggerFocus(float x, float y) {
        MeteringPoint point = previewView.getMeteringPointFactory()
                .createPoint(x, y);

        FocusMeteringAction action = new FocusMeteringAction.Builder(point)
                .disableAutoCancel() // 保持对焦直到下一次触摸
                .build();

        if (camera != null) {
            camera.getCameraControl().startFocusAndMetering(action);
        }
    }

    /**
     * The picker shows images only, and its result arrives in the callback registered in the
     * constructor.
     */
    private void openGallery() {
        // 使用现代的Activity Result API打开相册
        pickMedia.launch(new PickVisualMediaRequest.Builder()
                .setMediaType((ActivityResultContracts.PickVisualMedia.ImageOnly.INSTANCE))
                .build());
    }

    // 辅助方法：从Uri获取Bitmap
    private Bitmap getBitmapFromUri(Uri uri) {
        // Returns null when the stream cannot be opened or decoded; the stream is closed in every
        // case, and an error while closing is only logged.
        InputStream input = null;
        Bitmap bitmap = null;
        ContentResolver resolver = getContentResolver();
        try {
            input = resolver.openInputStream(uri);
            bitmap = BitmapFactory.decodeStream(input);
        } catch (IOException e) {
            Log.e(TAG, "读取Uri失败: " + e.getMessage(), e);
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    Log.e(TAG, "关闭输入流失败: " + e.getMessage(), e);
                }
            }
        }
        return bitmap;
    }


    @Override
    public int getLayoutRes() {
        // Layout that must contain every view id that initView looks up.
        return R.layout.activity_scan;
    }

    @Override
    protected void onResume() {
        // initScan runs on every resume so the camera closed in onPause is bound again; the
        // scanner is created first on each call.
        super.onResume();
        initScan();
    }
}
