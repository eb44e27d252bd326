/*
 * One click listener class serves the four buttons of a stacked row; the kind picks the static
 * dispatch method on StackedImageAdapter: 0 edit, 1 delete, 2 first toggle, 3 second toggle.
 */
package com.sydalio.iscan;

import android.view.View;

public final class StackedClickListener implements View.OnClickListener {
    public final StackedImageAdapter adapter;
    public final StackedImageViewHolder holder;
    public final int kind;

    public StackedClickListener(StackedImageAdapter adapter, StackedImageViewHolder holder, int kind) {
        this.adapter = adapter;
        this.holder = holder;
        this.kind = kind;
    }

    @Override
    public void onClick(View view) {
        switch (kind) {
            case 0:
                StackedImageAdapter.dispatchEditClick(adapter, holder, view);
                return;
            case 1:
                StackedImageAdapter.dispatchDeleteClick(adapter, holder, view);
                return;
            case 2:
                StackedImageAdapter.dispatchLiveButton1Click(adapter, holder, view);
                return;
            default:
                StackedImageAdapter.dispatchLiveButton2Click(adapter, holder, view);
        }
    }
}
