/*
 * One View.OnClickListener class routes each button of the image-processing screen to a static
 * ImageProcessActivity handler. The action code fixed at construction picks the handler, and the
 * activity and clicked view are passed through unchanged. Explicit codes 0 to 23 plus the default
 * give twenty-five handlers.
 */
package com.sydalio.iscan;

import android.view.View;

public final class ImageProcessClickListener implements View.OnClickListener {
    public final int action;
    public final ImageProcessActivity activity;

    public ImageProcessClickListener(ImageProcessActivity imageProcessActivity, int action) {
        this.action = action;
        this.activity = imageProcessActivity;
    }

    @Override
    public final void onClick(View view) {
        switch (this.action) {
            // Code 0 rotates the image; code 1 is the spots remover's apply action, kept apart
            // from that mode's other controls at codes 22 to 24.
            case 0:
                ImageProcessActivity.dispatchRotateLeftClick(this.activity, view);
                return;
            case 1:
                ImageProcessActivity.dispatchSpotsRemoverDoitClick(this.activity, view);
                return;
            // Codes 2 to 4 drive cropping: enter crop-and-rotate, confirm, and cancel.
            case 2:
                ImageProcessActivity.dispatchRotateModeClick(this.activity, view);
                return;
            case 3:
                ImageProcessActivity.dispatchCropConfirmClick(this.activity, view);
                return;
            case 4:
                ImageProcessActivity.dispatchCropCancelClick(this.activity, view);
                return;
            // Codes 5 to 12 are whole-image actions: restore original, auto-enhance, auto,
            // black-and-white, vivid, straighten, undo last and brighten.
            case 5:
                ImageProcessActivity.dispatchOriginalClick(this.activity, view);
                return;
            case 6:
                ImageProcessActivity.dispatchAutoClick(this.activity, view);
                return;
            case 7:
                ImageProcessActivity.dispatchAuto2Click(this.activity, view);
                return;
            case 8:
                ImageProcessActivity.dispatchBlackWhiteClick(this.activity, view);
                return;
            case 9:
                ImageProcessActivity.dispatchVividClick(this.activity, view);
                return;
            case 10:
                ImageProcessActivity.dispatchStraightenClick(this.activity, view);
                return;
            case 11:
                ImageProcessActivity.dispatchUndoClick(this.activity, view);
                return;
            case 12:
                ImageProcessActivity.dispatchBrightenClick(this.activity, view);
                return;
            // Codes 13 and 14 step brightness up and down; codes 15 and 16 are info and
            // save-or-finish.
            case 13:
                ImageProcessActivity.dispatchBrightnessPlusClick(this.activity, view);
                return;
            case 14:
                ImageProcessActivity.dispatchBrightnessMinusClick(this.activity, view);
                return;
            case 15:
                ImageProcessActivity.dispatchTestClick(this.activity, view);
                return;
            case 16:
                ImageProcessActivity.dispatchDoneClick(this.activity, view);
                return;
            // Codes 17 to 21 belong to the eraser: plain, smart, undo, confirm and cancel.
            case 17:
                ImageProcessActivity.dispatchEraserClick(this.activity, view);
                return;
            case 18:
                ImageProcessActivity.dispatchSmartEraserClick(this.activity, view);
                return;
            case 19:
                ImageProcessActivity.dispatchEraserUndoClick(this.activity, view);
                return;
            case 20:
                ImageProcessActivity.dispatchEraserConfirmClick(this.activity, view);
                return;
            case 21:
                ImageProcessActivity.dispatchEraserCancelClick(this.activity, view);
                return;
            // Codes 22 and 23 start the spots remover and undo a spot.
            case 22:
                ImageProcessActivity.dispatchSpotsRemoverClick(this.activity, view);
                return;
            case 23:
                ImageProcessActivity.dispatchSpotsRemoverUndoClick(this.activity, view);
                return;
            // Code 24 and any unlisted value call the spots-remover exit handler, so a wrong code
            // never throws.
            default:
                ImageProcessActivity.dispatchSpotsRemoverExitClick(this.activity, view);
                return;
        }
    }
}
