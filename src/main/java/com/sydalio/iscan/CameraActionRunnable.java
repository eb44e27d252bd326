/*
 * Runnable holding one CameraActivity and an action code; when run, it calls the static
 * CameraActivity method chosen by that code.
 */
package com.sydalio.iscan;

public final class CameraActionRunnable implements Runnable {
    public final int action;
    public final CameraActivity activity;

    public CameraActionRunnable(CameraActivity cameraActivity, int action) {
        this.action = action;
        this.activity = cameraActivity;
    }

    @Override
    public final void run() {
        switch (this.action) {
            // Code 0 requests camera permission; every other code, not just 1, runs the
            // background-color update.
            case 0:
                CameraActivity.requestCameraPermission(this.activity);
                return;
            default:
                CameraActivity.onBackgroundColorUpdated(this.activity);
                return;
        }
    }
}
