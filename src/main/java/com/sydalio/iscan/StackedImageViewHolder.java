/*
 * Caches the views of one stacked page: the image, its index label, edit and delete buttons and
 * the two insertion toggles.
 */
package com.sydalio.iscan;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Every field is final and set once in the constructor, so the holder stays tied to one item view
 * while RecyclerView rebinds it to different pages.
 */
public final class StackedImageViewHolder extends RecyclerView.ViewHolder {
    public final ImageView imageView;
    public final TextView indexText;
    public final ImageButton editButton;
    public final ImageButton deleteButton;
    public final ImageButton leftToggleButton;
    public final ImageButton rightToggleButton;

    /**
     * The views are looked up once per holder instead of on every bind; an id missing from the
     * inflated layout leaves its field null, and that only shows when the field is used.
     */
    public StackedImageViewHolder(View view) {
        super(view);
        this.imageView = view.findViewById(R.id.stacked_image_view);
        this.indexText = view.findViewById(R.id.stacked_index_text);
        this.editButton = view.findViewById(R.id.stacked_edit_button);
        this.deleteButton = view.findViewById(R.id.stacked_delete_button);
        this.leftToggleButton = view.findViewById(R.id.stacked_left_toggle_button);
        this.rightToggleButton = view.findViewById(R.id.stacked_right_toggle_button);
    }
}
