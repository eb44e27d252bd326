/*
 * One click listener class serves all of PdfCreatorActivity's buttons: each instance carries an
 * index fixed at construction and forwards the click, with the view, to the matching static
 * handler on the activity. Indices 0 to 6 map to the close-preview, list mode, stacked mode, add
 * image, capture, create PDF and clear handlers.
 */
package com.sydalio.iscan;

import android.view.View;

public final class PdfButtonClickListener implements View.OnClickListener {
    public final PdfCreatorActivity activity;
    public final int index;

    public PdfButtonClickListener(PdfCreatorActivity activity, int index) {
        this.index = index;
        this.activity = activity;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        switch (this.index) {
            case 0:
                PdfCreatorActivity.onPreviewCloseClick(this.activity, view);
                return;
            case 1:
                PdfCreatorActivity.onListModeClick(this.activity, view);
                return;
            case 2:
                PdfCreatorActivity.onStackedModeClick(this.activity, view);
                return;
            case 3:
                PdfCreatorActivity.onAddImageClick(this.activity, view);
                return;
            case 4:
                PdfCreatorActivity.onCaptureClick(this.activity, view);
                return;
            case 5:
                PdfCreatorActivity.onCreatePdfClick(this.activity, view);
                return;
            case 6:
                PdfCreatorActivity.onClearClick(this.activity, view);
                return;
            // Any index outside 0 to 6 falls through to the back handler.
            default:
                PdfCreatorActivity.onBackClick(this.activity, view);
                return;
        }
    }
}
