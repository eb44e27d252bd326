/*
 * Holds two ints and an owner so one object can act either as a future resolver that forwards to
 * DefaultSurfaceProcessor.e or as a window-insets listener that forwards to SearchView.b.
 */
package androidx.camera.core.processing;

import android.view.View;
import android.view.ViewGroup;

import androidx.concurrent.futures.CallbackToFutureAdapter;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;

import com.google.android.material.search.SearchView;

public final class d_2 implements CallbackToFutureAdapter.Resolver, OnApplyWindowInsetsListener {
    public final int firstValue;
    public final Object owner;
    public final int secondValue;

    public d_2(int firstValue, int secondValue, Object owner) {
        this.owner = owner;
        this.firstValue = firstValue;
        this.secondValue = secondValue;
    }

    @Override
    public Object attachCompleter(CallbackToFutureAdapter.Completer completer) {
        return DefaultSurfaceProcessor.e((DefaultSurfaceProcessor) this.owner, this.firstValue, this.secondValue, completer);
    }

    @Override
    public WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat insets) {
        // Here the owner must be margin layout parameters, whereas attachCompleter needs a
        // DefaultSurfaceProcessor, so a given instance works for only one of the two roles.
        return SearchView.b((ViewGroup.MarginLayoutParams) this.owner, this.firstValue, this.secondValue, view, insets);
    }
}
