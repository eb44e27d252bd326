/*
 * One View.OnClickListener class serves eight camera-screen buttons: the action code given at
 * construction picks which static CameraActivity handler receives the activity and the clicked
 * view.
 */
package com.sydalio.iscan;

import android.view.View;

public final class CameraClickListener implements View.OnClickListener {
    public final int action;
    public final CameraActivity activity;

    public CameraClickListener(CameraActivity cameraActivity, int action) {
        this.action = action;
        this.activity = cameraActivity;
    }

    @Override
    public final void onClick(View view) {
        switch (this.action) {
            // Codes 0 to 2 select the fixed zoom presets 1x, 1.5x and 2x.
            case 0:
                CameraActivity.onZoom1xClicked(this.activity, view);
                return;
            case 1:
                CameraActivity.onZoom15xClicked(this.activity, view);
                return;
            case 2:
                CameraActivity.onZoom2xClicked(this.activity, view);
                return;
            // Codes 3 and 4 take a photo and handle the done button; 5 and 6 handle flash and the
            // quad toggle.
            case 3:
                CameraActivity.onTakePhotoClicked(this.activity, view);
                return;
            case 4:
                CameraActivity.onDoneClicked(this.activity, view);
                return;
            case 5:
                CameraActivity.onFlashClicked(this.activity, view);
                return;
            case 6:
                CameraActivity.onQuadToggleClicked(this.activity, view);
                return;
            // Code 7, and any code not listed, reaches the microphone handler, so an out-of-range
            // code runs it instead of failing.
            default:
                CameraActivity.onMicClicked(this.activity, view);
                return;
        }
    }
}
