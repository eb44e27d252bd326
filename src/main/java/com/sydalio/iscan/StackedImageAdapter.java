/*
 * Backs a RecyclerView list of stacked images. Each row shows the image, its 1-based index, an
 * edit and a delete button, and two toggle buttons; at most one toggle in the whole list is shown
 * as live. Each row loads the pair's edited URI when there is one and its original URI otherwise.
 * Clicks reach the private handlers through StackedClickListener objects and the static dispatch
 * methods. Edit and delete act on the PdfCreatorActivity reached through the listener, while the
 * toggles only change this adapter's live position and button type and refresh the affected rows.
 */
package com.sydalio.iscan;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.signature.ObjectKey;

import java.util.ArrayList;

public class StackedImageAdapter extends RecyclerView.Adapter<StackedImageViewHolder> {

    private final Context context;
    private final ArrayList<ImageUriPair> imageUriPairs;
    /**
     * Only used by casting it to ImageActionListener and reading its activity as a
     * PdfCreatorActivity, so any other implementation makes edit and delete clicks fail with a
     * ClassCastException.
     */
    private final PdfSelectionMarker listener;
    // 跟踪当前选中的live按钮位置和类型
    int currentLivePosition = -1;
    /**
     * Together with currentLivePosition it names the one live button: -1 in both means none is
     * live, and the handlers here always set or clear the two fields together.
     */
    private int currentLiveButtonType = -1; // 1表示第一个按钮，2表示第二个按钮

    public StackedImageAdapter(Context context, ArrayList<ImageUriPair> imageUriPairs, PdfSelectionMarker listener) {
        this.context = context;
        this.imageUriPairs = imageUriPairs;
        this.listener = listener;
    }

    @Override
    public StackedImageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // 使用布局 R.layout.item_stacked_image 来显示图片及按钮
        View view = LayoutInflater.from(context).inflate(R.layout.item_stacked_image, parent, false);
        return new StackedImageViewHolder(view);
    }

    @Override
    public void onBindViewHolder(StackedImageViewHolder holder, int position) {
        ImageUriPair pair = imageUriPairs.get(position);
        // An edited version takes precedence; a pair whose edited URI is null shows its original.
        Uri uri = pair.getEditedUri() != null ? pair.getEditedUri() : pair.getOriginalUri();

        // 加载图片
        // The request is given a signature built from the current time in milliseconds, so that
        // value differs on every bind. into(ImageView) picks the transformation from the view's
        // scale type.
        Glide.with(context)
                .load(uri)
                .signature(new ObjectKey(String.valueOf(System.currentTimeMillis())))
                .diskCacheStrategy(DiskCacheStrategy.DATA)
                .into(holder.imageView);

        // 设置索引文本
        String text = String.valueOf(position + 1);
        // The row at position 0 shows 1.
        holder.indexText.setText(text);
        // 更新 live 按钮状态

        if (currentLivePosition == position && currentLiveButtonType == 1) {
            // A button shows the live image only when both the row and the button type match, so
            // at most one button in one row, and one row overall, is live.
            holder.leftToggleButton.setImageResource(R.drawable.insert_live);
        } else {
            holder.leftToggleButton.setImageResource(R.drawable.insert_grey);
        }
        if (currentLivePosition == position && currentLiveButtonType == 2) {
            holder.rightToggleButton.setImageResource(R.drawable.insert_live);
        }else{
            holder.rightToggleButton.setImageResource(R.drawable.insert_grey);
        }
        // 设置点击事件
        holder.editButton.setOnClickListener(new StackedClickListener(this, holder, 0));
        // Listeners are rebuilt on every bind and hold the holder rather than the position, so the
        // handlers read the holder's current adapter position when the click happens.
        holder.deleteButton.setOnClickListener(new StackedClickListener(this, holder, 1));
        holder.leftToggleButton.setOnClickListener(new StackedClickListener(this, holder, 2));
        holder.rightToggleButton.setOnClickListener(new StackedClickListener(this, holder, 3));
    }

    @Override
    public int getItemCount() {
        return imageUriPairs.size();
    }

    // 点击事件分发入口
    public static void dispatchDeleteClick(StackedImageAdapter adapter, StackedImageViewHolder holder, View view) {
        // Static entry points that let StackedClickListener reach the private handlers; each only
        // forwards its arguments.
        adapter.onDeleteClick(holder, view);
    }

    public static void dispatchEditClick(StackedImageAdapter adapter, StackedImageViewHolder holder, View view) {
        adapter.onEditClick(holder, view);
    }

    public static void dispatchLiveButton2Click(StackedImageAdapter adapter, StackedImageViewHolder holder, View view) {
        adapter.onLiveButton2Click(holder, view);
    }

    public static void dispatchLiveButton1Click(StackedImageAdapter adapter, StackedImageViewHolder holder, View view) {
        adapter.onLiveButton1Click(holder, view);
    }

    // 处理编辑按钮点击事件
    private void onEditClick(StackedImageViewHolder holder, View view) {
        // The URI is read from the activity's image list, not this adapter's list, at the same
        // position.
        int position = holder.getAdapterPosition(); // 获取当前项位置
        if (position == RecyclerView.NO_POSITION) {
            return;
        }
        PdfCreatorActivity activity = ((ImageActionListener) listener).activity;
        Intent intent = new Intent(activity, ImageProcessActivity.class);
        ImageUriPair pair = PdfCreatorActivity.getImageUriPairs(activity).get(position);
        intent.putExtra("imageUri",
                (pair.getEditedUri() != null ? pair.getEditedUri() : pair.getOriginalUri()).toString());
        intent.putExtra("imagePosition", position);
        // The position is stored on the activity before launching, so the result for request code
        // 2 can be tied back to the image being edited.
        PdfCreatorActivity.setEditingPosition(activity, position);
        activity.startActivityForResult(intent, PdfCreatorActivity.REQUEST_CODE_PROCESS_IMAGE); // 通知Activity处理编辑
    }

    // 处理删除按钮点击事件
    private void onDeleteClick(StackedImageViewHolder holder, View view) {
        int position = holder.getAdapterPosition();
        // Removal is left to the activity; no live state is changed here.
        PdfCreatorActivity.deleteImage(((ImageActionListener) listener).activity, position); // 删除对应位置的图像
    }

    // 第一个按钮（左侧）点击事件
    private void onLiveButton1Click(StackedImageViewHolder holder, View view) {
        int position = holder.getAdapterPosition();
        // A holder no longer tied to an item reports NO_POSITION, and its clicks are ignored.
        if (position == RecyclerView.NO_POSITION) {
            return;
        }

        // 如果点击的是已经选中的按钮，则取消选中；否则选中当前按钮
        if (currentLivePosition == position && currentLiveButtonType == 1) {
            // 取消选中
            currentLivePosition = -1;
            currentLiveButtonType = -1;
            notifyItemChanged(position); // 更新当前项状态
        } else {
            // 选中当前按钮
            int previousPosition = currentLivePosition;
            // Example: with button 2 of row 3 live, clicking button 1 of row 5 stores 5 and 1 and
            // refreshes rows 3 and 5. Clicking button 1 of row 3 instead refreshes row 3 only,
            // since the previous and current positions are equal.
            currentLivePosition = position;
            currentLiveButtonType = 1;

            // 更新之前选中的项（如果有）
            if (previousPosition != -1 && previousPosition != position) {
                notifyItemChanged(previousPosition);
            }
            notifyItemChanged(position); // 更新当前项状态
        }
    }

    // 第二个按钮（右侧）点击事件
    private void onLiveButton2Click(StackedImageViewHolder holder, View view) {
        // Mirrors the first button's handler with type 2; selecting here clears a live first
        // button anywhere, including one in the same row.
        int position = holder.getAdapterPosition();
        if (position == RecyclerView.NO_POSITION) {
            return;
        }

        // 如果点击的是已经选中的按钮，则取消选中；否则选中当前按钮
        if (currentLivePosition == position && currentLiveButtonType == 2) {
            // 取消选中
            currentLivePosition = -1;
            currentLiveButtonType = -1;
            notifyItemChanged(position); // 更新当前项状态
        } else {
            // 选中当前按钮
            int previousPosition = currentLivePosition;
            currentLivePosition = position;
            currentLiveButtonType = 2;

            // 更新之前选中的项（如果有）
            if (previousPosition != -1 && previousPosition != position) {
                notifyItemChanged(previousPosition);
            }
            notifyItemChanged(position); // 更新当前项状态
        }
    }

    // 清除所有live状态
    public void clearAllLiveStates() {
        // Only the row that was live is refreshed; with nothing live the call changes nothing on
        // screen.
        int previousPosition = currentLivePosition;
        currentLivePosition = -1;
        currentLiveButtonType = -1;

        // 更新之前选中的项（如果有）
        if (previousPosition != -1) {
            notifyItemChanged(previousPosition);
        }
    }

    // 获取当前选中的按钮位置和类型
    public int getCurrentLivePosition() {
        return currentLivePosition;
    }

    public int getCurrentLiveButtonType() {
        return currentLiveButtonType;
    }
}
