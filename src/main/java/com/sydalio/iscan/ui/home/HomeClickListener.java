/*
 * One click listener for all HomeFragment buttons; code picks the action: 0 agree, 1 decline,
 * 2 user agreement, 3 privacy policy, 4 camera, 5 gallery.
 */
package com.sydalio.iscan.ui.home;

import android.view.View;

/**
 * Each button gets its own instance with a fixed code, so one class serves all six home buttons.
 */
public final class HomeClickListener implements View.OnClickListener {
    public final HomeFragment fragment;
    public final int code;

    public HomeClickListener(HomeFragment fragment, int code) {
        this.fragment = fragment;
        this.code = code;
    }

    @Override
    public void onClick(View v) {
        // The code is fixed for the life of the listener, so each button always routes to the same
        // HomeFragment method.
        switch (this.code) {
            case 0:
                HomeFragment.acceptConsent(this.fragment, v);
                return;
            case 1:
                HomeFragment.declineConsent(this.fragment, v);
                return;
            case 2:
                HomeFragment.openUserAgreement(this.fragment, v);
                return;
            case 3:
                HomeFragment.openPrivacyPolicy(this.fragment, v);
                return;
            case 4:
                HomeFragment.openCamera(this.fragment, v);
                return;
            // The default branch covers code 5 and every other value, so an unexpected code opens
            // the image picker.
            default:
                HomeFragment.pickImages(this.fragment, v);
                return;
        }
    }
}
