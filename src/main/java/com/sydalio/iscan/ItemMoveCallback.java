/*
 * A RecyclerView touch callback that allows only vertical dragging, since the swipe flags are 0.
 * Each move passes the dragged and target adapter positions to the activity's image list adapter.
 */
package com.sydalio.iscan;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

public final class ItemMoveCallback extends ItemTouchHelper.SimpleCallback {
    public final PdfCreatorActivity activity;
    public ItemMoveCallback(PdfCreatorActivity activity) { super(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0); this.activity = activity; }
    /**
     * Returning true tells ItemTouchHelper the move was applied, so it keeps the dragged view
     * following the finger.
     */
    @Override public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, @NonNull RecyclerView.ViewHolder target) { int from = viewHolder.getAdapterPosition(); int to = target.getAdapterPosition(); PdfCreatorActivity.getImageListAdapter(activity).onItemMove(from, to); return true; }
    @Override public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {}
}
