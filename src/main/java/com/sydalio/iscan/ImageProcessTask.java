/*
 * Runnable wrapper that lets ImageProcessActivity post one of ten static steps, chosen by action
 * code, to a thread or handler. The code decides which step runs; whoever posts the runnable
 * decides which thread runs it. Codes 0 through 8 each map to their own handler.
 */
package com.sydalio.iscan;

public final class ImageProcessTask implements Runnable {
    public final int action;
    public final ImageProcessActivity activity;

    public ImageProcessTask(ImageProcessActivity imageProcessActivity, int action) {
        this.action = action;
        this.activity = imageProcessActivity;
    }

    @Override
    public final void run() {
        switch (this.action) {
            case 0:
                ImageProcessActivity.dispatchRunSpotsClean(this.activity);
                return;
            case 1:
                ImageProcessActivity.dispatchRunAutoProcess(this.activity);
                return;
            case 2:
                ImageProcessActivity.dispatchRunAutoProcess2(this.activity);
                return;
            case 3:
                ImageProcessActivity.dispatchBackgroundRemovalFinished(this.activity);
                return;
            case 4:
                ImageProcessActivity.dispatchAutoProcess2Finished(this.activity);
                return;
            case 5:
                ImageProcessActivity.dispatchRunBackgroundRemoval(this.activity);
                return;
            case 6:
                ImageProcessActivity.dispatchAutoProcessFinished(this.activity);
                return;
            case 7:
                ImageProcessActivity.dispatchNoImageLoaded(this.activity);
                return;
            case 8:
                ImageProcessActivity.dispatchAutoProcessCompleted(this.activity);
                return;
            // Code 9 and any unlisted value reach the spots-remover completion handler, so a wrong
            // code runs it instead of failing.
            default:
                ImageProcessActivity.dispatchSpotsCleanFinished(this.activity);
                return;
        }
    }
}
