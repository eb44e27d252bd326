/*
 * Runnable that carries an exception from a failed image-processing step to the matching
 * ImageProcessActivity error handler, chosen by action code, so the failure is reported on
 * whichever thread runs it.
 */
package com.sydalio.iscan;

public final class ImageProcessErrorTask implements Runnable {
    public final int action;
    public final ImageProcessActivity activity;
    public final Exception exception;

    public ImageProcessErrorTask(ImageProcessActivity imageProcessActivity, Exception exception, int action) {
        this.action = action;
        this.activity = imageProcessActivity;
        this.exception = exception;
    }

    @Override
    public final void run() {
        switch (this.action) {
            case 0:
                ImageProcessActivity.dispatchBackgroundRemovalFailed(this.activity, this.exception);
                return;
            case 1:
                ImageProcessActivity.dispatchAutoProcess2Failed(this.activity, this.exception);
                return;
            case 2:
                ImageProcessActivity.dispatchAutoProcessFailed(this.activity, this.exception);
                return;
            // Code 3 and any unlisted value go to the spots-remover error handler.
            default:
                ImageProcessActivity.dispatchSpotsCleanFailed(this.activity, this.exception);
                return;
        }
    }
}
