/*
 * Maps an object, cast to PdfItem, to the long returned by PdfListActivity.lastModifiedOf; passing any
 * other type throws ClassCastException.
 */
package com.sydalio.iscan;

import java.util.function.ToLongFunction;

public final class PdfLastModifiedKey implements ToLongFunction {

    @Override
    public final long applyAsLong(Object obj) {
        return PdfListActivity.lastModifiedOf((PdfItem) obj);
    }
}
