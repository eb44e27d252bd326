/*
 * Animation listener for CameraActivity that hides the animated preview image when the animation
 * ends; GONE also removes it from layout. Start and repeat events are ignored.
 */
package com.sydalio.iscan;

import android.view.View;
import android.view.animation.Animation;

public final class HideOnAnimationEndListener implements Animation.AnimationListener {
    public final CameraActivity activity;

    public HideOnAnimationEndListener(CameraActivity cameraActivity) {
        this.activity = cameraActivity;
    }

    @Override
    public final void onAnimationEnd(Animation animation) {
        CameraActivity.getAnimationPreviewImageView(this.activity).setVisibility(View.GONE);
    }

    @Override
    public final void onAnimationRepeat(Animation animation) {
    }

    @Override
    public final void onAnimationStart(Animation animation) {
    }
}
