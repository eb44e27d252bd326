/*
 * Dialog button listener that only closes its dialog: kind selects a branch, but every branch
 * calls dismiss, so kinds 0, 1, 2 and any other value behave alike.
 */
package com.sydalio.iscan;

import android.content.DialogInterface;

public final class DismissClickListener implements DialogInterface.OnClickListener {
    public final int kind;

    public DismissClickListener(int i) {
        this.kind = i;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int i) {
        int i2 = this.kind;
        if (i2 == 0) {
            dialogInterface.dismiss();
        } else if (i2 != 1) {
            dialogInterface.dismiss();
        } else {
            dialogInterface.dismiss();
        }
    }
}
