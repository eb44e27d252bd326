/*
 * View binding for layout consent_overlay: the terms-consent panel included in the home screen.
 */
package com.sydalio.iscan.databinding;

import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import com.sydalio.iscan.R;

/**
 * Fields are filled once at bind time and point into the overlay that HomeBinding inflates.
 */
public final class ConsentOverlayBinding {
    public final FrameLayout overlayContainer;
    public final Button agreeButton;
    public final Button disagreeButton;
    public final Button userAgreementButton;
    public final Button privacyPolicyButton;

    /**
     * The four buttons are searched under the overlay container only, not under the whole home
     * layout.
     */
    private ConsentOverlayBinding(FrameLayout overlayContainer) {
        this.overlayContainer = overlayContainer;
        this.agreeButton = overlayContainer.findViewById(R.id.agree_button);
        this.disagreeButton = overlayContainer.findViewById(R.id.disagree_button);
        this.userAgreementButton = overlayContainer.findViewById(R.id.user_agreement_button);
        this.privacyPolicyButton = overlayContainer.findViewById(R.id.privacy_policy_button);
    }

    /**
     * The view is cast to FrameLayout, so it must be the overlay's root; HomeBinding passes the
     * view it finds by R.id.overlay_container, and a view of another type throws
     * ClassCastException here.
     */
    public static ConsentOverlayBinding bind(View view) {
        return new ConsentOverlayBinding((FrameLayout) view);
    }

    public FrameLayout getRoot() {
        return overlayContainer;
    }
}
