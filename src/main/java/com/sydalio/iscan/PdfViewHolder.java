/*
 * Caches one PDF-list row's text fields, icon and two action buttons so binding does not repeat
 * findViewById; RecyclerView reuses the holder for whichever item is bound later, so it holds no
 * item data.
 */
package com.sydalio.iscan;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

public final class PdfViewHolder extends RecyclerView.ViewHolder {
    public final TextView indexTextView;
    public final ImageView iconImageView;
    public final TextView fileNameTextView;
    public final TextView pageCountTextView;
    public final ImageButton openButton;
    public final ImageButton importButton;

    /**
     * A view id missing from the row layout leaves that field null.
     */
    public PdfViewHolder(View view) {
        super(view);
        this.indexTextView = view.findViewById(R.id.tv_index);
        this.iconImageView = view.findViewById(R.id.iv_icon);
        this.fileNameTextView = view.findViewById(R.id.tv_file_name);
        this.pageCountTextView = view.findViewById(R.id.tv_page_count);
        this.openButton = view.findViewById(R.id.btn_open);
        this.importButton = view.findViewById(R.id.btn_import);
    }
}
