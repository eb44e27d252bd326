/*
 * Back-press callback of ImageProcessActivity: asks whether to leave the editor; the confirm
 * button (DialogActionListener type 3) finishes the activity held in b without saving.
 */
package androidx.fragment.app;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AlertDialog;

import com.sydalio.iscan.DialogActionListener;
import com.sydalio.iscan.DismissClickListener;
import com.sydalio.iscan.ImageProcessActivity;

public final class s0_2 extends OnBackPressedCallback {
    public final ImageProcessActivity b;

    public s0_2(ImageProcessActivity imageProcessActivity) {
        super(true);
        this.b = imageProcessActivity;
    }

    @Override // androidx.activity.OnBackPressedCallback
    public final void handleOnBackPressed() {
        new AlertDialog.Builder(this.b)
                .setTitle("退出编辑")
                .setMessage("未保存的修改将丢失，确定退出吗？")
                .setPositiveButton("退出", new DialogActionListener(3, this))
                .setNegativeButton("取消", new DismissClickListener(0))
                .setCancelable(true)
                .show();
    }
}
