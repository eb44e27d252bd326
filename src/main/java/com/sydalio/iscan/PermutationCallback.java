/*
 * Called by QuadDrawingView's permute once for every complete ordering of the index array.
 */
package com.sydalio.iscan;

public interface PermutationCallback {
    void onPermutation();
}
