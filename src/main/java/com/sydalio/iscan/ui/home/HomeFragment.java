/*
 * Home screen that starts two flows once the terms-consent overlay has been accepted. Camera
 * capture goes through CameraActivity; multi-image picking from the gallery first needs
 * read-storage permission. Both flows end by launching PdfCreatorActivity with the returned URIs.
 * A leftward swipe that starts away from the screen edges and off the buttons and banner also
 * opens PdfCreatorActivity. Consent is read through static GlobalSettings methods: accepting
 * stores 1 and declining stores -1, both set ad consent, and onResume shows the overlay again for
 * 0 or -1. Buttons get HomeClickListener instances with distinct codes, which reach the public
 * static entry points.
 */
package com.sydalio.iscan.ui.home;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import com.huawei.hms.ads.HwAds;
import com.sydalio.iscan.AdsConsentManager;
import com.sydalio.iscan.Analytics;
import com.sydalio.iscan.BannerAdLoader;
import com.sydalio.iscan.CameraActivity;
import com.sydalio.iscan.GlobalSettings;
import com.sydalio.iscan.OverlayHelper;
import com.sydalio.iscan.PdfCreatorActivity;
import com.sydalio.iscan.R;
import com.sydalio.iscan.WebViewActivity;
import com.sydalio.iscan.databinding.HomeBinding;

import java.util.ArrayList;

public class HomeFragment extends Fragment {

    private HomeViewModel homeViewModel;
    private HomeBinding binding;
    private static final String TAG = "HomeFragment";
    private BannerAdLoader adManager;
    private FrameLayout bannerAdContainer;
    private GestureDetector gestureDetector;
    // Swipe-to-open tracking state
    private float startX, startY;
    /**
     * True only between an accepted ACTION_DOWN and the first of swipe trigger, UP or CANCEL; MOVE
     * events are ignored while it is false.
     */
    private boolean edgeSwipeTracking = false;
    private static final int SWIPE_DISTANCE_DP = 80;   // swipe distance
    private static final int EDGE_SLOP_DP = 32;        // edge area width

    // Constants for request codes and settings
    private static final int REQUEST_GALLERY = 1001;
    /**
     * Both request codes are matched in onActivityResult: camera results carry "image_uri_pairs"
     * and gallery results carry picked URIs.
     */
    private static final int REQUEST_CAMERA = 1002;
    private static final int SWIPE_THRESHOLD = 100;
    private static final int SWIPE_VELOCITY_THRESHOLD = 300;
    // Read storage permission request code
    private static final int REQUEST_READ_STORAGE_PERMISSION = 3001;

    static {
        // Runs once when the class is first loaded, before any instance exists. If the native
        // library cannot be loaded, the class fails to initialize.
        System.loadLibrary("opencv_java4");
    }

    // Convert dp to pixels (px)
    private int dpToPx(int dp) {
        float density = getResources().getDisplayMetrics().density;
        // Example: at density 2.75, 80 dp becomes 220 px and 32 dp becomes 88 px.
        return Math.round(dp * density);
    }

    // Ensure user agreed to service terms; if not, show the consent overlay and return false
    private boolean ensureAgreedOrPrompt() {
        // Only exactly 1 counts as agreed; 0, -1 or any other stored value blocks the action.
        int status = GlobalSettings.getAgreeStatus();
        if (status != GlobalSettings.AGREE_AGREED) {
            showConsentOverlay();
            return false;
        }
        return true;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        homeViewModel = new ViewModelProvider(this).get(HomeViewModel.class);
        binding = HomeBinding.inflate(inflater, container, false);
        View root = binding.root;
        // The new object is discarded; it is created before the static GlobalSettings reads made
        // in ensureAgreedOrPrompt and onResume.
        new GlobalSettings(requireContext());

        final TextView textView = binding.textHome;
        // The view lifecycle owner makes the observer stop when the view is destroyed, even if the
        // fragment lives on.
        homeViewModel.getText().observe(getViewLifecycleOwner(), textView::setText);

        // May be null if the layout lacks this id; onPause and onResume check for null before
        // using it.
        bannerAdContainer = root.findViewById(R.id.hw_banner_ad_home);
        adManager = new BannerAdLoader(requireContext());
        setupClickListeners();
        setupSwipeToOpenList(root);

        // Wire the consent overlay buttons
        if (binding.consentOverlay != null) {
            binding.consentOverlay.agreeButton.setOnClickListener(new HomeClickListener(this, 0));
        }
        binding.consentOverlay.disagreeButton.setOnClickListener(new HomeClickListener(this, 1));
        binding.consentOverlay.userAgreementButton.setOnClickListener(new HomeClickListener(this, 2));
        binding.consentOverlay.privacyPolicyButton.setOnClickListener(new HomeClickListener(this, 3));

        return root;
    }

    // 设置图标和按钮的点击监听
    private void setupClickListeners() {
        // Codes 4 and 5 tell the shared HomeClickListener which action to run for the camera and
        // gallery buttons.
        binding.cameraButton.setOnClickListener(new HomeClickListener(this, 4));
        binding.galleryButton.setOnClickListener(new HomeClickListener(this, 5));
    }

    // Check whether the touch point is inside the given view bounds
    private boolean isPointInsideView(View v, MotionEvent ev) {
        // Hidden or gone views never count as hit, so they don't block a swipe from starting over
        // them.
        if (v == null || v.getVisibility() != View.VISIBLE) return false;
        int[] loc = new int[2];
        // Both the view location and the touch use screen coordinates, so the test works whichever
        // view received the event.
        v.getLocationOnScreen(loc);
        float rx = ev.getRawX();
        float ry = ev.getRawY();
        return rx >= loc[0] && rx <= loc[0] + v.getWidth() && ry >= loc[1] && ry <= loc[1] + v.getHeight();
    }

    // 处理横向左滑手势，打开 PdfCreatorActivity
    @SuppressLint("ClickableViewAccessibility")
    private void setupSwipeToOpenList(View root) {
        // 初始化手势检测器
        gestureDetector = new GestureDetector(requireContext(), new GestureDetector.SimpleOnGestureListener());
        // Pixel thresholds are computed once here and captured by the touch listener.
        int edgeSlopPx = dpToPx(EDGE_SLOP_DP);
        int swipeDistancePx = dpToPx(SWIPE_DISTANCE_DP);
        root.setClickable(true);
        root.setFocusableInTouchMode(true);
        root.setOnTouchListener((v, event) -> {
            int action = event.getActionMasked();
            switch (action) {
                case MotionEvent.ACTION_DOWN: {
                    int width = v.getWidth();
                    float x = event.getX(), y = event.getY();
                    // Example: width 1080 px and slop 88 px reject x ≤ 88 or x ≥ 992. Returning
                    // false leaves the rest of that gesture to other handlers.
                    if (x <= edgeSlopPx || x >= width - edgeSlopPx) { edgeSwipeTracking = false; return false; }
                    // Ignore touches on the action buttons or the banner ad
                    boolean onControls = isPointInsideView(binding.cameraButton, event)
                            || isPointInsideView(binding.galleryButton, event)
                            || isPointInsideView(bannerAdContainer, event);
                    if (onControls) { edgeSwipeTracking = false; return false; }
                    // Returning true claims the event stream. Disallowing intercept stops parent
                    // containers from taking the following MOVE events.
                    edgeSwipeTracking = true;
                    startX = x; startY = y;
                    v.getParent().requestDisallowInterceptTouchEvent(true);
                    return true;
                }
                case MotionEvent.ACTION_MOVE: {
                    if (!edgeSwipeTracking) return false;
                    // dx is positive when the finger moves left. Example: start x 600, now 350
                    // gives dx 250; with dy 40, 250 > 60 (40*1.5) and 250 > 220 px, so the
                    // activity opens.
                    float dx = startX - event.getX();
                    float dy = startY - event.getY();
                    if (Math.abs(dx) > Math.abs(dy) * 1.5f && dx > swipeDistancePx) {
                        // A failure to start the activity is swallowed, and tracking still ends.
                        try { startActivity(new Intent(getActivity(), PdfCreatorActivity.class)); } catch (Throwable ignored) {}
                        // Clearing the flag means later MOVE events of the same gesture cannot
                        // launch the activity again.
                        edgeSwipeTracking = false;
                        v.getParent().requestDisallowInterceptTouchEvent(false);
                    }
                    // Moves are consumed while tracking even before the threshold is reached, so
                    // the gesture stays with this view.
                    return true;
                }
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL: {
                    // The end of a gesture is consumed only if this listener claimed its start.
                    boolean tracked = edgeSwipeTracking;
                    edgeSwipeTracking = false;
                    v.getParent().requestDisallowInterceptTouchEvent(false);
                    return tracked;
                }
                default:
                    return false;
            }
        });
    }

    // Entry points used by HomeClickListener

    // 拍照处理
    public static void openCamera(HomeFragment f, View v) {
        // Consent is checked before launching capture; without it the overlay appears and nothing
        // starts.
        if (!f.ensureAgreedOrPrompt()) return;
        f.startActivityForResult(new Intent(f.getActivity(), CameraActivity.class), REQUEST_CAMERA);
    }

    // 图片选择按钮处理
    public static void pickImages(HomeFragment f, View v) {
        if (!f.ensureAgreedOrPrompt()) return;

        int perm = ContextCompat.checkSelfPermission(f.requireContext(), android.Manifest.permission.READ_EXTERNAL_STORAGE);

        // Without permission, an explanation overlay is shown and permission is requested.
        // onRequestPermissionsResult removes the overlay and opens the picker if permission is
        // granted.
        if (perm != PackageManager.PERMISSION_GRANTED) {
            OverlayHelper.showOverlay(f.requireActivity(), f.getString(R.string.permission_msg_storage));
            f.requestPermissions(
                    new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE},
                    REQUEST_READ_STORAGE_PERMISSION);
            return;
        }
        // A multiple-selection pick may come back as ClipData or as a single data URI;
        // onActivityResult handles both.
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("image/*");
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        f.startActivityForResult(intent, REQUEST_GALLERY);
    }

    // Show the in-layout consent overlay
    private void showConsentOverlay() {
        // These null guards let the overlay helpers run safely after onDestroyView has cleared the
        // binding.
        if (binding == null || binding.consentOverlay == null || binding.consentOverlay.overlayContainer == null) return;
        binding.consentOverlay.overlayContainer.setVisibility(View.VISIBLE);
    }

    // Hide the overlay
    private void hideConsentOverlay() {
        if (binding == null || binding.consentOverlay == null || binding.consentOverlay.overlayContainer == null) return;
        binding.consentOverlay.overlayContainer.setVisibility(View.GONE);
    }

    /**
     * These static wrappers give HomeClickListener access to the private handlers.
     */
    public static void openPrivacyPolicy(HomeFragment f, View v) {
        f.handleOpenPrivacyPolicy(v);
    }

    public static void openUserAgreement(HomeFragment f, View v) {
        f.handleOpenUserAgreement(v);
    }

    public static void acceptConsent(HomeFragment f, View v) {
        f.handleAcceptConsent(v);
    }

    public static void declineConsent(HomeFragment f, View v) {
        f.handleDeclineConsent(v);
    }

    private void handleAcceptConsent(View v) {
        // Enable ad consent
        AdsConsentManager.setHwAdsConsent(requireContext(), true);
        try {
            // An HwAds init failure is swallowed, so consent is still saved and the overlay still
            // hides.
            HwAds.init(requireContext().getApplicationContext());
        } catch (Throwable ignored) {
        }
        // Persist agreed state
        try {
            // 1 is the only value ensureAgreedOrPrompt accepts, so camera and gallery become
            // usable.
            new GlobalSettings(requireContext()).setAgreeStatus(GlobalSettings.AGREE_AGREED);
        } catch (Throwable ignored) {
        }
        // Hide overlay
        hideConsentOverlay();
    }

    private void handleDeclineConsent(View v) {
        AdsConsentManager.setHwAdsConsent(requireContext(), false);
        // Persist disagreement
        try {
            // Stored -1 keeps camera and gallery blocked, and onResume shows the overlay again.
            new GlobalSettings(requireContext()).setAgreeStatus(GlobalSettings.AGREE_DISAGREED);
        } catch (Throwable ignored) {
        }
        // Hide overlay
        hideConsentOverlay();
    }

    private void handleOpenUserAgreement(View v) {
        // WebViewActivity gets the title and bundled asset path as the "title" and "assetPath"
        // extras.
        openLocalHtml("用户协议", "html/UserAgreement.htm");
    }

    private void handleOpenPrivacyPolicy(View v) {
        openLocalHtml("隐私政策", "html/PrivacyPolicy.htm");
    }

    private void openLocalHtml(String title, String assetPath) {
        try {
            Intent intent = new Intent(getActivity(), WebViewActivity.class);
            intent.putExtra("title", title);
            intent.putExtra("assetPath", assetPath);
            startActivity(intent);
        } catch (Throwable ignored) {
            // If the activity cannot be started, a short toast appears instead.
            Toast.makeText(requireContext(), "无法打开页面", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled results or results without data are dropped for both request codes.
        if (resultCode != Activity.RESULT_OK || data == null) return;
        // 处理来自 CameraActivity 的返回结果（包含 image_uri_pairs）
        if (requestCode == REQUEST_CAMERA) {
            // The camera's list is forwarded unchanged under the same key; a missing or empty list
            // opens nothing.
            ArrayList<Parcelable> pairs = data.getParcelableArrayListExtra("image_uri_pairs");
            if (pairs != null && !pairs.isEmpty()) {
                Intent pdfIntent = new Intent(getActivity(), PdfCreatorActivity.class);
                pdfIntent.putParcelableArrayListExtra("image_uri_pairs", pairs);
                startActivity(pdfIntent);
            }
            return;
        }
        switch (requestCode) {
            case REQUEST_GALLERY: {
                try {
                    // Statistics: Number of images selected from gallery
                    int pickedCount = 0;
                    // ClipData takes priority over getData. Example: three picked images give a
                    // ClipData of 3 items, so 3 is logged; a single pick may arrive only as
                    // getData and counts 1.
                    if (data.getClipData() != null) {
                        pickedCount = data.getClipData().getItemCount();
                    } else if (data.getData() != null) {
                        pickedCount = 1;
                    }
                    if (pickedCount > 0) {
                        Analytics analytics = Analytics.getInstance(requireContext());
                        analytics.logEvent(Analytics.buildCountEvent(pickedCount, "access_picturetimes"));
                    }

                    ArrayList<Uri> selectedUris = new ArrayList<>();
                    if (data.getClipData() != null) {
                        ClipData clipData = data.getClipData();
                        for (int i = 0; i < clipData.getItemCount(); i++) {
                            selectedUris.add(clipData.getItemAt(i).getUri());
                        }
                    } else if (data.getData() != null) {
                        selectedUris.add(data.getData());
                    }
                    if (!selectedUris.isEmpty()) {
                        Intent pdfIntent = new Intent(getActivity(), PdfCreatorActivity.class);
                        pdfIntent.putParcelableArrayListExtra("image_uris", selectedUris);
                        // The intent carries the read-grant flag, and each URI is also granted to
                        // this package; a failed grant for one URI is ignored.
                        pdfIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                        // 授予 URI 权限
                        String packageName = requireContext().getPackageName();
                        for (Uri u : selectedUris) {
                            try { requireContext().grantUriPermission(packageName, u, Intent.FLAG_GRANT_READ_URI_PERMISSION); } catch (Throwable ignored) {}
                        }
                        // 检查并设置自动处理选项
                        new GlobalSettings(getContext());
                        // When auto-processing is enabled, a separate copy of the same URIs goes
                        // under "uris_to_process" next to "image_uris".
                        if (GlobalSettings.isAutoProcess2Enabled()) {
                            pdfIntent.putExtra("auto_process_images", true);
                            pdfIntent.putParcelableArrayListExtra("uris_to_process", new ArrayList<>(selectedUris));
                        }
                        startActivity(pdfIntent);
                    }
                } catch (Throwable t) {
                    Toast.makeText(requireContext(), "处理图库图片失败", Toast.LENGTH_SHORT).show();
                }
                break;
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (adManager != null && bannerAdContainer != null) {
            // 检查广告权限是否已授予
            AdsConsentManager.isHwAdsConsentGranted(adManager.context);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == REQUEST_READ_STORAGE_PERMISSION) {
            // The overlay shown in pickImages is removed whatever the result.
            OverlayHelper.removeOverlay(requireActivity());
            // 检查读存储权限是否通过
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                try {
                    // Consent was checked in pickImages before permission was requested, so the
                    // picker opens here without checking again.
                    Intent intent = new Intent(Intent.ACTION_PICK);
                    intent.setType("image/*");
                    intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                    startActivityForResult(intent, REQUEST_GALLERY);
                } catch (Throwable t) {
                    Toast.makeText(requireContext(), "打开图库失败", Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(requireContext(), "需要读取存储权限才能选择图片", Toast.LENGTH_SHORT).show();
            }
            return;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // 若服务条款尚未同意，则展示内置覆盖层提示
        int status = GlobalSettings.getAgreeStatus();
        // Show in-layout overlay whenever UI returns to foreground if user hasn't agreed (0 or -1)
        if (status == GlobalSettings.AGREE_UNKNOWN || status == GlobalSettings.AGREE_DISAGREED) {
            // Status 1 keeps the overlay hidden; values other than 0, -1 or 1 also don't show it
            // here, unlike ensureAgreedOrPrompt.
            showConsentOverlay();
        }

        // 若广告容器存在，则加载横幅
        if (bannerAdContainer != null) {
            AdsConsentManager.getInstance(requireContext());
            // adManager is created in onCreateView with the container, so it exists whenever the
            // container does; the banner loads on every resume.
            adManager.loadBanner();
        }
    }

    @Override
    public void onDestroyView() { super.onDestroyView(); binding = null; }
}
