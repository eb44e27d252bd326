/*
 * Handles a CameraX capture written to a temporary file. It decodes the file, records preview and
 * full image sizes on CameraActivity, and saves either the original or a size-capped copy to the
 * gallery. With four corner points it saves a cropped version instead, registers the resulting
 * URI, and hands the final bitmap and URI to a background thread. The temporary file is deleted on
 * every path, including capture errors and decode failure.
 */
package com.sydalio.iscan;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.Uri;

import androidx.camera.core.ImageCapture;
import androidx.camera.core.ImageCaptureException;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public final class ImageSavedCallback implements ImageCapture.OnImageSavedCallback {
    public final CameraActivity activity;
    public final File photoFile;
    public final List cornerPoints;
    public final boolean autoProcess;

    public ImageSavedCallback(CameraActivity cameraActivity, File file, List cornerPoints, boolean autoProcess) {
        this.activity = cameraActivity;
        this.photoFile = file;
        this.cornerPoints = cornerPoints;
        this.autoProcess = autoProcess;
    }

    @Override
    public final void onError(ImageCaptureException imageCaptureException) {
        imageCaptureException.getMessage();
        this.photoFile.delete();
    }

    @Override
    public final void onImageSaved(ImageCapture.OutputFileResults outputFileResults) {
        File file = this.photoFile;
        // A null decode skips all saving and registration; only the file deletion at the end still
        // runs.
        Bitmap decodedBitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
        if (decodedBitmap != null) {
            CameraActivity cameraActivity = this.activity;
            CameraActivity.setPreViewWidth(cameraActivity, CameraActivity.getPreviewView(cameraActivity).getWidth());
            CameraActivity.setPreViewHight(cameraActivity, CameraActivity.getPreviewView(cameraActivity).getHeight());
            CameraActivity.setHighresFullImageWidth(cameraActivity, decodedBitmap.getWidth());
            CameraActivity.setHighresFullImageHight(cameraActivity, decodedBitmap.getHeight());
            Bitmap resizedBitmap = CameraActivity.resizeBitmap(cameraActivity, decodedBitmap, CameraActivity.getMaxImageSize(cameraActivity));
            Uri savedUri = null;
            try {
                // Images whose longer side exceeds the max size are saved downscaled, with EXIF
                // copied except the user comment; smaller ones are saved from the original file. A
                // failed save leaves savedUri null, while a failed EXIF copy keeps the saved
                // image. A save that throws is shown in a toast.
                if (Math.max(CameraActivity.getHighresFullImageWidth(cameraActivity), CameraActivity.getHighresFullImageHight(cameraActivity)) > CameraActivity.getMaxImageSize(cameraActivity)) {
                    savedUri = CameraActivity.saveBitmapToGallery(cameraActivity, resizedBitmap);
                    if (savedUri != null) {
                        try {
                            ImageUtils.copyExifExceptUserComment(cameraActivity, Uri.fromFile(file), savedUri);
                        } catch (Exception e) {
                            e.getMessage();
                        }
                    }
                } else {
                    savedUri = CameraActivity.saveOriginalToGallery(cameraActivity, file);
                }
            } catch (Exception e) {
                CameraActivity.showRaisedToast(cameraActivity, "照片保存失败");
            }
            // Cropping needs exactly four points; any other count, or a null transform, keeps the
            // uncropped save.
            if (this.cornerPoints != null && this.cornerPoints.size() == 4) {
                List<Point> transformedPoints = CameraActivity.transformPointsWithoutRotation(cameraActivity, this.cornerPoints, CameraActivity.getPreImageWidth(cameraActivity), CameraActivity.getPreImageHight(cameraActivity));
                if (transformedPoints != null) {
                    // scale preview coordinates up to the full-resolution image
                    float scale = (float) CameraActivity.getHighresFullImageWidth(cameraActivity) / CameraActivity.getPreViewWidth(cameraActivity);
                    ArrayList scaledPoints = new ArrayList();
                    for (Point point : transformedPoints) {
                        // The width ratio is applied to y as well, so preview and full image must
                        // share an aspect ratio; width 4000 over preview width 1000 gives 4,
                        // turning (100, 200) into (400, 800).
                        scaledPoints.add(new Point((int) (point.x * scale), (int) (point.y * scale)));
                    }
                    resizedBitmap = CameraActivity.resizeBitmap(cameraActivity, CameraActivity.cropBitmap(cameraActivity, decodedBitmap, scaledPoints, CameraActivity.getTargetResolution(cameraActivity)), CameraActivity.getMaxImageSize(cameraActivity));
                    // The cropped save replaces savedUri, so the uncropped gallery copy saved
                    // above is not the one registered.
                    savedUri = CameraActivity.saveBitmapToGallery(cameraActivity, resizedBitmap);
                }
            }
            // Only a saved URI is added to the selection, updates the count and reports one
            // access_phototimes counter event.
            if (savedUri != null) {
                CameraActivity.getSelectedImageUris(cameraActivity).add(new ImageUriPair(savedUri));
                CameraActivity.invokeUpdateImageCount(cameraActivity);
                Analytics analytics = Analytics.getInstance(cameraActivity);
                analytics.report(Analytics.createCounter(1, "access_phototimes"));
            }
            new Thread(new AutoProcessTask(this, this.autoProcess, resizedBitmap, savedUri)).start();
        }
        file.delete();
    }
}
