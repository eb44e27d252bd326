/*
 * Ties one PdfItem to a click on one of its row's buttons: the action code chooses open (0),
 * import (1) or rename (any other code) on PdfListAdapter, passing the item captured at
 * construction.
 */
package com.sydalio.iscan;

import android.view.View;

public final class PdfItemClickListener implements View.OnClickListener {
    public final int action;
    public final PdfListAdapter adapter;
    public final PdfItem item;

    public PdfItemClickListener(PdfListAdapter pdfListAdapter, PdfItem pdfItem, int action) {
        this.action = action;
        this.adapter = pdfListAdapter;
        this.item = pdfItem;
    }

    @Override
    public final void onClick(View view) {
        switch (this.action) {
            case 0:
                PdfListAdapter.onOpenClicked(this.adapter, this.item, view);
                return;
            case 1:
                PdfListAdapter.onImportClicked(this.adapter, this.item, view);
                return;
            // Rename is the default branch, so an unexpected code renames instead of failing.
            default:
                PdfListAdapter.onRenameClicked(this.adapter, this.item, view);
                return;
        }
    }
}
