/*
 * View binding for layout home: the home screen's text, camera and gallery buttons, and the
 * included consent overlay.
 */
package com.sydalio.iscan.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.sydalio.iscan.R;

public final class HomeBinding {
    public final View root;
    public final TextView textHome;
    public final Button cameraButton;
    public final Button galleryButton;
    public final ConsentOverlayBinding consentOverlay;

    /**
     * Every view reference is looked up once here, so the fragment can read the fields directly
     * afterwards.
     */
    private HomeBinding(View root) {
        this.root = root;
        this.textHome = root.findViewById(R.id.text_home);
        this.cameraButton = root.findViewById(R.id.camera_button);
        this.galleryButton = root.findViewById(R.id.gallery_button);
        // The consent overlay is an included layout with its own binding; its root is found here
        // by R.id.overlay_container, and bind then needs that view to be a FrameLayout.
        this.consentOverlay = ConsentOverlayBinding.bind(root.findViewById(R.id.overlay_container));
    }

    /**
     * Same pattern as the other bindings: inflate without attaching, then addView only when
     * attachToParent is true, which needs a non-null parent.
     */
    public static HomeBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.home, parent, false);
        if (attachToParent) parent.addView(root);
        return new HomeBinding(root);
    }

    public View getRoot() {
        return root;
    }
}
