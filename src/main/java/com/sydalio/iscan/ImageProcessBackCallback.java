/*
 * Back-press callback of ImageProcessActivity: asks whether to leave the editor; the confirm
 * button (DialogActionListener type 3) finishes the activity without saving.
 */
package com.sydalio.iscan;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AlertDialog;

public final class ImageProcessBackCallback extends OnBackPressedCallback {
    public final ImageProcessActivity activity;

    public ImageProcessBackCallback(ImageProcessActivity imageProcessActivity) {
        super(true);
        this.activity = imageProcessActivity;
    }

    @Override // androidx.activity.OnBackPressedCallback
    public final void handleOnBackPressed() {
        new AlertDialog.Builder(this.activity)
                .setTitle("退出编辑")
                .setMessage("未保存的修改将丢失，确定退出吗？")
                .setPositiveButton("退出", new DialogActionListener(3, this))
                .setNegativeButton("取消", new DismissClickListener(0))
                .setCancelable(true)
                .show();
    }
}
