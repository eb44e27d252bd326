/*
 * Lays a dimmed full-screen panel with a message over an activity's content, e.g. to say why a
 * permission is being asked for while the system dialog is up. Only one such panel is shown at a
 * time; removeOverlay takes it away and does nothing when none is shown.
 */
package com.sydalio.iscan;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

public final class OverlayHelper {
    private static final String OVERLAY_TAG = "permission_overlay";

    private OverlayHelper() {
    }

    public static void showOverlay(Activity activity, String message) {
        removeOverlay(activity);
        ViewGroup content = activity.findViewById(android.R.id.content);
        if (content == null) return;
        FrameLayout overlay = new FrameLayout(activity);
        overlay.setTag(OVERLAY_TAG);
        overlay.setBackgroundColor(0xCC000000);
        overlay.setClickable(true);
        TextView text = new TextView(activity);
        text.setText(message);
        text.setTextColor(Color.WHITE);
        text.setTextSize(18);
        text.setGravity(Gravity.CENTER);
        int pad = Math.round(24 * activity.getResources().getDisplayMetrics().density);
        text.setPadding(pad, pad, pad, pad);
        overlay.addView(text, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        content.addView(overlay, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public static void removeOverlay(Activity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        if (content == null) return;
        View overlay = content.findViewWithTag(OVERLAY_TAG);
        if (overlay != null) {
            ((ViewGroup) overlay.getParent()).removeView(overlay);
        }
    }
}
