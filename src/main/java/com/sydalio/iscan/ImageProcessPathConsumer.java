/*
 * Listener handed to EraserView by ImageProcessActivity; the kind picks the action. Kind 0 applies
 * a finished stroke with the plain eraser, kind 2 with the smart eraser, and kind 1 follows the
 * finger with the floating magnifier and hides it when the finger lifts. After each applied stroke
 * a copy of the working bitmap is pushed on the eraser undo stack, so undo returns to the state
 * before that stroke.
 */
package com.sydalio.iscan;

import android.graphics.Bitmap;
import android.graphics.Path;

public final class ImageProcessPathConsumer implements EraserView.OnEraseListener, EraserView.OnTouchUpdateListener {
    public final int kind;
    public final ImageProcessActivity activity;

    public ImageProcessPathConsumer(ImageProcessActivity imageProcessActivity, int kind) {
        this.kind = kind;
        this.activity = imageProcessActivity;
    }

    @Override
    public final void onErase(Path path) {
        switch (this.kind) {
            case 0:
                ImageProcessActivity.callApplyEraserEffect(this.activity, path);
                break;
            case 2:
                ImageProcessActivity.callApplySmartEraserEffect(this.activity, path);
                break;
            default:
                return;
        }
        Bitmap working = ImageProcessActivity.getTempErasedBitmap(this.activity);
        if (working != null && !path.isEmpty()) {
            ImageProcessActivity.getEraserUndoStack(this.activity).push(working.copy(Bitmap.Config.ARGB_8888, true));
        }
    }

    @Override
    public final void onTouchUpdate(float x, float y, boolean touching) {
        if (touching) {
            ImageProcessActivity.callUpdateFloatingViewport(this.activity, x, y);
        } else {
            ImageProcessActivity.callHideFloatingViewport(this.activity);
        }
    }
}
