/*
 * Orders Items by the x where they cross the horizontal centre line, so neighbouring lines end up
 * side by side. FindQuad1.mergeSimilarVerticalLines, its one caller, passes kind 2, the only kind.
 */
package androidx.coordinatorlayout.widget;

import com.sydalio.iscan.Item;

import java.util.Comparator;

public final class i_2 implements Comparator<Item> {
    public i_2(int kind) {
    }

    @Override
    public int compare(Item a, Item b) {
        return Double.compare(a.xAtMid, b.xAtMid);
    }
}
