/*
 * View binding for layout fragment_slideshow: one text view.
 */
package com.sydalio.iscan.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sydalio.iscan.R;

public final class FragmentSlideshowBinding {
    public final View root;
    public final TextView textSlideshow;

    private FragmentSlideshowBinding(View root) {
        this.root = root;
        // The text view is looked up once and stays null if the layout lacks it.
        this.textSlideshow = root.findViewById(R.id.text_slideshow);
    }

    /**
     * The layout is inflated with the parent only for its layout params and is then added by hand
     * when attachToParent is set; parent must then be non-null.
     */
    public static FragmentSlideshowBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.fragment_slideshow, parent, false);
        if (attachToParent) parent.addView(root);
        return new FragmentSlideshowBinding(root);
    }

    public View getRoot() {
        return root;
    }
}
