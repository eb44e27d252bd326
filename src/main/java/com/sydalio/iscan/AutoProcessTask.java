/*
 * Worker Runnable started by ImageSavedCallback after a capture was saved. When auto-processing
 * is on, it runs ImageUtils.autoProcessBitmap on the saved bitmap, saves the result as a new
 * gallery image marked with the iScanAuto EXIF comment, and posts a kind-6 ThreeArgTask to the UI
 * thread, which records the new image as the edited URI of the saved capture's pair. While it
 * runs the activity's background-job count is raised, so the badge shows red until it is done.
 */
package com.sydalio.iscan;

import android.graphics.Bitmap;
import android.net.Uri;

public final class AutoProcessTask implements Runnable {
    public final ImageSavedCallback callback;
    public final boolean autoProcess;
    public final Bitmap bitmap;
    public final Uri savedUri;

    public AutoProcessTask(ImageSavedCallback imageSavedCallback, boolean autoProcess, Bitmap bitmap, Uri savedUri) {
        this.callback = imageSavedCallback;
        this.autoProcess = autoProcess;
        this.bitmap = bitmap;
        this.savedUri = savedUri;
    }

    @Override
    public final void run() {
        // Nothing to do without auto-processing or without a saved capture to pair the result
        // with.
        if (!this.autoProcess || this.bitmap == null || this.savedUri == null) {
            return;
        }
        CameraActivity activity = this.callback.activity;
        activity.runOnUiThread(() -> CameraActivity.changeBackgroundProcessNumber(activity, 1));
        Uri editedUri = null;
        try {
            Bitmap processed = ImageUtils.autoProcessBitmap(activity, this.bitmap, this.savedUri);
            if (processed != null) {
                editedUri = CameraActivity.saveBitmapToGallery(activity, processed);
                if (editedUri != null) {
                    ImageUtils.writeIscanAutoExif(activity, editedUri);
                }
            }
        } catch (Exception e) {
            e.getMessage();
        }
        final Uri result = editedUri;
        activity.runOnUiThread(() -> {
            if (result != null) {
                new ThreeArgTask(this.callback, this.savedUri, result, 6).run();
            }
            CameraActivity.changeBackgroundProcessNumber(activity, -1);
        });
    }
}
