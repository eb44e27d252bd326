/*
 * Holds an integer selector and one untyped target. When run, it casts the target to the type that
 * selector implies and makes a single call on it, so one Runnable class can stand for five
 * different deferred actions.
 */
package androidx.camera.core.processing;

import androidx.camera.core.SurfaceOutput;
import androidx.camera.core.SurfaceRequest;
import androidx.concurrent.futures.CallbackToFutureAdapter;

/** Runs one of several single-argument surface tasks, chosen by {@code kind}. */
public final class b_2 implements Runnable {
    public final int kind;
    public final Object target;

    public b_2(int i, Object obj) {
        this.kind = i;
        this.target = obj;
    }

    @Override
    public final void run() {
        // The target's runtime type must match the kind, and a mismatched pair throws
        // ClassCastException only when run, not when constructed.
        switch (this.kind) {
            case 0:
                ((SurfaceRequest) this.target).willNotProvideSurface();
                return;
            case 1:
                DefaultSurfaceProcessor.c((DefaultSurfaceProcessor) this.target);
                return;
            case 2:
                DefaultSurfaceProcessor.k((CallbackToFutureAdapter.Completer) this.target);
                return;
            case 3:
                ((SurfaceOutput) this.target).close();
                return;
            // Any kind other than 0 to 3, including negative values, reaches this case and needs a
            // SurfaceProcessorNode target.
            default:
                SurfaceProcessorNode.c((SurfaceProcessorNode) this.target);
                return;
        }
    }
}
