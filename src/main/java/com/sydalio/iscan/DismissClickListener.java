/*
 * Dialog button listener that only closes its dialog; the kind it is made with (0, 1 or 2 at the
 * callers) does not change that.
 */
package com.sydalio.iscan;

import android.content.DialogInterface;

public final class DismissClickListener implements DialogInterface.OnClickListener {
    public final int kind;

    public DismissClickListener(int kind) {
        this.kind = kind;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int which) {
        dialogInterface.dismiss();
    }
}
