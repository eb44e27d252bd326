/*
 * The double-tap listener PdfCreatorActivity sets on its zoomed preview; DoubleTapListener reads
 * the activity back from b and passes the event to PdfCreatorActivity.onPreviewTouch.
 */
package androidx.camera.core.impl;

import com.sydalio.iscan.PageListener;

public final class d_2 implements PageListener {
    public final Object b;

    public d_2(Object b) {
        this.b = b;
    }
}
