/*
 * Callbacks for the three per-item PDF actions: import, open and rename.
 */
package com.sydalio.iscan;

public interface PdfActionListener {
    void onImportPdf(PdfItem pdfItem);

    void onOpenPdf(PdfItem pdfItem);

    void onRenamePdf(PdfItem pdfItem);
}
