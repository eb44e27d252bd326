/*
 * Collects images from the launching intent, the system picker or the camera screen, optionally
 * auto-processes them, and renders them into a multi-page A4 PDF that is saved to shared storage
 * and offered to viewer apps. Each incoming image is downscaled by compressImageUri and checked
 * against existing entries by display name and size. It is then stored through the ImageRepository
 * singleton at a position set by the live insertion state of the adapter for the current view
 * mode. A list RecyclerView and a stacked ViewPager2 both display imageUriPairs and must be
 * notified after each repository change. ProcessImagesTask auto-processes images on a worker
 * thread and swaps each matching pair's edited URI. createPdf runs generatePdf on a plain thread,
 * then returns to the UI thread to open the file.
 */
package com.sydalio.iscan;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.pdf.PdfDocument;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

public class PdfCreatorActivity extends AppCompatActivity {
    private static final String TAG = "PdfCreatorActivity";
    /**
     * Request codes used with startActivityForResult and requestPermissions; onActivityResult and
     * onRequestPermissionsResult branch on these values, so each must stay distinct within its own
     * channel.
     */
    private static final int REQUEST_CODE_PICK_IMAGES = 1;
    private static final int REQUEST_STORAGE_PERMISSION = 100;
    static final int REQUEST_CODE_PROCESS_IMAGE = 2;
    private static final int EDIT_IMAGE_REQUEST = 101;
    private static final int REQUEST_CAPTURE_IMAGE = 102;
    private RecyclerView imagesRecyclerView;
    private Button addImageButton, captureImageButton, createPdfButton, clearButton;
    private ImageButton backButton;
    private ViewPager2 stackedViewPager;
    private TextView imageCountTextView;
    private ProgressBar progressBar;
    private OnBackPressedCallback onBackPressedCallback;
    /**
     * Chooses which adapter supplies the live insertion position and type, and which insertion
     * helper places new images; true selects the list RecyclerView, false the stacked pager.
     */
    private boolean isListMode = true;
    private ImageView zoomedImageView;
    private FrameLayout previewContainer;
    private ImageButton closePreviewButton;
    private LinearLayout emptyStateLayout;
    private ImageListAdapter imageListAdapter;
    private StackedImageAdapter stackedImageAdapter;
    /**
     * Filled from the repository in onCreate and handed to both adapters; size and emptiness
     * checks throughout the activity read this list.
     */
    private ArrayList<ImageUriPair> imageUriPairs;
    private ProgressDialog progressDialog;
    /**
     * Written on the UI thread by the dialog's cancel button and read on the worker thread in
     * doInBackground; the atomic type makes the flag change visible across the two threads.
     */
    private AtomicBoolean isProcessingCancelled = new AtomicBoolean(false);
    /**
     * Kept so startImageProcessing can refuse a second run while one is RUNNING, and so the cancel
     * button can reach the task.
     */
    private ProcessImagesTask processImagesTask;
    private Uri capturedImageUri;
    /**
     * Position of the row sent for editing; -1 means none, and the EDIT_IMAGE_REQUEST result
     * resets it to -1 after refreshing that row.
     */
    private int editingPosition = -1;
    private BannerAdLoader adManager;
    private GlobalSettings globalSettings;
    private FrameLayout bannerAdContainer;
    private static final int REQUEST_READ_STORAGE_PERMISSION_FOR_GALLERY = 201;
    private static final int REQUEST_ADD_IMAGE = 200;
    private ImageButton viewModeListButton, viewModeStackedButton;
    private FrameLayout stackedViewContainer;

    private static final int PERMISSION_REQUEST_CODE = 123;

    private void addImage() {
        // Opens the picker directly only when read permission is already held; otherwise an
        // explanatory overlay is shown and the request is made, and onRequestPermissionsResult
        // removes the overlay and launches the same picker on grant.
        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            Intent intent = new Intent(Intent.ACTION_PICK);
            intent.setType("image/*");
            // Allows multi-selection, so results may come back as ClipData instead of a single
            // data URI, and onActivityResult handles both.
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            startActivityForResult(intent, REQUEST_ADD_IMAGE);
        } else {
            OverlayHelper.showOverlay(this, getString(R.string.permission_msg_storage));
            ActivityCompat.requestPermissions(this,
                    new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE},
                    REQUEST_READ_STORAGE_PERMISSION_FOR_GALLERY);
        }
    }

    /**
     * Places one picked or captured URI in list mode. Type 1 inserts the batch in order before the
     * live item and moves the adapter's live position past it so the marked item stays under its
     * marker.
     * Type 2 replaces the live item with the first image and clears all live states. Any other
     * state appends.
     */
    private void addImageWithInsertionLogic(Uri uri, int currentLivePosition, int currentLiveButtonType, int currentIndex) {
        if (currentLivePosition != -1 && currentLiveButtonType == 1) {

            ImageRepository.getInstance().insertImage(currentLivePosition + currentIndex, uri);

            imageListAdapter.currentLivePosition = currentLivePosition + currentIndex + 1;
        } else if (currentLivePosition != -1 && currentLiveButtonType == 2) {
            // Worked example for type 2 with live position 2 and three new images: index 0
            // replaces item 2, index 1 is inserted at 3 and index 2 at 4, so the batch takes the
            // replaced slot and follows it in order.
            if (currentIndex == 0) {

                ImageRepository.getInstance().replaceImage(currentLivePosition, uri);
                imageListAdapter.clearAllLiveStates();
            } else {

                ImageRepository.getInstance().insertImage(currentLivePosition + currentIndex, uri);

            }
        } else {

            ImageRepository.getInstance().addImage(uri);
        }
    }

    /**
     * Stacked-mode counterpart of the list insertion helper. Type 1 inserts the batch in order
     * before the live item and keeps the stacked adapter's live position on it. Type 2 never
     * replaces and inserts after the live item. With live position 2, index 0 goes to 3 and index
     * 1 to 4. Without a live position the image is appended.
     */
    private void addImageWithStackInsertionLogic(Uri uri, int currentLivePosition, int currentLiveButtonType, int currentIndex) {
        if (currentLivePosition != -1 && currentLiveButtonType == 1) {
            ImageRepository.getInstance().insertImage(currentLivePosition + currentIndex, uri);
            stackedImageAdapter.currentLivePosition = currentLivePosition + currentIndex + 1;
        } else if (currentLivePosition != -1 && currentLiveButtonType == 2) {
            ImageRepository.getInstance().insertImage(currentLivePosition + 1 + currentIndex, uri);
        } else {
            ImageRepository.getInstance().addImage(uri);
        }
    }

    /**
     * Treats two URIs as the same file when both providers report an equal display name and equal
     * size. For example, two different content URIs both reporting scan.jpg at 204800 bytes count
     * as equal. If either query returns no row, throws, or a cursor is null, the result falls back
     * to plain URI equality.
     */
    private boolean areUrisPointingToSameFile(Uri uri1, Uri uri2) {
        ContentResolver resolver = getContentResolver();
        String[] projection;
        projection = new String[]{MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.SIZE};

        Cursor cursor1 = null;
        Cursor cursor2 = null;

        try {
            cursor1 = resolver.query(uri1, projection, null, null, null);
            cursor2 = resolver.query(uri2, projection, null, null, null);

            if (cursor1 != null && cursor1.moveToFirst() && cursor2 != null && cursor2.moveToFirst()) {
                String name1 = cursor1.getString(cursor1.getColumnIndexOrThrow(MediaStore.MediaColumns.DISPLAY_NAME));
                long size1 = cursor1.getLong(cursor1.getColumnIndexOrThrow(MediaStore.MediaColumns.SIZE));
                String name2 = cursor2.getString(cursor2.getColumnIndexOrThrow(MediaStore.MediaColumns.DISPLAY_NAME));
                long size2 = cursor2.getLong(cursor2.getColumnIndexOrThrow(MediaStore.MediaColumns.SIZE));

                return name1.equals(name2) && size1 == size2;
            }
        } catch (Exception ignored) {
        } finally {
            // Both cursors are closed in finally, so they are released on the early return of the
            // comparison and on the exception path.
            if (cursor1 != null) cursor1.close();
            if (cursor2 != null) cursor2.close();
        }
        return uri1.equals(uri2);
    }

    private void captureImage() {
        Intent intent = new Intent(this, CameraActivity.class);
        startActivityForResult(intent, REQUEST_CAPTURE_IMAGE);
    }

    private boolean checkStoragePermission() {
        return ActivityCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Returns a URI whose image fits within maxSize on both sides. Images already within the
     * limit, or any failure, yield the original URI unchanged. Larger images are decoded, scaled
     * with the aspect ratio kept, written as a new JPEG MediaStore entry and returned as that
     * entry's URI.
     */
    private Uri compressImageUri(Uri originalUri) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // First pass decodes only the header to read dimensions without allocating pixels. If
            // decoding fails, outWidth and outHeight stay at -1, which never exceeds maxSize, so
            // the original URI is returned.
            options.inJustDecodeBounds = true;

            try (InputStream boundsStream = getContentResolver().openInputStream(originalUri)) {
                if (boundsStream == null) return originalUri;
                BitmapFactory.decodeStream(boundsStream, null, options);
            }

            int originalWidth = options.outWidth;
            int originalHeight = options.outHeight;

            int maxSize = 4096;
            // The 4096 default is used unless settings are loaded and report a positive limit, so
            // a stored zero or negative value cannot shrink images to nothing.
            if (globalSettings != null && GlobalSettings.getMaxImageSize() > 0) {
                maxSize = GlobalSettings.getMaxImageSize();
            }

            if (originalWidth > maxSize || originalHeight > maxSize) {
                // Worked example with an 8000x6000 image and maxSize 4096: ratio is 4096/8000 =
                // 0.512, giving a 4096x3072 target. The longer side lands exactly on the limit.
                float ratio = maxSize / (float) Math.max(originalWidth, originalHeight);
                int targetWidth = Math.round(originalWidth * ratio);
                int targetHeight = Math.round(originalHeight * ratio);

                Bitmap sourceBitmap;
                try (InputStream imageStream = getContentResolver().openInputStream(originalUri)) {
                    if (imageStream == null) return originalUri;
                    sourceBitmap = BitmapFactory.decodeStream(imageStream);
                }

                if (sourceBitmap == null) return originalUri;

                // The source is recycled as soon as the scaled copy exists, so only one full-size
                // bitmap is held at a time.
                Bitmap scaledBitmap = Bitmap.createScaledBitmap(sourceBitmap, targetWidth, targetHeight, true);
                sourceBitmap.recycle();

                ContentValues values = new ContentValues();
                // The millisecond timestamp keeps display names distinct between separate
                // compressions.
                String displayName = "compressed_" + System.currentTimeMillis() + ".jpg";
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, displayName);
                values.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
                values.put(MediaStore.MediaColumns.WIDTH, targetWidth);
                values.put(MediaStore.MediaColumns.HEIGHT, targetHeight);

                Uri compressedUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                if (compressedUri == null) {
                    scaledBitmap.recycle();
                    return originalUri;
                }

                try (OutputStream outputStream = getContentResolver().openOutputStream(compressedUri)) {
                    if (outputStream == null) {
                        scaledBitmap.recycle();
                        // Deletes the empty MediaStore row created by insert, so a failed write
                        // leaves no blank image entry behind.
                        getContentResolver().delete(compressedUri, null, null);
                        return originalUri;
                    }

                    scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 95, outputStream);
                }

                scaledBitmap.recycle();

                try {
                    // Runs after the JPEG stream is closed so the metadata is copied onto a
                    // complete file. A failure here still returns the compressed URI, only without
                    // the copied EXIF.
                    ImageUtils.copyExifExceptUserComment(this, originalUri, compressedUri);

                } catch (Exception e) {
                }
                return compressedUri;
            }

            return originalUri;
        } catch (IOException e) {
            return originalUri;
        }
    }

    /**
     * Creates a uniquely named empty JPEG file in the app-specific pictures directory.
     * createTempFile adds its own random part after the timestamped prefix, so two calls in the
     * same second still get different files.
     */
    private File createImageFile() throws IOException {
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new java.util.Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        return File.createTempFile(imageFileName, ".jpg", storageDir);
    }

    /**
     * Refuses to run on an empty list. Otherwise it shows the progress bar and runs generatePdf
     * off the UI thread, because decoding every image and writing the document can take long. The
     * outcome is handled back on the UI thread, where the PDF is opened on success or an error
     * toast is shown.
     */
    private void createPdf() {
        if (imageUriPairs.isEmpty()) {
            Toast.makeText(this, "请至少添加一张图片", Toast.LENGTH_SHORT).show();
            return;
        }

        progressBar.setVisibility(View.VISIBLE);
        createPdfButton.setEnabled(false);

        AdsConsentManager.getInstance(this);
        adManager.loadPlacementAd("pdf_creator_banner", true);

        // The worker reads a copy, so pages added, removed or cleared meanwhile cannot shift it.
        ArrayList<ImageUriPair> pairs = new ArrayList<>(imageUriPairs);
        new Thread(() -> {
            Uri pdfUri = generatePdf(pairs);
            // View updates must happen on the UI thread, so the worker posts the result back here.
            // pdfUri is null when generatePdf failed.
            runOnUiThread(() -> {
                progressBar.setVisibility(View.GONE);

                AdsConsentManager.getInstance(this);
                adManager.loadPlacementAd("pdf_creator_banner", false);
                createPdfButton.setEnabled(true);
                if (pdfUri != null) {
                    Analytics analytics = Analytics.getInstance(this);

                    analytics.logEvent(Analytics.createEvent(1, "access_pdf"));

                    Toast.makeText(this, "PDF创建成功", Toast.LENGTH_SHORT).show();
                    clearButton.setVisibility(View.VISIBLE);

                    AdsConsentManager.getInstance(this);
                    // The interstitial analytics event is logged only when the ads consent check
                    // passes. The access_pdf event is logged on every success.
                    if (AdsConsentManager.isHwAdsConsentGranted(getApplicationContext())) {
                        Analytics analytics2 = Analytics.getInstance(getApplicationContext());
                        analytics2.logEvent(Analytics.createEvent(1, "ads_interstitial"));
                    }
                    openPdf(pdfUri);
                } else {
                    Toast.makeText(this, "PDF创建失败", Toast.LENGTH_SHORT).show();
                }
            });
        }).start();
    }

    /**
     * Builds one A4 page per decodable image and saves the document, returning its URI or null.
     * Images that cannot be opened or decoded are skipped without adding a page. The document is
     * closed on every path before returning.
     */
    private Uri generatePdf(List<ImageUriPair> pairs) {
        PdfDocument document = new PdfDocument();
        try {
            for (int i = 0; i < pairs.size(); i++) {
                // Uses the edited URI, so auto-processed or manually edited versions are what end
                // up in the PDF.
                Uri imageUri = pairs.get(i).getEditedUri();
                try (InputStream is = getContentResolver().openInputStream(imageUri)) {
                    Bitmap originalBitmap = BitmapFactory.decodeStream(is);
                    if (originalBitmap == null) {
                        continue;
                    }

                    Bitmap textureAppliedBitmap = originalBitmap;
                    try {
                        // An optional paper texture from settings is blended over the image. Any
                        // Throwable from the overlay, including memory errors, keeps the
                        // untextured bitmap so the page is still produced.
                        GlobalSettings settings = new GlobalSettings(this);
                        String textureName = GlobalSettings.getDefaultPaperTexture();

                        if (textureName != null && !textureName.trim().isEmpty()) {
                            Bitmap texturedBitmap = ImageUtils.overlayPaperTexture(this, originalBitmap, textureName);
                            if (texturedBitmap != null) {
                                textureAppliedBitmap = texturedBitmap;
                            }
                        }

                    } catch (Throwable e) {
                    }

                    // 595x842 points is the A4 page size in PDF units (1/72 inch). Page numbers
                    // follow the list index, starting at 1.
                    PdfDocument.PageInfo pageInfo = new PdfDocument.PageInfo.Builder(595, 842, i + 1).create();
                    PdfDocument.Page page = document.startPage(pageInfo);
                    Canvas canvas = page.getCanvas();

                    // 等比缩放后在A4页面(595x842)居中绘制
                    float bitmapWidth = textureAppliedBitmap.getWidth();
                    float bitmapHeight = textureAppliedBitmap.getHeight();
                    float pageWidth = 595;
                    float pageHeight = 842;

                    // The smaller of the two ratios fits the whole image on the page. For a
                    // 1000x2000 bitmap, scale = min(0.595, 0.421) = 0.421, giving 421x842. Then
                    // left = (595-421)/2 = 87 and top = 0, so the drawing rectangle is (87, 0,
                    // 508, 842).
                    float scale = Math.min(pageWidth / bitmapWidth, pageHeight / bitmapHeight);
                    float left = (pageWidth - bitmapWidth * scale) / 2;
                    float top = (pageHeight - bitmapHeight * scale) / 2;

                    android.graphics.Rect destRect = new android.graphics.Rect(
                            (int) left,
                            (int) top,
                            (int) (left + bitmapWidth * scale),
                            (int) (top + bitmapHeight * scale)
                    );

                    // A null source rectangle draws the whole bitmap, stretched into destRect.
                    // Since destRect already has the image's aspect ratio, nothing is distorted.
                    canvas.drawBitmap(textureAppliedBitmap, null, destRect, null);
                    document.finishPage(page);


                    // The textured copy is recycled only when it is a separate bitmap, so the
                    // original is never recycled twice through the same reference. Recycling per
                    // page keeps at most one page's bitmaps in memory.
                    if (textureAppliedBitmap != originalBitmap && !textureAppliedBitmap.isRecycled()) {
                        textureAppliedBitmap.recycle();
                    }
                    if (!originalBitmap.isRecycled()) {
                        originalBitmap.recycle();
                    }
                } catch (IOException ignored) {
                }
            }

            String pdfFileName = generatePdfFileName();

            // From Android 10, files go through MediaStore into Documents/iScan under scoped
            // storage. Older versions write straight into Documents/iScan, where PdfListActivity
            // lists them.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ContentResolver resolver = getContentResolver();
                ContentValues contentValues = new ContentValues();
                contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, pdfFileName);
                contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "application/pdf");
                contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOCUMENTS + File.separator + "iScan");

                // The insert returns null when the provider refuses the row. In that case this
                // branch falls through to close the document and return null.
                Uri uri = resolver.insert(MediaStore.Files.getContentUri("external"), contentValues);
                if (uri != null) {
                    try (OutputStream outputStream = resolver.openOutputStream(uri)) {
                        if (outputStream != null) {
                            document.writeTo(outputStream);
                        }
                    }
                    document.close();
                    return uri;
                }
            } else {
                // The legacy path needs write access to external storage. mkdirs creates the
                // Documents/iScan directory if it is missing before the file is opened.
                File directory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), "iScan");
                if (!directory.exists()) {
                    directory.mkdirs();
                }
                File file = new File(directory, generatePdfFileName());
                try (FileOutputStream fos = new FileOutputStream(file)) {
                    document.writeTo(fos);
                }
                document.close();
                // A FileProvider content URI is returned instead of a file URI so other apps can
                // be granted read access. The authority is this package's name plus ".provider"
                // and must match the provider declared for the app.
                return FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".provider", file);
            }
        } catch (IOException ignored) {
        }
        document.close();
        return null;
    }

    /**
     * Names use second resolution, for example iScan_ followed by yyyyMMdd_HHmmss and .pdf.
     */
    private String generatePdfFileName() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault());
        String timestamp = sdf.format(new Date());
        return "iScan_" + timestamp + ".pdf";
    }

    private void initViews() {
        imagesRecyclerView = findViewById(R.id.image_list_recycler_view);
        addImageButton = findViewById(R.id.add_image_button);
        captureImageButton = findViewById(R.id.capture_image_button);
        createPdfButton = findViewById(R.id.create_pdf_button);
        clearButton = findViewById(R.id.clear_button);
        backButton = findViewById(R.id.btn_back2);
        imageCountTextView = findViewById(R.id.image_count_text_view);
        progressBar = findViewById(R.id.progress_bar);
        emptyStateLayout = findViewById(R.id.empty_state_layout);
        previewContainer = findViewById(R.id.preview_container);
        zoomedImageView = findViewById(R.id.zoomed_image_view);
        closePreviewButton = findViewById(R.id.close_preview_button);
        stackedViewPager = findViewById(R.id.stacked_view_pager);
        stackedViewContainer = findViewById(R.id.stacked_view_container);
        viewModeListButton = findViewById(R.id.view_mode_list_button);
        viewModeStackedButton = findViewById(R.id.view_mode_stacked_button);

        bannerAdContainer = findViewById(R.id.hw_banner_ad_image_list);

        // The preview overlay closes either from its button or by double-tapping the zoomed image.
        // The cast requires the layout to use ZoomableImageView for zoomed_image_view.
        closePreviewButton.setOnClickListener(new PdfButtonClickListener(this, 0));
        ((ZoomableImageView) zoomedImageView).setOnDoubleTapListener(
                new PreviewDoubleTapCallback(this)
        );
    }

    /**
     * Linear scan over every stored pair's original URI. Each check may run two provider queries,
     * so the cost grows with list size for each incoming image.
     */
    private boolean isDuplicate(Uri newUri) {
        for (ImageUriPair pair : imageUriPairs) {
            Uri existingUri = pair.getOriginalUri();
            if (areUrisPointingToSameFile(existingUri, newUri)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reads images handed over by the launcher in priority order. A pair list comes first;
     * otherwise a single image from the image_uri string, then an image_uri Parcelable, then an
     * image_path file path. Any image_uris list is then added on top. Each image is compressed and
     * skipped if it is a duplicate, and the count and views are refreshed at the end.
     */
    private void loadInitialImage(Intent intent) {
        ArrayList<ImageUriPair> receivedPairs = intent.getParcelableArrayListExtra("image_uri_pairs");
        if (receivedPairs != null && !receivedPairs.isEmpty()) {
            for (ImageUriPair pair : receivedPairs) {
                Uri uri = pair.getEditedUri();
                Uri compressedUri = compressImageUri(uri);
                if (!isDuplicate(compressedUri)) {

                    // Keeps the caller's original URI and stores the compressed copy as the edited
                    // URI. Auto-processing later matches on the original and the PDF uses the
                    // edited one.
                    ImageUriPair compressedPair = new ImageUriPair(pair.getOriginalUri(), compressedUri);
                    ImageRepository.getInstance().addImagePair(compressedPair);
                }
            }
        } else {
            String imagePath = intent.getStringExtra("image_uri");
            Uri imageUri;
            if (imagePath != null) {
                Uri compressedUri = compressImageUri(Uri.parse(imagePath));
                if (!isDuplicate(compressedUri)) {
                    ImageRepository.getInstance().addImage(compressedUri);
                }
            } else if ((imageUri = intent.getParcelableExtra("image_uri")) != null) {
                Uri compressedUri = compressImageUri(imageUri);
                if (!isDuplicate(compressedUri)) {
                    ImageRepository.getInstance().addImage(compressedUri);
                }
            } else if ((imagePath = intent.getStringExtra("image_path")) != null) {
                Uri compressedUri = compressImageUri(Uri.fromFile(new File(imagePath)));
                if (!isDuplicate(compressedUri)) {

                    ImageRepository.getInstance().addImage(compressedUri);
                }
            }
            ArrayList<Uri> receivedUris = intent.getParcelableArrayListExtra("image_uris");
            if (receivedUris != null && !receivedUris.isEmpty()) {
                for (Uri uri : receivedUris) {
                    Uri compressedUri = compressImageUri(uri);
                    if (!isDuplicate(compressedUri)) {

                        // For plain URI lists the incoming URI becomes the original and the
                        // compressed copy the edited version.
                        ImageRepository.getInstance().addImagePair(new ImageUriPair(uri, compressedUri));
                    }
                }
            }
        }
        updateUI();
    }

    /**
     * Opens a chooser built on a generic VIEW intent. Up to two targeted entries are placed at its
     * top: a SEND intent to one fixed package, if installed and able to receive PDFs, and a VIEW
     * intent to the first viewer whose package name matches the tested substrings. Any exception,
     * including no app able to handle the chooser, shows a toast.
     */
    private void openPdf(Uri pdfUri) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(pdfUri, "application/pdf");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NO_HISTORY);
        try {
            PackageManager pm = getPackageManager();
            List<Intent> initialIntents = new ArrayList<>();

            try {
                // getPackageInfo throws NameNotFoundException when the package is absent. This
                // skips the share entry without affecting the rest of the chooser.
                pm.getPackageInfo("com.tencent.mm", 0);
                Intent wechatShareIntent = new Intent(Intent.ACTION_SEND);
                wechatShareIntent.setType("application/pdf");
                wechatShareIntent.setPackage("com.tencent.mm");
                List<ResolveInfo> resolveInfos = pm.queryIntentActivities(wechatShareIntent, 0);
                if (resolveInfos != null && !resolveInfos.isEmpty()) {
                    ResolveInfo wechatResolveInfo = resolveInfos.get(0);
                    Intent wechatIntent = new Intent(Intent.ACTION_SEND);
                    wechatIntent.setType("application/pdf");
                    wechatIntent.putExtra(Intent.EXTRA_STREAM, pdfUri);
                    wechatIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    wechatIntent.setClassName(
                            wechatResolveInfo.activityInfo.packageName,
                            wechatResolveInfo.activityInfo.name
                    );
                    // Read access is granted directly to the target package as well as through the
                    // intent flag, so the app can open the URI when launched from the chooser's
                    // initial-intent list.
                    grantUriPermission(
                            wechatResolveInfo.activityInfo.packageName,
                            pdfUri,
                            Intent.FLAG_GRANT_READ_URI_PERMISSION
                    );
                    initialIntents.add(wechatIntent);
                }
            } catch (PackageManager.NameNotFoundException ignored) {

            }

            Intent wpsIntent = new Intent(Intent.ACTION_VIEW);
            wpsIntent.setDataAndType(pdfUri, "application/pdf");
            wpsIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            ResolveInfo wpsResolveInfo = null;
            List<ResolveInfo> resInfoList = pm.queryIntentActivities(wpsIntent, 0);
            if (resInfoList != null) {
                for (ResolveInfo info : resInfoList) {
                    // Locale.ROOT lower-casing keeps the substring match independent of the device
                    // language's case rules.
                    String pkgName = info.activityInfo.packageName.toLowerCase(Locale.ROOT);
                    if (pkgName.contains("wps") || pkgName.contains("moffice")) {
                        wpsResolveInfo = info;
                        break;
                    }
                }
            }

            if (wpsResolveInfo != null) {
                Intent wpsAppIntent = new Intent(Intent.ACTION_VIEW);
                wpsAppIntent.setDataAndType(pdfUri, "application/pdf");
                wpsAppIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                wpsAppIntent.setClassName(
                        wpsResolveInfo.activityInfo.packageName,
                        wpsResolveInfo.activityInfo.name
                );
                grantUriPermission(
                        wpsResolveInfo.activityInfo.packageName,
                        pdfUri,
                        Intent.FLAG_GRANT_READ_URI_PERMISSION
                );
                initialIntents.add(wpsAppIntent);
            }

            Intent chooserIntent = Intent.createChooser(intent, "打开PDF");
            // EXTRA_INITIAL_INTENTS is added only when at least one targeted entry was built.
            // Otherwise the chooser shows just the apps that resolve the generic VIEW intent.
            if (!initialIntents.isEmpty()) {
                chooserIntent.putExtra(
                        Intent.EXTRA_INITIAL_INTENTS,
                        initialIntents.toArray(new Intent[0])
                );
            }
            startActivity(chooserIntent);
        } catch (Exception e) {
            Toast.makeText(this, "没有找到可以打开PDF的应用", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Out-of-range positions are ignored. Both adapters are told about the removal because either
     * view may be shown next.
     */
    private void removeImage(int position) {
        if (position >= 0 && position < imageUriPairs.size()) {
            ImageRepository.getInstance().removeImage(position);
            imageListAdapter.notifyItemRemoved(position);
            stackedImageAdapter.notifyItemRemoved(position);
            updateUI();
        }
    }

    /**
     * The overlay explains the request while the system dialog is up. onRequestPermissionsResult
     * removes it and runs createPdf if permission is granted.
     */
    private void requestStoragePermission() {
        OverlayHelper.showOverlay(this, getString(R.string.permission_msg_storage));
        ActivityCompat.requestPermissions(this,
                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                REQUEST_STORAGE_PERMISSION);
    }

    // 类型1在当前位置前插入；类型2首张替换当前图片，其余依次插入其后
    private void addImagePairWithInsertionLogic(ImageUriPair pair, int currentLivePosition, int currentLiveButtonType, int currentIndex) {
        if (currentLivePosition != -1 && currentLiveButtonType == 1) {

            ImageRepository.getInstance().insertImagePair(currentLivePosition + currentIndex, pair);

            imageListAdapter.currentLivePosition = currentLivePosition + currentIndex + 1;
        } else if (currentLivePosition != -1 && currentLiveButtonType == 2) {
            if (currentIndex == 0) {

                ImageRepository.getInstance().replaceImagePair(currentLivePosition, pair);

            } else {
                // With live position 2, image index 1 goes to 3 and index 2 to 4, right after the
                // replaced item.
                ImageRepository.getInstance().insertImagePair(currentLivePosition + currentIndex, pair);
            }
        } else {

            ImageRepository.getInstance().addImagePair(pair);
        }
    }

    /**
     * Pair version of the stacked insertion rules. Type 1 inserts before the live item and
     * advances the stacked adapter's live position. Type 2 inserts after it at live position + 1 +
     * index. Otherwise the pair is appended.
     */
    private void addImagePairWithStackInsertionLogic(ImageUriPair pair, int currentLivePosition, int currentLiveButtonType, int currentIndex) {
        if (currentLivePosition != -1 && currentLiveButtonType == 1) {
            ImageRepository.getInstance().insertImagePair(currentLivePosition + currentIndex, pair);
            stackedImageAdapter.currentLivePosition = currentLivePosition + currentIndex + 1;
        } else if (currentLivePosition != -1 && currentLiveButtonType == 2) {
            ImageRepository.getInstance().insertImagePair(currentLivePosition + 1 + currentIndex, pair);
        } else {
            ImageRepository.getInstance().addImagePair(pair);
        }
    }


    /**
     * Writes a full-quality JPEG to the shared Pictures collection and returns its URI, or null on
     * any failure. Milliseconds in the name keep images processed within the same second apart.
     */
    private Uri saveBitmapToGallery(Bitmap bitmap) {
        String imageFileName = "IMG_" + new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.getDefault()).format(new Date()) + ".jpg";
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, imageFileName);
        values.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
        // RELATIVE_PATH exists only from Android 10, so it is set only there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES);
        }

        Uri uri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        if (uri != null) {
            try (OutputStream outputStream = getContentResolver().openOutputStream(uri)) {
                if (outputStream != null) {
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
                    return uri;
                }
            } catch (IOException ignored) {
            }
        }
        return null;
    }

    /**
     * Disables every action that changes the list or leaves the screen while background processing
     * is running.
     */
    private void setButtonsEnabled(boolean enabled) {
        addImageButton.setEnabled(enabled);
        captureImageButton.setEnabled(enabled);
        createPdfButton.setEnabled(enabled);
        clearButton.setEnabled(enabled);
        backButton.setEnabled(enabled);
    }

    /**
     * Shows one view and hides the other. The button for the current mode is hidden, so the
     * visible button always switches modes. The newly shown adapter is fully refreshed because it
     * may have missed item-level updates while hidden.
     */
    private void setViewMode(boolean listMode) {
        isListMode = listMode;
        if (isListMode) {
            imagesRecyclerView.setVisibility(View.VISIBLE);
            stackedViewContainer.setVisibility(View.GONE);
            viewModeListButton.setVisibility(View.GONE);
            viewModeStackedButton.setVisibility(View.VISIBLE);
            imageListAdapter.notifyDataSetChanged();
        } else {
            imagesRecyclerView.setVisibility(View.GONE);
            stackedViewContainer.setVisibility(View.VISIBLE);
            viewModeListButton.setVisibility(View.VISIBLE);
            viewModeStackedButton.setVisibility(View.GONE);
            stackedImageAdapter.notifyDataSetChanged();
        }
    }

    private void setupClickListeners() {
        addImageButton.setOnClickListener(new PdfButtonClickListener(this, 3));
        captureImageButton.setOnClickListener(new PdfButtonClickListener(this, 4));
        createPdfButton.setOnClickListener(new PdfButtonClickListener(this, 5));
        clearButton.setOnClickListener(new PdfButtonClickListener(this, 6));
        backButton.setOnClickListener(new PdfButtonClickListener(this, 7));
        viewModeListButton.setOnClickListener(new PdfButtonClickListener(this, 1));
        viewModeStackedButton.setOnClickListener(new PdfButtonClickListener(this, 2));
    }

    // Static entry points for PdfButtonClickListener, DoubleTapListener and the adapters.
    public static void onPreviewCloseClick(PdfCreatorActivity activity, View view) {
        activity.previewContainer.setVisibility(View.GONE);
    }

    public static void onPreviewTouch(PdfCreatorActivity activity, android.view.MotionEvent event) {
        activity.previewContainer.setVisibility(View.GONE);
    }

    public static void onListModeClick(PdfCreatorActivity activity, View view) {
        activity.setViewMode(true);
    }

    public static void onStackedModeClick(PdfCreatorActivity activity, View view) {
        activity.setViewMode(false);
    }

    public static void onAddImageClick(PdfCreatorActivity activity, View view) {
        activity.addImage();
    }

    public static void onCaptureClick(PdfCreatorActivity activity, View view) {
        activity.captureImage();
    }

    public static void onCreatePdfClick(PdfCreatorActivity activity, View view) {
        activity.createPdf();
    }

    /**
     * Clears the live markers and the repository, then fully refreshes both adapters. The button
     * hides itself until the next successful PDF shows it again.
     */
    public static void onClearClick(PdfCreatorActivity activity, View view) {
        // Live markers go too, or the next pages would be placed at a row that no longer exists.
        activity.imageListAdapter.clearAllLiveStates();
        activity.stackedImageAdapter.clearAllLiveStates();
        ImageRepository.getInstance().clear();

        activity.imageListAdapter.notifyDataSetChanged();
        activity.stackedImageAdapter.notifyDataSetChanged();
        activity.updateUI();
        activity.clearButton.setVisibility(View.GONE);
    }

    public static void onBackClick(PdfCreatorActivity activity, View view) {
        activity.finish();
    }

    public static void removeImageAt(PdfCreatorActivity activity, int position) {
        activity.removeImage(position);
    }

    public static void deleteImage(PdfCreatorActivity activity, int position) {
        activity.removeImage(position);
    }

    public static void setEditingPosition(PdfCreatorActivity activity, int position) {
        activity.editingPosition = position;
    }

    public static ArrayList<ImageUriPair> getImageUriPairs(PdfCreatorActivity activity) {
        return activity.imageUriPairs;
    }

    public static ImageListAdapter getImageListAdapter(PdfCreatorActivity activity) {
        return activity.imageListAdapter;
    }

    public static FrameLayout getPreviewContainer(PdfCreatorActivity activity) {
        return activity.previewContainer;
    }

    public static ImageView getPreviewImageView(PdfCreatorActivity activity) {
        return activity.zoomedImageView;
    }

    /**
     * Both adapters are built over the same imageUriPairs reference. Drag-to-reorder through
     * ItemMoveCallback is attached only to the list RecyclerView, not to the stacked pager.
     */
    private void setupRecyclerView() {
        imageListAdapter = new ImageListAdapter(this, imageUriPairs, new ImageActionListener(this));
        imagesRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        imagesRecyclerView.setAdapter(imageListAdapter);

        stackedImageAdapter = new StackedImageAdapter(this, imageUriPairs, new ImageActionListener(this));
        stackedViewPager.setAdapter(stackedImageAdapter);

        ItemMoveCallback callback = new ItemMoveCallback(this);
        ItemTouchHelper touchHelper = new ItemTouchHelper(callback);
        touchHelper.attachToRecyclerView(imagesRecyclerView);
    }

    /**
     * Starts ProcessImagesTask on the given URIs, unless a run is already RUNNING, in which case
     * it only shows a toast. The dialog cannot be dismissed by back or outside taps, so its cancel
     * button is the only way to stop early.
     */
    private void startImageProcessing(List<Uri> uris) {
        if (processImagesTask != null && processImagesTask.getStatus() == AsyncTask.Status.RUNNING) {
            Toast.makeText(this, "正在处理图片，请稍候...", Toast.LENGTH_SHORT).show();
            return;
        }

        progressDialog = new ProgressDialog(this);
        progressDialog.setTitle("正在处理图片");
        progressDialog.setMessage("请稍候...");
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setCancelable(false);
        // The bar's maximum equals the URI count, matching the i + 1 values that onProgressUpdate
        // sets.
        progressDialog.setMax(uris.size());
        progressDialog.setButton(ProgressDialog.BUTTON_NEGATIVE, "取消",
                (dialog, which) -> {
                    // Setting the flag lets the loop stop at its next check. cancel(true) also
                    // interrupts the worker and makes AsyncTask call onCancelled instead of
                    // onPostExecute.
                    isProcessingCancelled.set(true);
                    if (processImagesTask != null) {
                        processImagesTask.cancel(true);
                    }
                });

        progressDialog.show();

        AdsConsentManager.getInstance(this);
        adManager.loadPlacementAd("pdf_creator_banner", true);
        // Reset before execute, so a cancellation left over from an earlier run cannot stop this
        // one at its first iteration.
        isProcessingCancelled.set(false);


        processImagesTask = new ProcessImagesTask();
        processImagesTask.execute(uris);
    }

    /**
     * Runs from onResume. It ties the create button's visibility, the empty-state layout and the
     * back-press callback to whether the list is empty, so the callback is enabled only when there
     * are images.
     */
    private void updateCreatePdfButtonVisibility() {
        if (imageUriPairs.isEmpty()) {
            createPdfButton.setVisibility(View.GONE);
            emptyStateLayout.setVisibility(View.VISIBLE);

            onBackPressedCallback.setEnabled(false);
        } else {
            createPdfButton.setVisibility(View.VISIBLE);
            emptyStateLayout.setVisibility(View.GONE);

            onBackPressedCallback.setEnabled(true);
        }
    }

    /**
     * Recomputes the count label and the empty-state layout. The create button is disabled when
     * there are no images.
     */
    private void updateUI() {
        int count = imageUriPairs.size();
        imageCountTextView.setText("已选择 " + count + " 张图片");
        if (count == 0) {
            emptyStateLayout.setVisibility(View.VISIBLE);
            imagesRecyclerView.setVisibility(View.GONE);
            createPdfButton.setEnabled(false);
        } else {
            emptyStateLayout.setVisibility(View.GONE);
            imagesRecyclerView.setVisibility(isListMode ? View.VISIBLE : View.GONE);
            createPdfButton.setEnabled(true);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results from any request code are ignored.
        if (resultCode != Activity.RESULT_OK) return;

        if (requestCode == REQUEST_CODE_PROCESS_IMAGE && data != null) {
            String newImageUriString = data.getStringExtra("new_image_uri");
            int position = data.getIntExtra("image_position", -1);

            if (newImageUriString != null && position != -1) {
                // The old edited URI is read before the repository update so its cached preview
                // can be dropped. Otherwise the adapter could keep showing the pre-edit image for
                // that row.
                Uri oldUri = imageUriPairs.get(position).getEditedUri();
                Uri newUri = Uri.parse(newImageUriString);

                ImageRepository.getInstance().updateImage(position, newUri);
                imageListAdapter.invalidatePreviewCache(oldUri);
                imageListAdapter.notifyItemChanged(position);
                stackedImageAdapter.notifyItemChanged(position);
                updateUI();
            }
        } else if (requestCode == EDIT_IMAGE_REQUEST && data != null) {

            if (editingPosition != -1) {
                imageListAdapter.notifyItemChanged(editingPosition);
                editingPosition = -1;
            }
        } else if (requestCode == REQUEST_ADD_IMAGE && data != null) {


            List<Uri> newUris = new ArrayList<>();
            int currentLivePosition = -1;
            int currentLiveButtonType = -1;

            // Live insertion state is read once, before any image is added. Every image in the
            // batch is placed relative to that same position, with the number of images already
            // added as the offset.
            if (isListMode) {

                currentLivePosition = imageListAdapter.getCurrentLivePosition();
                currentLiveButtonType = imageListAdapter.getCurrentLiveButtonType();
            } else {

                currentLivePosition = stackedImageAdapter.getCurrentLivePosition();
                currentLiveButtonType = stackedImageAdapter.getCurrentLiveButtonType();
            }


            int duplicates = 0;

            // Multi-selection returns ClipData, and a single pick returns getData. ClipData is
            // checked first because some pickers fill both.
            if (data.getClipData() != null) {
                int count = data.getClipData().getItemCount();
                for (int i = 0; i < count; i++) {
                    Uri compressedUri = compressImageUri(data.getClipData().getItemAt(i).getUri());
                    if (!isDuplicate(compressedUri)) {
                        newUris.add(compressedUri);

                        if (isListMode) {
                            addImageWithInsertionLogic(compressedUri, currentLivePosition, currentLiveButtonType, newUris.size() - 1);
                        } else {
                            addImageWithStackInsertionLogic(compressedUri, currentLivePosition, currentLiveButtonType, newUris.size() - 1);
                        }
                    } else {
                        duplicates++;
                    }
                }
            } else if (data.getData() != null) {
                Uri compressedUri = compressImageUri(data.getData());
                if (!isDuplicate(compressedUri)) {
                    newUris.add(compressedUri);

                    if (isListMode) {
                        addImageWithInsertionLogic(compressedUri, currentLivePosition, currentLiveButtonType, 0);
                    } else {
                        addImageWithStackInsertionLogic(compressedUri, currentLivePosition, currentLiveButtonType, 0);
                    }
                } else {
                    duplicates++;
                }
            }

            // With the auto-process setting on, new images go to ProcessImagesTask. Otherwise
            // previews are generated right away for the list adapter.
            boolean autoProcess = GlobalSettings.isAutoProcess2Enabled();
            if (autoProcess && !newUris.isEmpty()) {
                startImageProcessing(newUris);
            } else {
                for (Uri uri : newUris) {
                    imageListAdapter.preGeneratePreviews(uri);
                }
            }
            if (duplicates > 0) {
                Toast.makeText(this, "忽略了 " + duplicates + " 张重复的图片", Toast.LENGTH_SHORT).show();
            }

            // Full refreshes are used because a batch may have inserted, replaced and appended
            // items at several positions.
            imageListAdapter.notifyDataSetChanged();
            stackedImageAdapter.notifyDataSetChanged();

            updateUI();
        } else if (requestCode == REQUEST_CAPTURE_IMAGE) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                List<Uri> newUris = new ArrayList<>();


                int currentLivePosition = -1;
                int currentLiveButtonType = -1;


                if (isListMode) {

                    currentLivePosition = imageListAdapter.getCurrentLivePosition();
                    currentLiveButtonType = imageListAdapter.getCurrentLiveButtonType();
                } else {

                    currentLivePosition = stackedImageAdapter.getCurrentLivePosition();
                    currentLiveButtonType = stackedImageAdapter.getCurrentLiveButtonType();
                }


                // The camera screen may return pairs that keep each image's original URI, or a
                // plain URI list. Pairs take precedence.
                ArrayList<ImageUriPair> capturedPairs = data.getParcelableArrayListExtra("image_uri_pairs");
                if (capturedPairs != null && !capturedPairs.isEmpty()) {
                    for (int i = 0; i < capturedPairs.size(); i++) {
                        ImageUriPair pair = capturedPairs.get(i);

                        Uri compressedEditedUri = compressImageUri(pair.getEditedUri());
                        if (!isDuplicate(compressedEditedUri)) {
                            newUris.add(compressedEditedUri);
                            ImageUriPair newPair = new ImageUriPair(pair.getOriginalUri(), compressedEditedUri);


                            if (isListMode) {
                                addImagePairWithInsertionLogic(newPair, currentLivePosition, currentLiveButtonType, newUris.size() - 1);
                            } else {
                                addImagePairWithStackInsertionLogic(newPair, currentLivePosition, currentLiveButtonType, newUris.size() - 1);
                            }
                        }
                    }
                } else {
                    ArrayList<Uri> uris = data.getParcelableArrayListExtra("image_uris");
                    if (uris != null && !uris.isEmpty()) {
                        for (int i = 0; i < uris.size(); i++) {
                             Uri compressedUri = compressImageUri(uris.get(i));
                            if (!isDuplicate(compressedUri)) {
                                newUris.add(compressedUri);
                                if (isListMode) {
                                    addImageWithInsertionLogic(compressedUri, currentLivePosition, currentLiveButtonType, newUris.size() - 1);
                                } else {
                                    addImageWithStackInsertionLogic(compressedUri, currentLivePosition, currentLiveButtonType, newUris.size() - 1);
                                }
                            }
                        }
                    }
                }



                // Captured images always get previews generated here. This result path does not
                // start auto-processing.
                for (Uri uri : newUris) {
                    imageListAdapter.preGeneratePreviews(uri);
                }

                imageListAdapter.notifyDataSetChanged();
                stackedImageAdapter.notifyDataSetChanged();

                updateUI();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pdf_creator);
        globalSettings = new GlobalSettings(this);
        adManager = new BannerAdLoader(this);
        // The list comes from the repository rather than the saved-state bundle, so images can
        // outlast recreation of the activity.
        imageUriPairs = ImageRepository.getInstance().getImageUriPairs();
        initViews();

        // Intent contents are loaded only on a fresh start. On recreation the repository already
        // holds the images, and loading again would add them twice.
        if (savedInstanceState == null) {
            ArrayList<ImageUriPair> pairs = getIntent().getParcelableArrayListExtra("image_uri_pairs");
            if (pairs != null) {
                ImageRepository.getInstance().addImagePairs(pairs);
            } else {
                loadInitialImage(getIntent());
            }
        }

        // Auto-processing is taken from the explicit uris_to_process list when it is non-empty.
        boolean autoProcess = getIntent().getBooleanExtra("auto_process_images", false);
        if (autoProcess) {

            List<Uri> uris = getIntent().getParcelableArrayListExtra("uris_to_process");
            if (uris != null && !uris.isEmpty()) {
                startImageProcessing(uris);
            } else {

                Rect sourceBounds = getIntent().getSourceBounds();
                // Otherwise processing continues when the intent has source bounds, has a
                // uris_to_process key (possibly empty), or lacks image_uri_pairs. An intent that
                // carries image_uri_pairs with no source bounds and no uris_to_process key
                // processes nothing here.
                boolean isInternalLaunch = sourceBounds != null ||
                        getIntent().hasExtra("uris_to_process") ||
                        !getIntent().hasExtra("image_uri_pairs");

                if (isInternalLaunch) {

                    ArrayList<ImageUriPair> passedPairs = getIntent().getParcelableArrayListExtra("image_uri_pairs");
                    // Processes the original URIs of the passed pairs when present; otherwise the
                    // original URIs of every pair already in the list. ProcessImagesTask matches
                    // pairs by original URI.
                    if (passedPairs != null && !passedPairs.isEmpty()) {
                        ArrayList<Uri> urisToProcess = new ArrayList<>();
                        for (ImageUriPair pair : passedPairs) {
                            urisToProcess.add(pair.getOriginalUri());
                        }
                        startImageProcessing(urisToProcess);
                    } else {
                        ArrayList<Uri> urisToProcess = new ArrayList<>();
                        for (ImageUriPair pair : imageUriPairs) {
                            urisToProcess.add(pair.getOriginalUri());
                        }
                        if (!urisToProcess.isEmpty()) {
                            startImageProcessing(urisToProcess);
                        }
                    }
                }
            }
        }

        // Adapters and listeners are created after the initial images are loaded. Processing
        // started above posts its refresh to the UI thread, which runs after onCreate returns.
        setupRecyclerView();
        setupClickListeners();
        updateUI();

        // Created disabled; updateCreatePdfButtonVisibility in onResume enables it once the list
        // has images.
        onBackPressedCallback = new BackPressCallback(false);
        getOnBackPressedDispatcher().addCallback(this, onBackPressedCallback);

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first grant result is checked, since each request asks for a single permission.
        if (requestCode == REQUEST_STORAGE_PERMISSION) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                createPdf();
            } else {
                Toast.makeText(this, "需要存储权限才能创建PDF", Toast.LENGTH_SHORT).show();
            }
            OverlayHelper.removeOverlay(this); // 隐藏遮罩层
        } else if (requestCode == REQUEST_READ_STORAGE_PERMISSION_FOR_GALLERY) {
            OverlayHelper.removeOverlay(this); // 隐藏遮罩层
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                // Same picker as addImage, opened here once read permission has just been granted.
                Intent intent = new Intent(Intent.ACTION_PICK);
                intent.setType("image/*");
                intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                startActivityForResult(intent, REQUEST_ADD_IMAGE);
            } else {
                Toast.makeText(this, "需要读取存储权限才能选择图片", Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        updateCreatePdfButtonVisibility();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Adds nothing to the bundle.
        super.onSaveInstanceState(outState);

    }

    /**
     * Runs auto-processing for a list of URIs. Each image is loaded, processed by ImageUtils,
     * saved as a new gallery JPEG with the source EXIF copied and the app's marker written, and
     * the pair whose original URI matches takes the saved URI as its edited URI. Progress goes to
     * the dialog, and the finish or cancel callbacks re-enable the buttons.
     */
    public class ProcessImagesTask extends AsyncTask<List<Uri>, Integer, Void> {

        @Override
        public void onPreExecute() {
            super.onPreExecute();

            // Runs on the UI thread before doInBackground, so the buttons are locked before any
            // pair is changed.
            setButtonsEnabled(false);
        }

        @Override
        public Void doInBackground(List<Uri>... params) {
            List<Uri> uris = params[0];

            for (int i = 0; i < uris.size(); i++) {
                // Checked before each image, so a cancel takes effect between images; the image
                // being processed when cancel is pressed is finished first.
                if (isCancelled() || isProcessingCancelled.get()) {
                    break;
                }

                Uri originalUri = uris.get(i);

                try {
                    // Loads the full-resolution bitmap. A failure for one image is caught below,
                    // and the loop moves on after still reporting progress.
                    Bitmap originalBitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), originalUri);

                    originalBitmap.getWidth();
                    originalBitmap.getHeight();

                    // The processed bitmap may be a different object from the loaded one. Only
                    // processedBitmap is recycled after saving.
                    Bitmap processedBitmap = ImageUtils.autoProcessBitmap(PdfCreatorActivity.this, originalBitmap, originalUri);

                    Uri savedUri = saveBitmapToGallery(processedBitmap);

                    if (savedUri != null) {
                        try {
                            // The marker is written after the EXIF copy, so the copied metadata
                            // does not overwrite it. A failure in either leaves the saved image in
                            // use without that metadata.
                            ImageUtils.copyExifExceptUserComment(PdfCreatorActivity.this, originalUri, savedUri);
                            ImageUtils.writeIscanAutoExif(PdfCreatorActivity.this, savedUri);

                        } catch (Exception e) {
                        }

                        // Only the first pair with an equal original URI is updated. Images with
                        // no matching pair are saved but not linked into the list.
                        for (ImageUriPair pair : imageUriPairs) {
                            if (pair.getOriginalUri().equals(originalUri)) {
                                pair.setEditedUri(savedUri);
                                break;
                            }
                        }
                    }

                    processedBitmap.recycle();

                } catch (IOException e) {
                } catch (Exception e) {
                }
                // Sends the 1-based count of handled images and the total, for example 3 and 5
                // after the third of five images.
                publishProgress(i + 1, uris.size());
            }

            return null;
        }

        @Override
        public void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            // Expects two values, current and total, as published by doInBackground. Shorter
            // arrays are ignored.
            if (values.length > 1) {
                int current = values[0];
                int total = values[1];
                progressDialog.setProgress(current);
                progressDialog.setMessage("正在处理第 " + current + "/" + total + " 张图片");
            }
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Runs on the UI thread after a complete run. The adapters get a full refresh because
            // edited URIs may have changed anywhere in the list.
            progressDialog.dismiss();
            AdsConsentManager.getInstance(PdfCreatorActivity.this);
            adManager.loadPlacementAd("pdf_creator_banner", false);
            setButtonsEnabled(true);
            imageListAdapter.notifyDataSetChanged();
            stackedImageAdapter.notifyDataSetChanged();
            updateUI();
            Toast.makeText(PdfCreatorActivity.this, "图片处理完成", Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onCancelled() {
            super.onCancelled();
            progressDialog.dismiss();
            AdsConsentManager.getInstance(PdfCreatorActivity.this);
            adManager.loadPlacementAd("pdf_creator_banner", false);
            setButtonsEnabled(true);
            // Pairs processed before the cancel already hold their new edited URIs.
            imageListAdapter.notifyDataSetChanged();
            stackedImageAdapter.notifyDataSetChanged();
            Toast.makeText(PdfCreatorActivity.this, "处理已取消", Toast.LENGTH_SHORT).show();
        }
    }
}
