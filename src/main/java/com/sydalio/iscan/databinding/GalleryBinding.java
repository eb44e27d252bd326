/*
 * View binding for layout gallery: one text view.
 */
package com.sydalio.iscan.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sydalio.iscan.R;

public final class GalleryBinding {
    public final View root;
    public final TextView textGallery;

    private GalleryBinding(View root) {
        this.root = root;
        // text_gallery is looked up once, at construction.
        this.textGallery = root.findViewById(R.id.text_gallery);
    }

    /**
     * Inflates against the parent for layout params and adds to the parent only when asked;
     * attachToParent with a null parent fails on addView.
     */
    public static GalleryBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.gallery, parent, false);
        if (attachToParent) parent.addView(root);
        return new GalleryBinding(root);
    }

    public View getRoot() {
        return root;
    }
}
