/*
 * Runs a document-capture camera screen on CameraX. Picking an aspect ratio sets a target
 * resolution, and the preview, still-capture and analysis use cases are bound to the back camera
 * at that size. When quad detection is on, analysis frames become bitmaps, QuadFinder looks for a
 * quadrilateral, and the result is mapped into preview coordinates and drawn on QuadDrawingView.
 * The last quad, in analysis-bitmap coordinates, goes with each capture to ImageSavedCallback,
 * which saves the photo (cropped to the scaled quad when there is one, shrunk to the size limit)
 * and, with auto-processing on, has a worker thread save a processed copy as the edited image.
 * Saved URIs collect in selectedImageUris and are returned to the caller when the
 * user finishes.
 */
package com.sydalio.iscan;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.YuvImage;
import android.graphics.drawable.GradientDrawable;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Range;
import android.util.Size;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.camera.core.Camera;
import androidx.camera.core.CameraInfo;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ExposureState;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageCapture;
import androidx.camera.core.ImageCaptureException;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.Preview;
import androidx.camera.core.ZoomState;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.common.util.concurrent.ListenableFuture;
import com.sydalio.iscan.voiceRecognition.VoiceRecognitionManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class CameraActivity extends AppCompatActivity {

    private static final String TAG = "CameraActivity";
    /**
     * Every permission request in this class uses this code, so all stages of the request chain
     * arrive in one branch of onRequestPermissionsResult.
     */
    private static final int REQUEST_CODE_PERMISSIONS = 10;
    /**
     * allPermissionsGranted requires all four entries, including storage and audio, before
     * onCreate starts the camera directly.
     */
    private static final String[] REQUIRED_PERMISSIONS = new String[]{
            Manifest.permission.CAMERA,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.RECORD_AUDIO
    };

    /**
     * Both booleans below are written together by saveSettings and read back by loadSavedSettings
     * at the start of onCreate.
     */
    private static final String PREF_NAME = "camera_settings";
    private static final String KEY_QUAD_DETECTION = "quad_detection_enabled";
    private static final String KEY_MIC_ENABLED = "mic_enabled";

    static {
        // Runs once when the class is loaded, before any instance exists; if the native library
        // cannot be found, class initialization fails with UnsatisfiedLinkError.
        System.loadLibrary("opencv_java4");
    }

    // 四边形检测相关常量
    private static final int CANDIDATE_POOL_SIZE = 5;
    /**
     * A frame that arrives less than 20 ms after the last analyzed frame is closed without
     * conversion or detection.
     */
    private static final long ANALYSIS_INTERVAL = 20; //图像分析间隔20ms
    private static final long QUAD_UPDATE_INTERVAL = 30; //检测框更新间隔30ms

    private PreviewView previewView;
    private Spinner aspectRatioSpinner;
    private ImageButton captureButton;
    private ImageButton doneButton;
    private ImageButton flashButton;
    private ImageButton quadToggleButton;
    private TextView imageCount;
    private ImageView animationPreviewImageView;
    private View overlayTop, overlayBottom;
    private ViewGroup previewContainer;
    private QuadDrawingView quadDrawingView;

    // 添加白光效果视图
    private View flashEffectView;

    /**
     * Rebuilt on every bindPreview call; takePhoto returns early while it is still null, that is,
     * before the first successful binding.
     */
    private ImageCapture imageCapture;
    private Camera camera;
    /**
     * Single-threaded, so analyzer calls run one after another and never overlap each other.
     */
    private ExecutorService cameraExecutor;

    /**
     * Captures are added on the UI thread, from the main-executor capture callback or from
     * runOnUiThread, and gallery imports are added in onActivityResult; the duplicate check there
     * relies on ImageUriPair equality.
     */
    private ArrayList<ImageUriPair> selectedImageUris = new ArrayList<>();
    private boolean isFlashOn = false;
    private boolean isQuadDetectionEnabled = false; // 默认为false，将从SharedPreferences加载
    /**
     * Both the spinner listener and getTargetAspectRatio split each entry on ':' and parse two
     * integers, so every entry must have the form "int:int" with nonzero parts.
     */
    private final String[] aspectRatioOptions = {
            "2:3", "3:4", "3:5", "1:1", "9:16",
            "16:9", "1:2", "2:1", "5:3", "4:3",
            "3:2"
    };

    // 目标分辨率
    private Size targetResolution;

    // 图像分析相关
    private long lastAnalysisTime = 0;
    private ImageAnalysis imageAnalysis;

    /**
     * The whole analyzer body runs while holding this lock, which serializes the throttle check
     * and the updates to the fields that follow.
     */
    private final Object analysisLock = new Object();

    /**
     * Long-side pixel limit, read from GlobalSettings in onCreate; it applies to imported images
     * and to auto-processed captures.
     */
    private int maxImageSize;
    /**
     * Size of the most recent analysis bitmap; written on the analysis thread and read by the
     * capture worker thread to scale the quad to photo size.
     */
    private int preImageWidth;
    private int preImageHight;
    private int preViewWidth;
    private int preViewHight;
    /**
     * Width and height of the largest JPEG output size, refreshed on every spinner selection.
     */
    private int highresFullImageWidth;
    private int highresFullImageHight;
    /**
     * Number of auto-process worker threads in flight; it is raised in onImageSaved on the main
     * thread and lowered in a runOnUiThread block, and each change updates the badge color.
     */
    private int backgroundProcessNumber = 0;
    /**
     * Latest QuadFinder result in unrotated analysis-bitmap coordinates, or null when nothing was
     * found or detection was switched off; takePhoto reads it at tap time.
     */
    private List<Point> lastQuad;
    /**
     * getBestQuadFromPool synchronizes on this list itself rather than on analysisLock.
     */
    private final List<List<Point>> quadCandidatePool = new ArrayList<>();
    private long lastQuadUpdateTime = 0;

    /**
     * Returns false as soon as one of the four permissions is not granted; true only when every
     * entry is granted.
     */
    private boolean allPermissionsGranted() {
        for (String permission : REQUIRED_PERMISSIONS) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera);

        new GlobalSettings(this); // 初始化全局设置
        maxImageSize = GlobalSettings.getMaxImageSize();

        loadSavedSettings();
        initViews();
        setupAspectRatioSpinner();

        if (allPermissionsGranted()) {
            startCamera();

            // Recording starts here only when the saved mic toggle is on; with the toggle off,
            // holding the permission alone starts nothing.
            if (isMicEnabled && VoiceRecognitionManager.hasRecordPermission(this)) {
                voiceRecognitionManager.startRecording();
            }
        } else {
            // Only the first missing group is requested here, in the order camera, storage,
            // microphone; each later group is requested from onRequestPermissionsResult, one round
            // trip per group.
            boolean cameraPermissionGranted = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
            boolean readStorageGranted = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
            boolean writeStorageGranted = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
            boolean micGranted = ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
            if (!cameraPermissionGranted) {
                // 相机权限缺
                OverlayHelper.showOverlay(this, getString(R.string.permission_msg_camera));
                // Only the camera request waits behind the consent dialog; the storage and
                // microphone requests below are made directly.
                showCombinedConsentForCameraAndAccel(new CameraActionRunnable(this, 0));
            } else if (!readStorageGranted || !writeStorageGranted) {
                // 相机已授权但存储权限缺
                OverlayHelper.showOverlay(this, getString(R.string.permission_msg_storage));
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE },
                        REQUEST_CODE_PERMISSIONS);
            } else if (!micGranted) {
                // 前两项都已授权但缺麦克风权限
                OverlayHelper.showOverlay(this, getString(R.string.permission_msg_microphone));
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, REQUEST_CODE_PERMISSIONS);
            }
        }
    }

    /**
     * 在申请相机权限之前显示授权说明弹窗（相机权限与加速度传感器），用户同意后执行 onProceed
     */
    private void showCombinedConsentForCameraAndAccel(Runnable onProceed) {
        // The dialog cannot be dismissed by back or outside taps, so one of the two buttons must
        // be pressed. Agreeing records consent true and then runs onProceed. Declining records
        // false and removes the overlay without requesting anything, leaving the activity open
        // with no camera bound. Throwables from AdsConsentManager are swallowed in both branches,
        // so the buttons still continue after a failure there.
        androidx.appcompat.app.AlertDialog dlg = new androidx.appcompat.app.AlertDialog.Builder(this)
                .setTitle("授权确认")
                .setMessage(
                        "为正常拍照、感知相机方向并展示信息服务，我们需要：\n" +
                                "• 使用相机权限\n" +
                                "• 使用加速度传感器" +
                                "\n是否同意以上授权？"
                )
                .setPositiveButton("同意", (d, w) -> {
                    // 记录同意
                    try {
                        AdsConsentManager.setHwAdsConsent(getApplicationContext(), true);
                    } catch (Throwable t) {
                    }
                    if (onProceed != null) onProceed.run();
                })
                .setNegativeButton("不同意", (d, w) -> {
                    // 写入拒绝标志
                    try {
                        AdsConsentManager.setHwAdsConsent(getApplicationContext(), false);
                    } catch (Throwable t) {
                    }
                    // 移除权限说明遮罩
                    OverlayHelper.removeOverlay(CameraActivity.this);
                })
                .setCancelable(false)
                .create();
        dlg.show();
    }

    private void initViews() {
        // Every field looked up here must be set before the listeners, the toggle-button updates
        // and setupZoomControls below dereference it.
        previewView = findViewById(R.id.preview_view);
        aspectRatioSpinner = findViewById(R.id.aspect_ratio_spinner);
        captureButton = findViewById(R.id.capture_button);
        doneButton = findViewById(R.id.done_button);
        flashButton = findViewById(R.id.flash_button);
        quadToggleButton = findViewById(R.id.quad_toggle_button);
        micToggleButton = findViewById(R.id.mic_toggle_button); // 初始化麦克风按钮
        imageCount = findViewById(R.id.image_count_textview);
        animationPreviewImageView = findViewById(R.id.animation_preview_image_view);
        overlayTop = findViewById(R.id.overlay_top);
        overlayBottom = findViewById(R.id.overlay_bottom);
        previewContainer = findViewById(R.id.preview_container);
        quadDrawingView = findViewById(R.id.quad_overlay_view);
        flashEffectView = findViewById(R.id.flash_effect_view);
        zoomControls = findViewById(R.id.zoom_controls);
        zoom1x = findViewById(R.id.zoom_1x);
        zoom2x = findViewById(R.id.zoom_2x);
        zoom3x = findViewById(R.id.zoom_3x);

        captureButton.setOnClickListener(new CameraClickListener(this, 3));
        doneButton.setOnClickListener(new CameraClickListener(this, 4));
        flashButton.setOnClickListener(new CameraClickListener(this, 5));
        quadToggleButton.setOnClickListener(new CameraClickListener(this, 6));
        micToggleButton.setOnClickListener(new CameraClickListener(this, 7)); // 设置麦克风按钮点击监听

        // 初始化语音识别管理器
        voiceRecognitionManager = new VoiceRecognitionManager(this);
        // The manager is only created and given its callback here; recording is started later by
        // onCreate, toggleMic or the permission result handler.
        setupVoiceRecognition();

        updateQuadToggleButton();
        updateMicToggleButton(); // 更新麦克风按钮状态
        setupZoomControls();

        cameraExecutor = Executors.newSingleThreadExecutor();
    }

    /**
     * 切换麦克风开启状态
     */
    private void toggleMic() {
        // 检查是否有录音权限
        if (!VoiceRecognitionManager.hasRecordPermission(this)) {
            OverlayHelper.showOverlay(this, getString(R.string.permission_msg_microphone));
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.RECORD_AUDIO},
                    REQUEST_CODE_PERMISSIONS);
            return;
        }

        // The new state is saved right away, so the next onCreate restores it through
        // loadSavedSettings.
        isMicEnabled = !isMicEnabled;
        updateMicToggleButton();
        saveSettings();

        if (isMicEnabled) {
            // 开启语音识别
            voiceRecognitionManager.startRecording();
            showRaisedToast("语音识别已开启");
        } else {
            // 关闭语音识别
            voiceRecognitionManager.stopRecording();
            showRaisedToast("语音识别已关闭");
        }
    }

    /**
     * Reads autoProcess again on every capture, so a change in GlobalSettings applies without
     * restarting the screen.
     */
    private void takePhoto() {
        if (imageCapture == null) return;

        // 获取设置
        new GlobalSettings(this);
        boolean autoProcess = GlobalSettings.isAutoProcessEnabled();
        // Captures the current lastQuad reference at tap time; later analysis frames replace the
        // field but not this snapshot. With detection off the callback receives null and skips
        // cropping.
        List<Point> currentQuad = isQuadDetectionEnabled ? lastQuad : null;

        // 添加白光效果
        flashEffectView.setVisibility(View.VISIBLE);
        ObjectAnimator animator = ObjectAnimator.ofFloat(flashEffectView, "alpha", 1f, 0f);
        animator.setDuration(300);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                flashEffectView.setVisibility(View.GONE);
            }
        });
        animator.start();

        // 创建临时文件
        final File tempFile;
        try {
            // CameraX writes the full JPEG into this cache-dir file; if the file cannot be
            // created, no capture is made.
            tempFile = File.createTempFile("img", ".jpg", getCacheDir());
        } catch (IOException e) {
            showRaisedToast("照片处理失败");
            return;
        }

        final ImageCapture.OutputFileOptions outputOptions = new ImageCapture.OutputFileOptions.Builder(tempFile).build();

        // The main executor makes onImageSaved and onError run on the UI thread, which lets the
        // callback touch selectedImageUris and the views directly.
        imageCapture.takePicture(
                outputOptions,
                ContextCompat.getMainExecutor(this), // 保持主线程
                new ImageSavedCallback(this, tempFile, currentQuad, autoProcess));
    }

    private void updateBackgroundColor() {
        // Green when no background jobs remain, red otherwise; since it is called both after the
        // increment and after the decrement, the user sees a toast when each job starts and
        // finishes.
        runOnUiThread(new CameraActionRunnable(this, 1));
    }

    static void onBackgroundColorUpdated(CameraActivity a) {
        if (a.backgroundProcessNumber <= 0) {
            a.imageCount.setBackgroundResource(R.drawable.circle_background_green);
            a.showRaisedToast("后台处理图片已完成");
        } else {
            a.imageCount.setBackgroundResource(R.drawable.circle_background_red);
            a.showRaisedToast("后台处理图片中，可以继续拍摄");
        }
    }

    private void startCaptureAnimation(Uri imageUri) {
        // Loads the whole saved image, then over 1000 ms shrinks it to a tenth around its center
        // while moving it left by its own width and down by the gap between preview height and
        // view height. An IOException leaves the animation unplayed.
        try {
            Bitmap bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), imageUri);
            if (bitmap != null) {
                animationPreviewImageView.setImageBitmap(bitmap);
                animationPreviewImageView.setVisibility(View.VISIBLE);
                AnimationSet animationSet = new AnimationSet(true);
                Animation scaleAnimation = new ScaleAnimation(1.0f, 0.1f, 1.0f, 0.1f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                scaleAnimation.setDuration(1000);
                Animation translateAnimation = new TranslateAnimation(Animation.ABSOLUTE, 0, Animation.ABSOLUTE,
                        -animationPreviewImageView.getWidth(), Animation.ABSOLUTE, 0, Animation.ABSOLUTE,
                        previewView.getHeight() - animationPreviewImageView.getHeight());
                translateAnimation.setDuration(1000);
                animationSet.addAnimation(scaleAnimation);
                animationSet.addAnimation(translateAnimation);
                animationSet.setAnimationListener(new HideOnAnimationEndListener(this));
                animationPreviewImageView.startAnimation(animationSet);
            }
        } catch (IOException e) {
        }
    }

    private void finishSelection() {
        // Returns the whole accumulated list, both captures and imports, to the calling activity
        // under the key "image_uri_pairs".
        Intent resultIntent = new Intent();
        resultIntent.putParcelableArrayListExtra("image_uri_pairs", selectedImageUris);
        setResult(RESULT_OK, resultIntent);
        finish();
    }

    private void saveSettings() {
        // apply writes in the background; the new values are visible to readers in this process at
        // once.
        SharedPreferences prefs = getSharedPreferences(PREF_NAME, MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(KEY_QUAD_DETECTION, isQuadDetectionEnabled);
        editor.putBoolean(KEY_MIC_ENABLED, isMicEnabled); // 保存麦克风状态
        editor.apply();
    }

    /**
     * 设置语音识别回调
     */
    private void setupVoiceRecognition() {
        // Each callback hops to the UI thread; VoiceResultTask takes a photo for the capture
        // phrases and shows any other text.
        voiceRecognitionManager.setCallback(new VoiceCallbackAdapter(this));
    }

    private void setupAspectRatioSpinner() {
        // The adapter uses one item layout for both the closed spinner and its dropdown rows.
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.spinner_item, aspectRatioOptions);
        adapter.setDropDownViewResource(R.layout.spinner_item);
        aspectRatioSpinner.setAdapter(adapter);
        // The dropdown opens 48 pixels below the spinner.
        aspectRatioSpinner.setDropDownVerticalOffset(48);

        aspectRatioSpinner.setOnItemSelectedListener(new AspectRatioSelectedListener(this));
    }

    private void startCamera() {
        // The provider future completes asynchronously; the listener runs on the main thread, and
        // a failure to get the provider leaves the camera unbound and is shown in a toast.
        ListenableFuture<ProcessCameraProvider> cameraProviderFuture = ProcessCameraProvider.getInstance(this);
        cameraProviderFuture.addListener(() -> {
            try {
                ProcessCameraProvider provider = cameraProviderFuture.get();
                bindPreview(provider);
            } catch (ExecutionException | InterruptedException e) {
                showRaisedToast("相机启动失败");
            }
        }, ContextCompat.getMainExecutor(this));
    }

    private void updatePreview(int previewWidth, int previewHeight) {
        // Posted so the container has been measured before its size is read. For a 1080x2000
        // container and a 3000x4000 target, the ratios are 0.54 and 0.75, so the else branch gives
        // margin (2000 - 1440) / 2 = 280, and the top and bottom overlays each become 280 px tall.
        previewContainer.post(new PreviewLayoutTask(this, previewWidth, previewHeight, 1));
    }

    public static void onPreviewLayoutChanged(CameraActivity a, int previewWidth, int previewHeight) {
        a.applyPreviewLayout(previewWidth, previewHeight);
    }

    private void applyPreviewLayout(int previewWidth, int previewHeight) {
        {
            int containerWidth = previewContainer.getWidth();
            int containerHeight = previewContainer.getHeight();
            float targetRatio = (float) previewWidth / previewHeight;
            float containerRatio = (float) containerWidth / containerHeight;

            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) previewView.getLayoutParams();

            if (containerRatio > targetRatio) {
                // 容器更宽，左右留边
                int margin = (containerWidth - (int) (containerHeight * targetRatio)) / 2;
                params.setMargins(margin, 0, margin, 0);
                overlayTop.setVisibility(View.GONE);
                overlayBottom.setVisibility(View.GONE);
            } else {
                // 容器更高，上下留边并显示遮罩
                int margin = (containerHeight - (int) (containerWidth / targetRatio)) / 2;
                params.setMargins(0, margin, 0, margin);
                overlayTop.getLayoutParams().height = margin;
                overlayBottom.getLayoutParams().height = margin;
                overlayTop.setVisibility(View.VISIBLE);
                overlayBottom.setVisibility(View.VISIBLE);
            }

            previewView.setLayoutParams(params);
            // The quad overlay gets the same margins as the preview, so coordinates mapped to
            // previewView also line up on the overlay.
            if (quadDrawingView != null) {
                quadDrawingView.setLayoutParams(params);
            }
        }
    }

    private float getTargetAspectRatio() {
        // Width over height of the current spinner entry; for example, "3:4" gives 0.75.
        String selected = aspectRatioSpinner.getSelectedItem().toString();
        String[] parts = selected.split(":");
        int width = Integer.parseInt(parts[0]);
        int height = Integer.parseInt(parts[1]);
        return (float) width / height;
    }

    private void toggleFlash() {
        // Controls the continuous torch, not a capture flash; it does nothing until a camera is
        // bound, so the icon and flag change only together with the torch request.
        if (camera != null) {
            isFlashOn = !isFlashOn;
            camera.getCameraControl().enableTorch(isFlashOn);
            if (isFlashOn) {
                flashButton.setImageResource(R.drawable.ic_flash_on);
            } else {
                flashButton.setImageResource(R.drawable.ic_flash_off);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 1001 matches the request code in openGallery. A multi-selection arrives as ClipData and
        // a single pick through getData; each image goes through the same size check.
        if (resultCode == RESULT_OK && requestCode == 1001 && data != null) {
            int duplicateCount = 0;
            if (data.getClipData() != null) {
                int count = data.getClipData().getItemCount();
                for (int i = 0; i < count; i++) {
                    Uri uri = data.getClipData().getItemAt(i).getUri();

                    // 检查并处理尺寸超过限制的图片
                    try {
                        // 先获取图片尺寸
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        // A bounds-only decode reads just the header; if decoding fails, outWidth
                        // and outHeight stay negative, so the size check below does not trigger
                        // and the original URI is kept.
                        options.inJustDecodeBounds = true;
                        try (InputStream inputStream = getContentResolver().openInputStream(uri)) {
                            BitmapFactory.decodeStream(inputStream, null, options);
                        }

                        // 如果尺寸超过限制，进行压缩
                        int maxDimension = Math.max(options.outWidth, options.outHeight);
                        // Only images whose long side exceeds maxImageSize are fully decoded,
                        // shrunk, saved as a new gallery entry and swapped in; a failure at any
                        // step keeps the original URI.
                        if (maxDimension > maxImageSize) {
                            Bitmap originalBitmap = null;
                            try (InputStream inputStream = getContentResolver().openInputStream(uri)) {
                                originalBitmap = BitmapFactory.decodeStream(inputStream);
                            }

                            if (originalBitmap != null) {
                                Bitmap resizedBitmap = resizeBitmap(originalBitmap, maxImageSize);
                                // 保存压缩后的图片（按时间命名）
                                Uri newUri = saveBitmapToGallery(resizedBitmap);
                                if (newUri != null) {
                                    // 复制EXIF信息
                                    try {
                                        ImageUtils.copyExifExceptUserComment(this, uri, newUri);
                                    } catch (Exception e) {
                                        e.getMessage();
                                    }
                                    // From here the pair refers to the shrunken copy, so the
                                    // duplicate check compares the new URI rather than the picked
                                    // one.
                                    uri = newUri;
                                }
                                // The scaled copy has been written out by now, so it is released
                                // first, and the full decode is released after it.
                                if (!resizedBitmap.isRecycled()) {
                                    resizedBitmap.recycle();
                                }
                            }
                            if (originalBitmap != null && !originalBitmap.isRecycled()) {
                                originalBitmap.recycle();
                            }
                        }
                    } catch (Exception e) {
                        e.getMessage();
                    }

                    ImageUriPair pair = new ImageUriPair(uri);
                    // A pair already in the list is skipped and counted, and the total is reported
                    // in one toast.
                    if (!selectedImageUris.contains(pair)) {
                        selectedImageUris.add(pair);
                    } else duplicateCount++;
                }
            } else if (data.getData() != null) {
                Uri uri = data.getData();
                // 检查并处理尺寸超过限制的图片
                try {
                    // 先获取图片尺寸
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = true;
                    try (InputStream inputStream = getContentResolver().openInputStream(uri)) {
                        BitmapFactory.decodeStream(inputStream, null, options);
                    }

                    // 如果尺寸超过限制，进行压缩
                    int maxDimension = Math.max(options.outWidth, options.outHeight);
                    if (maxDimension > maxImageSize) {
                        Bitmap originalBitmap = null;
                        try (InputStream inputStream = getContentResolver().openInputStream(uri)) {
                            originalBitmap = BitmapFactory.decodeStream(inputStream);
                        }
                        if (originalBitmap != null) {
                            Bitmap resizedBitmap = resizeBitmap(originalBitmap, maxImageSize);
                            // 保存压缩后的图片（按时间命名）
                            Uri newUri = saveBitmapToGallery(resizedBitmap);
                            if (newUri != null) {
                                // 复制EXIF信息
                                try {
                                    ImageUtils.copyExifExceptUserComment(this, uri, newUri);
                                } catch (Exception e) {
                                    e.getMessage();
                                }
                                uri = newUri;
                            }
                            if (!resizedBitmap.isRecycled()) {
                                resizedBitmap.recycle();
                            }
                        }
                        if (originalBitmap != null && !originalBitmap.isRecycled()) {
                            originalBitmap.recycle();
                        }
                    }
                } catch (Exception e) {
                    e.getMessage();
                }
                ImageUriPair pair = new ImageUriPair(uri);
                if (!selectedImageUris.contains(pair)) {
                    selectedImageUris.add(pair);
                } else duplicateCount++;
            }
            // After an import the screen finishes at once and returns the imports together with
            // any earlier captures.
            updateImageCount();
            if (duplicateCount > 0)
                showRaisedToast("忽略了 " + duplicateCount + " 张重复图片");
            finishSelection();
        }
    }

    private void openGallery() {
        // Requests image types with multi-select allowed; the result arrives in onActivityResult
        // under code 1001.
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("image/*");
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        startActivityForResult(Intent.createChooser(intent, "选择图片"), 1001);
    }

    /**
     * 按长边缩放到 maxSize，保持宽高比
     */
    private Bitmap resizeBitmap(Bitmap bitmap, int maxSize) {
        // Always scales the long side to exactly maxSize, upward too; the caller checks the limit
        // first. For 4000x3000 and 2048, the ratio is 1.333, giving 2048x1536. A square image
        // takes the else branch and becomes maxSize by maxSize.
        float ratio = (float) bitmap.getWidth() / bitmap.getHeight();
        int width;
        int height;
        if (ratio > 1.0f) {
            width = maxSize;
            height = (int) (maxSize / ratio);
        } else {
            height = maxSize;
            width = (int) (maxSize * ratio);
        }
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    /**
     * 仅当宽或高超过 maxSize 时才按长边缩放
     */
    private Bitmap scaleBitmap(Bitmap bitmap, int maxSize) {
        // Returns the same instance when both sides are within the limit (for example, 1000x800
        // with a limit of 2048), so a caller must not recycle the result and the source separately
        // in that case.
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        if (width <= maxSize && height <= maxSize) {
            return bitmap;
        }
        float ratio = (float) width / height;
        int newWidth;
        int newHeight;
        if (ratio > 1.0f) {
            newWidth = maxSize;
            newHeight = (int) (maxSize / ratio);
        } else {
            newHeight = maxSize;
            newWidth = (int) (maxSize * ratio);
        }
        return Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);
    }

    private Bitmap rotateBitmap(Bitmap bitmap, int degrees) {
        // Rotation about the origin moves the image into negative coordinates, and the translation
        // brings it back. At 90 degrees a point (x, y) goes to (-y, x), then to (height - y, x),
        // which fits in a height by width canvas. Angles other than 0, 90, 180 and 270 rotate
        // without translation and keep the original size.
        if (degrees == 0) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.setRotate(degrees);
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        float translateX = 0f;
        float translateY = 0f;
        int newWidth = width;
        int newHeight = height;
        if (degrees == 90) {
            translateX = height;
            newWidth = height;
            newHeight = width;
        } else if (degrees == 180) {
            translateX = width;
            translateY = height;
        } else if (degrees == 270) {
            translateY = width;
            newWidth = height;
            newHeight = width;
        }
        // 旋转后平移回可见区域
        matrix.postTranslate(translateX, translateY);
        Bitmap rotated = Bitmap.createBitmap(newWidth, newHeight, bitmap.getConfig());
        new Canvas(rotated).drawBitmap(bitmap, matrix, null);
        return rotated;
    }

    private Uri saveBitmapToGallery(Bitmap bitmap) {
        // The name carries the time to the millisecond; from Android Q on, the entry goes under
        // Pictures.
        String fileName = "IMG_" + new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.getDefault()).format(new Date()) + ".jpg";
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, fileName);
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES);
        }
        Uri uri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        // Returns null when the insert fails, when no output stream is available, or when writing
        // throws; otherwise returns the new content URI.
        if (uri == null) {
            return null;
        }
        try (OutputStream outputStream = getContentResolver().openOutputStream(uri)) {
            if (outputStream != null) {
                // Re-encodes at JPEG quality 100, so EXIF from the source is not carried over;
                // onActivityResult copies it separately.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
                return uri;
            }
            return null;
        } catch (IOException e) {
            return null;
        }
    }

    private Uri saveJpegFileToGallery(File file) {
        String fileName = "IMG_" + new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.getDefault()).format(new Date()) + ".jpg";
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, fileName);
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES);
        }
        Uri uri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        if (uri == null) {
            return null;
        }
        // 直接复制 JPEG 文件内容，不重新编码
        try (InputStream inputStream = new FileInputStream(file);
             OutputStream outputStream = getContentResolver().openOutputStream(uri)) {
            if (outputStream == null) {
                return null;
            }
            byte[] buffer = new byte[16384];
            int read;
            // Copies 16 KB at a time until read returns -1 at end of stream.
            while ((read = inputStream.read(buffer)) > 0) {
                outputStream.write(buffer, 0, read);
            }
            return uri;
        } catch (IOException e) {
            return null;
        }
    }

    // 显示提示框
    private void showRaisedToast(String message) {
        // Builds a custom rounded view with black text on white, shown 94 dp above the bottom edge
        // so it clears the bottom controls.
        TextView textView = new TextView(getApplicationContext());
        textView.setText(message);
        textView.setTextColor(Color.BLACK); // 黑字
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        textView.setGravity(Gravity.CENTER);

        // 圆角背景
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(Color.WHITE); // 白底
        shape.setCornerRadius(TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics()));
        textView.setBackground(shape);

        // padding
        int padding = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics());
        int paddingVertical = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
        textView.setPadding(padding, paddingVertical, padding, paddingVertical);

        // Toast 容器
        Toast toast = new Toast(getApplicationContext());
        toast.setView(textView);
        toast.setDuration(Toast.LENGTH_SHORT);

        // 底部偏移
        int yOffset = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 94, getResources().getDisplayMetrics());
        toast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, yOffset);

        toast.show();
    }

    private void updateImageCount() {
        // The count badge and the done button are shown only while at least one image is selected.
        int count = selectedImageUris.size();
        if (count > 0) {
            imageCount.setText(String.valueOf(count));
            imageCount.setVisibility(View.VISIBLE);
            doneButton.setVisibility(View.VISIBLE);
        } else {
            imageCount.setVisibility(View.GONE);
            doneButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void onDestroy() {
        // shutdown lets a running analyzer call finish but accepts no new tasks.
        super.onDestroy();
        // 释放语音识别资源
        if (voiceRecognitionManager != null) {
            voiceRecognitionManager.release();
        }
        if (cameraExecutor != null) {
            cameraExecutor.shutdown();
        }
    }

    private void bindPreview(ProcessCameraProvider provider) {
        // All three use cases request the same target resolution, so the analysis frames share the
        // aspect ratio of the photo.
        Preview preview = new Preview.Builder().setTargetResolution(targetResolution).build();

        imageCapture = new ImageCapture.Builder().setTargetResolution(targetResolution).build();

        // KEEP_ONLY_LATEST drops frames that arrive while the analyzer is busy, so slow detection
        // skips frames instead of building a backlog.
        imageAnalysis = new ImageAnalysis.Builder().setTargetResolution(targetResolution).setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST).build();

        // 根据四边形检测状态设置图像分析
        if (isQuadDetectionEnabled) {
            startImageAnalysis();
        } else {
            if (imageAnalysis != null) {
                imageAnalysis.clearAnalyzer();
            }
        }

        CameraSelector cameraSelector = CameraSelector.DEFAULT_BACK_CAMERA;

        try {
            // Unbinding first keeps rebinds after each spinner change from piling up use cases on
            // the lifecycle.
            provider.unbindAll();
            camera = provider.bindToLifecycle(this, cameraSelector, preview, imageCapture, imageAnalysis);
            // The preview surface is attached after binding; any exception in this block is
            // shown in a toast, leaving camera at its previous value.
            preview.setSurfaceProvider(previewView.getSurfaceProvider());

            // 更新缩放按钮可见性
            updateZoomButtonsVisibility();
        } catch (Exception exc) {
            showRaisedToast("相机启动失败");
        }
    }

    /**
     * 处理权限请求结果：有拒绝则结束页面，全部授予则启动相机，否则继续申请缺少的权限
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Any denial in this round finishes the activity, including a denied microphone. Once
        // every permission is held the camera starts; otherwise the next missing group is
        // requested, so with nothing granted at first the chain is camera, then storage, then
        // microphone, and the camera starts after the last grant.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == REQUEST_CODE_PERMISSIONS) {
            // 授权流程结束，隐藏遮罩
            OverlayHelper.removeOverlay(this);
            boolean anyDenied = false;
            for (int result : grantResults) {
                if (result == PackageManager.PERMISSION_DENIED) {
                    anyDenied = true;
                    break;
                }
            }

            if (anyDenied) {
                showRaisedToast("权限被拒绝。");
                // finish ends the screen without setting a result, so the caller receives no image
                // list.
                finish(); // 直接结束 Activity
                return;
            }


            if (allPermissionsGranted()) {

                startCamera();
                // 处理语音识别权限
                for (int i = 0; i < permissions.length; i++) {
                    if (Manifest.permission.RECORD_AUDIO.equals(permissions[i])
                            && grantResults[i] == PackageManager.PERMISSION_GRANTED
                            && isMicEnabled) {
                        voiceRecognitionManager.startRecording();
                        updateMicToggleButton();
                        showRaisedToast("语音识别已开启");
                        break;
                    }
                }

            } else {
                // 继续申请仍然缺少的权限
                boolean cameraPermissionGranted = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
                boolean readStorageGranted = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
                boolean writeStorageGranted = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
                boolean micGranted = ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
                if (!cameraPermissionGranted) {
                    OverlayHelper.showOverlay(this, getString(R.string.permission_msg_camera));
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, REQUEST_CODE_PERMISSIONS);
                    return;
                }
                if (!readStorageGranted || !writeStorageGranted) {
                    OverlayHelper.showOverlay(this, getString(R.string.permission_msg_storage));
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_CODE_PERMISSIONS);
                    return;
                }
                if (!micGranted) {
                    OverlayHelper.showOverlay(this, getString(R.string.permission_msg_microphone));
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, REQUEST_CODE_PERMISSIONS);
                    return;
                }
            }
        }
    }

    /**
     * 从图像代理创建位图。主要用于图像分析。
     */
    private Bitmap imageProxyToBitmap(ImageProxy imageProxy) {
        // Other formats produce null and the frame is skipped by the analyzer.
        if (imageProxy.getFormat() != ImageFormat.YUV_420_888) {
            imageProxy.getFormat();
            return null;
        }

        ImageProxy.PlaneProxy[] planes = imageProxy.getPlanes();
        ByteBuffer yBuffer = planes[0].getBuffer();
        ByteBuffer uBuffer = planes[1].getBuffer();
        ByteBuffer vBuffer = planes[2].getBuffer();

        int width = imageProxy.getWidth();
        int height = imageProxy.getHeight();
        // NV21 stores a full-size Y plane followed by interleaved V,U samples at half resolution.
        // For 640x480 frames, ySize is 307200 and the array holds 460800 bytes.
        int ySize = width * height;

        byte[] nv21 = new byte[ySize * 3 / 2];

        // 复制Y平面
        yBuffer.rewind();
        // Copies width bytes of luminance per row into the front of the array, skipping any row
        // padding the plane's row stride adds.
        int yRowStride = planes[0].getRowStride();
        for (int row = 0; row < height; row++) {
            yBuffer.position(row * yRowStride);
            yBuffer.get(nv21, row * width, width);
        }

        // 复制UV平面（NV21格式的交错VU）
        int uvPixelStride = planes[1].getPixelStride();
        int uvRowStride = planes[1].getRowStride();
        int uvHeight = height / 2;
        int uvWidth = width / 2;

        uBuffer.rewind();
        vBuffer.rewind();

        for (int row = 0; row < uvHeight; row++) {
            // Each chroma row fills width bytes of the array with uvWidth V,U pairs; U and V are
            // read at the same offset using the U plane's row and pixel strides.
            int pos = ySize + row * width;
            for (int col = 0; col < uvWidth; col++) {
                int uvIndex = row * uvRowStride + col * uvPixelStride;
                nv21[pos++] = vBuffer.get(uvIndex); // V
                nv21[pos++] = uBuffer.get(uvIndex); // U
            }
        }

        YuvImage yuvImage = new YuvImage(nv21, ImageFormat.NV21, width, height, null);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A quality-100 JPEG round trip produces the ARGB bitmap that QuadFinder receives; the
        // bitmap is not rotated, so it stays in sensor orientation.
        yuvImage.compressToJpeg(new Rect(0, 0, width, height), 100, out);
        byte[] imageBytes = out.toByteArray();
        Bitmap bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);


        // 确保bitmap不为null
        if (bitmap == null) {
            return null;
        }

        return bitmap;
    }

    /**
     * 设置图像分析器：检测四边形并绘制到预览上
     */
    private void startImageAnalysis() {
        // Before the first bind imageAnalysis is null and nothing is attached; bindPreview
        // attaches the analyzer itself once the use case exists.
        if (imageAnalysis == null) {
            return;
        }
        imageAnalysis.setAnalyzer(cameraExecutor, imageProxy -> {
            synchronized (analysisLock) {
                // 如果不在四边形检测模式，立即返回
                if (!isQuadDetectionEnabled) {
                    imageProxy.close();
                    return;
                }
                // 控制分析频率 (ANALYSIS_INTERVAL)
                long currentTime = System.currentTimeMillis();
                if (currentTime - lastAnalysisTime >= ANALYSIS_INTERVAL) {
                    lastAnalysisTime = currentTime;

                    Bitmap bitmap = imageProxyToBitmap(imageProxy);
                    if (bitmap != null) {

                        // Recorded so a later capture can scale lastQuad from this bitmap's size
                        // up to the photo's size.
                        preImageWidth = bitmap.getWidth();
                        preImageHight = bitmap.getHeight();

                        List<Point> quad = QuadFinder.FindQuad(bitmap, this);
                        // Stored unmapped, in analysis-bitmap coordinates, because the capture
                        // path does its own scaling; only the drawn copy is rotated and fitted to
                        // the preview.
                        lastQuad = quad;

                        int rotation = imageProxy.getImageInfo().getRotationDegrees();
                        List<Point> finalQuad;
                        if (quad != null) {
                            // Mapped through the frame rotation into PreviewView pixels; when
                            // nothing is found, the outline covers the whole preview instead.
                            finalQuad = transformPoints(quad, bitmap.getWidth(), bitmap.getHeight(), rotation);
                        }
                        else {
                            // 创建一个覆盖整个画布的点列表作为默认值
                            finalQuad = new ArrayList<>();
                            finalQuad.add(new Point(0, 0));
                            finalQuad.add(new Point(previewView.getWidth(), 0));
                            finalQuad.add(new Point(previewView.getWidth(), previewView.getHeight()));
                            finalQuad.add(new Point(0, previewView.getHeight()));
                        }


                        // 在UI线程绘制检测框
                        if (isQuadDetectionEnabled) {
                            final List<Point> pointsToDraw = finalQuad;
                            runOnUiThread(() -> quadDrawingView.setPoints(pointsToDraw));
                        }

                        bitmap.recycle();
                    }
                    System.gc();
                }
            }
            // Every frame is closed exactly once, either in the early return above or here;
            // CameraX delivers the next frame only after the current one is closed.
            imageProxy.close();
        });
    }

    /**
     * 将分析图像中的点映射到PreviewView坐标
     */
    private List<Point> transformPoints(List<Point> originalPoints, int imageWidth, int imageHeight, int rotationDegrees) {
        // Any invalid input returns the points unchanged, in image coordinates, including the case
        // where the preview has not been laid out yet.
        if (originalPoints == null || originalPoints.size() != 4 || previewView == null || previewView.getWidth() <=0 || previewView.getHeight() <=0 || imageWidth <= 0 || imageHeight <=0) {
            return originalPoints; // 如果参数无效，则返回原始点
        }

        // 此矩阵将原始图像坐标映射到PreviewView坐标系。
        // 它处理旋转，然后按居中等比缩放映射到屏幕上。
        Matrix matrix = new Matrix();

        // 1. 根据相机的传感器方向进行标准化。
        int normalizedRotation = (rotationDegrees % 360 + 360) % 360;
        // For 90 degrees a point (x, y) becomes (-y, x) and then (imageHeight - y, x); for 270 it
        // becomes (y, imageWidth - x); for 180 it becomes (imageWidth - x, imageHeight - y).
        switch (normalizedRotation) {
            case 90:
                matrix.setRotate(90);
                matrix.postTranslate(imageHeight, 0);
                break;
            case 180:
                matrix.setRotate(180);
                matrix.postTranslate(imageWidth, imageHeight);
                break;
            case 270:
                matrix.setRotate(270);
                matrix.postTranslate(0, imageWidth);
                break;
            case 0:
            default:
                // 在0度时，变换是身份，所以我们从一个空矩阵开始。
                break;
        }

        // 2. 设置来自标准化旋转图像尺寸然后映射到显示区域的源和目标矩形。
        int rotatedWidth = (normalizedRotation == 90 || normalizedRotation == 270) ? imageHeight : imageWidth;
        int rotatedHeight = (normalizedRotation == 90 || normalizedRotation == 270) ? imageWidth : imageHeight;

        // CENTER keeps the aspect ratio, scales by the smaller axis factor and centers the result.
        // With a 640x480 frame at 90 degrees on a 1080x1440 preview, the rotated size is 480x640
        // and the scale is 2.25, so (100, 50) becomes (430, 100) and then (967.5, 225), which
        // rounds to (968, 225).
        RectF sourceRect = new RectF(0, 0, rotatedWidth, rotatedHeight);
        RectF targetRect = new RectF(0, 0, previewView.getWidth(), previewView.getHeight());

        Matrix matrixToRect = new Matrix();
        // 3. 使用CENTER缩放模式创建源和目标之间的变换。
        matrixToRect.setRectToRect(sourceRect, targetRect, Matrix.ScaleToFit.CENTER);
        // postConcat applies the rect-to-rect fit after the rotation, so both steps happen in one
        // mapPoints call.
        matrix.postConcat(matrixToRect);

        // 4. 将变换应用于所有点一次。
        float[] srcPoints = new float[8];
        for (int i = 0; i < 4; i++) {
            srcPoints[i * 2] = originalPoints.get(i).x;
            srcPoints[i * 2 + 1] = originalPoints.get(i).y;
        }
        matrix.mapPoints(srcPoints);

        List<Point> destPoints = new ArrayList<>(4);
        for (int i = 0; i < 4; i++) {
            destPoints.add(new Point(Math.round(srcPoints[i * 2]), Math.round(srcPoints[i * 2 + 1])));
        }

        return destPoints;
    }

    private void setupZoomControls() {
        // The three buttons set zoom ratios 1.0, 1.5 and 2.0 respectively.
        zoom1x.setOnClickListener(new CameraClickListener(this, 0));
        zoom2x.setOnClickListener(new CameraClickListener(this, 1));
        zoom3x.setOnClickListener(new CameraClickListener(this, 2));
    }

    private void setZoom(float ratio) {
        // Does nothing before the first bind; the future returned by setZoomRatio is not observed.
        if (camera != null) {
            camera.getCameraControl().setZoomRatio(ratio);
        }
    }

    private void updateZoomButtonsVisibility() {
        if (camera != null) {
            // Runs right after binding. With a maximum zoom of 2.5, for example, the 2x button is
            // shown, the 3x button is hidden and the container is visible.
            ZoomState state = camera.getCameraInfo().getZoomState().getValue();
            float maxZoom = state.getMaxZoomRatio();

            // 根据摄像头支持的缩放倍数显示按钮
            zoom2x.setVisibility(maxZoom >= 2.0f ? View.VISIBLE : View.GONE);
            zoom3x.setVisibility(maxZoom >= 3.0f ? View.VISIBLE : View.GONE);

            // 如果摄像头不支持缩放，隐藏整个容器
            if (maxZoom <= 1.0f) {
                zoomControls.setVisibility(View.GONE);
            } else {
                zoomControls.setVisibility(View.VISIBLE);
            }
        } else {
            zoomControls.setVisibility(View.GONE);
        }
    }

    private void setBrightnessIncrease() {
        // Sets exposure compensation index 1 clamped into the supported range: a range of [-12,
        // 12] gives 1, [-3, 0] gives 0, and [0, 0] returns early because compensation is
        // unsupported.
        if (camera != null) {
            try {
                // 获取相机信息和可调节范围
                CameraInfo cameraInfo = camera.getCameraInfo();
                ExposureState exposureState = cameraInfo.getExposureState();
                Range<Integer> range = exposureState.getExposureCompensationRange();

                int minIndex = range.getLower();
                int maxIndex = range.getUpper();

                if (minIndex == 0 && maxIndex == 0) {
                    return;
                }

                int currentIndex = 1;

                // 确保不会超过最小值
                int safeIndex = Math.max(minIndex, currentIndex);
                // 确保不会超过最大值
                safeIndex = Math.min(maxIndex, safeIndex);

                // 应用新的曝光补偿
                ListenableFuture<Integer> future = camera.getCameraControl().setExposureCompensationIndex(safeIndex);

                // 添加回调确认设置是否成功
                future.addListener(() -> {
                    try {
                        // The result index is read and then discarded, and any failure is
                        // swallowed.
                        int result = future.get();
                    } catch (Exception e) {
                    }
                }, ContextCompat.getMainExecutor(this));

            } catch (Exception e) {
            }
        }
    }

    // ===== 视图字段 =====
    private ImageButton micToggleButton; // 麦克风按钮
    // ===== 业务字段 =====
    private VoiceRecognitionManager voiceRecognitionManager; // 语音识别管理器
    private boolean isMicEnabled = false; // 麦克风状态
    private LinearLayout zoomControls;
    private Button zoom1x, zoom2x, zoom3x;

    /**
     * 从SharedPreferences加载保存的设置
     */
    private void loadSavedSettings() {
        // A missing key leaves both switches off.
        SharedPreferences prefs = getSharedPreferences(PREF_NAME, MODE_PRIVATE);

        // 加载四边形检测开关状态
        if (prefs.contains(KEY_QUAD_DETECTION)) {
            isQuadDetectionEnabled = prefs.getBoolean(KEY_QUAD_DETECTION, false);
        } else {
            isQuadDetectionEnabled = false;
        }

        isMicEnabled = prefs.getBoolean(KEY_MIC_ENABLED, false);
    }

    private void updateQuadToggleButton() {
        // The icon reflects the current flag; both onCreate and toggleQuadDetection call this
        // after the flag changes.
        if (isQuadDetectionEnabled) {
            quadToggleButton.setImageResource(R.drawable.pic_quad);
        } else {
            quadToggleButton.setImageResource(R.drawable.pic_quadno);
        }
    }

    /**
     * 更新麦克风按钮状态
     */
    private void updateMicToggleButton() {
        // Tints the mic icon white when on and gray when off.
        if (isMicEnabled) {
            micToggleButton.setImageResource(R.drawable.ic_mic_on);
            micToggleButton.setColorFilter(getResources().getColor(android.R.color.white));
        } else {
            micToggleButton.setImageResource(R.drawable.ic_mic_off);
            micToggleButton.setColorFilter(getResources().getColor(R.color.gray));
        }
    }

    private void toggleQuadDetection() {
        // The new state is saved immediately. Turning detection on attaches the analyzer if the
        // camera is already bound. Turning it off detaches the analyzer, drops lastQuad so the
        // next capture is not cropped, and clears the overlay.
        isQuadDetectionEnabled = !isQuadDetectionEnabled;
        updateQuadToggleButton();
        saveSettings();

        if (isQuadDetectionEnabled) {
            startImageAnalysis();
        } else {
            // 如果图像分析对象不为空，则清除分析器
            if (imageAnalysis != null) {
                imageAnalysis.clearAnalyzer();
            }
            lastQuad = null;
            quadDrawingView.clear();
        }
    }

    private Size getMaxSupportedResolution() {
        // Takes the first camera id the system lists and picks its largest JPEG output by pixel
        // area; 4000x3000 (12,000,000) beats 4608x2592 (11,943,936). A CameraAccessException falls
        // back to 1920x1080.
        CameraManager cameraManager = (CameraManager) getSystemService(CAMERA_SERVICE);
        try {
            // 获取第一个摄像头ID
            String cameraId = cameraManager.getCameraIdList()[0];
            CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(cameraId);
            StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);

            // 获取最大分辨率的输出尺寸
            Size[] sizes = map.getOutputSizes(ImageFormat.JPEG);
            Size maxSize = sizes[0];
            for (Size size : sizes) {
                if (size.getWidth() * size.getHeight() > maxSize.getWidth() * maxSize.getHeight()) {
                    maxSize = size;
                }
            }
            return maxSize;
        } catch (CameraAccessException e) {
            // 返回一个默认分辨率
            return new Size(1920, 1080);
        }
    }

    @Nullable
    private Bitmap cropBitmap(Bitmap original, List<Point> quadPoints, Size targetSize) {
        // Any list other than exactly four points returns the original bitmap unchanged.
        if (quadPoints != null && quadPoints.size() == 4) {
            return ImageUtils.bilinearMapBySize(original,quadPoints.toArray(new Point[0]),targetSize);
        }
        return original;
    }

    /**
     * 基于面积和中心点的四边形差异指标。
     * 较小的值表示两个四边形之间的差异较小。
     */
    private double calculateQuadDifference(List<Point> q1, List<Point> q2) {
        double area1 = calculateArea(q1);
        double area2 = calculateArea(q2);
        Point center1 = getCenter(q1);
        Point center2 = getCenter(q2);

        // Relative area change plus 0.01 per pixel of center shift. Areas of 100 and 80 give 0.2,
        // and centers 30 px apart add 0.3, for a total of 0.5.
        double areaDiff = Math.abs(area1 - area2) / Math.max(area1, area2);
        double centerDist = Math.sqrt(Math.pow(center1.x - center2.x, 2) + Math.pow(center1.y - center2.y, 2));

        // 综合面积差异和中心差异。归一化中心差异。
        return areaDiff + 0.01 * centerDist;
    }

    /**
     * 使用鞋带公式计算四边形面积。
     */
    private double calculateArea(List<Point> quad) {
        if (quad == null || quad.size() != 4) return 0.0;
        double area = 0.0;
        // Shoelace sum over consecutive vertex pairs, with j trailing i. For the square (0,0),
        // (10,0), (10,10), (0,10) the terms add up to -200, so the area is 100; the result does
        // not depend on vertex winding.
        for (int i = 0, j = quad.size() - 1; i < quad.size(); j = i++) {
            area += (quad.get(j).x + quad.get(i).x) * (quad.get(j).y - quad.get(i).y);
        }
        return Math.abs(area / 2.0);
    }

    private Point getCenter(List<Point> quad) {
        // Integer averages truncate, so x values summing to 15 over four points give 3; a null or
        // empty list gives (0, 0).
        if (quad == null || quad.isEmpty()) return new Point(0, 0);
        int sumX = 0, sumY = 0;
        for (Point p : quad) {
            sumX += p.x;
            sumY += p.y;
        }
        return new Point(sumX / quad.size(), sumY / quad.size());
    }

    @Nullable
    private List<Point> getBestQuadFromPool() {
        // Picks the candidate whose summed difference to all other candidates is smallest, so an
        // outlier loses to the quads that agree with one another; an empty pool gives null and a
        // single entry is returned as is.
        synchronized (quadCandidatePool) {
            if (quadCandidatePool.isEmpty()) {
                return null;
            }
            if (quadCandidatePool.size() == 1) {
                return quadCandidatePool.get(0);
            }
            double minTotalError = Double.MAX_VALUE;
            List<Point> bestCandidate = null;
            for (int i = 0; i < quadCandidatePool.size(); i++) {
                List<Point> candidate = quadCandidatePool.get(i);
                double totalError = 0;
                for (int j = 0; j < quadCandidatePool.size(); j++) {
                    if (i == j) continue;
                    totalError += calculateQuadDifference(candidate, quadCandidatePool.get(j));
                }
                if (totalError < minTotalError) {
                    minTotalError = totalError;
                    bestCandidate = candidate;
                }
            }
            return bestCandidate;
        }
    }

    // ===== Entry points for CameraClickListener, CameraActionRunnable, AspectRatioSelectedListener,
    // HideOnAnimationEndListener, ImageSavedCallback, AutoProcessTask and the voice callbacks =====

    static void onZoom1xClicked(CameraActivity a, View v) {
        a.setZoom(1.0f);
    }

    static void onZoom15xClicked(CameraActivity a, View v) {
        a.setZoom(1.5f);
    }

    static void onZoom2xClicked(CameraActivity a, View v) {
        a.setZoom(2.0f);
    }

    static void onTakePhotoClicked(CameraActivity a, View v) {
        a.takePhoto();
    }

    static void onDoneClicked(CameraActivity a, View v) {
        a.finishSelection();
    }

    static void onFlashClicked(CameraActivity a, View v) {
        a.toggleFlash();
    }

    static void onQuadToggleClicked(CameraActivity a, View v) {
        a.toggleQuadDetection();
    }

    static void onMicClicked(CameraActivity a, View v) {
        a.toggleMic();
    }

    static void requestCameraPermission(CameraActivity a) {
        ActivityCompat.requestPermissions(a, new String[]{Manifest.permission.CAMERA}, REQUEST_CODE_PERMISSIONS);
    }

    static ImageView getAnimationPreviewImageView(CameraActivity a) {
        return a.animationPreviewImageView;
    }

    static String[] getAspectRatioOptions(CameraActivity a) {
        return a.aspectRatioOptions;
    }

    static Size getMaxSupportedResolution(CameraActivity a) {
        return a.getMaxSupportedResolution();
    }

    static void setTargetResolution(CameraActivity a, Size size) {
        a.targetResolution = size;
    }

    static Size getTargetResolution(CameraActivity a) {
        return a.targetResolution;
    }

    static void invokeUpdatePreview(CameraActivity a, int previewWidth, int previewHeight) {
        a.updatePreview(previewWidth, previewHeight);
    }

    static void invokeStartCamera(CameraActivity a) {
        a.startCamera();
    }

    static void invokeTakePhoto(CameraActivity a) {
        a.takePhoto();
    }

    static void invokeUpdateImageCount(CameraActivity a) {
        a.updateImageCount();
    }

    public static void showRaisedToast(CameraActivity a, String message) {
        a.showRaisedToast(message);
    }

    /** Raises or lowers the count of background auto-process jobs and refreshes the badge. */
    public static void changeBackgroundProcessNumber(CameraActivity a, int delta) {
        a.backgroundProcessNumber += delta;
        a.updateBackgroundColor();
    }

    public static ArrayList<ImageUriPair> getSelectedImageUris(CameraActivity a) {
        return a.selectedImageUris;
    }

    static PreviewView getPreviewView(CameraActivity a) {
        return a.previewView;
    }

    static int getMaxImageSize(CameraActivity a) {
        return a.maxImageSize;
    }

    static int getPreImageWidth(CameraActivity a) {
        return a.preImageWidth;
    }

    static int getPreImageHight(CameraActivity a) {
        return a.preImageHight;
    }

    static int getPreViewWidth(CameraActivity a) {
        return a.preViewWidth;
    }

    static void setPreViewWidth(CameraActivity a, int value) {
        a.preViewWidth = value;
    }

    static void setPreViewHight(CameraActivity a, int value) {
        a.preViewHight = value;
    }

    static int getHighresFullImageWidth(CameraActivity a) {
        return a.highresFullImageWidth;
    }

    static int getHighresFullImageHight(CameraActivity a) {
        return a.highresFullImageHight;
    }

    static void setHighresFullImageWidth(CameraActivity a, int value) {
        a.highresFullImageWidth = value;
    }

    static void setHighresFullImageHight(CameraActivity a, int value) {
        a.highresFullImageHight = value;
    }

    static Bitmap resizeBitmap(CameraActivity a, Bitmap bitmap, int maxSize) {
        return a.resizeBitmap(bitmap, maxSize);
    }

    public static Uri saveBitmapToGallery(CameraActivity a, Bitmap bitmap) {
        return a.saveBitmapToGallery(bitmap);
    }

    static Uri saveOriginalToGallery(CameraActivity a, File file) {
        return a.saveJpegFileToGallery(file);
    }

    /** Maps a quad from the unrotated analysis bitmap into preview coordinates, without rotation. */
    static List<Point> transformPointsWithoutRotation(CameraActivity a, List<Point> points, int imageWidth, int imageHeight) {
        return a.transformPoints(points, imageWidth, imageHeight, 0);
    }

    static Bitmap cropBitmap(CameraActivity a, Bitmap original, List<Point> quadPoints, Size targetSize) {
        return a.cropBitmap(original, quadPoints, targetSize);
    }
}
