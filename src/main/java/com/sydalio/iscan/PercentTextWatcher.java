/*
 * Input filter for the max-spot-size field in SettingsActivity. The value is a percent-style
 * number from 0 to 100: after each edit, text above 100 (including numbers too long for an int)
 * is replaced with "100" and a toast says so, and leading zeros are dropped, e.g. "007" becomes
 * "7". Empty or non-digit text is left alone, so Save still rejects it as its code does.
 */
package com.sydalio.iscan;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.Toast;

public final class PercentTextWatcher implements TextWatcher {
    public static final int MAX_VALUE = 100;
    public final SettingsActivity activity;

    public PercentTextWatcher(SettingsActivity activity) {
        this.activity = activity;
    }

    @Override // android.text.TextWatcher
    public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override // android.text.TextWatcher
    public final void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override // android.text.TextWatcher
    public final void afterTextChanged(Editable s) {
        String text = s.toString();
        // Only plain digit strings are filtered; empty or other text is left for Save to reject.
        if (!text.matches("[0-9]+")) return;
        int value;
        try {
            value = Integer.parseInt(text);
        } catch (NumberFormatException e) {
            // A digit string that does not parse is too long for an int.
            value = Integer.MAX_VALUE;
        }
        if (value > MAX_VALUE) {
            // replace() calls this watcher again with "100", which is in range and ends there.
            s.replace(0, s.length(), String.valueOf(MAX_VALUE));
            Toast.makeText(this.activity, "最大斑点大小不能超过" + MAX_VALUE, Toast.LENGTH_SHORT).show();
        } else if (text.length() > 1 && text.charAt(0) == '0') {
            s.replace(0, s.length(), String.valueOf(value));
        }
    }
}
