/*
 * The constructor flag sets whether it starts enabled; once registered, it handles back presses
 * before the activity's default.
 */
package com.sydalio.iscan;

import androidx.activity.OnBackPressedCallback;

public final class BackPressCallback extends OnBackPressedCallback {
    public BackPressCallback(boolean enabled) {
        super(enabled);
    }

    // Consumes the back press without doing anything while enabled
    @Override // androidx.activity.OnBackPressedCallback
    public final void handleOnBackPressed() {
    }
}
