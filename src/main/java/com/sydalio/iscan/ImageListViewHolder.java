/*
 * Caches the views of one image-list row so the adapter can bind data without repeated lookups;
 * RecyclerView reuses a holder for different positions, so nothing here is tied to one image.
 */
package com.sydalio.iscan;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.huawei.hms.ads.banner.BannerView;

public final class ImageListViewHolder extends RecyclerView.ViewHolder {
    public final ImageView thumbnailImageView;
    public final TextView indexTextView;
    public final ImageButton removeButton;
    public final ImageButton editButton;
    public final ImageView topLeftPreview;
    public final ImageView bottomRightPreview;
    public final ImageButton toggleButton1;
    public final ImageButton toggleButton2;
    public final BannerView bannerView;

    /**
     * Each findViewById returns null when the inflated layout lacks that id, and the null then
     * stays in the final field; all nine views, including the ad banner, are looked up in the same
     * row layout.
     */
    public ImageListViewHolder(View view) {
        super(view);
        this.thumbnailImageView = view.findViewById(R.id.thumbnail_image_view);
        this.indexTextView = view.findViewById(R.id.index_text_view);
        this.removeButton = view.findViewById(R.id.remove_button);
        this.editButton = view.findViewById(R.id.edit_button);
        this.topLeftPreview = view.findViewById(R.id.top_left_preview);
        this.bottomRightPreview = view.findViewById(R.id.bottom_right_preview);
        this.toggleButton1 = view.findViewById(R.id.toggle_button1);
        this.toggleButton2 = view.findViewById(R.id.toggle_button2);
        this.bannerView = view.findViewById(R.id.hw_banner_ad_image_list);
    }
}
