/*
 * Fills one row of two coordinate-map arrays: X gets the column index, and Y gets the row plus an
 * offset per column. The offset comes from topOffset above top, from bottomOffset below bottom,
 * and is blended linearly between them. As an IntConsumer it takes row indices, and each row
 * writes only its own slice starting at row * cols.
 */
package com.sydalio.iscan;

import java.util.function.IntConsumer;

public final class RowBlender implements IntConsumer {
    public final int cols;
    public final float[] topOffset, bottomOffset;
    public final float top, bottom;
    public final float[] dstX, dstY;

    public RowBlender(int cols, float[] dstX, float top, float[] topOffset,
               float bottom, float[] bottomOffset, float[] dstY) {
        this.cols         = cols;
        this.dstX         = dstX;
        this.top          = top;
        this.topOffset    = topOffset;
        this.bottom       = bottom;
        this.bottomOffset = bottomOffset;
        this.dstY         = dstY;
    }

    // 这里只处理单行上的所有列（row 已知），避免重复乘法
    @Override public void accept(int row) {
        final int rowStart = row * cols;

        for (int col = 0; col < cols; col++) {
            final int idx = rowStart + col;
            dstX[idx] = col;
            float y  = row;
            float off;
            if (y < top) {
                off = topOffset[col];
            } else if (y > bottom) {
                off = bottomOffset[col];
            } else {
                // 在 top 与 bottom 之间对两组偏移线性插值
                float alpha = (y - top) / (bottom - top);
                off = (1f - alpha) * topOffset[col] + alpha * bottomOffset[col];
            }
            dstY[idx] = y + off;
        }
    }
}
