/*
 * One listener class serves four per-item actions on ImageListAdapter. The mode picks a static
 * handler, and each handler gets the adapter, holder and clicked view.
 */
package com.sydalio.iscan;

import android.view.View;

public final class ActionClickListener implements View.OnClickListener {
    public final ImageListAdapter adapter; public final ImageListViewHolder holder; public final int mode;
    public ActionClickListener(ImageListAdapter adapter, ImageListViewHolder holder, int mode) { this.adapter = adapter; this.holder = holder; this.mode = mode; }
    @Override public void onClick(View v) {
        if (mode == 0) ImageListAdapter.handleDeleteClick(adapter, holder, v);
        else if (mode == 1) ImageListAdapter.handleReplaceClick(adapter, holder, v);
        else if (mode == 2) ImageListAdapter.handleTopLiveClick(adapter, holder, v);
        else ImageListAdapter.handleEditClick(adapter, holder, v);
    }
}
