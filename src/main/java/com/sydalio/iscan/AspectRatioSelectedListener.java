/*
 * Reacts to an aspect-ratio choice: it parses the chosen W:H option, derives a target capture size
 * from the largest supported resolution, updates the preview to that ratio and then starts the
 * camera.
 */
package com.sydalio.iscan;

import android.util.Size;
import android.view.View;
import android.widget.AdapterView;

public final class AspectRatioSelectedListener implements AdapterView.OnItemSelectedListener {
    public final CameraActivity activity;

    public AspectRatioSelectedListener(CameraActivity cameraActivity) {
        this.activity = cameraActivity;
    }

    @Override
    public final void onItemSelected(AdapterView adapterView, View view, int position, long id) {
        CameraActivity cameraActivity = this.activity;
        // Options must be two integers separated by a colon; any other text throws
        // NumberFormatException or ArrayIndexOutOfBoundsException here.
        String[] ratioParts = CameraActivity.getAspectRatioOptions(cameraActivity)[position].split(":");
        int ratioWidth = Integer.parseInt(ratioParts[0]);
        int ratioHeight = Integer.parseInt(ratioParts[1]);
        float aspectRatio = (float) ratioWidth / ratioHeight;
        Size maxResolution = CameraActivity.getMaxSupportedResolution(cameraActivity);
        int minSide = Math.min(maxResolution.getWidth(), maxResolution.getHeight());
        // The shorter side of the maximum resolution becomes the ratio's longer side: with
        // 4000x3000, 16:9 gives 3000x1687 and 9:16 gives 1687x3000, each truncated toward zero.
        if (aspectRatio >= 1.0f) {
            CameraActivity.setTargetResolution(cameraActivity, new Size(minSide, (int) (minSide / aspectRatio)));
        } else {
            CameraActivity.setTargetResolution(cameraActivity, new Size((int) (minSide * aspectRatio), minSide));
        }
        CameraActivity.invokeUpdatePreview(cameraActivity, ratioWidth, ratioHeight);
        CameraActivity.invokeStartCamera(cameraActivity);
    }

    @Override
    public final void onNothingSelected(AdapterView adapterView) {
    }
}
