/*
 * Runnable that carries an owner and two ints. When run, it passes them unchanged to
 * CameraActivity.onPreviewLayoutChanged.
 */
package com.sydalio.iscan;

public final class PreviewLayoutTask implements Runnable {
    public final int firstValue;
    public final int kind;
    public final Object owner;
    public final int secondValue;

    public PreviewLayoutTask(Object owner, int firstValue, int secondValue, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.firstValue = firstValue;
        this.secondValue = secondValue;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            // Every kind lands here, so the owner must always be a CameraActivity
            // or the cast fails at run time.
            default:
                CameraActivity.onPreviewLayoutChanged((CameraActivity) this.owner, this.firstValue, this.secondValue);
                return;
        }
    }
}
