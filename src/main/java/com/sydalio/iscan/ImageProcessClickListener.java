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
                ImageProcessActivity.onRotateClick(this.activity, view);
                return;
            case 1:
                ImageProcessActivity.onSpotsRemoverDoItClick(this.activity, view);
                return;
            // Codes 2 to 4 drive cropping: enter crop-and-rotate, confirm, and cancel.
            case 2:
                ImageProcessActivity.onCropRotateClick(this.activity, view);
                return;
            case 3:
                ImageProcessActivity.onCropConfirmClick(this.activity, view);
                return;
            case 4:
                ImageProcessActivity.onCropCancelClick(this.activity, view);
                return;
            // Codes 5 to 12 are whole-image actions: restore original, auto-enhance, auto,
            // black-and-white, vivid, straighten, undo last and brighten.
            case 5:
                ImageProcessActivity.onRestoreOriginalClick(this.activity, view);
                return;
            case 6:
                ImageProcessActivity.onAutoEnhanceClick(this.activity, view);
                return;
            case 7:
                ImageProcessActivity.onAutoClick(this.activity, view);
                return;
            case 8:
                ImageProcessActivity.onBlackWhiteClick(this.activity, view);
                return;
            case 9:
                ImageProcessActivity.onVividClick(this.activity, view);
                return;
            case 10:
                ImageProcessActivity.onStraightenClick(this.activity, view);
                return;
            case 11:
                ImageProcessActivity.onUndoLastClick(this.activity, view);
                return;
            case 12:
                ImageProcessActivity.onBrightenClick(this.activity, view);
                return;
            // Codes 13 and 14 step brightness up and down; codes 15 and 16 are info and
            // save-or-finish.
            case 13:
                ImageProcessActivity.onBrightnessIncreaseClick(this.activity, view);
                return;
            case 14:
                ImageProcessActivity.onBrightnessDecreaseClick(this.activity, view);
                return;
            case 15:
                ImageProcessActivity.onInfoClick(this.activity, view);
                return;
            case 16:
                ImageProcessActivity.onSaveOrFinishClick(this.activity, view);
                return;
            // Codes 17 to 21 belong to the eraser: plain, smart, undo, confirm and cancel.
            case 17:
                ImageProcessActivity.onEraserClick(this.activity, view);
                return;
            case 18:
                ImageProcessActivity.onSmartEraserClick(this.activity, view);
                return;
            case 19:
                ImageProcessActivity.onEraserUndoClick(this.activity, view);
                return;
            case 20:
                ImageProcessActivity.onEraserConfirmClick(this.activity, view);
                return;
            case 21:
                ImageProcessActivity.onEraserCancelClick(this.activity, view);
                return;
            // Codes 22 and 23 start the spots remover and undo a spot.
            case 22:
                ImageProcessActivity.onSpotsRemoverStartClick(this.activity, view);
                return;
            case 23:
                ImageProcessActivity.onSpotsUndoClick(this.activity, view);
                return;
            // Code 24 and any unlisted value call the spots-remover exit handler, so a wrong code
            // never throws.
            default:
                ImageProcessActivity.onSpotsRemoverExitClick(this.activity, view);
                return;
        }
    }
}
