/*
 * Comparator chosen by kind. Kind 2, used by FindQuad1.mergeSimilarVerticalLines, orders Items by
 * the x where they cross the horizontal centre line, so neighbouring lines end up side by side.
 */
package androidx.coordinatorlayout.widget;

import com.sydalio.iscan.Item;

import java.util.Comparator;

public final class i_2 implements Comparator<Item> {
    public final int kind;

    public i_2(int kind) {
        this.kind = kind;
    }

    @Override
    public int compare(Item a, Item b) {
        return Double.compare(a.xAtMid, b.xAtMid);
    }
}
