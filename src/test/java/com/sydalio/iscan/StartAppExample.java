/*
 * Starts the main activity under Robolectric and prints every visible text on its first screen, in
 * layout order, as a quick look at what that screen shows.
 */
package com.sydalio.iscan;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Starts the app on the Robolectric host and prints the texts shown on its first screen. */
@RunWith(RobolectricTestRunner.class)
public class StartAppExample {

    @Test
    public void start() {
        // setup() runs the whole launch cycle, so the printed texts are the ones shown once the
        // screen has resumed.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        print(activity.getWindow().getDecorView());
    }

    private static void print(View v) {
        // A hidden or gone view also skips all of its children, so text inside a hidden container
        // is never printed.
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            System.out.println(((TextView) v).getText());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i));
        }
    }
}
