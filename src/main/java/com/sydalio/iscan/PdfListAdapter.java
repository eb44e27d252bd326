/*
 * Binds PdfItem rows to PdfViewHolder views and sends row actions to a PdfActionListener. The open
 * and import buttons and taps on the name call the listener directly. A long press on the name
 * opens a send/open/delete menu: send and delete are handled here, and open goes back to the
 * listener. The adapter keeps the list object it was given, so the activity and the delete action
 * change that same list. Tapping the icon toggles the favorite flag through PdfListActivity, so
 * the row views' context must be that activity.
 */
package com.sydalio.iscan;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public class PdfListAdapter extends RecyclerView.Adapter<PdfViewHolder> {
    /**
     * Held by reference; whoever changes this list must call a notify method afterwards.
     */
    private List<PdfItem> pdfItems;
    private PdfActionListener listener;
    public PdfListAdapter(List<PdfItem> pdfItems, PdfActionListener listener) {
        this.pdfItems = pdfItems;
        this.listener = listener;
    }

    @Override
    public void onBindViewHolder(@NonNull PdfViewHolder holder, int position) {
        PdfItem pdfItem = pdfItems.get(position);

        // index is the 1-based number assigned by the activity or by the delete action below.
        holder.indexTextView.setText(pdfItem.index + ". ");
        holder.fileNameTextView.setText(pdfItem.name);
        holder.pageCountTextView.setText("页数: " + pdfItem.pageCount);

        // Each bind installs new listeners that capture this row's pdfItem and replace those from
        // the holder's earlier use.
        holder.openButton.setOnClickListener(new PdfItemClickListener(this, pdfItem, 0));
        holder.importButton.setOnClickListener(new PdfItemClickListener(this, pdfItem, 1));
        holder.fileNameTextView.setOnClickListener(new PdfItemClickListener(this, pdfItem, 2));


        holder.fileNameTextView.setOnLongClickListener((x)->{
            // The current adapter position is read at press time rather than the bound position,
            // because earlier deletions can shift rows.
            int pos = holder.getAdapterPosition();//获取当前位置
            if (pos == RecyclerView.NO_POSITION) return true;//无效位置直接返回
            //setBackgroundColor是Android中改变视图背景颜色的方法，参数为Android色彩库（Android.graphics.Color）
            //使用Color.argb函数可以创建一个色彩值，参数分别为透明度（Alpha），红色（Red），绿色（Green）和蓝色（Blue）的分量值，它们的范围都是0到255
            holder.itemView.setBackgroundColor(Color.argb(255, 255, 200, 150));
            PdfItem clickedItem = pdfItems.get(pos);
            String[] options = {"发送", "打开", "删除"};
            AlertDialog dialog = new AlertDialog.Builder(holder.itemView.getContext())
                    .setItems(options, (DialogInterface dlg, int which) -> {
                        holder.itemView.setBackgroundColor(Color.TRANSPARENT);//颜色恢复
                        switch (which) {
                            case 0:
                                // 分享 PDF 文件
                                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("application/pdf");
                                // The content URI comes from the FileProvider authority built from
                                // the package name plus ".provider", the same one onOpenPdf uses.
                                Uri uri = FileProvider.getUriForFile(holder.itemView.getContext(), holder.itemView.getContext().getPackageName() + ".provider", pdfItem.file);
                                shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                                holder.itemView.getContext().startActivity(Intent.createChooser(shareIntent, "分享 PDF"));
                                break;
                            case 1:  listener.onOpenPdf(clickedItem); break;
                            case 2:  // 删除
                                // 从文件系统删除
                                clickedItem.file.delete();
                                // 从列表删除
                                pdfItems.remove(pos);
                                notifyItemRemoved(pos);
                                // 重新分配索引
                                for (int i = 0; i < pdfItems.size(); i++) {
                                    PdfItem item = pdfItems.get(i);
                                    item.index = i + 1;
                                }
                                notifyDataSetChanged();
                                break;
                        }
                    })
                    .setOnDismissListener(dlg -> holder.itemView.setBackgroundColor(Color.TRANSPARENT)) // 返回键或点外部关闭时也恢复颜色
                    .create();
            dialog.getWindow()// 半透明背景
                    .setBackgroundDrawable(new ColorDrawable(Color.argb(188, 255, 255, 255)));
            // 定位：条目在屏幕上半→对话框显示在下半；否则显示在上半
            int[] loc = new int[2];
            holder.itemView.getLocationOnScreen(loc);//获取条目在屏幕上的坐标
            int screenHeight = holder.itemView.getContext().getResources().getDisplayMetrics().heightPixels;//获取屏幕高度
            // loc[1] is the row's top edge; on a 2000 px screen a row at y = 1200 puts the dialog
            // at the top, and a row at y = 400 puts it at the bottom.
            if (loc[1] > screenHeight / 2) {
                dialog.getWindow().setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
            } else {
                dialog.getWindow().setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
            }
            dialog.show();
            return true;
        });

        int icon = pdfItem.favorite
                ? android.R.drawable.star_big_on   // 已收藏：实心星
                : R.drawable.pdf_logo;    // 未收藏：PDF 图标
        holder.iconImageView.setImageResource(icon);
        holder.iconImageView.setOnClickListener(v -> {
            ((PdfListActivity) holder.itemView.getContext()).toggleFavorite(pdfItem);
            notifyItemChanged(position);
        });

    }

    @Override
    public int getItemCount() {
        return pdfItems.size();
    }
    @NonNull
    @Override
    public PdfViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.pdf_item_layout, parent, false);
        return new PdfViewHolder(v);
    }

    /**
     * These static helpers forward a click to the adapter's listener for that row.
     */
    public static void onImportClicked(PdfListAdapter adapter, PdfItem pdfItem, View v) {
        adapter.listener.onImportPdf(pdfItem);
    }

    public static void onOpenClicked(PdfListAdapter adapter, PdfItem pdfItem, View v) {
        adapter.listener.onOpenPdf(pdfItem);
    }
    public static void onRenameClicked(PdfListAdapter adapter, PdfItem pdfItem, View v) {
        adapter.listener.onRenamePdf(pdfItem);
    }


}
